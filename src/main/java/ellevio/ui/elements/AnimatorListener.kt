/*
 * Empty Animator.AnimatorListener defaults for subclasses to override; cancellation calls
 * onAnimationEnd, so end handlers also run on cancel.
 */
package ellevio.ui.elements

import android.animation.Animator

open class AnimatorListener : Animator.AnimatorListener {

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
        onAnimationEnd(animation)
    }

    override fun onAnimationStart(animation: Animator) {
    }

}
