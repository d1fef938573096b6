/*
 * Wraps an input stream so that at most limit bytes can be read or skipped from it. Every byte
 * that passes is counted, and the running total goes to an optional callback. withProgress
 * installs the callback and its throttle. The read methods report at most once per throttle
 * interval, except that reaching the limit reports at once.
 */
package ellevio.classes

import android.os.SystemClock
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

class ProgressInputStream(
    wrapped: InputStream,
    limit: Long,
    private val closeWrapped: Boolean
) : FilterInputStream(wrapped) {
    private var left = limit
    private var processedBytes = 0L
    private var progressInterval = 300L
    private var throttleTS = 0L

    override fun mark(readLimit: Int) = throw IOException("Mark not supported")

    /**
     * mark and reset always throw, consistent with this returning false.
     */
    override fun markSupported(): Boolean = false

    override fun reset() = throw IOException("Mark not supported")

    override fun available(): Int {
        return Math.min(super.available().toLong(), left).toInt()
    }

    override fun skip(byteCount: Long): Long {
        val toSkip = Math.min(byteCount, left)
        val skipped = super.skip(toSkip)
        left -= skipped
        processedBytes += skipped
        return skipped
    }

    override fun read(): Int {
        if (left <= 0) {
            sendProgress(true)
            return -1
        }
        val ret = super.read()
        if (ret != -1) {
            left--
            processedBytes++
        }
        sendProgress(false)
        return ret
    }

    override fun read(buffer: ByteArray, byteOffset: Int, byteCount: Int): Int {
        if (left <= 0) {
            sendProgress(true)
            return -1
        }
        // Example: with limit 1000 and byteCount 4096, the wrapped stream is asked for 1000 bytes;
        // once left hits 0, the next read returns -1 and sends the total unthrottled. If the
        // wrapped stream ends first, its -1 is returned with a throttled report.
        val maxBytes = Math.min(byteCount.toLong(), left).toInt()
        val bytesRead = super.read(buffer, byteOffset, maxBytes)
        if (bytesRead !=-1) {
            left -= bytesRead
            processedBytes += bytesRead
        }
        sendProgress(false)
        return bytesRead
    }

    private var onProgress: ((Long) -> Unit)? = null

    /**
     * A report fires when more than progressInterval ms of elapsedRealtime have passed since the
     * last one; throttleTS starts at 0, so the first check measures from boot.
     */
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

    /**
     * With closeWrapped false, closing leaves the wrapped stream open for the caller.
     */
    override fun close() {
        if (closeWrapped) super.close()
    }

    /**
     * Returns this for chaining; reads made before this call send no reports.
     */
    fun withProgress(throttleInterval: Long = 300L, handler: (Long) -> Unit): ProgressInputStream {
        progressInterval = throttleInterval
        onProgress =  handler
        return this
    }
}
