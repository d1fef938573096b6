/*
 * Seeds Bob's private chat with one old message and 120 later ones a second apart, opens the chat,
 * and waits until the newest message is shown. It then triggers the toolbar's search action,
 * expands its SearchView and sets the query without submitting. The test passes once the old
 * message's text appears in the same list. The finally block signs out and stops both servers.
 */
package com.pelmebex.talker.main.details.chat

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.AuthStorage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Alice searches her chat with Bob from the chat's toolbar: the stand-in finds an old message
 * that the chat had not loaded, and the chat jumps to it.
 */
@RunWith(RobolectricTestRunner::class)
class ChatSearchTest {
    private val alice = "501@users.messenger.example"
    private val bobId = "502@users.messenger.example"

    @Test
    fun searchJumpsToAnOldMessage() {
        val backend = stubserver.BackendServer().seed().start()
        val state = backend.state
        state.locked {
            val private = state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            val (a, b) = state.account(alice)!! to state.account(bobId)!!
            // Timestamps start 3,000,000 ms (50 minutes) back, and message i is at start + i·1000.
            // So "Later 120" is 120 s after the old message, and every message lies in the past.
            val start = System.currentTimeMillis() - 3_000_000
            state.addMessage(private, b, "text", state.text("Did you see the blue whale?"), null, stime = start)
            // Even i comes from Alice and odd i from Bob, so both sides of the chat appear.
            for (i in 1..120) state.addMessage(private, if (i % 2 == 0) a else b, "text", state.text("Later $i"), null, stime = start + i * 1000L)
        }
        val (standIn, main) = openMainScreen(backend)
        try {
            val chat = openChatScreen(main, bobId)
            val list = chat.requireView().findViewById<RecyclerView>(R.id.messages)
            await { textView(list, "Later 120") != null }
            val item = main.detailsToolbar.menu.findItem(R.id.action_search)
            // performIdentifierAction runs the item as a tap would, before its action view is
            // read.
            main.detailsToolbar.menu.performIdentifierAction(R.id.action_search, 0)
            val search = item.actionView as SearchView
            search.isIconified = false
            // With submit false, the test relies on the query text alone to start the search.
            search.setQuery("blue whale", false)
            await { textView(list, "Did you see the blue whale?") != null }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }
}
