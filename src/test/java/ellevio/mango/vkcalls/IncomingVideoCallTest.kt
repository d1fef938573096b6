/*
 * Drives an incoming video-conference invite end to end. Alice registers with a seeded local
 * BackendServer and her messenger session is resumed with an activity in the foreground. Bob
 * registers separately, creates a conference and invites Alice's abonent id through plain HTTP
 * calls. The invite is sent only after a roster entry shows Alice's session has loaded. The test
 * then waits for a call-category notification and checks that its full-screen intent opens
 * IncomingVideoCallActivity.
 */
package ellevio.mango.vkcalls

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import com.pelmebex.talker.main.details.videocalls.IncomingVideoCallActivity
import ellevio.mango.await
import ellevio.messenger.AuthStorage
import ellevio.messenger.RosterStorage
import ellevio.messenger.Session
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** Bob invites Alice to a video conference: the invite event reaches her session and rings as a call notification. */
@RunWith(RobolectricTestRunner::class)
class IncomingVideoCallTest {

    /**
     * Sends a POST with optional Basic credentials and an optional JSON body, and returns the
     * response's "data" object.
     */
    private fun post(url: String, basic: String? = null, body: String? = null): JsonObject =
        (URL(url).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            basic?.let { setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) }
            // doOutput is set before outputStream is taken; writing the body before inputStream is
            // read sends it with the request.
            body?.let { doOutput = true; setRequestProperty("Content-Type", "application/json"); outputStream.write(it.toByteArray()) }
            // An absent or non-object "data" gives an empty object, so a caller's !! on a missing
            // key fails there.
            Json.parseToJsonElement(inputStream.readBytes().decodeToString()).jsonObject["data"] as? JsonObject ?: JsonObject(emptyMap())
        }

    @Test
    fun inviteRingsAsIncomingVideoCall() {
        val app = RuntimeEnvironment.getApplication()
        val backend = stubserver.BackendServer().seed().start()
        try {
            backend.pointApp(app)
            // The "login:password" pair becomes the Basic header; the returned account and hash
            // authorize Alice's app.
            val alice = post(backend.apiBase + "/register", "alice:alice-pass")
            Injekt.get<AuthStorage>().updateEllevioAuthorization(alice["account"]!!.jsonPrimitive.content, alice["hash"]!!.jsonPrimitive.content)
            // the session polls for events while the app is in the foreground
            Robolectric.buildActivity(Activity::class.java).setup()
            // Resumed after an activity is set up, since the session polls only while the app is
            // in the foreground.
            Injekt.get<Session>().resumeSession()
            // Waits until a known contact appears in Alice's roster, proof that her session is
            // fetching data.
            await { Injekt.get<RosterStorage>()["502@users.messenger.example"] != null }

            val bobHash = post(backend.apiBase + "/register", "bob:bob-pass")["hash"]!!.jsonPrimitive.content
            // Bob's hash goes in the query string, not in an Authorization header.
            val link = post(backend.vksBase + "/vks/v1/conference/create?hash=$bobHash")["joinUrl"]!!.jsonPrimitive.content
            // The abonent id comes from the server's own state for Alice's account.
            val aliceAbonent = backend.state.account("501@users.messenger.example")!!.abonentId
            post(backend.vksBase + "/vks/v1/conference/invite?hash=$bobHash",
                body = """{"accessKey":"${VideoCalls.accessKeyFromJoinUrl(link)}","ids":["$aliceAbonent"]}""")

            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            // Picks the first notification in the call category, if any.
            fun ringing() = notifications.allNotifications.firstOrNull { it.category == Notification.CATEGORY_CALL }
            await { ringing() != null }
            // savedIntent is the Intent inside the full-screen PendingIntent, and its component
            // names the activity it opens.
            assertEquals(IncomingVideoCallActivity::class.java.name,
                shadowOf(ringing()!!.fullScreenIntent).savedIntent.component?.className)
        } finally {
            // Runs even on failure, so the next test starts with no stored authorization and a
            // stopped server.
            Injekt.get<AuthStorage>().deauthorize(false)
            backend.stop()
        }
    }
}
