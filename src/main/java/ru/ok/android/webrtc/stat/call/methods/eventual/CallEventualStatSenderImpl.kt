/*
 * Logs each eventual stat event to the video collector together with the most recent RTC stats
 * map. Events sent before any RTC stats have arrived are queued with the time they were sent. The
 * next onRtcStats call flushes them, so the two methods share latestStats and pendingStats.
 */
package ru.ok.android.webrtc.stat.call.methods.eventual

import ru.ok.android.webrtc.RTCStatistics
import ru.ok.android.webrtc.StatKeys
import ru.ok.android.webrtc.utils.time.TimeProvider

public class CallEventualStatSenderImpl(
    private val rtcStatistics: RTCStatistics,
    private val timeProvider: TimeProvider,
) : CallEventualStatSender {

    /**
     * Null until the first onRtcStats call; while null, send queues instead of logging.
     */
    private var latestStats: Map<String, String>? = null
    private val pendingStats = mutableListOf<PendingStat>()

    public fun onRtcStats(rtcStat: Map<String, String>) {
        latestStats = rtcStat
        for (pendingStat in pendingStats) {
            with(pendingStat) {
                // RTC stat keys overwrite event keys of the same name, such as "name" or "value".
                params.putAll(rtcStat)
                rtcStatistics.log(
                    RTCStatistics.COLLECTOR_VIDEO,
                    StatKeys.callEventualStat.value,
                    params,
                    null,
                    timestampMs
                )
            }
        }
        // Clearing after the flush makes each queued event log exactly once.
        pendingStats.clear()
    }

    override fun send(
        name: String,
        value: String,
        additionalParams: Map<String, String>,
    ) {
        val params = buildMap {
            put("name", name)
            put("value", value)
            putAll(additionalParams)
        }.toMutableMap()
        val pendingStat = PendingStat(
            params = params,
            timestampMs = timeProvider.msSinceBoot
        )
        val stats = latestStats
        if (stats == null) {
            // No RTC stats yet: keep the event until they arrive
            pendingStats.add(pendingStat)
        } else {
            with(pendingStat) {
                // Same merge order as the flush path: RTC stats win on key collisions.
                this.params.putAll(stats)
                rtcStatistics.log(
                    RTCStatistics.COLLECTOR_VIDEO,
                    StatKeys.callEventualStat.value,
                    this.params,
                    null,
                    timestampMs
                )
            }
        }
    }

    private class PendingStat(
        val params: MutableMap<String, String>,
        val timestampMs: Long,
    )
}
