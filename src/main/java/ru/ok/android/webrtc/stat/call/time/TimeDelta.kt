/*
 * Returns elapsed-realtime milliseconds between successive calls, or 0 on the first call or after
 * reset.
 */
package ru.ok.android.webrtc.stat.call.time

import android.os.SystemClock

public class TimeDelta {
    private var lastElapsedMs: Long? = null

    public fun getTimeDeltaMs(): Long {
        val deltaMs = lastElapsedMs?.let {
            SystemClock.elapsedRealtime() - it
        } ?: 0L
        lastElapsedMs = SystemClock.elapsedRealtime()
        return deltaMs
    }

    public fun reset() {
        lastElapsedMs = null
    }
}
