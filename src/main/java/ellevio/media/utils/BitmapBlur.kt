/*
 * Blurs a bitmap in place with RenderScript's ScriptIntrinsicBlur: the pixels are copied into an
 * allocation, blurred into a second allocation of the same type and then copied back over the
 * source bitmap.
 */
package ellevio.media.utils

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

/**
 * Changes the receiver itself; the bitmap returned by the helper is discarded.
 */
fun Bitmap.blur(context: Context, radius: Int) {
    blurBitmapWithRenderScript(context, this, radius)
}

/**
 * Returns the same bitmap object in every case; an exception before copyTo leaves its pixels as
 * they were.
 */
private fun blurBitmapWithRenderScript(context: Context, bitmap: Bitmap, radius: Int): Bitmap {
    var rs: RenderScript? = null
    var input: Allocation? = null
    var output: Allocation? = null
    var script: ScriptIntrinsicBlur? = null
    try {
        rs = RenderScript.create(context)
        rs.setMessageHandler(RenderScript.RSMessageHandler())
        input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT)
        output = Allocation.createTyped(rs, input.type)
        script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        script.setInput(input)
        script.setRadius(radius.toFloat())
        script.forEach(output)
        output.copyTo(bitmap)
    } catch (t: Throwable) {
        // Failures are ignored; the bitmap is still returned
    } finally {
        // Each RenderScript object is destroyed only if it was created, so a failure part way
        // through still frees whatever exists.
        if (rs != null) {
            rs.destroy()
        }
        if (input != null) {
            input.destroy()
        }
        if (output != null) {
            output.destroy()
        }
        if (script != null) {
            script.destroy()
        }
    }
    return bitmap
}
