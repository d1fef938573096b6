@file:JvmName("AnimatorListenerKt")

package ellevio.ui.elements

import android.animation.Animator
import android.view.ViewPropertyAnimator

// The listener is called when the animation ends or is cancelled.
inline fun ViewPropertyAnimator.onAnimationEnd(crossinline listener: (Animator) -> Unit): ViewPropertyAnimator {
    // This replaces any listener already set on the animator, and returns it so calls can be
    // chained.
    return setListener(object : AnimatorListener() {
        override fun onAnimationEnd(animation: Animator) {
            listener.invoke(animation)
        }
    })
}
