/*
 * Checks that CallEventualStatSenderImpl holds an event until the first RTC stats arrive, then
 * logs it once to the video collector. Its name, value, extra parameters and the latest stats
 * values are merged into one map. A fake RTCStatistics records each log call, and a fake
 * TimeProvider reads the settable now.
 */
package ru.ok.android.webrtc.stat.call.methods.eventual

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ok.android.webrtc.RTCStatistics
import ru.ok.android.webrtc.utils.time.TimeProvider

class CallEventualStatSenderImplTest {
    private class Logged(val collector: String, val name: String, val values: Map<String, String>, val timestampMs: Long?)

    private val logged = mutableListOf<Logged>()
    private val statistics = object : RTCStatistics {
        override fun log(collector: String, name: String, values: Map<String, String>, participantId: String?, timestampMs: Long?) {
            // Copies the values, so the assertions see them as they were at the time of the call.
            logged.add(Logged(collector, name, values.toMap(), timestampMs))
        }
    }
    private var now = 1_000L
    private val time = object : TimeProvider() {
        // The test moves the clock by assigning now.
        override val msSinceBoot get() = now
    }

    @Test
    fun eventsWaitForTheFirstStatsThenGoWithTheLatest() {
        val sender = CallEventualStatSenderImpl(statistics, time)
        sender.send("first_frame", "120", mapOf("kind" to "video"))
        assertTrue(logged.isEmpty())

        now = 2_000L
        sender.onRtcStats(mapOf("vcid" to "c1", "network_type" to "wifi"))
        assertEquals(1, logged.size)
        with(logged[0]) {
            assertEquals(RTCStatistics.COLLECTOR_VIDEO, collector)
            assertEquals(mapOf("name" to "first_frame", "value" to "120", "kind" to "video", "vcid" to "c1", "network_type" to "wifi"), values)
            // The time is the one of the event, not of the stats that released it.
            assertEquals(1_000L, timestampMs)
        }

        // A second stats report logs nothing more, since the held event was already released. A
        // later send logs at once, carrying these newer stats and its own time, 2,000.
        sender.onRtcStats(mapOf("vcid" to "c1", "network_type" to "lte"))
        assertEquals(1, logged.size)
        sender.send("reconnect", "1")
        assertEquals(2, logged.size)
        assertEquals("lte", logged[1].values["network_type"])
        assertEquals(2_000L, logged[1].timestampMs)
    }
}
