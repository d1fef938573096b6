/*
 * TextView button, themed through a ContextThemeWrapper, that replaces its text with an animated
 * loading-indicator image span while isWorking is true and restores the earlier text afterwards.
 * setText keeps the last plain text in savedText and connects each image span's drawable to
 * invalidate the view, so the indicator redraws as it animates. onPause and onResume stop and
 * restart that animation.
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

class ThemedOperationButton : TextView {
    var isWorking = false
        set(value) {
            // Repeated values are ignored, so the indicator is not rebuilt and savedText is not
            // overwritten with the span text.
            if (field == value) return
            field = value
            applyWorkingIndicator()
        }
    private var progressDrawable: LoadingIndicatorDrawable? = null

    /**
     * Last non-Spanned text passed to setText, restored when work ends.
     */
    private var savedText: CharSequence? = null

    constructor(context: Context) : this(context, null)

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int = 0) : super(
        ContextThemeWrapper(context, R.style.AppNew_FlatOperationButton),
        attrs,
        defStyle
    )

    fun onPause() {
        progressDrawable?.stop()
    }

    fun onResume() {
        progressDrawable?.start()
    }

    override fun setPressed(pressed: Boolean) {
        // A disabled button never shows a pressed state.
        if (!this.isEnabled) {
            return
        }
        super.setPressed(pressed)
    }

    /**
     * Only invalidation is forwarded; scheduling requests are ignored, so the indicator is redrawn
     * whenever it invalidates itself.
     */
    private val progressDrawableCallback = object : Drawable.Callback {
        override fun invalidateDrawable(who: Drawable) {
            invalidate()
        }

        override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) { /* no-op */
        }

        override fun unscheduleDrawable(who: Drawable, what: Runnable) { /* no-op */
        }
    }

    override fun setText(text: CharSequence?, type: BufferType) {
        if (text is Spanned) {
            for (span in text.getSpans(0, text.length, ImageSpan::class.java)) {
                span.drawable?.callback = progressDrawableCallback
            }
        } else {
            savedText = text
        }
        super.setText(text, type)
    }

    private fun applyWorkingIndicator() {
        if (isWorking) {
            // Stopping any earlier indicator first keeps only one animating.
            progressDrawable?.stop()
            savedText = text

            val drawable = LoadingIndicatorDrawable()
            drawable.strokeWidth = resources.getDimension(R.dimen.toolbar_indicator_stroke)
            drawable.strokeColor = ContextCompat.getColor(context, R.color.material_progress_color)
            val indicatorSize = resources.getDimensionPixelSize(R.dimen.toolbar_indicator_size)
            drawable.setIntrinsicSize(indicatorSize, indicatorSize, 0, 0, 0, 0)
            drawable.setBounds(0, 0, indicatorSize, indicatorSize)
            drawable.start()
            progressDrawable = drawable
            // Goes through the setText override, which connects the new span's drawable; being
            // Spanned, it leaves savedText alone.
            setText(SpannableStringBuilder().insertImageSpan(0, ImageSpan(drawable)))
        } else {
            progressDrawable?.stop()
            progressDrawable = null
            setText(savedText)
        }
    }
}
