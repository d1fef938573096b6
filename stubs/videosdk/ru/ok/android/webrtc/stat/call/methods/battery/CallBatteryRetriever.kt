// Stand-in for the video-call SDK (not served by any registry): follows the battery during a call
// through the system's battery-changed broadcast, and the sender that reports it.
package ru.ok.android.webrtc.stat.call.methods.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import ru.ok.android.webrtc.RTCLog
import ru.ok.android.webrtc.utils.time.TimeProvider

class CallBatteryRetriever(
    private val context: Context,
    private val logger: RTCLog,
    private val timeProvider: TimeProvider,
) {
    class BatteryInfo(val level: Int, val isCharging: Boolean, val timestamp: Long)

    interface Listener {
        fun onInfoUpdated(info: BatteryInfo)
    }

    private var receiver: BroadcastReceiver? = null

    /** Starts following the battery; returns its state now, or null when the system gives none. */
    fun startListening(listener: Listener): BatteryInfo? {
        stopListening()
        val newReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                listener.onInfoUpdated(info(intent))
            }
        }
        receiver = newReceiver
        val current = context.registerReceiver(newReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        return current?.let { info(it) }.also { logger.log(TAG, "battery at start: ${it?.level}") }
    }

    fun stopListening() {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }

    private fun info(intent: Intent): BatteryInfo {
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        return BatteryInfo(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1), charging, timeProvider.msSinceBoot)
    }

    private companion object {
        const val TAG = "CallBatteryRetriever"
    }
}

interface CallBatteryStatSender {
    fun onCallStarted()
    fun onCallFinished()
    fun onRtcStats(rtcStat: Map<String, String>)
}
