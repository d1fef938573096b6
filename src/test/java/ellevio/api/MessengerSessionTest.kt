package ellevio.api

import android.app.Activity
import android.os.Looper
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatStorage
import ellevio.messenger.RosterStorage
import ellevio.messenger.Session
import ellevio.messenger.TextMessage
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.serialization.json.Json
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

/** The messenger session, started as the app starts it, loads the roster and chats from the back-end stand-in, then receives another account's message. */
@RunWith(RobolectricTestRunner::class)
class MessengerSessionTest {
    @Test
    fun sessionLoadsRosterAndChats() {
        val app = RuntimeEnvironment.getApplication()
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(app)
        // The app's login registers the device and stores the account and its hash.
        val alice = call(backend, "/register", "alice:alice-pass")
        Injekt.get<AuthStorage>().updateEllevioAuthorization(alice["account"]!!.jsonPrimitive.content, alice["hash"]!!.jsonPrimitive.content)
        // the session polls for events while the app is in the foreground
        Robolectric.buildActivity(Activity::class.java).setup()
        Injekt.get<Session>().resumeSession()

        val roster = Injekt.get<RosterStorage>()
        val chats = Injekt.get<ChatStorage>()
        val bobId = "502@users.messenger.example"
        fun last() = (chats[bobId]?.lastMessage as? TextMessage)?.parsePayload()?.body
        await { roster[bobId] != null && last() != null }
        assertEquals("Great, see you then.", last())
        assertEquals("Team", chats["team@conference.messenger.example"]?.topic)

        // Bob, signed in elsewhere, writes to Alice; her session's polling brings it in.
        val bob = call(backend, "/register", "bob:bob-pass")
        call(backend, "/message/send?account=${alice["account"]!!.jsonPrimitive.content}&body=Ping&hash=${bob["hash"]!!.jsonPrimitive.content}", null)
        await { last() == "Ping" }
        assertEquals("Ping", last())
    }

    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until && !done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun call(backend: stubserver.BackendServer, path: String, basic: String?) =
        (URL(backend.apiBase + path).openConnection() as HttpURLConnection).run {
            basic?.let { setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) }
            Json.parseToJsonElement(inputStream.readBytes().decodeToString()).jsonObject["data"]!!.jsonObject
        }
}
