/*
 * Contract for an effect applied to a camera frame bitmap, then released.
 */
package ellevio.mango.vkcalls.effects

import android.graphics.Bitmap

interface BitmapFrameEffect {
    fun modifyFrame(frameBitmap: Bitmap): Boolean
    fun release()
}
