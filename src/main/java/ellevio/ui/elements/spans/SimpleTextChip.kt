/*
 * Replaces a range of text with a fixed string drawn in black at the host baseline, cut with an
 * ellipsis when it is wider than the canvas clip. getSize reports the string's width measured with
 * the host paint plus the left and right margins, both of which are zero.
 */
package ellevio.ui.elements.spans

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ReplacementSpan

class SimpleTextChip(context: Context, val tag: String, val text: String) : ReplacementSpan() {

    private val margin = RectF(0f, 0f, 0f, 0f).apply {
        val scale: Float = context.resources.displayMetrics.density
        left = 0f * scale
        right = 0f * scale
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {

        canvas.save()

        paint.color = Color.BLACK

        val newPaint = TextPaint(paint)

        // Ellipsizes to the clip width, not to the width returned by getSize.
        val ellipsized = TextUtils.ellipsize(this.text, newPaint, canvas.clipBounds.width().toFloat(), TextUtils.TruncateAt.END)

        canvas.drawText(ellipsized, 0, ellipsized.length, x + margin.left, y.toFloat(), newPaint)

        canvas.restore()
    }

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int {
        // Measures with the host paint, so a change to its text size changes the chip width.
        val width = paint.measureText(this.text)
        return Math.round(margin.left + width + margin.right)
    }
}
