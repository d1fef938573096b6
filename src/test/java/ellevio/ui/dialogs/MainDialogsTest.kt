/*
 * Runs the app against a seeded BackendServer with the main screen open and drives two dialog
 * activities. The test first waits until bob's unread message is both in the local history and
 * counted as unread, so marking read has something to clear. It then confirms MarkReadAllDialog
 * and waits for the backend to record alice's read position at the chat's last message. Finally it
 * opens KeepAliveNotificationDialog from its show intent, checks its hint and the settings screen
 * it starts, and closes it. The server handle is stopped in finally.
 */
package ellevio.ui.dialogs

import android.view.View
import android.widget.TextView
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.messenger.ChatStorage
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.getCountNotNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.BackendServer
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The app's own dialog screens as it opens them: "mark all read" (from the chat settings) marks
 * alice's chats read at the stand-in; the keep-alive notification's action shows its hint and
 * opens the notification's system settings.
 */
@RunWith(RobolectricTestRunner::class)
class MainDialogsTest {
    @Test
    fun markAllReadAndKeepAliveHint() {
        val backend = BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val app = RuntimeEnvironment.getApplication()
            val alice = backend.state.accountByUser("alice")!!
            // Takes the first chat that is not the team conference; the read marker is later
            // compared against the sid of this chat's last message.
            val private = backend.state.chats.first { it.id != "team@conference.messenger.example" }
            // Drains the activities started while the main screen came up, so that
            // nextStartedActivity below returns only the ones this test starts.
            await { shadowOf(app).nextStartedActivity == null && shadowOf(main).nextStartedActivity == null }
            // bob's unread message has reached the app's storage and its local history
            var largest: Long? = null
            // getLargest reports through a callback, so largest is captured in a var and compared
            // on each poll with the sid of the chat's last message on the backend.
            await {
                Injekt.get<LocalHistoryStorage>().getLargest("502@users.messenger.example") { _, sid -> largest = sid }
                largest == private.messages.last().sid && Injekt.get<ChatStorage>().getUnreadInfo("502@users.messenger.example").getCountNotNull() > 0
            }

            MarkReadAllDialog.show(main)
            // show only starts an activity; the test builds that activity from the intent main
            // started and brings it to resumed with setup.
            val markRead = Robolectric.buildActivity(MarkReadAllDialog::class.java, shadowOf(main).nextStartedActivity).setup().get()
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(main.getString(R.string.settings_chats_mark_read_alert), dialog.findViewById<TextView>(R.id.message).text.toString())
            assertEquals(main.getString(R.string.btn_ok), dialog.findViewById<TextView>(R.id.button2).text.toString())
            // button2 carries the OK label checked above; clicking it is expected to finish the
            // activity and send the read request.
            dialog.findViewById<View>(R.id.button2).performClick()
            assertTrue(markRead.isFinishing)
            // Read positions are kept per account id on the backend and are read here under its
            // lock.
            await { backend.state.locked { private.read[alice.id] == private.messages.last().sid } }

            val keepAlive = Robolectric.buildActivity(KeepAliveNotificationDialog::class.java, KeepAliveNotificationDialog.showIntent(app)).setup().get()
            assertEquals(app.getString(R.string.notify_sip_keepalive_hint), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text.toString())
            // Opening the dialog is expected to start a system settings screen at once; it is
            // matched by the android.settings. action prefix rather than by one exact action.
            assertTrue(shadowOf(app).nextStartedActivity.action!!.startsWith("android.settings."))
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.button1).performClick()
            assertTrue(keepAlive.isFinishing)
        } finally {
            standIn.stop()
        }
    }
}
