/*
 * Stream helpers: copying with a byte count, closing two resources together, opening a Uri through
 * the content resolver or as a plain file path, measuring a Uri's size by reading it through, and
 * filling a ByteBuffer with one byte value.
 */
package ellevio.utils

import android.content.ContentResolver
import android.net.Uri
import com.pelmebex.talker.App
import java.io.Closeable
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlin.math.min
import ellevio.singletons.Log

/**
 * Reads into one reused buffer until read returns -1, then returns the total bytes written.
 * Neither stream is closed here.
 */
inline fun OutputStream.copyFrom(ins: InputStream, bufferSize: Int = 30720): Long {
    val bs = ByteArray(bufferSize)
    var l = 0L
    while (true) {
        val size = ins.read(bs)
        if (size == -1) {
            break
        }
        write(bs, 0, size)
        l += size.toLong()
    }
    return l
}

/**
 * Both resources are created inside the try, so if the second factory throws, the first is still
 * closed. On success both are closed after block returns.
 */
inline fun <T1 : Closeable?, T2 : Closeable?, R> using(
        closeable1: () -> T1,
        closeable2: () -> T2,
        block: (T1, T2) -> R): R {
    var first: T1? = null
    var second: T2? = null
    val result: R
    try {
        val opened1 = closeable1()
        first = opened1
        val opened2 = closeable2()
        second = opened2
        result = block(opened1, opened2)
    } catch (e: Exception) {
        // close errors are ignored so the original exception propagates
        try {
            first?.close()
        } catch (ignored: Exception) {
        }
        try {
            second?.close()
        } catch (ignored: Exception) {
        }
        throw e
    } catch (e: Throwable) {
        first?.close()
        second?.close()
        throw e
    }
    first?.close()
    second?.close()
    return result
}

@Throws(FileNotFoundException::class)
fun ContentResolver.openContentInputStream(uri: Uri) : InputStream {
    return try {
        // A null stream from the resolver fails the !! check and, like a resolver exception, falls
        // back to opening the Uri path as a file.
        openInputStream(uri)!!
    } catch (e: Exception) {
        FileInputStream(uri.path)
    }
}

@Throws(FileNotFoundException::class)
fun Uri.openContentInputStream() : InputStream {
    return try {
        App.instance.contentResolver.openInputStream(this)!!
    } catch (e: Exception) {
        FileInputStream(path)
    }
}

fun Uri.getInputStreamSize(): Long {
    return getInputStreamSizeOrNull() ?: 0L
}

fun Uri.getInputStreamSizeOrNull(): Long? {
    // The size comes from reading the whole stream, so it costs a full read. A null from suppress
    // becomes 0 in getInputStreamSize.
    return suppress("Utils.suppress") {
        openContentInputStream().use { ins ->
            run {
                var total = 0L
                val buffer = ByteArray(2048)
                while (true) {
                    val bytesRead: Int = ins.read(buffer, 0, buffer.size)
                    if (bytesRead <= 0)
                        break
                    total += bytesRead
                }
                total
            }
        }
    }
}

fun Uri.getMimeType() : String? {
    return App.instance.contentResolver.getType(this)
}

/**
 * The resources are already open here. Both are closed in finally whatever block does, and close
 * failures are logged, not thrown.
 */
inline fun <T1 : Closeable, T2 : Closeable, R> use(ins: T1, outs: T2, block: (T1, T2) -> R): R {
    try {
        return block(ins, outs)
    } finally {
        try {
            ins.close()
        } catch (e1: Throwable) {
            Log.e(getNameTag(true::class), e1)
        }
        try {
            outs.close()
        } catch (e1: Throwable) {
            Log.e(getNameTag(true::class), e1)
        }
    }
}

/**
 * Writes limit() copies of value from the current position in chunks of at most 1000. For example,
 * limit 2500 puts 1000, 1000, then 500.
 */
fun ByteBuffer.fill(value: Byte) {
    val buffer = ByteArray(1000) { value }
    val limit = limit()
    var offset = 0
    while (offset < limit) {
        val size = min(limit - offset, buffer.size)
        put(buffer, 0, size)
        offset += size
    }
}
