package ellevio.api

import android.os.Looper
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatStorage
import ellevio.messenger.RosterStorage
import ellevio.messenger.Session
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** The messenger session, started as the app starts it, loads the roster and chats from the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessengerSessionTest {
    @Test
    fun sessionLoadsRosterAndChats() {
        val app = RuntimeEnvironment.getApplication()
        val backend = stubserver.BackendServer().seed().start()
        backend.pointApp(app)
        // The app's login registers the device and stores the account and its hash.
        val reg = (URL("${backend.apiBase}/register").openConnection() as HttpURLConnection).run {
            setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pass".toByteArray()))
            Json.parseToJsonElement(inputStream.readBytes().decodeToString()).jsonObject["data"]!!.jsonObject
        }
        Injekt.get<AuthStorage>().updateEllevioAuthorization(reg["account"]!!.jsonPrimitive.content, reg["hash"]!!.jsonPrimitive.content)
        Injekt.get<Session>().resumeSession()

        val roster = Injekt.get<RosterStorage>()
        val chats = Injekt.get<ChatStorage>()
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until && (roster.items().isEmpty() || chats.items().size < 2)) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("roster: ${roster.items()}\nchats: ${chats.items()}")
        assertTrue(roster.items().isNotEmpty())
        assertTrue(chats.items().values.any { it.lastMessage != null })
    }
}
