/*
 * A TextView-based button that swaps its label for an animated loading indicator while isWorking
 * is true, and fades to 0.4 alpha and stops taking clicks while operationAllowed is false. Turning
 * isWorking on saves the current text, builds a new LoadingIndicatorDrawable and shows it as the
 * only content through an ImageSpan. Turning it off stops the drawable and puts the saved text
 * back. setText hooks each image span's drawable to a callback that invalidates this view, so the
 * indicator can redraw itself. The host should call onPause and onResume so the indicator's
 * animation stops and restarts with the screen.
 */
package ellevio.ui.elements

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import ellevio.utils.insertImageSpan

class OperationButton
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : TextView(ContextThemeWrapper(context, R.style.AppTheme_FlatOperationButton), attrs, defStyle) {

    /**
     * Whether the button is working or not, this attribute will also affect the style
     */
    var isWorking: Boolean = false
        set(value) {
            // Without this guard, a second true would save the indicator span as savedText, and
            // the original label would be lost when work ends.
            if (field == value) {
                return
            }
            field = value
            applyWorkingIndicator()
        }

    /**
     * Whether user can start new operation or not
     */
    var operationAllowed: Boolean = false
        set(value) {
            if (field == value) {
                return
            }
            field = value
            // Clickability follows this flag, so clicks are ignored while operations are
            // disallowed.
            isClickable = value

            applyState()
        }

    private var progressDrawable: LoadingIndicatorDrawable? = null

    private var savedText: CharSequence? = null

    init {
        // The operationAllowed field starts false, so assigning true runs its setter, which makes
        // the view clickable and animates alpha to 1.0; isWorking = false hits the early return
        // and does nothing.
        isWorking = false
        operationAllowed = true
    }

    fun onPause() {
        progressDrawable?.stop()
    }

    fun onResume() {
        progressDrawable?.start()
    }

    // super.setEnabled is never called, so the view's own enabled state stays unchanged; only
    // clickability and alpha react to this call.
    override fun setEnabled(enabled: Boolean) {
        operationAllowed = enabled
    }

    override fun setPressed(pressed: Boolean) {
        // While operations are disallowed, the pressed state is never applied, so no pressed
        // feedback appears.
        if (!operationAllowed) {
            return
        }

        super.setPressed(pressed)
    }

    override fun setBackground(background: Drawable?) {
        super.setBackground(background)
        // Runs the alpha animation again for the current operationAllowed value after any
        // background change.
        applyState()
    }

    // Forwards invalidations from span drawables to this view so each animation frame is redrawn;
    // schedule requests are ignored.
    private val progressDrawableCallback = object : Drawable.Callback {
        override fun invalidateDrawable(who: Drawable) {
            invalidate()
        }

        override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
        }

        override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        }
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        // Plain, unspanned text skips this step; for spanned text, such as the indicator span
        // built in applyWorkingIndicator, each ImageSpan drawable is linked to this view before
        // display.
        if (text is Spanned) {
            val spans = text.getSpans(0, text.length, ImageSpan::class.java)
            spans.forEach {
                it.drawable?.callback = progressDrawableCallback
            }
        }

        super.setText(text, type)
    }

    private fun applyState() {
        val alpha = if (operationAllowed) 1.0f else 0.4f
        animate().alpha(alpha).start()
    }

    private fun applyWorkingIndicator() {
        if (isWorking) {
            // Stops any indicator that is still running before it is replaced.
            progressDrawable?.stop()

            savedText = text

            progressDrawable = LoadingIndicatorDrawable().apply {
                strokeWidth = resources.getDimension(R.dimen.toolbar_indicator_stroke)
                strokeColor = ContextCompat.getColor(context,R.color.material_progress_color)
                val size = resources.getDimensionPixelSize(R.dimen.toolbar_indicator_size)
                setIntrinsicSize(size, size, 0, 0, 0, 0)
                // The same pixel size serves as the intrinsic size and the bounds, since ImageSpan
                // draws the drawable within its bounds.
                setBounds(0, 0, size, size)

                start()
            }

            isAllCaps = false
            text = SpannableStringBuilder().insertImageSpan(0, ImageSpan(progressDrawable!!))
        }
        else {
            // All-caps is turned off while the indicator is shown and turned back on here when the
            // label returns.
            isAllCaps = true
            progressDrawable?.stop()
            progressDrawable = null
            text = savedText
        }
    }
}
