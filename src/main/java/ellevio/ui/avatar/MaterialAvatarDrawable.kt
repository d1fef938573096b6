/*
 * Draws an avatar as a filled oval or rectangle with either an icon or centred text on top. The
 * shape's own paint takes the fill color, and a separate text paint takes the text color and font.
 * setAlpha and setColorFilter are forwarded to the text paint so the text follows the shape. draw
 * paints the shape first, then the icon if one was given, otherwise the text.
 */
package ellevio.ui.avatar

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.graphics.drawable.shapes.RectShape

import com.pelmebex.talker.App
import com.pelmebex.talker.R

class MaterialAvatarDrawable(
    val text: String?,
    val icon: Drawable?,
    val fillColor: Int,
    val textColor: Int = MaterialAvatar.DEFAULT_LETTER_COLOR,
    val font: Typeface = MaterialAvatar.DEFAULT_LETTER_FONT,
    val fontSize: Float = MaterialAvatar.AUTO_LETTER_SIZE,
    round: Boolean = true
) : ShapeDrawable(if (round) OvalShape() else RectShape()) {
    private val textPaint = Paint().also {
        it.color = textColor
        it.isAntiAlias = true
        it.style = Paint.Style.FILL
        it.typeface = font
        it.textAlign = Paint.Align.CENTER
    }
    /**
     * Upper limit for auto-sized text, read from a dimension resource in init.
     */
    private var maxFontSize = 1f

    /**
     * When set, the icon is drawn at its intrinsic size centred in the bounds instead of filling
     * them.
     */
    var noScaleIconDrawable = false

    init {
        (getPaint() as Paint).color = fillColor

        maxFontSize = App.resources.getDimension(R.dimen.material_avatar_max_text_size)
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun draw(canvas: Canvas) {
        super.draw(canvas)

        if (icon != null) {
            drawIcon(canvas)
        } else {
            drawText(canvas)
        }
    }

    private fun drawText(canvas: Canvas) {
        if (text == null) return
        // Saving and restoring around the translate keeps the offset local to the text.
        val left = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())

        val width = bounds.width()
        val height = bounds.height()

        // a negative font size means the size is derived from the bounds
        val textHeight = if (fontSize < 0) {
            // The automatic size is 4/11 of the shorter side, capped by maxFontSize, so 88 by 88
            // bounds give 32.
            Math.min(Math.min(width, height) * 4f / 11, maxFontSize)
        } else {
            fontSize
        }.also {
            textPaint.textSize = it
        }


        // The ascent is negative, so subtracting both ascent and descent sets the baseline that
        // centres the glyphs vertically.
        canvas.drawText(text, width / 2f, (height - textPaint.descent() - textPaint.ascent()) / 2f, textPaint)
        canvas.restoreToCount(left)
    }

    private fun drawIcon(canvas: Canvas) {
        if (icon == null) return

        bounds.apply {
            if (noScaleIconDrawable) {
                // The icon is centred at its intrinsic size, so 100 by 100 bounds with a 24 by 24
                // icon give left 38 and right 62.
                left = centerX() - icon.intrinsicWidth / 2
                right = left+icon.intrinsicWidth
                top = centerY() - icon.intrinsicHeight / 2
                bottom = top+icon.intrinsicHeight
            }
        }

        icon.bounds = bounds
        icon.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        super.setAlpha(alpha)
        textPaint.alpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {
        super.setColorFilter(cf)
        textPaint.colorFilter = cf
    }
}
