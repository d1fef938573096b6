/*
 * Copies bytes between an InputStream and an OutputStream with throttled progress callbacks, and
 * checks whether a request body, or any part of a multipart body, can be sent only once. The two
 * copy functions run the same loop and differ only in which stream is the receiver.
 */
package ellevio.http

import android.os.SystemClock
import java.io.InputStream
import java.io.OutputStream
import okhttp3.MultipartBody
import okhttp3.RequestBody
import ellevio.utils.contains

internal fun InputStream.copyTo(
        out: OutputStream,
        bytesTotal: Long,
        progress: ((Long, Long) -> Unit)?,
        bufferSize: Int = DEFAULT_BUFFER_SIZE,
        progressThrottleInterval: Long = 300
): Long {
    val bytes = ByteArray(bufferSize)
    var bytesRead = read(bytes)
    var bytesCopied = 0L
    // t starts at 0, so the first chunk normally reports progress; each later report needs more
    // than progressThrottleInterval ms (300 by default) since the last one.
    var t = 0L
    while (bytesRead >= 0) {
        out.write(bytes, 0, bytesRead)
        bytesCopied += bytesRead
        if (SystemClock.elapsedRealtime() - t > progressThrottleInterval) {
            t = SystemClock.elapsedRealtime()
            progress?.invoke(bytesCopied, bytesTotal)
        }
        bytesRead = read(bytes)
    }
    // A last report after end of stream passes the final count even when the throttle skipped the
    // last chunks; bytesTotal is passed through unchecked.
    progress?.invoke(bytesCopied, bytesTotal)
    return bytesCopied
}

internal fun OutputStream.copyFrom(
        ins: InputStream,
        bytesTotal: Long,
        progress: ((Long, Long) -> Unit)?,
        bufferSize: Int = DEFAULT_BUFFER_SIZE,
        progressThrottleInterval: Long = 300
): Long {
    val bytes = ByteArray(bufferSize)
    var bytesRead = ins.read(bytes)
    var bytesCopied = 0L
    var t = 0L
    while (bytesRead >= 0) {
        write(bytes, 0, bytesRead)
        bytesCopied += bytesRead
        if (SystemClock.elapsedRealtime() - t > progressThrottleInterval) {
            t = SystemClock.elapsedRealtime()
            progress?.invoke(bytesCopied, bytesTotal)
        }
        bytesRead = ins.read(bytes)
    }
    progress?.invoke(bytesCopied, bytesTotal)
    return bytesCopied
}

internal val RequestBody.containsOneShot: Boolean
    get() = if (this is MultipartBody) {
        this.isOneShot() || this.parts.contains {
            it.body.isOneShot()
        }
    } else {
        isOneShot()
    }
