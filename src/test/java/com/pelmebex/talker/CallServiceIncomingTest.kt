/*
 * Drives an incoming SIP call end to end with keep-alive switched on. A seeded BackendServer and
 * the SIP proxy are brought up, the account is signed in and SIP is set to a fixed local port.
 * CallService and then KeepAliveService are built by hand from the intents the app queued. A UDP
 * INVITE to that port must then yield a ringing call and a full-screen notification for
 * CallActivity. The finally block puts the SIP settings back, deauthorizes and closes the proxy
 * and backend whatever the outcome.
 */
package com.pelmebex.talker

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.pelmebex.talker.main.details.call.CallActivity
import com.pelmebex.talker.sip.KeepAliveService
import ellevio.mango.bindSipProxy
import ellevio.mango.signInMessenger
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.MutableAppSettings
import ellevio.messenger.AuthStorage
import ellevio.messenger.SipConnectivityMonitor
import ellevio.settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import java.net.DatagramSocket
import java.net.InetAddress

/**
 * An incoming SIP call with keep-alive on: the call service starts KeepAliveService, which runs in
 * the foreground with its notification, and an INVITE a remote party sends to the engine's local
 * port becomes a ringing call whose notification brings up the call screen full-screen.
 */
@RunWith(RobolectricTestRunner::class)
class CallServiceIncomingTest {
    @Test
    fun incomingInviteShowsCallScreenWithKeepAlive() {
        val app = RuntimeEnvironment.getApplication()
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(app)
        val proxy = bindSipProxy()
        // Fetched before the try, so that the finally block can deauthorize it even when sign-in
        // fails.
        val auth: AuthStorage = Injekt.get()
        try {
            // a registered account, so the messenger session started beside SIP stays signed in
            signInMessenger(backend)
            auth.setSipCredentials("alice@sip.local.test", "sip-alice-1")
            // a fixed local port the test sends the INVITE to
            settings.appSettings = settings.appSettings.modifySip {
                it.keepAlive = true
                it.useAutoConfig = false
                // Both values of the port are 5090, so the INVITE below, which is sent to 5090 on
                // loopback, reaches the engine.
                it.userConfig.localPort = MutableAppSettings.Port(5090, 5090)
            }
            val sip: SipConnectivityMonitor = Injekt.get()
            val calls: ActiveCallStorage = Injekt.get()

            CallService.start(false)
            // Under Robolectric the start only queues an intent. The test builds CallService from
            // that intent and runs create and startCommand itself.
            val service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            await { sip.status == SipConnectivityMonitor.OnlineStatus.ONLINE }

            // Drains every queued service start, since generateSequence stops at the first null,
            // and keeps the last one meant for KeepAliveService. last throws if none was queued.
            val keepAliveIntent = generateSequence { shadowOf(app).nextStartedService }
                    .last { it.component?.className == KeepAliveService::class.java.name }
            val keepAlive = Robolectric.buildService(KeepAliveService::class.java, keepAliveIntent).create().startCommand(0, 1)
            assertNotNull(shadowOf(keepAlive.get()).lastForegroundNotification)
            assertFalse(shadowOf(keepAlive.get()).isForegroundStopped)

            val invite = "INVITE sip:300@sip.local.test Carol".toByteArray()
            DatagramSocket().use { it.send(DatagramPacket(invite, invite.size, InetAddress.getLoopbackAddress(), 5090)) }
            await { calls.items().any { it.isRingingIncoming() } }
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            await { shadowOf(nm).allNotifications.any { it.fullScreenIntent != null } }
            // savedIntent is the Intent wrapped in the notification's full-screen PendingIntent.
            val screen = shadowOf(shadowOf(nm).allNotifications.first { it.fullScreenIntent != null }.fullScreenIntent).savedIntent
            assertEquals(CallActivity::class.java.name, screen.component?.className)
            assertTrue(screen.getBooleanExtra("fullscreen_intent", false))
            service.destroy()
        } finally {
            // Runs in every outcome: keep-alive off and auto-config back on.
            settings.appSettings = settings.appSettings.modifySip { it.keepAlive = false; it.useAutoConfig = true }
            auth.deauthorize(false)
            proxy.close()
            backend.stop()
        }
    }

    // lets the started service and the service thread run until cond holds
    private fun await(cond: () -> Boolean) {
        // Each turn checks cond before the deadline, so a cond that becomes true on the last pass
        // still succeeds. fail throws AssertionError, which sends the test to its finally block.
        // The 10 ms sleep gives time to the threads that idle() does not run.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(10)
        }
    }
}
