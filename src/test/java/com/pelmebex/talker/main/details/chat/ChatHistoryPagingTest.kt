package com.pelmebex.talker.main.details.chat

import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.messenger.AuthStorage
import ellevio.messenger.TextMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** Alice scrolls back in a long chat with Bob: older pages come from the back-end stand-in as she reaches the top. */
@RunWith(RobolectricTestRunner::class)
class ChatHistoryPagingTest {
    private val alice = "501@users.messenger.example"
    private val bobId = "502@users.messenger.example"

    @Test
    fun scrollingUpLoadsOlderMessages() {
        val backend = stubserver.BackendServer().seed().start()
        val state = backend.state
        state.locked {
            val private = state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            val (a, b) = state.account(alice)!! to state.account(bobId)!!
            val start = System.currentTimeMillis() - 3_000_000
            for (i in 1..120) state.addMessage(private, if (i % 2 == 0) a else b, "text", state.text("History $i"), null, stime = start + i * 1000L)
        }
        val (standIn, main) = openMainScreen(backend)
        try {
            val chat = openChatScreen(main, bobId)
            val list = chat.requireView().findViewById<RecyclerView>(R.id.messages)
            fun bodies() = (list.adapter as MessagesAdapter).messages().mapNotNull { (it as? TextMessage)?.parsePayload()?.body }
            await { "History 120" in bodies() }
            // the first page holds only the newest messages; swiping back a screen at a time asks for older ones
            // near the top (a scrollToPosition(0) pinned the list to the new top as a page landed, so no scroll
            // event followed and paging stopped)
            await { list.scrollBy(0, -list.height); "History 1" in bodies() }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }
}
