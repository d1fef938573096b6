/*
 * Checks which actions the message menu offers in a private chat and in a web chat. The back end
 * is seeded without starting, so the webchats feature and a visitor's web chat exist before it
 * runs. After start, three of Alice's messages go into her chat with Bob: one sent 65 minutes ago,
 * one 55 minutes ago, and one marked as forwarded from Bob. Each is long-pressed, and the menu's
 * edit and delete rows are read. Last, the web chat opens, and delete must be hidden on the
 * visitor's message.
 */
package com.pelmebex.talker.main.details.chat

import android.view.View
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.messages.MessageMenu
import ellevio.mango.await
import ellevio.mango.openWebchatScreen
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.AuthStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import stubserver.addWebchat
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The message menu's edit and delete rules: one's own text can be edited for 60 minutes after it
 * was sent, not later, and not when it was forwarded; deleting stays offered, except in a web chat.
 */
// a tall screen, so that the chat shows all of its messages at once
@Config(qualifiers = "h1600dp")
@RunWith(RobolectricTestRunner::class)
class ChatEditWindowTest {
    private val bobId = "502@users.messenger.example"

    @Test
    fun editOnlyWithinAnHourAndNotForwardedNorInWebChats() {
        // seed() without start(), so that addWebchat runs before the server is up.
        val backend = stubserver.BackendServer().seed()
        backend.state.globalFeatures += "webchats"
        val web = backend.state.addWebchat("visitor-1@webchat.messenger.example", "Site visitor", "Hello, do you ship abroad?")
        backend.start()
        val private = backend.state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
        val alice = backend.state.accounts.first { it.id.startsWith("501@") }
        // One timestamp serves both messages, so their ages are exact: 65 × 60,000 = 3,900,000 ms
        // and 55 × 60,000 = 3,300,000 ms, five minutes on either side of the hour (3,600,000 ms).
        val now = System.currentTimeMillis()
        backend.state.addMessage(private, alice, "text", backend.state.text("Sent an hour and five minutes ago"), null, stime = now - 65 * 60_000)
        backend.state.addMessage(private, alice, "text", backend.state.text("Sent fifty-five minutes ago"), null, stime = now - 55 * 60_000)
        // originalAuthor = bobId marks this message as forwarded; it is Alice's own message but
        // must still not be editable.
        backend.state.addMessage(private, alice, "text", backend.state.text("Forwarded from Bob just now"), null, originalAuthor = bobId)
        // The messages are added before sign-in, so the chat's history already holds them.
        val (standIn, main) = openMainScreen(backend)
        try {
            // Long-presses the message, waits for its MessageMenu, and returns the menu's view;
            // dismissNow closes the menu at once, so the next long press opens a fresh one.
            fun menuOf(chat: ChatFragment, text: String): View {
                await { textView(chat.requireView(), text) != null }
                textView(chat.requireView(), text)!!.performLongClick()
                lateinit var menu: MessageMenu
                // The `let` assigns `menu` only once a MessageMenu has a view, so the lateinit is
                // set before the wait ends.
                await { chat.childFragmentManager.fragments.filterIsInstance<MessageMenu>().firstOrNull()?.view?.let { menu = chat.childFragmentManager.fragments.filterIsInstance<MessageMenu>().first() } != null }
                return menu.requireView().also { menu.dismissNow() }
            }
            val chat = openChatScreen(main, bobId)
            val fresh = menuOf(chat, "Sent fifty-five minutes ago")
            // 55 minutes is within the hour, so edit shows.
            assertEquals(View.VISIBLE, fresh.findViewById<View>(R.id.menuEdit).visibility)
            val old = menuOf(chat, "Sent an hour and five minutes ago")
            // 65 minutes is past the hour, so edit is hidden while delete stays.
            assertEquals(View.GONE, old.findViewById<View>(R.id.menuEdit).visibility)
            assertEquals(View.VISIBLE, old.findViewById<View>(R.id.menuDelete).visibility)
            assertEquals(View.GONE, menuOf(chat, "Forwarded from Bob just now").findViewById<View>(R.id.menuEdit).visibility)

            // a visitor's message in a web chat, opened as its notification opens it
            assertEquals(View.GONE, menuOf(openWebchatScreen(main, web.id), "Hello, do you ship abroad?").findViewById<View>(R.id.menuDelete).visibility)
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }
}
