/*
 * Buffers writes to a wrapped stream and reports the running count of bytes written to an optional
 * callback, throttled by elapsed time, while flush always reports. The count covers every byte
 * passed to write, including any still held in the buffer.
 */
package ellevio.classes

import android.os.SystemClock
import java.io.BufferedOutputStream
import java.io.OutputStream

class ProgressOutputStream(
    wrapped: OutputStream,
    private val closeWrapped: Boolean
) : BufferedOutputStream(wrapped) {
    private var processedBytes = 0L
    private var progressInterval = 300L
    private var throttleTS = 0L

    /**
     * Closes the wrapped stream even when closeWrapped is false; when it is true, close() has
     * already flushed and closed it.
     */
    fun abort() {
        close()
        out.close()
    }

    override fun write(b: Int) {
        super.write(b)
        processedBytes += 1L
        sendProgress(false)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        super.write(b, off, len)
        processedBytes += len.toLong()
        sendProgress(false)
    }

    override fun flush() {
        super.flush()
        sendProgress(true)
    }

    private var onProgress: ((Long) -> Unit)? = null

    private fun sendProgress(noThrottle: Boolean) {
        onProgress?.let {
            val currentTime = SystemClock.elapsedRealtime()
            val x = currentTime - throttleTS
            if (noThrottle || x > progressInterval) {
                throttleTS = currentTime
                it.invoke(processedBytes)
            }
        }
    }

    fun withProgress(throttleInterval: Long, handler: (Long) -> Unit): ProgressOutputStream {
        progressInterval = throttleInterval
        onProgress = handler
        return this
    }

    /**
     * With closeWrapped false nothing is flushed here, so buffered bytes reach the wrapped stream
     * only through an explicit flush.
     */
    override fun close() {
        if (closeWrapped) super.close()
    }
}
