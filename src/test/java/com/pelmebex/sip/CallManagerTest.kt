/*
 * Each listener callback appends a fixed text to events, and await runs the Robolectric main
 * looper until a test's condition holds, failing after five seconds. The remote side speaks in
 * short plain-text datagrams over loopback. Tests begin with registered() or connectedCall(), then
 * check the text each engine request sends and the events its replies cause. tearDown shuts down
 * whichever manager cm holds and closes the socket.
 */
package com.pelmebex.sip

import android.app.Application
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The call manager as the app builds it (CallManagerFactory), over the engine stand-in in
 * stubs/mangosip. The test plays the remote side: it is the outbound proxy the account points at,
 * and it sends the engine's UDP port what a remote party does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallManagerTest {
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * With the 5 second timeout, receive() throws instead of hanging when the engine sends
     * nothing.
     */
    private val remote = DatagramSocket(0, loopback).apply { soTimeout = 5000 }
    /**
     * The socket is opened only to learn a free loopback port, then closed so the engine can bind
     * that port.
     */
    private val port = DatagramSocket(0, loopback).use { it.localPort }
    private val events = mutableListOf<String>()
    /**
     * This is a copy-on-write list, so traces can be appended from another thread while the test
     * scans it.
     */
    private val traces = CopyOnWriteArrayList<String>()
    private var incoming: ICall? = null
    private lateinit var cm: ICallManager

    /**
     * Tests wait for these exact texts. For example, a removal with isDropped true is recorded as
     * "removed true", so changing a format breaks the matching await.
     */
    private val recorder = object : ICallManager.EventHandler {
        override fun onRegistrationChanged(state: IAccount.State) { events += "registration $state" }
        override fun onRegisterError(errorCode: Int, errorText: String) { events += "error $errorCode" }
        override fun onRegistrationFailed(errorCode: Int, errorText: String) { events += "failed $errorCode $errorText" }
        override fun onCallIncoming(call: ICall) { incoming = call; events += "incoming ${call.remoteURI}" }
        override fun onActiveCallAdded(call: ICall) { events += "added" }
        override fun onActiveCallRemoved(callID: String, switchCallID: String, switchCallContext: String, isDropped: Boolean, isVideoConf: Boolean, statusCode: Int, statusText: String) { events += "removed $isDropped" }
        override fun onCallState(call: ICall, state: ICall.State) { events += "state $state" }
        override fun onCallTrying(call: ICall) { events += "trying" }
        override fun onCallRecordingState(call: ICall, state: ICall.RecordingState) { events += "recording $state" }
        override fun onCallRedirection(call: ICall, targetURI: String) {}
        override fun onStartup(cm: ICallManager) { events += "startup" }
        override fun onShutdown(cm: ICallManager) {}
        override fun onPendingInviteState(contextId: String, willInvite: Boolean, endedReason: String) {}
    }

    private fun start(account: String, codecs: List<ICallManager.SipCodec>? = null) {
        // The logger keeps every trace text for gainsReachTheAudioDevices. The codec list is
        // passed exactly as given, null included.
        cm = CallManagerFactory.createInstance("device-1", RuntimeEnvironment.getApplication(), object : ILogger {
            override fun onTrace(level: Int, tag: String?, trace: String?) { traces += "$trace" }
        }, codecs, false)
        cm.addEventHandler(recorder)
        // The second argument points the account at the remote socket, and the fourth is the port
        // that send() targets.
        val settings = ICallManager.Settings(
            false, "127.0.0.1:${remote.localPort}", "", port, 10, 600, 60, 10000, 100, false, -1,
            ICall.DialMode.RFC2833, 101, false, 4, false, ICallManager.OpusSettings(5, false, 0, 48000, 5), null,
        )
        // Startup has to succeed before register() or makeCall() can be used.
        assertTrue(cm.startup(account, "secret", settings))
    }

    private fun registered(codecs: List<ICallManager.SipCodec>? = null) {
        start("1001@pbx.test", codecs)
        cm.register()
        // register() returns before the outcome is known. The state arrives later as a callback,
        // hence the wait.
        await { "registration REGISTERED" in events }
    }

    // runs the main looper until the engine thread's events have made cond true
    private fun await(cond: () -> Boolean) {
        // Each pass runs the main looper's pending tasks, where the engine's callbacks land, and
        // then sleeps 10 ms. On timeout the failure message lists the events seen so far.
        val end = System.currentTimeMillis() + 5000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("timed out; events: $events")
            Thread.sleep(10)
        }
    }

    /**
     * Messages here are ASCII, so their character count is also their byte count.
     */
    private fun send(msg: String) = remote.send(DatagramPacket(msg.toByteArray(), msg.length, loopback, port))

    private fun receive(): String {
        // A longer datagram is cut to 512 bytes. packet.length gives how many bytes arrived.
        val packet = DatagramPacket(ByteArray(512), 512)
        remote.receive(packet)
        return String(packet.data, 0, packet.length)
    }

    private fun connectedCall(): ICall {
        // Registration runs only when there is no manager yet. A test that registered with its own
        // codecs keeps them and can call this more than once.
        if (!::cm.isInitialized) registered()
        val call = cm.makeCall("200")!!
        // The first line holds the dialled number at the account's domain, followed by the call
        // id.
        assertTrue(receive().startsWith("INVITE sip:200@pbx.test ${call.callID}"))
        send("ANSWER")
        await { call.state == ICall.State.CONNECTED }
        return call
    }

    @After
    fun tearDown() {
        // cm is lateinit, so a test that failed before start() has nothing to shut down.
        if (::cm.isInitialized) cm.shutdown()
        remote.close()
    }

    @Test
    fun registersWellFormedAccountAndRefusesEmptyOne() {
        registered()
        assertTrue(cm.isRegistered)
        assertEquals(200, cm.registrationStatusCode)
        cm.unregister()
        await { cm.accountState == IAccount.State.UNREGISTERED }
        // This happens before start() puts a second manager into cm, because tearDown only reaches
        // the last one.
        cm.shutdown()

        events.clear()
        // Nothing is sent by the test here. The "failed 400 Bad Request" event arises from the
        // empty user part alone.
        start("@pbx.test")
        cm.register()
        await { "failed 400 Bad Request" in events }
        assertFalse(cm.isRegistered)
    }

    @Test
    fun outgoingCallRingsConnectsAndHangsUp() {
        registered()
        val call = cm.makeCall("200")!!
        assertEquals(ICall.Direction.OUTBOUND, call.direction)
        assertTrue(receive().startsWith("INVITE sip:200@pbx.test"))
        // Each reply moves the call one state on: TRYING gives PROCEEDING, RINGING gives ALERTING
        // and ANSWER gives CONNECTED.
        send("TRYING")
        await { "state PROCEEDING" in events }
        send("RINGING")
        await { "state ALERTING" in events }
        send("ANSWER")
        await { "state CONNECTED" in events }
        // With no codec list given, the call uses opus/48000.
        assertEquals("opus/48000", call.codecName)
        assertEquals(1, cm.activeCallCount)

        // This side ended the call, so the removal reports isDropped true, while a remote BYE
        // gives false.
        call.drop(0)
        assertTrue(receive().startsWith("BYE ${call.callID}"))
        await { "removed true" in events }
        assertEquals(0, cm.activeCallCount)
    }

    @Test
    fun incomingCallIsAcceptedAndAnswered() {
        registered()
        // The last word of this message becomes the call's remote display name.
        send("INVITE sip:300@remote.test Bob")
        await { incoming != null }
        val call = incoming!!
        assertTrue(receive().startsWith("RINGING ${call.callID}"))
        await { "state RINGING" in events }
        assertEquals(ICall.Direction.INBOUND, call.direction)
        assertEquals("Bob", call.remoteDisplayName)

        call.answer(false)
        assertTrue(receive().startsWith("OK"))
        await { "state CONNECTED" in events }
        send("BYE")
        // The remote side hung up, so isDropped is false.
        await { "removed false" in events }
    }

    @Test
    fun dtmfHoldAndMute() {
        val call = connectedCall()
        call.dial("12#", ICall.DialMode.RFC2833)
        // Each digit leaves as its own message, and one second of looper time lets all three go
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Each DTMF message has its last word cut off before comparing.
        assertEquals(listOf("DTMF 1 0", "DTMF 2 0", "DTMF # 0"), List(3) { receive().substringBeforeLast(' ') })
        // a second dial while digits are still queued sends its digits after them
        call.dial("34", ICall.DialMode.RFC2833)
        call.dial("5", ICall.DialMode.RFC2833)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("DTMF 3 0", "DTMF 4 0", "DTMF 5 0"), List(3) { receive().substringBeforeLast(' ') })

        call.hold()
        assertTrue(receive().startsWith("HOLD"))
        // The wait checks both the call's own state and the reported event.
        await { call.state == ICall.State.HOLD && "state HOLD" in events }
        call.unHold()
        assertTrue(receive().startsWith("RESUME"))
        await { call.state == ICall.State.CONNECTED }

        call.mute(true)
        // Mute is read back straight away, without waiting for a callback.
        assertTrue(call.isMuted)
    }

    @Test
    fun recordingAndOperationErrors() {
        val call = connectedCall()
        call.startRecording()
        await { "recording RECORDING" in events }
        assertEquals(ICall.RecordingState.RECORDING, call.recordingState)

        // a call not yet answered can't be recorded: the engine's error comes back with its text
        val ringing = cm.makeCall("201")!!
        try {
            ringing.startRecording()
            fail()
        } catch (e: OperationError) {
            assertEquals(200004, e.errorCode)
            assertEquals("invalid operation", e.message)
        }
        // Even after the error, the call's recording state is left at FAILED.
        assertEquals(ICall.RecordingState.FAILED, ringing.recordingState)

        // no call without registration
        cm.unregister()
        await { !cm.isRegistered }
        try {
            cm.makeCall("202")
            fail()
        } catch (e: OperationError) {
            assertEquals(200002, e.errorCode)
        }
    }

    @Test
    fun blindTransferHandsTheCallOnAndDropsIt() {
        val call = connectedCall()
        call.blindTransfer("300")
        assertTrue(receive().startsWith("REFER sip:300@pbx.test ${call.callID}"))
        await { "state TRANSFERRED" in events }
        // The BYE comes only after TRANSFERRED has been reported and two seconds of looper time
        // have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(receive().startsWith("BYE ${call.callID}"))
        await { "removed true" in events }
    }

    @Test
    fun codecOrderPicksTheCallCodec() {
        // G.711a comes first with true and Opus follows with false, so the call uses PCMA/8000.
        // The next list puts an Opus entry with true first, and the call switches to opus/48000.
        registered(listOf(ICallManager.SipCodec(1, "G.711a", true), ICallManager.SipCodec(3, "Opus", false)))
        assertEquals("PCMA/8000", connectedCall().codecName)

        val opus = ICallManager.SipCodec(3, "Opus", true)
        // The change applies on the running manager. connectedCall skips registration because cm
        // already exists.
        cm.configureSipCodecs(listOf(opus, ICallManager.SipCodec(1, "G.711a", true)), false, ICallManager.OpusSettings(5, false, 0, 48000, 5))
        assertEquals("opus/48000", connectedCall().codecName)
    }

    @Test
    fun gainsReachTheAudioDevices() {
        registered()
        // The first pair sets the starting levels, so the second pair traces changes from 0.5 to
        // 0.75 and from 0.25 to 0.5.
        cm.setMicGain(0.5)
        cm.setSpeakerGain(0.25)
        cm.setMicGain(0.75)
        cm.setSpeakerGain(0.5)
        assertTrue(traces.any { it.endsWith("capture volume[Microphone]: from 0.5 to 0.75") })
        assertTrue(traces.any { it.endsWith("render volume[Speaker]: from 0.25 to 0.5") })
    }
}
