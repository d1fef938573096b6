// Stand-in for the video-call SDK (not served by any registry): where the engine sends its statistics
// events, and the names of those events.
package ru.ok.android.webrtc

interface RTCStatistics {
    /** One event: its collector, name, values, the participant it concerns and its time, if known. */
    fun log(collector: String, name: String, values: Map<String, String>, participantId: String?, timestampMs: Long?)

    companion object {
        const val COLLECTOR_WEBRTC = "webrtc"
        const val COLLECTOR_VIDEO = "video"
    }
}

enum class StatKeys(val value: String) {
    callEventualStat("callEventualStat")
}
