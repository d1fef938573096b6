/*
 * Checks the screens around a long chat history. Bob's private chat is seeded with 120 alternating
 * messages, two of them pinned, followed by two newer messages from Bob, one of them a long text.
 * Against that history, with the main screen open, the test checks four things in order: the
 * unread count in ChatStorage; where the unread delimiter sits among MessagesAdapter's rows; that
 * the expander starts LongTextMessageActivity with the whole text; and that the pinned bar's menu
 * starts PinnedMessagesActivity. Last, a pin pushed for the team chat must leave this chat's
 * pinned list unchanged. Every UI or storage check polls through await.
 */
package com.pelmebex.talker.main.details.chat

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.messages.LongTextMessageActivity
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatStorage
import ellevio.messenger.Message
import ellevio.messenger.PinnedStorage
import ellevio.messenger.TextMessage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Alice opens a chat with a long history: the unread delimiter marks Bob's unread messages, a long text's expander opens LongTextMessageActivity
 * with the whole text, and the pinned bar's menu opens PinnedMessagesActivity with the chat's
 * pinned messages from the back-end stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ChatHistoryScreensTest {
    private val alice = "501@users.messenger.example"
    private val bobId = "502@users.messenger.example"

    @Test
    fun longTextAndPinned() {
        val backend = stubserver.BackendServer().seed().start()
        val state = backend.state
        // The feature is switched on before the main screen opens, so the app sees it from its
        // first contact with the back end.
        state.globalFeatures += "pinned_messages"
        val longText = "A long report. ".repeat(200).trim()
        state.locked {
            val private = state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            val (a, b) = state.account(alice)!! to state.account(bobId)!!
            val start = System.currentTimeMillis() - 3_000_000
            // Even i comes from Alice and odd i from Bob, one second apart from 3,000,000 ms ago,
            // so History 120 is Alice's and the newest of the batch.
            for (i in 1..120) state.addMessage(private, if (i % 2 == 0) a else b, "text", state.text("History $i"), null, stime = start + i * 1000L)
            // The closing quote in the match keeps "History 3" from also catching History 30 to
            // 39, so exactly History 3 and History 110 are pinned.
            private.messages.filter { it.payload.toString().contains("History 3\"") || it.payload.toString().contains("History 110\"") }.forEach { it.pinned = true }
            // Both come from Bob after Alice's History 120, which makes them the two unread
            // messages counted below.
            state.addMessage(private, b, "text", state.text("Unread news"), null)
            state.addMessage(private, b, "text", state.text(longText), null)
        }
        val (standIn, main) = openMainScreen(backend)
        try {
            // the chats list shows Bob's two unread messages before Alice opens the chat
            await { Injekt.get<ChatStorage>().getUnreadCount(bobId) == 2 }
            main.openChat(bobId, null)
            await { main.supportFragmentManager.fragments.any { it is ChatFragment && it.view != null } }
            val chat = main.supportFragmentManager.fragments.first { it is ChatFragment } as ChatFragment
            val list = chat.requireView().findViewById<RecyclerView>(R.id.messages)
            // the unread delimiter stands right above Bob's first message after Alice's last read one
            await {
                val rows = (list.adapter as MessagesAdapter).messages()
                val at = rows.indexOfFirst { it is UnreadDelimiterMessage }
                // at > 0 keeps rows[at - 1] in range; the row above must be outgoing (Alice's
                // History 120) and the row below Bob's "Unread news".
                at > 0 && rows[at - 1].flags.outgoing && (rows.getOrNull(at + 1) as? TextMessage)?.parsePayload()?.body == "Unread news"
            }
            // the long text's expander shows all of it
            await { findRow(list, R.id.message_expander)?.let { it.performClick() } != null }
            // Robolectric only records the started intent, so the activity is built from it here
            // to inspect what it shows.
            val long = Robolectric.buildActivity(LongTextMessageActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            await { textView(long.window.decorView, longText) != null }

            // two pinned messages: the pinned bar's menu opens their list
            await { chat.requireView().findViewById<View>(R.id.pinnedMessages)?.visibility == View.VISIBLE }
            chat.requireView().findViewById<View>(R.id.pinned_menu).performClick()
            val pinned = Robolectric.buildActivity(PinnedMessagesActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            await { textView(pinned.window.decorView, "History 3") != null && textView(pinned.window.decorView, "History 110") != null }

            // a message pinned in the team chat stays out of this chat's list
            val team = state.chats.first { it.id == "team@conference.messenger.example" }
            state.locked {
                val m = state.addMessage(team, state.account(bobId)!!, "text", state.text("Team pin"), null).apply { this.pinned = true }
                state.emit(state.account(alice)!!, 402, buildJsonObject { put("message", state.messageJson(m, state.account(alice)!!)) })
            }
            var teamPins: List<Message> = emptyList()
            // PinnedStorage answers through a callback, so each poll asks again; the wait ends
            // once the team chat's pin is in storage, which makes the count below meaningful.
            await { Injekt.get<PinnedStorage>().get(team.id) { teamPins = it }; teamPins.isNotEmpty() }
            // Walks the view tree depth first and returns the first MessagesAdapter found on a
            // RecyclerView, or null if there is none.
            fun rows(v: View): MessagesAdapter? = ((v as? RecyclerView)?.adapter as? MessagesAdapter)
                ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { rows(g.getChildAt(it)) } }
            // Still two, History 3 and History 110, after the team chat's pin has arrived.
            assertEquals(2, rows(pinned.window.decorView)!!.messages().count { it.flags.pinned })
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }

    /**
     * Only rows currently attached to the list are searched, so a row scrolled out of view is not
     * found.
     */
    private fun findRow(list: RecyclerView, id: Int): View? =
        (0 until list.childCount).firstNotNullOfOrNull { list.getChildAt(it).findViewById<View>(id)?.takeIf { v -> v.visibility == View.VISIBLE } }
}
