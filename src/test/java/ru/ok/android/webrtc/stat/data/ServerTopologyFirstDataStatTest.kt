/*
 * Checks when ServerTopologyFirstDataStat sends its first_media_received event through a
 * CallEventualStatSender that records each call. A fake TimeProvider sets the clock, and an RTCLog
 * that does nothing takes the logs.
 */
package ru.ok.android.webrtc.stat.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ok.android.webrtc.RTCLog
import ru.ok.android.webrtc.stat.call.methods.eventual.CallEventualStatSender
import ru.ok.android.webrtc.utils.time.TimeProvider

class ServerTopologyFirstDataStatTest {
    private val sent = mutableListOf<Triple<String, String, Map<String, String>>>()
    private val sender = object : CallEventualStatSender {
        override fun send(name: String, value: String, additionalParams: Map<String, String>) {
            sent.add(Triple(name, value, additionalParams))
        }
    }
    private val log = object : RTCLog {
        override fun log(tag: String, msg: String) {}
        override fun logException(tag: String, msg: String, e: Throwable) {}
        override fun reportException(tag: String, msg: String, e: Throwable) {}
    }
    private var now = 0L
    private val time = object : TimeProvider() {
        override val msSinceBoot get() = now
    }

    @Test
    fun firstMediaDelayOfAnIncomingCallIsSentOnce() {
        val stat = ServerTopologyFirstDataStat(false, time, { 2 }, sender, log)
        now = 1_000
        stat.onAcceptReceived() // only a caller counts from the received accept
        stat.onAcceptSent()
        now = 1_400
        // With the first argument false, the delay counts from onAcceptSent at 1,000 to this first
        // onFirstData at 1,400, which gives 400 ms; the later call at 9,000 sends nothing.
        stat.onFirstData()
        now = 9_000
        stat.onFirstData()
        assertEquals(listOf(Triple("first_media_received", "400", mapOf("call_type" to "server_incoming"))), sent)
    }

    @Test
    fun aloneInTheCallOrWithoutAcceptNothingIsSent() {
        val alone = ServerTopologyFirstDataStat(true, time, { 0 }, sender, log)
        alone.onSignalingConnected()
        // With the lambda giving 0, the stat ends up marked as reported, though nothing is sent.
        alone.onFirstData()
        assertTrue(alone.isReported)

        val noAccept = ServerTopologyFirstDataStat(true, time, { 1 }, sender, log)
        // Without any accept, onFirstData leaves this one unreported, and neither instance has
        // sent anything.
        noAccept.onFirstData()
        assertTrue(!noAccept.isReported)
        assertTrue(sent.isEmpty())
    }
}
