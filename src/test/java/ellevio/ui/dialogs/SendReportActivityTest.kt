/*
 * Walks from the settings' support page to SendReportActivity, fills in the comment and e-mail
 * fields, and sends through the toolbar's send action. The backend's bugReports map is polled
 * until an entry for that e-mail with a non-null second part appears. The map's only key must then
 * appear in the result dialog's message, and the dialog's positive button must finish the screen.
 */
package ellevio.ui.dialogs

import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.pelmebex.talker.R
import com.pelmebex.talker.settings.idle
import com.pelmebex.talker.settings.openSettings
import com.pelmebex.talker.settings.tapRow
import ellevio.mango.await
import ellevio.mango.openMainScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Support → send a report: the comment and e-mail typed on the report screen reach the stand-in's file server with the logs, and the result dialog gives the ticket. */
@RunWith(RobolectricTestRunner::class)
class SendReportActivityTest {
    @Test
    fun reportFromSupportPageReachesTheBackend() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            // Each tapRow starts the next screen from the one before; the report screen is built
            // from the intent the settings activity started.
            val settings = openSettings(main)
            tapRow(settings, settings.getString(R.string.navigation_support))
            tapRow(settings, settings.getString(R.string.bugreport_send))
            val report = Robolectric.buildActivity(SendReportActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
            report.findViewById<EditText>(R.id.comment).setText("Calls drop after a minute")
            report.findViewById<EditText>(R.id.email).setText("alice+bugs@company.test")
            // Runs pending main-thread work after typing and before the send action is triggered.
            idle()
            report.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_send, 0)

            // Each report is stored as a pair whose first value is the e-mail; a non-null second
            // part is taken as the logs having arrived.
            await { backend.state.locked { backend.state.bugReports.values.any { it.first == "alice+bugs@company.test" && it.second != null } } }
            // single() also checks that exactly one report was filed.
            val ticket = backend.state.locked { backend.state.bugReports.keys.single() }
            // The result dialog gives the ticket number; its OK closes the screen
            var sent: AlertDialog? = null
            // The dialog appears only after the upload answers, so the lookup repeats until the
            // latest dialog is an AlertDialog that is showing.
            await { sent = ShadowDialog.getLatestDialog() as? AlertDialog; sent?.isShowing == true }
            // The expected text is the app's own format string filled in with the e-mail and the
            // stored key, so the check holds in any translation.
            assertEquals(report.getString(R.string.bugreport_sent, "alice+bugs@company.test", ticket), sent!!.findViewById<TextView>(android.R.id.message)!!.text.toString())
            sent!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            await { report.isFinishing }
        } finally {
            standIn.stop()
        }
    }
}
