/*
 * A top banner that slides down to show an error message and slides back up to hide, and can hide
 * itself after a timeout. animatingDirection records whether the last animation was a show (1), a
 * hide (-1) or neither (0), so show and hide can reverse each other midway instead of stacking.
 * Both re-measure before animating, because the slide distance is the measured height, which
 * depends on the current text. Every show and hide call drops any pending auto-hide.
 */
package ellevio.ui.elements

import android.animation.Animator
import android.content.Context
import android.os.SystemClock
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.pelmebex.talker.databinding.ViewErrorBannerBinding
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

/**
 * Banner oriented to describe error, show and hide with transition and timer
 */
class ErrorBanner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Set to 1 when show starts and kept while shown, set to -1 while hiding, and reset to 0 only
     * when a hide finishes.
     */
    private var animatingDirection: Int = 0

    private val views: ViewErrorBannerBinding

    init {
        views = ViewErrorBannerBinding.inflate(
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater,
            this, true
        )

        // Starts hidden at runtime but stays visible in the layout editor preview.
        if (!isInEditMode) {
            visibility = View.GONE
        }

        // Makes link spans in the message clickable.
        views.message.movementMethod = LinkMovementMethod.getInstance()

        background = views.root.background

        views.dismissButton.setOnClickListener { view ->
            // ignore repeated clicks on the same view within the timeout
            val identityHashCode = System.identityHashCode(view)
            if (setOnClickOnceListener_lastView == identityHashCode
                && SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
            ) {
                return@setOnClickListener
            }
            setOnClickOnceListener_lastView = identityHashCode
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            hide()
        }
    }

    var errorText: CharSequence?
        get() = views.message.text
        set(errorText) {
            views.message.text = errorText
        }

    fun show(errorText: CharSequence, timeout: Long = 10000L) {
        removeCallbacks(timeoutHideTask)
        // SPANNABLE keeps the spans so links work with the movement method.
        views.message.setText(errorText, TextView.BufferType.SPANNABLE)

        // If the banner is already shown or sliding in, only the text changes, and the timer
        // removed above is not posted again.
        if (visibility == View.VISIBLE && animatingDirection != -1)
            return

        updateMeasure()

        // From hidden, the banner starts one height above. While hiding, the hide listener is
        // dropped so it cannot set GONE, and the banner slides back from where it stopped.
        if (animatingDirection != -1) {
            translationY = -measuredHeight.toFloat()
        } else {
            animate().setListener(null).cancel()
        }

        visibility = View.VISIBLE

        animate()
            .translationY(0f)
            .setDuration(250)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    updateMeasure()
                    // A timeout of 0 or less keeps the banner up until hide is called.
                    if (timeout > 0) {
                        postDelayed(timeoutHideTask, timeout)
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            .start()

        animatingDirection = 1
    }

    private val timeoutHideTask = Runnable {
        hide()
    }

    /**
     * Keeps the banner's content below a bar of [inset] pixels drawn over its top, such as the
     * status bar.
     */
    fun setInsetTop(inset: Int) {
        setPadding(paddingLeft, inset, paddingRight, paddingBottom)
    }

    fun hide() {
        removeCallbacks(timeoutHideTask)

        // Nothing is shown or sliding in, so only the text is cleared.
        if (visibility != View.VISIBLE && animatingDirection != 1) {
            views.message.setText("")
            return
        }

        updateMeasure()

        // Stops a slide-in so the slide-out starts from the current position.
        if (animatingDirection == 1) {
            animate()?.cancel()
        }

        animate()
            .translationY((-measuredHeight).toFloat())
            .setDuration(250)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                // Only a completed hide resets the direction, hides the view and clears the text.
                override fun onAnimationEnd(animation: Animator) {
                    animatingDirection = 0
                    visibility = View.GONE
                    views.message.setText("")
                    updateMeasure()
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            .start()

        animatingDirection = -1
    }

    private fun updateMeasure() {
        // Keeps the current width and lets the height follow the content, so measuredHeight is the
        // slide distance; a taller two-line message slides further.
        measure(
            View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.UNSPECIFIED)
        )
    }
}
