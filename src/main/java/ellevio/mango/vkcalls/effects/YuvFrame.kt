package ellevio.mango.vkcalls.effects

import android.graphics.Bitmap
import android.graphics.Matrix
import org.webrtc.VideoFrame

/**
 * Turns a captured camera frame into an ARGB bitmap, upright by the frame's rotation, so the
 * effects can draw on it.
 */
object YuvFrame {

    fun bitmapFromVideoFrame(videoFrame: VideoFrame): Bitmap? {
        val i420 = videoFrame.buffer.toI420() ?: return null
        try {
            val width = i420.width
            val height = i420.height
            val dataY = i420.dataY
            val dataU = i420.dataU
            val dataV = i420.dataV
            val pixels = IntArray(width * height)
            for (row in 0 until height) {
                for (col in 0 until width) {
                    // BT.601 limited range to RGB; U and V are sampled once per 2x2 block
                    val y = ((dataY.get(row * i420.strideY + col).toInt() and 0xff) - 16) * 298
                    val u = (dataU.get((row / 2) * i420.strideU + col / 2).toInt() and 0xff) - 128
                    val v = (dataV.get((row / 2) * i420.strideV + col / 2).toInt() and 0xff) - 128
                    val r = ((y + 409 * v + 128) shr 8).coerceIn(0, 255)
                    val g = ((y - 100 * u - 208 * v + 128) shr 8).coerceIn(0, 255)
                    val b = ((y + 516 * u + 128) shr 8).coerceIn(0, 255)
                    pixels[row * width + col] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
                }
            }
            val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
            if (videoFrame.rotation % 360 == 0) return bitmap
            val matrix = Matrix().apply { postRotate(videoFrame.rotation.toFloat()) }
            return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true).also {
                if (it !== bitmap) bitmap.recycle()
            }
        } finally {
            i420.release()
        }
    }
}
