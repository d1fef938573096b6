/*
 * Reads a segmentation mask from a ByteBuffer, one value per next() call, as an int; rewind
 * restarts from the buffer's beginning.
 */
package ellevio.mango.vkcalls.effects

import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer

class SegmentationMask(private val buffer: ByteBuffer, private val bufferType: Int, val width: Int, val height: Int) {
    fun rewind() {
        buffer.rewind()
    }

    @Throws(UnsupportedEncodingException::class)
    fun next(): Int {
        when (bufferType) {
            UINT8_BUFFER -> {
                return buffer.get().toInt()
            }
            FP32_BUFFER -> {
                // Float values are scaled by 255 and truncated, e.g. 0.5 gives 127.
                return (buffer.float * 255).toInt()
            }
            else -> {
                throw UnsupportedEncodingException("$bufferType is not supported")
            }
        }
    }

    companion object {
        const val UINT8_BUFFER = 0
        const val FP32_BUFFER = 1
    }
}
