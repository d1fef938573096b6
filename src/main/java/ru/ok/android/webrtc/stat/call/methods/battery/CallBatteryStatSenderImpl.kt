/*
 * Tracks battery readings during a call and, when the call ends, logs one "callStat" event with
 * the battery level change and the measured time span, merged over the latest RTC stats map.
 * onCallStarted registers the listener and takes the initial reading. The listener then fills
 * three slots: first, second (the first reading whose level differs from the first) and last.
 * onCallFinished stops listening and logs only if no reading ever reported charging.
 */
package ru.ok.android.webrtc.stat.call.methods.battery

import kotlin.math.abs
import ru.ok.android.webrtc.RTCStatistics
import ru.ok.android.webrtc.stat.call.methods.battery.CallBatteryRetriever.BatteryInfo
import ru.ok.android.webrtc.stat.call.methods.battery.CallBatteryRetriever.Listener
import ru.ok.android.webrtc.utils.time.TimeProvider

class CallBatteryStatSenderImpl(
    private val rtcStatistics: RTCStatistics,
    private val participantId: String,
    private val timeProvider: TimeProvider,
    private val batteryHandler: CallBatteryRetriever
) : CallBatteryStatSender {

    private var firstBatteryInfo: BatteryInfo? = null
    private var secondBatteryInfo: BatteryInfo? = null
    private var lastBatteryInfo: BatteryInfo? = null

    private var onBattery = true
    private val batteryListener = object : Listener {
        override fun onInfoUpdated(info: BatteryInfo) {
            if (info.isCharging) {
                onBattery = false
            }
            // The second reading is taken only once the level moves away from the first, so the
            // measured interval begins at a level step; every later reading overwrites the last
            // one.
            if (firstBatteryInfo == null) {
                firstBatteryInfo = info
            } else if (secondBatteryInfo == null) {
                if (firstBatteryInfo?.level != info.level) {
                    secondBatteryInfo = info
                }
            } else {
                lastBatteryInfo = info
            }
        }
    }

    private var rtcStats: Map<String, String> = mapOf()
    override fun onCallFinished() {
        batteryHandler.stopListening()
        val first = this.firstBatteryInfo ?: return
        // Any charging reading, whether at start or from the listener, clears this flag for the
        // rest of the call and suppresses the log.
        if (onBattery) {
            val second = this.secondBatteryInfo
            val last = this.lastBatteryInfo
            val batteryLevelChange: Int
            val batteryTimeDelta: Long
            // Example: second at level 80 and 1000 ms, last at level 75 and 61000 ms gives a
            // change of -5 (logged as 5) and a delta of 60000.
            if (second != null && last != null) {
                batteryLevelChange = last.level - second.level
                batteryTimeDelta = last.timestamp - second.timestamp
            } else {
                // Without both readings, the level change is reported as 0 and the span runs from
                // the first reading to now.
                val timeSinceBoot = timeProvider.msSinceBoot
                batteryLevelChange = 0
                batteryTimeDelta = timeSinceBoot - first.timestamp
            }

            val batteryStatValues = mapOf(
                "battery_level_change" to abs(batteryLevelChange).toString(),
                "stat_time_delta" to batteryTimeDelta.toString()
            )
            // Battery keys are added last, so they replace any same-named keys from rtcStats, such
            // as stat_time_delta.
            val callStatValues = rtcStats + batteryStatValues

            rtcStatistics.log(
                RTCStatistics.COLLECTOR_WEBRTC,
                "callStat",
                callStatValues,
                participantId,
                null
            )
        }
    }

    override fun onCallStarted() {
        // The value returned by startListening becomes the first reading; if it is null and the
        // listener then delivers nothing, onCallFinished returns without logging.
        this.firstBatteryInfo = batteryHandler.startListening(batteryListener)
        if (firstBatteryInfo?.isCharging == true) {
            onBattery = false
        }
    }

    override fun onRtcStats(rtcStat: Map<String, String>) {
        this.rtcStats = rtcStat
    }
}
