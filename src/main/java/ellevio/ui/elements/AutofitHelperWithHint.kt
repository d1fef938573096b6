/*
 * Watches a TextView's text and its width and recomputes the text size on each change. refit
 * starts at maxTextSize and steps down 1 sp at a time until the text, or the hint, measures no
 * wider than the content width, never going below minTextSize. Both setters refit at once and
 * return the helper for chaining.
 */
package ellevio.ui.elements

import android.text.Editable
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.TextView

/**
 * Shrinks the text size of a one-line [textView] between the max and min sizes (in sp) so that its
 * text, or its hint while the text is empty, fits the view's width.
 */
class AutofitHelperWithHint(private val textView: TextView) {

    private var minTextSize = 8f
    /**
     * The view's current size in pixels is converted to sp; at a scaled density of 2, 32 px gives
     * 16 sp.
     */
    private var maxTextSize = textView.textSize / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, textView.resources.displayMetrics)
    private val paint = TextPaint()

    init {
        textView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = refit()
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Only a change of width triggers a refit; a change in height alone does not.
        textView.addOnLayoutChangeListener { _: View, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) refit()
        }
    }

    fun setMaxTextSize(size: Float): AutofitHelperWithHint {
        maxTextSize = size
        refit()
        return this
    }

    fun setMinTextSize(size: Float): AutofitHelperWithHint {
        minTextSize = size
        refit()
        return this
    }

    private fun refit() {
        val width = textView.width - textView.compoundPaddingLeft - textView.compoundPaddingRight
        // Empty text falls back to the hint, and a missing hint falls back to an empty string,
        // which always fits.
        val text = textView.text?.takeIf { it.isNotEmpty() } ?: textView.hint ?: ""
        val metrics = textView.resources.displayMetrics
        var size = maxTextSize
        // Before layout the width is 0 or less, so the max size is applied without measuring.
        if (width > 0) {
            paint.set(textView.paint)
            while (size > minTextSize) {
                paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, metrics)
                if (StaticLayout.getDesiredWidth(text, paint) <= width) break
                size -= 1f
            }
        }
        // With max 20 and min 8, if nothing fits the loop stops at 8 without measuring it, and 8
        // is applied anyway. If max is below min, for example 6 and 8, the loop does not run and
        // maxOf gives 8.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, maxOf(size, minTextSize))
    }
}
