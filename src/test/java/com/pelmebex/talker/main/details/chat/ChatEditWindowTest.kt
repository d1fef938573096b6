package com.pelmebex.talker.main.details.chat

import android.view.View
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.messages.MessageMenu
import ellevio.mango.await
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.AuthStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The message menu's edit rule: one's own text can be edited for 60 minutes after it was sent,
 * not later; deleting stays offered.
 */
// a tall screen, so that the chat shows all of its messages at once
@Config(qualifiers = "h1600dp")
@RunWith(RobolectricTestRunner::class)
class ChatEditWindowTest {
    private val bobId = "502@users.messenger.example"

    @Test
    fun editOnlyWithinAnHour() {
        val backend = stubserver.BackendServer().seed().start()
        val private = backend.state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
        val alice = backend.state.accounts.first { it.id.startsWith("501@") }
        val now = System.currentTimeMillis()
        backend.state.addMessage(private, alice, "text", backend.state.text("Sent an hour and five minutes ago"), null, stime = now - 65 * 60_000)
        backend.state.addMessage(private, alice, "text", backend.state.text("Sent fifty-five minutes ago"), null, stime = now - 55 * 60_000)
        val (standIn, main) = openMainScreen(backend)
        try {
            val chat = openChatScreen(main, bobId)
            fun menuOf(text: String): View {
                await { textView(chat.requireView(), text) != null }
                textView(chat.requireView(), text)!!.performLongClick()
                lateinit var menu: MessageMenu
                await { chat.childFragmentManager.fragments.filterIsInstance<MessageMenu>().firstOrNull()?.view?.let { menu = chat.childFragmentManager.fragments.filterIsInstance<MessageMenu>().first() } != null }
                return menu.requireView().also { menu.dismissNow() }
            }
            val fresh = menuOf("Sent fifty-five minutes ago")
            assertEquals(View.VISIBLE, fresh.findViewById<View>(R.id.menuEdit).visibility)
            val old = menuOf("Sent an hour and five minutes ago")
            assertEquals(View.GONE, old.findViewById<View>(R.id.menuEdit).visibility)
            assertEquals(View.VISIBLE, old.findViewById<View>(R.id.menuDelete).visibility)
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }
}
