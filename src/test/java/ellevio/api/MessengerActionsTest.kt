/*
 * Drives Alice's outgoing messages end to end against a seeded BackendServer. It registers her
 * over HTTP, hands her account and hash to AuthStorage, resumes the Session, then sends through
 * Chatting. Bob's side is read straight from the server's history, while Alice's copies come from
 * LocalHistoryStorage through latest. Every wait idles the main looper, and finally always
 * deauthorizes Alice and stops the server.
 */
package ellevio.api

import android.os.Looper
import ellevio.messenger.AuthStorage
import ellevio.messenger.Chatting
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.Message
import ellevio.messenger.RosterStorage
import ellevio.messenger.Session
import ellevio.messenger.TextMessage
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Alice's messages go out through the app's actions queue: one sent to Bob is stored on the
 * server under its new sid and reaches Bob; one the server refuses is marked failed on her device.
 */
@RunWith(RobolectricTestRunner::class)
class MessengerActionsTest {
    @Test
    fun sentMessageReachesBobAndARefusedOneIsMarkedFailed() {
        val app = RuntimeEnvironment.getApplication()
        val backend = stubserver.BackendServer().seed().start()
        try {
            backend.pointApp(app)
            // Basic credentials given as "user:pass" go out as an Authorization header, and the
            // returned data object carries the new account id and its hash.
            val alice = call(backend, "/register", "alice:alice-pass")
            val aliceId = alice["account"]!!.jsonPrimitive.content
            Injekt.get<AuthStorage>().updateEllevioAuthorization(aliceId, alice["hash"]!!.jsonPrimitive.content)
            Injekt.get<Session>().resumeSession()
            val bobId = "502@users.messenger.example"
            // Bob showing up in the roster is the sign that the resumed session has synced before
            // anything is sent.
            await { Injekt.get<RosterStorage>()[bobId] != null }

            val chatting = Injekt.get<Chatting>()
            chatting.sendText(bobId, TextMessage.Payload("Hi Bob"), false, null)
            // Both sends are fired without waiting for the first; this one goes to a chat id the
            // seeded server doesn't know.
            chatting.sendText("nobody@users.messenger.example", TextMessage.Payload("Anyone?"), false, null)

            // Bob reads his history from the server
            val bob = "hash=" + call(backend, "/register", "bob:bob-pass")["hash"]!!.jsonPrimitive.content
            // Bob's history is read with his hash as a query parameter, and the last entry whose
            // payload body is "Hi Bob" is taken, or null until it has arrived.
            fun atBob() = call(backend, "/message/history?$bob", null)["history"]!!.jsonArray.map { it.jsonObject }
                .lastOrNull { it["payload"]?.jsonObject?.get("body")?.jsonPrimitive?.content == "Hi Bob" }
            await { atBob() != null }
            val received = atBob()!!
            // Sender and account are compared as one list, so a failure shows both values at once.
            assertEquals(listOf(aliceId, aliceId), listOf(received["sender"]!!.jsonPrimitive.content, received["account"]!!.jsonPrimitive.content))

            // Alice's own copy carries the sid the server gave it
            val sid = received["sid"]!!.jsonPrimitive.content.toLong()
            // The sid comes from Bob's copy, so Alice's local copy is awaited until her queue has
            // written that same sid back to it.
            await { latest(bobId)?.sid == sid }
            assertEquals(listOf(sid, false), latest(bobId)!!.let { listOf(it.sid, it.flags.failed) })

            // The server refuses a chat it doesn't know: the message stays unsent and is marked failed
            await { latest("nobody@users.messenger.example")?.flags?.failed == true }
            // A refused message keeps a null sid with its failed flag set.
            assertEquals(listOf(null, true), latest("nobody@users.messenger.example")!!.let { listOf(it.sid, it.flags.failed) })
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            backend.stop()
        }
    }

    /**
     * Asks LocalHistoryStorage for up to 10 latest messages through its callback, waits for that
     * callback, and returns the one with the greatest stime, or null if the list is empty or the
     * callback never came.
     */
    private fun latest(chatId: String): Message? {
        var messages: List<Message>? = null
        Injekt.get<LocalHistoryStorage>().getLatest(chatId, null, 10) { _, _, list -> messages = list }
        await { messages != null }
        return messages?.maxByOrNull { it.stime }
    }

    /**
     * Polls done every 50 ms for up to 15 seconds, idling the main looper each round so posted
     * work runs. It returns quietly on timeout, so the caller's next assertion is what fails.
     */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until && !done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * GETs apiBase plus path and returns the response's data object, or an empty object when data
     * is absent or not an object. An HTTP error status makes inputStream throw.
     */
    private fun call(backend: stubserver.BackendServer, path: String, basic: String?): JsonObject =
        (URL(backend.apiBase + path).openConnection() as HttpURLConnection).run {
            basic?.let { setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(it.toByteArray())) }
            Json.parseToJsonElement(inputStream.readBytes().decodeToString()).jsonObject["data"] as? JsonObject ?: JsonObject(emptyMap())
        }
}
