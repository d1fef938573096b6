/*
 * Checks that actions Bob performs directly on the seeded BackendServer reach Alice's model
 * through her session's event polling. Alice is registered and authorized, an activity is started
 * so the app counts as foregrounded, and then the session is resumed. Each later step issues one
 * server call with Bob's hash and awaits the matching change in ChatStorage or StatusStorage. The
 * message sent first supplies the sid that the edit and the read mark refer to. Cleanup
 * deauthorizes Alice and stops the server whatever the outcome.
 */
package ellevio.api

import android.app.Activity
import android.os.Looper
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatStorage
import ellevio.messenger.RosterStorage
import ellevio.messenger.Session
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.StatusType
import ellevio.messenger.TextMessage
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The events another account's actions raise on the server reach Alice's session by /pollEvents
 * and are read into her model: an edited message, a read mark, typing and a status change.
 */
@RunWith(RobolectricTestRunner::class)
class MessengerEventsTest {
    @Test
    fun editReadTypingAndStatusEventsUpdateTheModel() {
        val app = RuntimeEnvironment.getApplication()
        val backend = stubserver.BackendServer().seed().start()
        try {
            backend.pointApp(app)
            val alice = call(backend, "/register", "alice:alice-pass")
            val aliceId = alice["account"]!!.jsonPrimitive.content
            Injekt.get<AuthStorage>().updateEllevioAuthorization(aliceId, alice["hash"]!!.jsonPrimitive.content)
            // the session polls for events while the app is in the foreground
            Robolectric.buildActivity(Activity::class.java).setup()
            Injekt.get<Session>().resumeSession()
            val chats = Injekt.get<ChatStorage>()
            val bobId = "502@users.messenger.example"
            // Null when Bob's chat is missing or its last message is not a TextMessage.
            fun last() = chats[bobId]?.lastMessage as? TextMessage
            // Waits until both the roster and Bob's chat have loaded, so later changes to last()
            // come from events and not from the initial load.
            await { Injekt.get<RosterStorage>()[bobId] != null && last() != null }

            val bob = "hash=" + call(backend, "/register", "bob:bob-pass")["hash"]!!.jsonPrimitive.content
            // Sent as Bob: account names Alice as the receiver, the bob hash authenticates, and
            // the returned sid is kept for the edit and the read mark.
            val sid = call(backend, "/message/send?account=$aliceId&body=Ping&$bob", null)["sid"]!!.jsonPrimitive.long
            await { last()?.sid == sid }
            // The new payload is URL-encoded JSON for the same sid, so last() stays the same
            // message with a new body.
            call(backend, "/message/edit?account=$aliceId&sid=$sid&payload=" + URLEncoder.encode("{\"body\":\"Pong\"}", "UTF-8") + "&$bob", null)
            await { last()?.parsePayload()?.body == "Pong" }
            assertEquals("Pong", last()?.parsePayload()?.body)
            // Besides the new body, the message must carry the edited flag.
            assertEquals(true, last()?.flags?.edited)

            // till marks messages up to this sid as read, and Alice's chat must record it as
            // lastRemoteRead.
            call(backend, "/message/notifyRead?account=$aliceId&till=$sid&$bob", null)
            await { chats[bobId]?.lastRemoteRead == sid }
            assertEquals(sid, chats[bobId]?.lastRemoteRead)

            call(backend, "/message/startTyping?account=$aliceId&$bob", null)
            // typingMembers stays null until a typing event arrives, then lists Bob's id alone.
            await { chats.typingMembers(bobId) != null }
            assertEquals(listOf(bobId), chats.typingMembers(bobId))

            // the device has no network callback here, so the storage reads every status as offline; its listeners hear the real one
            var status: Status? = null
            // The listener is added before the status change is sent, so the event can't arrive
            // before anyone listens.
            Injekt.get<StatusStorage>().addListener(object : StatusStorage.Listener {
                override fun onStatusChanged(account: String, changed: Status) { if (account == bobId) status = changed }
            })
            // The status goes out as StatusType.AWAY's value with a text, and the listener must
            // get both back.
            call(backend, "/changeStatus?status=${StatusType.AWAY.value}&textStatus=Lunch&$bob", null)
            await { status?.type == StatusType.AWAY }
            assertEquals(StatusType.AWAY to "Lunch", status?.let { it.type to it.text })
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            backend.stop()
        }
    }

    /**
     * Retries done every 50 ms, running the main looper's pending work each time, and gives up
     * after 15 seconds without failing by itself.
     */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until && !done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Returns the response's data object, or an empty one if it is missing. An HTTP error status
     * surfaces as an exception from inputStream.
     */
    private fun call(backend: stubserver.BackendServer, path: String, basic: String?): JsonObject =
        (URL(backend.apiBase + path).openConnection() as HttpURLConnection).run {
            basic?.let { setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(it.toByteArray())) }
            Json.parseToJsonElement(inputStream.readBytes().decodeToString()).jsonObject["data"] as? JsonObject ?: JsonObject(emptyMap())
        }
}
