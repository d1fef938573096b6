package com.pelmebex.talker.main.details.chat

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.messages.MessageMenu
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.mango.texts
import ellevio.messenger.AuthStorage
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Alice opens her chat with Bob from the chats list: its history comes from the back-end stand-in;
 * the text she sends reaches the stand-in and Bob's history, Bob's answer shows in the open chat; the message menu offers editing her
 * own fresh text and not Bob's, and deleting both.
 */
@RunWith(RobolectricTestRunner::class)
class ChatConversationTest {
    private val bobId = "502@users.messenger.example"

    @Test
    fun historySendAndMessageMenu() {
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            // the chats tab shows bob's row with his last message
            main.findViewById<ViewGroup>(R.id.main_bottom_navigation).getChildAt(3).findViewById<View>(R.id.icon).performClick()
            fun chatsList() = texts(main.findViewById(R.id.main_content))
            await { chatsList().any { "Great, see you then." in it } }
            main.openChat(bobId, null)
            await { main.supportFragmentManager.fragments.any { it is ChatFragment && it.view != null } }
            val chat = main.supportFragmentManager.fragments.first { it is ChatFragment }
            await { texts(chat.requireView()).contains("Great, see you then.") }
            assertTrue(texts(chat.requireView()).containsAll(listOf("Hi Alice, are we meeting today?", "Yes, at three.")))
            // with nobody typing, the toolbar shows bob's status, not "typing"
            assertTrue(main.detailsToolbar.subtitle?.toString() != main.getString(R.string.chat_typing))

            chat.requireView().findViewById<EditText>(R.id.text_input).setText("Hello from the test")
            chat.requireView().findViewById<View>(R.id.send_button).performClick()
            val private = backend.state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            await { private.messages.any { it.payload.toString().contains("Hello from the test") } }
            assertEquals("501@users.messenger.example", private.messages.last().sender)
            assertTrue(bobHistory(backend).contains("Hello from the test"))
            // Bob answers while the chat is open: the answer reaches the list through /pollEvents
            val bobHash = call(backend, "/register", "bob:bob-pass").jsonObject["hash"]!!.jsonPrimitive.content
            fun bobSends(body: String) = call(backend, "/message/send?account=501@users.messenger.example&body=$body&hash=$bobHash", null)
            bobSends("Got+it")
            await { textView(chat.requireView(), "Got it") != null }
            // the row shows the delivery mark once the server has taken the message
            fun row(text: String): View? = generateSequence(textView(chat.requireView(), text) as View?) { it.parent as? View }.firstOrNull { it.id == R.id.swipe_layout }
            await { row("Hello from the test")?.findViewById<View>(R.id.delivery_state)?.visibility == View.VISIBLE }

            fun menuOf(text: String): View {
                textView(chat.requireView(), text)!!.performLongClick()
                lateinit var menu: MessageMenu
                await { chat.childFragmentManager.fragments.filterIsInstance<MessageMenu>().firstOrNull()?.view?.let { menu = chat.childFragmentManager.fragments.filterIsInstance<MessageMenu>().first() } != null }
                return menu.requireView().also { menu.dismissNow() }
            }
            val own = menuOf("Hello from the test")
            assertEquals(View.VISIBLE, own.findViewById<View>(R.id.menuEdit).visibility)
            assertEquals(View.VISIBLE, own.findViewById<View>(R.id.menuDelete).visibility)
            val bobs = menuOf("Great, see you then.")
            assertEquals(View.GONE, bobs.findViewById<View>(R.id.menuEdit).visibility)
            assertEquals(View.VISIBLE, bobs.findViewById<View>(R.id.menuDelete).visibility)

            // back on the chats tab, bob's row shows his answer without the list being built anew
            main.closeDetails()
            await { chatsList().any { "Got it" in it } }

            // bob writes twice while the list shows: his row's badge counts both; once alice has read his chat, none shows
            fun badge(text: String): String = generateSequence(textView(main.findViewById(R.id.main_content), text) as View?) { it.parent as? View }
                .first { it.parent is RecyclerView }.findViewById<View>(R.id.unread_count).takeIf { it.visibility == View.VISIBLE }
                ?.findViewById<TextView>(R.id.unread_count_text)?.text?.toString().orEmpty()
            val before = badge("Got it").toIntOrNull() ?: 0
            for (text in listOf("Are+you+in+the+office+today%3F", "Thanks,+see+you+at+five.")) bobSends(text)
            await { textView(main.findViewById(R.id.main_content), "Thanks, see you at five.") != null && badge("Thanks, see you at five.") == "${before + 2}" }
            main.openChat(bobId, null)
            await { main.supportFragmentManager.fragments.any { it is ChatFragment && it.view != null && textView(it.requireView(), "Thanks, see you at five.") != null } }
            main.closeDetails()
            await { badge("Thanks, see you at five.") == "" }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }

    private fun call(backend: stubserver.BackendServer, path: String, basic: String?) = (URL(backend.apiBase + path).openConnection() as HttpURLConnection).run {
        basic?.let { setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) }
        Json.parseToJsonElement(inputStream.readBytes().decodeToString()).jsonObject["data"]!!
    }

    private fun bobHistory(backend: stubserver.BackendServer): String {
        val hash = call(backend, "/register", "bob:bob-pass").jsonObject["hash"]!!.jsonPrimitive.content
        return call(backend, "/message/history?hash=$hash", null).toString()
    }
}
