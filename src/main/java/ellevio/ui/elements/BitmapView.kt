/*
 * Draws the current bitmap stretched over the view's whole measured area, scaling the full image
 * into those bounds without keeping its aspect ratio. Assigning a new bitmap, including null,
 * schedules a redraw, and with no bitmap set only the base view draws.
 */
package ellevio.ui.elements

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class BitmapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    var bitmap: Bitmap? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * These rectangles are reused on every draw so onDraw creates no new objects.
     */
    private val srcRect = Rect()
    private val dstRect = Rect()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = this.bitmap
        if (bitmap == null) {
            super.onDraw(canvas)
            return
        }
        srcRect.set(0, 0, bitmap.width, bitmap.height)
        dstRect.set(0, 0, measuredWidth, measuredHeight)
        canvas.drawBitmap(bitmap, srcRect, dstRect, null)
    }

}
