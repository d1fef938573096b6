/*
 * Sets a static local UDP port and a fixed jitter buffer on the SIP settings page, reached through
 * the settings screen against a seeded BackendServer. It then checks that a rebuilt SipActivity
 * shows the port and that the values are stored in appSettings. Finally it starts CallService and
 * checks that the port ends up bound. Every dialog's positive button must have stored its value
 * before the page is rebuilt, because the checks read storage, not the old views.
 */
package com.pelmebex.talker.settings.details.editors

import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.pelmebex.talker.CallService
import com.pelmebex.talker.jitterBuffer
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.shownText
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.await
import ellevio.mango.openMainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.BindException
import java.net.DatagramSocket
import java.net.InetAddress

/** The SIP page's local port and jitter buffer: set by hand, kept when the page opens again, and the port the SIP engine stand-in listens on. */
@RunWith(RobolectricTestRunner::class)
class SipSettingsTest {
    @Test
    fun staticLocalPortIsKeptAndReachesTheEngine() {
        // The seeded server is started before openMainScreen signs in against it; the first value
        // that call returns is what the finally block stops.
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        // Port 0 lets the system pick a free loopback UDP port, and use closes the socket at once,
        // so the number is unbound when it is typed into the dialog.
        val port = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localPort }
        try {
            val settings = openSettings(main)
            tapRow(settings, settings.getString(R.string.settings_calls))
            tapRow(settings, settings.getString(R.string.settings_sip))
            // The SIP row starts SipActivity rather than showing it inline, so its intent is
            // captured here and reused to build the page twice.
            val intent = shadowOf(settings).nextStartedActivity
            var sip = Robolectric.buildActivity(SipActivity::class.java, intent).setup().get()

            // Own connection settings, then a static local port typed into the port dialog
            tapRow(sip, sip.getString(R.string.settings_sip_connection_auto))
            tapRow(sip, sip.getString(R.string.settings_sip_local_port))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // In static mode the dialog takes one port in port_single; the final check reads it
            // back as localPort.portStart.
            dialog.findViewById<Spinner>(R.id.mode)!!.setSelection(SipActivity.LOCAL_PORT_STATIC)
            dialog.findViewById<EditText>(R.id.port_single)!!.setText(port.toString())
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Runs the dialog's pending work before the next row is tapped, so the port is stored
            // first.
            idle()
            // A fixed jitter buffer of 120 ms
            tapRow(sip, sip.getString(R.string.settings_sip_jitter))
            (ShadowDialog.getLatestDialog() as AlertDialog).apply {
                findViewById<Spinner>(R.id.mode)!!.setSelection(SipActivity.JITTER_FIXED)
                findViewById<EditText>(R.id.buffer_size)!!.setText("120")
                getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
            idle()
            // The expected summary uses the same format resource the page uses, with the static
            // label and the port, so the check does not depend on wording.
            val summary = sip.getString(R.string.settings_sip_local_port_static_summary, sip.getString(R.string.settings_sip_local_port_static), port)

            // The page opened again shows the kept port
            sip.onBackPressedDispatcher.onBackPressed()
            // A new activity built from the same intent can only show the port if it was stored,
            // since the first instance was closed by back.
            sip = Robolectric.buildActivity(SipActivity::class.java, intent).setup().get()
            assertNotNull(shownText(sip.window.decorView, summary))
            assertEquals(port, ellevio.settings.appSettings.sip.userConfig.localPort.portStart)
            assertEquals(120, ellevio.settings.appSettings.sip.jitterBuffer)

            // SIP starts as the app starts it: the engine takes the port
            val app = RuntimeEnvironment.getApplication()
            // Robolectric records this start request instead of running the service, so the next
            // line looks for the recorded intent.
            CallService.start(false)
            // nextStartedService returns one recorded intent per call and null when none are left,
            // which ends the sequence; last keeps the latest CallService start and skips other
            // services.
            val start = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == CallService::class.java.name }
            val service = Robolectric.buildService(CallService::class.java, start).create().startCommand(0, 1)
            // The engine is listening once binding the same port throws BindException; while the
            // bind still succeeds, the probe socket is closed and await polls again.
            await { try { DatagramSocket(port, InetAddress.getLoopbackAddress()).close(); false } catch (e: BindException) { true } }
            service.destroy()
        } finally {
            standIn.stop()
        }
    }
}
