package com.pelmebex.talker.main.details.call

import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.idle
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.CallStates
import ellevio.ui.dialogs.ComplainMenu
import ellevio.ui.dialogs.SendReportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubserver.ctiCall
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.util.zip.ZipInputStream

/**
 * After a call with a switch context, the feedback screen's dislike opens the complaint menu;
 * the reason picked opens the report screen, whose send brings the call's complaint to the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CallComplainTest {
    @Test
    fun aDislikedCallsComplaintReachesTheBackend() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        val peer = SipPeer()
        try {
            peer.start()
            val calls: ActiveCallStorage = Injekt.get()
            // the fifth answered call asks for feedback; the counter's save keeps the camera effect picked for video calls
            ellevio.settings.appSettings = ellevio.settings.appSettings.copy(calls = ellevio.messenger.AppSettings.CallsSettings(feedback = true, feedbackCounter = 4, cameraBackground = 2))
            val (callId, screen) = peer.call(main, "200")
            // The sid of this context must later appear in the complaint's comment as its
            // context-id.
            val cti = backend.ctiCall("alice", "200", true)
            peer.answer(callId, cti)
            await { calls.current?.status?.state == CallStates.CONNECTED }
            screen.findViewById<View>(R.id.callEndButton).performClick()
            // The peer is pumped first so that the BYE the hang-up sent is there to be received.
            peer.pump()
            assertEquals("BYE $callId", peer.receive())

            val isFeedback = { i: android.content.Intent -> i.component?.className == CallFeedback::class.java.name }
            await { peer.pump(); peer.activities.any(isFeedback) }
            // The value 2 is the one set before the call; it must survive the feedback counter's
            // save.
            assertEquals(2, ellevio.settings.appSettings.calls.cameraBackground)
            val feedback = Robolectric.buildActivity(CallFeedback::class.java, peer.activities.last(isFeedback)).setup().visible().get()
            await { feedback.findViewById<View>(R.id.dislike) != null }
            feedback.findViewById<View>(R.id.dislike).performClick()
            var menu: DialogFragment? = null
            // The fragment can exist before its dialog does, so the wait ends only once the dialog
            // is built.
            await { menu = feedback.supportFragmentManager.findFragmentByTag(ComplainMenu::class.java.name) as? DialogFragment; menu?.dialog != null }
            val reasons = (menu!!.dialog as AlertDialog).listView
            assertEquals(feedback.getString(R.string.complain_call_quality), reasons.adapter.getItem(0))
            // Picks the first reason, call quality, whose label the report's comment has to begin
            // with.
            reasons.performItemClick(null, 0, 0)

            // the report screen, with the app's logs
            val isReport = { i: android.content.Intent -> i.component?.className == SendReportActivity::class.java.name }
            await { peer.pump(); peer.activities.any(isReport) }
            val report = Robolectric.buildActivity(SendReportActivity::class.java, peer.activities.last(isReport)).setup().get()
            report.findViewById<EditText>(R.id.email).setText("alice@company.test")
            idle()
            report.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_send, 0)

            var comment = ""
            await {
                // Reports are pairs of sender email and zip bytes; only the one sent from the
                // email typed above counts.
                val zip = backend.state.locked { backend.state.bugReports.values.firstOrNull { it.first == "alice@company.test" }?.second }
                // Only the first zip entry is read, so the comment stays empty and polling goes on
                // until that entry is comment.txt.
                zip?.let { ZipInputStream(it.inputStream()).use { z -> if (z.nextEntry?.name == "comment.txt") comment = z.readBytes().decodeToString() } }
                comment.isNotEmpty()
            }
            assertTrue(comment, comment.startsWith(feedback.getString(R.string.complain_call_quality)))
            assertTrue(comment, "context-id: ${cti.sid}" in comment)
            // the result dialog's OK (not the reasons menu's dialog) closes the screen
            var sent: AlertDialog? = null
            // The latest dialog may still be the reasons menu's own dialog, so it is skipped by
            // identity until the result dialog shows.
            await { sent = ShadowDialog.getLatestDialog() as? AlertDialog; sent !== menu!!.dialog && sent?.isShowing == true }
            sent!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            await { report.isFinishing }
        } finally {
            peer.stop()
            standIn.stop()
        }
    }
}
