// Stand-in for the RenderScript Intrinsics Replacement Toolkit (com.google.android.renderscript),
// which no Maven registry serves: the blur and resize the app calls, in plain Kotlin.
package com.google.android.renderscript

import android.graphics.Bitmap

object Toolkit {

    /**
     * Blurs the whole bitmap into a new ARGB_8888 bitmap: two box passes each way over a window of
     * 2 * radius + 1 pixels, edges clamped, which comes close to a Gaussian blur. Radius 1 to 25.
     * [restriction] (a sub-rectangle in the library) is not supported; callers pass null.
     */
    fun blur(inputBitmap: Bitmap, radius: Int = 5, restriction: Any? = null): Bitmap {
        require(radius in 1..25) { "radius must be 1 to 25, was $radius" }
        val w = inputBitmap.width
        val h = inputBitmap.height
        val pixels = IntArray(w * h)
        inputBitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val tmp = IntArray(w * h)
        repeat(2) {
            boxPass(pixels, tmp, w, h, radius, horizontal = true)
            boxPass(tmp, pixels, w, h, radius, horizontal = false)
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Scales the whole bitmap to outputSizeX x outputSizeY with filtering. */
    fun resize(inputBitmap: Bitmap, outputSizeX: Int, outputSizeY: Int, restriction: Any? = null): Bitmap =
        Bitmap.createScaledBitmap(inputBitmap, outputSizeX, outputSizeY, true)

    // One sliding-window average along rows (horizontal) or columns, per ARGB channel.
    private fun boxPass(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val len = if (horizontal) w else h
        val window = 2 * r + 1
        for (line in 0 until lines) {
            fun at(i: Int): Int {
                val c = i.coerceIn(0, len - 1)
                return if (horizontal) src[line * w + c] else src[c * w + line]
            }
            var a = 0; var red = 0; var g = 0; var b = 0
            for (i in -r..r) {
                val p = at(i)
                a += p ushr 24; red += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF
            }
            for (i in 0 until len) {
                val out = ((a / window) shl 24) or ((red / window) shl 16) or ((g / window) shl 8) or (b / window)
                if (horizontal) dst[line * w + i] = out else dst[i * w + line] = out
                val add = at(i + r + 1)
                val sub = at(i - r)
                a += (add ushr 24) - (sub ushr 24)
                red += ((add shr 16) and 0xFF) - ((sub shr 16) and 0xFF)
                g += ((add shr 8) and 0xFF) - ((sub shr 8) and 0xFF)
                b += (add and 0xFF) - (sub and 0xFF)
            }
        }
    }
}
