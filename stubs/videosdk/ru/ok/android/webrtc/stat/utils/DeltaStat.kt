// Stand-in for the video-call SDK (not served by any registry): growth of a cumulative counter between
// two reports.
package ru.ok.android.webrtc.stat.utils

/** update returns the growth since the last value, or -1 when there is no earlier value or the counter went back. */
class DeltaStat {
    private var last: Long? = null

    fun update(value: Long): Long {
        val prev = last
        last = value
        return if (prev == null || value < prev) -1L else value - prev
    }

    fun reset() {
        last = null
    }
}

/** Like [DeltaStat], with null instead of -1. */
class LongDeltaStatExt {
    private val delta = DeltaStat()

    fun update(value: Long): Long? = delta.update(value).takeIf { it != -1L }

    fun reset() = delta.reset()
}
