/*
 * A replacement span that draws a fixed string in place of its text and cuts it with a trailing
 * ellipsis when it would not fit the line. drawBackground stores the canvas clip bounds in
 * clipRect, and getSize and draw read that width, so the result depends on a background pass
 * having run first. Until then clipRect is empty.
 */
package ellevio.ui.elements.spans

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.text.style.LineBackgroundSpan
import android.text.style.ReplacementSpan
import kotlin.math.roundToInt

class EndEllipsisTextSpan(private val reservedWidth: Int, private val useText: String) :
    ReplacementSpan(), LineBackgroundSpan {
    private val clipRect = Rect()

    override fun drawBackground(
        c: Canvas, p: Paint, left: Int, right: Int, top: Int, baseline: Int, bottom: Int,
        text: CharSequence, start: Int, end: Int, lnum: Int
    ) {
        c.getClipBounds(clipRect)
    }

    override fun getSize(
        paint: Paint, text: CharSequence, start: Int, end: Int,
        fontMetricsInt: Paint.FontMetricsInt?
    ): Int = fontMetricsInt?.let {
        // Copies the paint's top and bottom into the line metrics, also as ascent and descent, so
        // the line is tall enough for the paint's full glyph extent.
        paint.fontMetricsInt.apply {
            it.top = top
            it.bottom = bottom
            it.ascent = top
            it.descent = bottom
        }
    }.run {
        // Above Android P, an unknown clip width gives zero width; older versions fall through and
        // report the full text width.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && clipRect.width() == 0) return 0
        paint.measureText(useText, 0, useText.length).run {
            when {
                clipRect.width() == 0 -> this
                // Room for the text is the clip width minus reservedWidth. For example, with a
                // clip of 200 and a reserve of 40, text of 180 does not fit the 160 available and
                // gets cut.
                this.roundToInt() <= clipRect.width() - reservedWidth -> this
                else -> {
                    val ellipsisWidth = paint.measureText("…")
                    val floats = floatArrayOf(0f)
                    // breakText writes the width it measured into floats[0]; with an ellipsis of
                    // 10 that limit is 150, so the reported size stays within 160.
                    paint.breakText(
                        useText, 0, useText.length, true,
                        clipRect.width() - reservedWidth - ellipsisWidth, floats
                    )
                    ellipsisWidth + floats[0]
                }
            }.roundToInt()
        }
    }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float,
        top: Int, y: Int, bottom: Int, paint: Paint
    ) = when {
        // Uses the same fit test as getSize, so the drawn width matches the reported size.
        paint.measureText(useText, 0, useText.length).roundToInt() <= clipRect.width() - reservedWidth ->
            canvas.drawText(useText, 0, useText.length, x, y.toFloat(), paint)
        else -> {
            val ellipsisWidth = paint.measureText("…")
            val floats = floatArrayOf(0f)
            val count = paint.breakText(
                useText, 0, useText.length, true,
                clipRect.width() - reservedWidth - ellipsisWidth, floats
            )
            canvas.drawText(useText, 0, count, x, y.toFloat(), paint)
            // The ellipsis starts where the measured prefix ends.
            canvas.drawText("…", x + floats[0], y.toFloat(), paint)
        }
    }
}
