/*
 * Parses a received packet into an AnimojiRecvDataPackage: a 10-byte big-endian header followed by
 * a little-endian float payload.
 */
package ru.ok.android.webrtc.animoji.recv

import java.nio.ByteBuffer
import java.nio.ByteOrder

class AnimojiRecvDataPackage(
    val version: Byte,
    val sequenceNo: Int,
    val timestampMs: Int,
    val ssrc: Int,
    val flags: Byte,
    val data: FloatArray
) {

    companion object {
        @JvmStatic
        fun fromByteArray(source: ByteArray): AnimojiRecvDataPackage {
            // The buffer's default big-endian order applies to the header, and a source shorter
            // than 10 bytes throws BufferUnderflowException.
            val bb = ByteBuffer.wrap(source)
            val version = bb.get()
            // Masking reads it as unsigned 16-bit, so 0xFFFF gives 65535 rather than -1.
            val sequenceNo = bb.short.toInt() and 0xffff
            val timestampMs = bb.int
            val ssrc = bb.short.toInt() and 0xffff
            val flags = bb.get()
            // The remaining payload is a little-endian float array
            val bbData = bb.slice()
            bbData.order(ByteOrder.LITTLE_ENDIAN)
            // Trailing bytes that don't make a full float are dropped, so 10 remaining bytes give
            // 2 floats.
            val data = FloatArray(bbData.remaining() / java.lang.Float.BYTES)
            for (i in 0 until data.size) {
                data[i] = bbData.float
            }
            return AnimojiRecvDataPackage(version, sequenceNo, timestampMs, ssrc, flags, data)
        }
    }
}
