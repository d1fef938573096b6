/*
 * Centres an image on the middle of the font's ascent to descent band instead of resting it on the
 * baseline. getSize grows the line's metrics for a tall image, and draw shifts the canvas to the
 * same centre line.
 */
package ellevio.ui.elements.spans

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * An image span centred on the line's text instead of resting on the baseline.
 */
class VerticalImageSpan(drawable: Drawable) : ImageSpan(drawable) {

    /** The span of a drawable resource at its intrinsic size, as ImageSpan(context, resourceId) makes it. */
    constructor(context: Context, @DrawableRes resourceId: Int) :
        this(ContextCompat.getDrawable(context, resourceId)!!.apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) })

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val rect = drawable.bounds
        if (fm != null) {
            val pfm = paint.fontMetricsInt
            val fontHeight = pfm.descent - pfm.ascent
            val drHeight = rect.bottom - rect.top
            // With ascent -20 and descent 5, fontHeight is 25 and centerY is -8. A 40 px image
            // gives ascent -28 and descent 12. A 10 px image keeps -20 and 5.
            val centerY = pfm.ascent + fontHeight / 2
            fm.ascent = minOf(pfm.ascent, centerY - drHeight / 2)
            fm.top = fm.ascent
            fm.descent = maxOf(pfm.descent, centerY + drHeight / 2)
            fm.bottom = fm.descent
        }
        // The advance is the bounds' right edge, which equals the width when the bounds start at
        // 0, as the resource constructor sets them.
        return rect.right
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val d = drawable
        canvas.save()
        val pfm = paint.fontMetricsInt
        // y is the baseline, so this is getSize's centre moved to canvas coordinates.
        val centerY = y + pfm.ascent + (pfm.descent - pfm.ascent) / 2
        canvas.translate(x, (centerY - d.bounds.height() / 2).toFloat())
        d.draw(canvas)
        canvas.restore()
    }
}
