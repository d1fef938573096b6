package ru.ok.android.webrtc.stat.call.methods.call_stat

import ru.ok.android.webrtc.stat.rtc.Ssrc

class SsrcsReset {
    private var lastSsrcs: Set<Long> = emptySet()

    // True when the set of SSRCs differs from the one seen on the previous call
    fun shouldReset(stats: List<Ssrc>): Boolean {
        // Order and duplicates are ignored. The first non-empty list always counts as a change.
        val ssrcs = stats.map { it.ssrc }.toSet()
        val result = ssrcs != lastSsrcs
        lastSsrcs = ssrcs
        return result
    }
}
