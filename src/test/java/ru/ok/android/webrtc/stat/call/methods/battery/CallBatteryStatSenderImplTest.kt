/*
 * Feeds CallBatteryStatSenderImpl fake battery broadcasts and a controlled clock, and collects
 * what it logs to RTCStatistics. A sticky ACTION_BATTERY_CHANGED broadcast sets the level and
 * status at a chosen time, and CallBatteryRetriever receives it once the main looper idles. On
 * call finish, the sender is expected to log one callStat entry with the level drop and the time
 * between the first level change and the last reading, merged with values from the last RTC stats.
 * A call during which the device charged should log nothing.
 */
package ru.ok.android.webrtc.stat.call.methods.battery

import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.ok.android.webrtc.RTCLog
import ru.ok.android.webrtc.RTCStatistics
import ru.ok.android.webrtc.utils.time.TimeProvider

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallBatteryStatSenderImplTest {
    private val context = RuntimeEnvironment.getApplication()
    private val logged = mutableListOf<Map<String, String>>()
    /**
     * Asserts the entry name and participant on every call, so a log under any other name fails
     * the test at once.
     */
    private val statistics = object : RTCStatistics {
        override fun log(collector: String, name: String, values: Map<String, String>, participantId: String?, timestampMs: Long?) {
            assertEquals("callStat", name)
            assertEquals("me", participantId)
            logged.add(values)
        }
    }
    private val log = object : RTCLog {
        override fun log(tag: String, msg: String) {}
        override fun logException(tag: String, msg: String, e: Throwable) {}
        override fun reportException(tag: String, msg: String, e: Throwable) {}
    }
    /**
     * Milliseconds since boot, as the TimeProvider reports them; battery() sets this before each
     * broadcast so that every reading carries its own time.
     */
    private var now = 0L
    private val time = object : TimeProvider() {
        override val msSinceBoot get() = now
    }
    private val sender = CallBatteryStatSenderImpl(statistics, "me", time, CallBatteryRetriever(context, log, time))

    private fun battery(level: Int, status: Int = BatteryManager.BATTERY_STATUS_DISCHARGING, at: Long) {
        now = at
        val intent = Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_STATUS, status)
        // The broadcast is sticky, so the retriever's receiver also gets the last state when it
        // registers.
        context.sendStickyBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun reportsTheDrainBetweenTheFirstChangeAndTheLastReading() {
        // This reading is taken before the call starts; 80 at 1500 repeats it, so the first change
        // is 79 at 2000.
        battery(80, at = 1_000)
        sender.onCallStarted()
        battery(80, at = 1_500)
        battery(79, at = 2_000)
        battery(76, at = 5_000)
        sender.onRtcStats(mapOf("vcid" to "c1"))
        sender.onCallFinished()

        assertEquals(1, logged.size)
        // Worked out: 79 at 2000 is the first change and 76 at 5000 the last reading, so the drop
        // is 79 - 76 = 3 and the delta is 5000 - 2000 = 3000.
        assertEquals("3", logged[0]["battery_level_change"])
        assertEquals("3000", logged[0]["stat_time_delta"])
        // vcid comes from the map passed to onRtcStats and is carried into the logged entry.
        assertEquals("c1", logged[0]["vcid"])
    }

    @Test
    fun aCallThatChargedReportsNothing() {
        battery(50, at = 1_000)
        sender.onCallStarted()
        // A charging status with a higher level means the sender drops the whole report.
        battery(51, BatteryManager.BATTERY_STATUS_CHARGING, at = 2_000)
        sender.onCallFinished()
        assertTrue(logged.isEmpty())
    }
}
