/*
 * Records a call's context id and direction, with a timestamp from the elapsed-realtime clock
 * since boot.
 */
package ellevio.db

import android.os.SystemClock

internal class PendingCall(val contextId: String, val timestamp: Long, val outgoing: Boolean) {
    companion object {
        val currentTimestamp: Long
            get() = SystemClock.elapsedRealtime()
    }
}
