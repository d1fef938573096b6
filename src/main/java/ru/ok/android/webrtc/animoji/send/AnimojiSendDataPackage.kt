package ru.ok.android.webrtc.animoji.send

import java.nio.ByteBuffer
import java.nio.ByteOrder
import ru.ok.android.webrtc.animoji.util.DataChannelSendablePackage

class AnimojiSendDataPackage(
    val timestampMs: Int,
    val isEos: Boolean,
    val data: Array<Double>
) : DataChannelSendablePackage {
    /*
   * The header is written big-endian, the float payload little-endian.
   *
   * Header (10 bytes):
   *          version     sequence       time_stamp     reserved       eos
   * byte:   [0:1]       [1:2]          [3:4]          [7:2]          [9:1]
   * data:    Byte        Short          Int            Short          Byte(bool)
   *
   * Payload: one Float (4 bytes) per data value, starting at byte 10.
   */
    companion object {
        const val FLOAT_SIZE = 4
        const val HEADER_SIZE = 10 // bytes
    }

    override fun toByteArray(framesCounter: Int): ByteArray {
        // For example, three data values give 10 + 3 * 4 = 22 bytes.
        val byteArray = ByteArray(HEADER_SIZE + FLOAT_SIZE * data.size)
        with(ByteBuffer.wrap(byteArray)) {
            put(1)
            // Only the low 16 bits of framesCounter are kept, so the sequence wraps.
            putShort(framesCounter.toShort())
            putInt(timestampMs)
            putShort(0)
            put((if (!isEos) 0 else 1).toByte())
            // Switched only after the big-endian header is written; the floats that follow are
            // little-endian.
            order(ByteOrder.LITTLE_ENDIAN)
            data.forEach { s -> putFloat(s.toFloat()) }
        }
        return byteArray
    }
}
