package ellevio.mango.vkcalls.effects

import android.graphics.Bitmap
import com.google.android.renderscript.Toolkit

/**
 * Scales so both sides fit the limits and keeps the aspect ratio. For example, 640x480 with limits 320x240
 * gives a factor of 0.5 and a 320x240 result, while 480x640 gives a factor of 0.375 and 180x240.
 */
internal fun Bitmap.limitSize(maxW: Int, maxH: Int): Bitmap {
    if (this.width <= maxW && this.height <= maxH) {
        return this
    }
    val scaleFactor =
        minOf(maxW.toFloat() / this.width, maxH.toFloat() / this.height)
    val newWidth = (this.width * scaleFactor).toInt()
    val newHeight = (this.height * scaleFactor).toInt()
    return Toolkit.resize(this, newWidth, newHeight)
}
