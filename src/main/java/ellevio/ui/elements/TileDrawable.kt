/*
 * Draws the source drawable once into a bitmap at construction. It then fills its bounds through a
 * bitmap shader that repeats, mirrors or clamps that bitmap on both axes. Alpha and colour filter
 * changes go to the one paint and ask for a redraw. Opacity is reported as translucent.
 */
package ellevio.ui.elements

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

/**
 * Repeats [source] over its bounds with the given tile mode in both directions.
 */
class TileDrawable(source: Drawable, tileMode: Shader.TileMode) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = BitmapShader(toBitmap(source), tileMode, tileMode)
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(bounds, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    private companion object {
        /**
         * A BitmapDrawable gives back its own bitmap. Anything else is drawn into a new ARGB
         * bitmap at its intrinsic size. A size of -1, as a colour drawable reports, becomes 1,
         * giving a 1 by 1 tile. Drawing this way also leaves the source drawable's bounds changed.
         */
        fun toBitmap(drawable: Drawable): Bitmap {
            if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
            val bitmap = Bitmap.createBitmap(maxOf(drawable.intrinsicWidth, 1), maxOf(drawable.intrinsicHeight, 1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        }
    }
}
