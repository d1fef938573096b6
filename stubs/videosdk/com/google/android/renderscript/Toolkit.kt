// Stand-in for the RenderScript Intrinsics Replacement Toolkit (no registry serves it): the two
// image functions the video effects call, in plain Kotlin over the bitmap's pixels.
package com.google.android.renderscript

import android.graphics.Bitmap

object Toolkit {

    /** Scales the bitmap to the given size with filtering; the result is a new bitmap. */
    fun resize(inputBitmap: Bitmap, outputSizeX: Int, outputSizeY: Int): Bitmap =
        Bitmap.createScaledBitmap(inputBitmap, outputSizeX, outputSizeY, true)

    /**
     * Blurs with a radius of 1 to 25 pixels: three box passes each way, close to a Gaussian. The
     * result is a new bitmap.
     */
    fun blur(inputBitmap: Bitmap, radius: Int): Bitmap {
        require(radius in 1..25) { "radius should be between 1 and 25, $radius provided" }
        val width = inputBitmap.width
        val height = inputBitmap.height
        val pixels = IntArray(width * height)
        inputBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val buffer = IntArray(width * height)
        val box = maxOf(1, radius / 3)
        repeat(3) {
            boxBlur(pixels, buffer, width, height, box, horizontal = true)
            boxBlur(buffer, pixels, width, height, box, horizontal = false)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    // Running sums over a window of 2 * r + 1 pixels along each row or column, edges repeated
    private fun boxBlur(src: IntArray, dst: IntArray, width: Int, height: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) height else width
        val length = if (horizontal) width else height
        val step = if (horizontal) 1 else width
        val n = 2 * r + 1
        for (line in 0 until lines) {
            val start = if (horizontal) line * width else line
            fun at(i: Int) = src[start + i.coerceIn(0, length - 1) * step]
            val sum = IntArray(4)
            for (k in -r..r) add(sum, at(k), 1)
            for (i in 0 until length) {
                dst[start + i * step] =
                    ((sum[0] / n) shl 24) or ((sum[1] / n) shl 16) or ((sum[2] / n) shl 8) or (sum[3] / n)
                add(sum, at(i + r + 1), 1)
                add(sum, at(i - r), -1)
            }
        }
    }

    private fun add(sum: IntArray, pixel: Int, sign: Int) {
        sum[0] += sign * (pixel ushr 24)
        sum[1] += sign * ((pixel shr 16) and 0xff)
        sum[2] += sign * ((pixel shr 8) and 0xff)
        sum[3] += sign * (pixel and 0xff)
    }
}
