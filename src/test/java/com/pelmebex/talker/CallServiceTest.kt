package com.pelmebex.talker

import android.os.Looper
import ellevio.mango.bindSipProxy
import ellevio.mango.signInMessenger
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.AuthStorage
import ellevio.messenger.SipConnectivityMonitor
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.net.DatagramPacket

/**
 * The call service under the app's App: SIP starts with the account AuthStorage holds, registers
 * through the proxy the server settings name (the back-end stand-in points it at 127.0.0.1, where
 * the test plays the proxy), and an outgoing call reaches the engine stand-in and is hung up.
 */
@RunWith(RobolectricTestRunner::class)
class CallServiceTest {
    @Test
    fun registersCallsAndHangsUp() {
        val app = RuntimeEnvironment.getApplication()
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(app)
        val proxy = bindSipProxy().apply { soTimeout = 5000 }
        try {
            val auth: AuthStorage = Injekt.get()
            // a registered account, so the messenger session started beside SIP stays signed in
            signInMessenger(backend)
            auth.setSipCredentials("alice@sip.local.test", "sip-alice-1")
            val sip: SipConnectivityMonitor = Injekt.get()
            val calls: ActiveCallStorage = Injekt.get()

            CallService.start(false)
            val service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            await { sip.status == SipConnectivityMonitor.OnlineStatus.ONLINE }

            CallService.makeCall("200")
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            await { calls.count == 1 }
            val callId = calls.items().single().callId
            val packet = DatagramPacket(ByteArray(512), 512)
            proxy.receive(packet)
            assertTrue(String(packet.data, 0, packet.length).startsWith("INVITE sip:200@sip.local.test $callId"))

            CallService.endCall(callId)
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
            proxy.receive(packet)
            assertTrue(String(packet.data, 0, packet.length).startsWith("BYE $callId"))
            await { !calls.hasActiveCalls }
            service.destroy()
        } finally {
            proxy.close()
            backend.stop()
        }
    }

    // lets the started service and the service thread run until cond holds
    private fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(10)
        }
    }
}
