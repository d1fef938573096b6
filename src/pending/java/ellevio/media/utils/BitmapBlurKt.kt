/*
 * Blurs a bitmap in place by wrapping it in a RenderScript allocation, running the intrinsic blur
 * into a same-typed output allocation, and copying it back.
 */
package ellevio.media.utils

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

/**
 * The blurred pixels overwrite the receiver itself, so the returned bitmap is not needed.
 */
fun Bitmap.blur(context: Context, radius: Int) {
    blurBitmapWithRenderScript(context, this, radius)
}

@Suppress("DEPRECATION")
private fun blurBitmapWithRenderScript(context: Context, bitmap: Bitmap, radius: Int): Bitmap {
    var input: Allocation? = null
    var output: Allocation? = null
    var script: ScriptIntrinsicBlur? = null
    var destroyable: RenderScript? = null
    try {
        destroyable = RenderScript.create(context)
        destroyable.setMessageHandler(RenderScript.RSMessageHandler())
        input = Allocation.createFromBitmap(destroyable, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT)
        output = Allocation.createTyped(destroyable, input.type)
        script = ScriptIntrinsicBlur.create(destroyable, Element.U8_4(destroyable))
        script.setInput(input)
        script.setRadius(radius.toFloat())
        script.forEach(output)
        output.copyTo(bitmap)
    } catch (ignore: Throwable) {
    } finally {
        // Releases each resource created before a failure; the nulls skip those never made.
        destroyable?.destroy()
        input?.destroy()
        output?.destroy()
        script?.destroy()
    }
    return bitmap
}
