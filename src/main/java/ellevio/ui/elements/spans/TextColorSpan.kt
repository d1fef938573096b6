/*
 * Sets one fixed color on the text paint both when measuring and when drawing, and leaves every
 * size metric unchanged.
 */
package ellevio.ui.elements.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class TextColorSpan(private val color: Int): MetricAffectingSpan() {
    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.color = color
    }

    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.color = color
    }
}
