/*
 * Okio sink that copies at most limit bytes into target and drops the rest, while still consuming
 * all input.
 */
package ellevio.http

import kotlin.math.min
import okio.Buffer
import okio.Sink
import okio.Timeout

class LimitedSink(private val target: Buffer, limit: Long) : Sink {

    private var total = limit

    override fun timeout(): Timeout {
        return Timeout.NONE
    }

    override fun write(source: Buffer, byteCount: Long) {
        if (total > 0) {
            val toWrite = min(total, byteCount)
            target.write(source, toWrite)
            total -= toWrite
            // Skipping the remainder keeps source advanced by the full byteCount. With limit 10,
            // writing 15 bytes copies 10 and drops 5.
            source.skip(byteCount - toWrite)
        } else {
            source.skip(byteCount)
        }
    }

    override fun flush() {
        target.flush()
    }

    override fun close() {
        target.close()
    }
}
