/*
 * Drives the app's FCM messaging service end to end under Robolectric. The test finds the service
 * registered for the MESSAGING_EVENT action, creates it, and feeds it three JSON pushes, each
 * wrapped in RemoteMessage data under the "message" key. Each push is expected to raise a
 * notification, which the test finds through the shadow NotificationManager by its text or by the
 * prefix of its channel id. The account is authorized in AuthStorage before any push and
 * deauthorized in finally, so later tests start signed out. Delivery is asynchronous, so every
 * check polls through await, which keeps draining the main looper.
 */
package ellevio.push

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.startup.InitializationProvider
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ellevio.messenger.AuthStorage
import ellevio.messenger.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Pushes handed to the messaging service the manifest declares become notifications: a new
 * message, a missed call and an incoming call.
 */
@RunWith(RobolectricTestRunner::class)
class PushServiceTest {
    /**
     * The Robolectric application; the shadow of its NotificationManager collects every
     * notification the service posts.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The account the test signs in as; every push is addressed to it in its "to" field.
     */
    private val me = "501@users.messenger.example"

    /**
     * Returns all notifications posted so far, including those from the earlier pushes in this
     * method, so each lookup filters with single() instead of taking the last one.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Gives [title, text] from the notification extras; either entry is null when its extra is
     * missing, hence the safe calls in the checks.
     */
    private fun Notification.texts() = listOf(extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(), extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())

    @Test
    fun messageMissedCallAndIncomingCallPushesAreNotified() {
        // the system starts the app's manifest providers (WorkManager's among them); Robolectric leaves that to the test
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Signs the account in before any push arrives; the finally block deauthorizes it even
        // when an assertion fails.
        Injekt.get<AuthStorage>().updateEllevioAuthorization(me, "hash")
        try {
            // the server grants chats to this account
            Injekt.get<Profile>().permissions = Injekt.get<Profile>().permissions.copy(chatAccess = true)
            // Looks the service up by the FCM intent action, limited to this package, instead of
            // naming a class; single() fails if the manifest registers none or more than one.
            val name = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
                .single().serviceInfo.name
            // Class.forName gives a Class<*>, hence the unchecked cast; create() runs the
            // service's onCreate before it is cast to FirebaseMessagingService.
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(name) as Class<out Service>).create().get() as FirebaseMessagingService
            // Calls onMessageReceived directly, as FCM would on delivery, with the JSON as the
            // only data entry and a fixed sender and send time.
            fun push(json: String) = service.onMessageReceived(RemoteMessage(mapOf("message" to json), from = "1234", sentTime = 1_700_000_000_000))

            push("""{"action":"msg","to":"$me","pushEventId":null,"nick":"Bob","my":false,"badge":1,"badgeWebChat":0,"channelType":null,
                "message":{"type":"text","sid":2001,"stime":1700000000000,"account":"502@users.messenger.example","sender":"502@users.messenger.example",
                "outgoing":false,"payload":{"body":"Are you there?"}}}""")
            // Matches on the body only; the next line then requires exactly one such notification
            // and takes its title, which should be the sender's nick.
            await { notifications().any { it.texts()[1]?.contains("Are you there?") == true } }
            assertEquals("Bob", notifications().single { it.texts()[1]?.contains("Are you there?") == true }.texts()[0])

            push("""{"action":"callmissed","to":"$me","pushEventId":null,"from":"+79990000003","context_id":"77","number":"+79990000003",
                "start_time":1700000000000,"badge":2,"badgeWebChat":0}""")
            // Missed calls are found by the prefix of their channel id, so any suffix on the
            // channel name does not break the match.
            await { notifications().any { it.channelId.startsWith("N03_MISSED_CALL") } }
            val missed = notifications().single { it.channelId.startsWith("N03_MISSED_CALL") }
            // Compares digits only, so the check holds whatever formatting the title gives the
            // number; for example, "+7 999 000-00-03" still gives 79990000003.
            assertEquals("79990000003", missed.texts()[0]!!.filter { it.isDigit() })
            // the text tells when the call came
            assertTrue(missed.texts()[1], missed.texts()[1]!!.any { it.isDigit() })

            // The voippush "from" field carries both a display name and a SIP URI, so the check
            // below accepts either Carol or the number's digits as the title.
            push("""{"action":"voippush","to":"$me","pushEventId":null,"pushSendTime":1700000000000,"payload":{"from":"Carol <sip:+79990000003@pbx>",
                "to":"$me","call_id":"c1","SIPreceiveTime":1700000000000,"x_comm_id":null,"x_comm_context":"78"}}""")
            await { notifications().any { it.channelId.startsWith("N05_SIP_CONNECTING") } }
            val incoming = notifications().single { it.channelId.startsWith("N05_SIP_CONNECTING") }
            // Both texts are passed as the assertion message, so they are shown when the check
            // fails.
            assertTrue(incoming.texts().toString(), incoming.texts()[0]!!.contains("Carol") || incoming.texts()[0]!!.filter { it.isDigit() } == "79990000003")
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
        }
    }

    /**
     * Polls done until it returns true or ten seconds pass, idling the main looper before each 50
     * ms sleep so that posted work runs between checks. On timeout it returns quietly and leaves
     * the next assertion to fail.
     */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until && !done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
