package com.pelmebex.talker.main.details.chat

import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.mango.allFragments
import ellevio.mango.await
import ellevio.mango.tapAttachButton
import ellevio.mango.openChatScreen
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatStorage
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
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
 * her vote there. She texts Bob by SMS at the second of his two numbers, chosen in the sheet's dialog;
 * the chat's attachments list opens on the group its intent asks for.
 */
@RunWith(RobolectricTestRunner::class)
class ChatAttachmentsTest {
    private val alice = "501@users.messenger.example"
    private val bobId = "502@users.messenger.example"

    @Test
    fun pollWrittenAndVoted() {
        val backend = stubserver.BackendServer().seed().start()
        backend.state.globalFeatures += "polls"
        backend.state.accounts.first { it.id == bobId }.callSettings = buildJsonObject {
            put("numbers", buildJsonArray {
                for (n in listOf("+79990000002", "+79990000012")) add(buildJsonObject { put("number", n); put("protocol", "tel"); put("status", "on") })
            })
        }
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

            // SMS: the sheet's dialog offers both of Bob's numbers
            tapAttachButton(chat, R.id.button_sms)
            fun choice() = allFragments(chat).firstNotNullOfOrNull { (it as? PickAttachmentFragment.SelectPhoneDialog)?.dialog as? AlertDialog }
            await { choice()?.isShowing == true }
            choice()!!.listView.performItemClick(null, 1, 1)
            await { Injekt.get<ChatStorage>()[bobId]?.draft?.payload?.phone?.endsWith("9990000012") == true }

            // the chat's attachments list opens on the group asked for
            val list = AttachmentsListViewActivity.intent(main, bobId, 2)
            assertEquals(2, Robolectric.buildActivity(AttachmentsListViewActivity::class.java, list).setup().get().findViewById<Spinner>(R.id.spinner).selectedItemPosition)
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }

}
