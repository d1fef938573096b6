package com.pelmebex.talker.main.details.chat

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.tapAttachButton
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.AuthStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Alice attaches a poll to her chat with Bob: the attachments sheet opens CreatePollActivity, the
 * poll she writes reaches the back-end stand-in and shows in the chat, and her tap on an answer is
 * her vote there.
 */
@RunWith(RobolectricTestRunner::class)
class ChatAttachmentsTest {
    private val alice = "501@users.messenger.example"
    private val bobId = "502@users.messenger.example"

    @Test
    fun pollWrittenAndVoted() {
        val backend = stubserver.BackendServer().seed().start()
        backend.state.globalFeatures += "polls"
        val (standIn, main) = openMainScreen(backend)
        try {
            val chat = openChatScreen(main, bobId)
            await { textView(chat.requireView(), "Great, see you then.") != null }

            tapAttachButton(chat, R.id.button_poll)
            val create = Robolectric.buildActivity(CreatePollActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            val rows = create.findViewById<RecyclerView>(R.id.answers_list)
            fun edit(row: Int) = rows.getChildAt(row).findViewById<EditText>(R.id.textEdit)
            edit(0).setText("Lunch where?")
            edit(1).setText("Canteen")
            await { rows.childCount > 2 }
            edit(2).setText("Cafe")
            create.onOptionsItemSelected(RoboMenuItem(R.id.action_ok))

            val private = backend.state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            await { private.messages.any { it.type == "poll" } }
            val poll = private.messages.first { it.type == "poll" }
            assertEquals(true, poll.payload.toString().contains("Canteen"))

            // her vote: a tap on "Cafe" in the chat
            await { textView(chat.requireView(), "Cafe") != null }
            textView(chat.requireView(), "Cafe")!!.performClick()
            await { poll.votes[alice] == 1 }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }

}
