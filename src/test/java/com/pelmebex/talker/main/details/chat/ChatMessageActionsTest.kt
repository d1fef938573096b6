package com.pelmebex.talker.main.details.chat

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.messages.MessageMenu
import com.pelmebex.talker.main.details.chat.messages.reactions.NewReactionFragment
import com.rockerhieu.emojicon.Emoji
import ellevio.mango.await
import ellevio.mango.allFragments
import ellevio.mango.openMainScreen
import ellevio.mango.textView
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Alice acts on messages of her chat with Bob through the message menu: reply, pin, react, copy,
 * edit and delete, each reaching the back-end stand-in; a text left unsent is kept as the chat's
 * draft while she writes in the team chat, mentioning Bob, and is back when she reopens the chat.
 */
@RunWith(RobolectricTestRunner::class)
class ChatMessageActionsTest {
    private val alice = "501@users.messenger.example"
    private val bobId = "502@users.messenger.example"

    @Test
    fun messageMenuDraftAndMention() {
        val backend = stubserver.BackendServer().seed().start()
        backend.state.globalFeatures += listOf("message_reactions", "pinned_messages")
        val (standIn, main) = openMainScreen(backend)
        try {
            await { Injekt.get<ChatStorage>()[bobId] != null }
            var chat = open(main, bobId, "Great, see you then.")
            val private = backend.state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            fun msg(text: String) = private.messages.first { it.payload.toString().contains(text) }

            // reply to Bob's question
            menu(chat, "Hi Alice, are we meeting today?", R.id.menuReply)
            send(chat, "Reply from the test")
            await { private.messages.any { it.payload.toString().contains("Reply from the test") } }
            assertEquals(msg("Hi Alice, are we meeting today?").sid, msg("Reply from the test").reply?.sid)

            // pin, confirmed in the dialog
            menu(chat, "Yes, at three.", R.id.menuPin)
            confirm(chat, DialogInterface.BUTTON_POSITIVE)
            await { msg("Yes, at three.").pinned }

            // react from the emoji picker
            menu(chat, "Great, see you then.", R.id.recentAdd)
            await { allFragments(chat).any { it is NewReactionFragment } }
            allFragments(chat).filterIsInstance<NewReactionFragment>().first().onEmojiconClicked(Emoji.fromChars("\uD83D\uDC4D"))
            await { msg("Great, see you then.").reactions["\uD83D\uDC4D"] == setOf(alice) }

            // copy
            menu(chat, "Great, see you then.", R.id.menuCopy)
            val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertEquals("Great, see you then.", clipboard.primaryClip!!.getItemAt(0).text.toString())

            // edit her own reply
            menu(chat, "Reply from the test", R.id.menuEdit)
            await { input(chat).text.toString() == "Reply from the test" }
            send(chat, "Reply, edited")
            await { private.messages.any { it.edited && it.payload.toString().contains("Reply, edited") } }

            // delete it for all
            await { textView(chat.requireView(), "Reply, edited") != null }
            menu(chat, "Reply, edited", R.id.menuDelete)
            confirm(chat, DialogInterface.BUTTON_POSITIVE)
            await { private.messages.none { it.payload.toString().contains("Reply, edited") } }

            // a draft, then the team chat, where Alice mentions Bob
            input(chat).setText("Unsent draft")
            chat = open(main, "team@conference.messenger.example", "Welcome to the team chat!")
            await { private.drafts[alice]?.toString()?.contains("Unsent draft") == true }
            input(chat).apply { setText("Hello @bo"); setSelection(text.length) }
            // the mention menu's block is inflated on the first "@"
            fun mentions() = chat.requireView().findViewById<RecyclerView>(R.id.mention_menu_list)
            await { (mentions()?.childCount ?: 0) > 0 }
            mentions().getChildAt(0).performClick()
            send(chat, null)
            val team = backend.state.chats.first { it.id == "team@conference.messenger.example" }
            await { team.messages.last().sender == alice }
            assertTrue(team.messages.last().payload.toString(), team.messages.last().payload.toString().contains(bobId))

            // back in Bob's chat the draft is in the input again
            chat = open(main, bobId, "Great, see you then.")
            await { input(chat).text.toString() == "Unsent draft" }
        } finally {
            Injekt.get<AuthStorage>().deauthorize(false)
            standIn.stop()
            backend.stop()
        }
    }

    private fun open(main: com.pelmebex.talker.main.MainActivity, chatId: String, shown: String): ChatFragment {
        main.openChat(chatId, null)
        await { main.supportFragmentManager.fragments.any { it is ChatFragment && it.view != null && it.arguments?.toString()?.contains(chatId) == true } }
        val chat = main.supportFragmentManager.fragments.first { it is ChatFragment && it.view != null } as ChatFragment
        await { textView(chat.requireView(), shown) != null }
        return chat
    }

    private fun input(chat: ChatFragment) = chat.requireView().findViewById<EditText>(R.id.text_input)

    private fun send(chat: ChatFragment, text: String?) {
        text?.let { input(chat).setText(it) }
        chat.requireView().findViewById<View>(R.id.send_button).performClick()
    }

    /** Long-tap on the message's text, then tap [item] of its menu. */
    private fun menu(chat: ChatFragment, text: String, item: Int) {
        // in the list, not the pinned bar above it; the list is scrolled until the row shows
        val list = chat.requireView().findViewById<RecyclerView>(R.id.messages)
        var probe = list.adapter!!.itemCount
        await {
            textView(list, text) != null || false.also { probe = (probe - 1).coerceAtLeast(0); list.scrollToPosition(probe) }
        }
        textView(list, text)!!.performLongClick()
        await { chat.childFragmentManager.fragments.filterIsInstance<MessageMenu>().firstOrNull()?.view != null }
        val menu = chat.childFragmentManager.fragments.filterIsInstance<MessageMenu>().first()
        menu.requireView().findViewById<View>(item).performClick()
        await { chat.childFragmentManager.fragments.none { it is MessageMenu } }
    }

    private fun confirm(chat: ChatFragment, button: Int) {
        await { allFragments(chat).any { it is DialogFragment && (it.dialog as? AlertDialog)?.isShowing == true } }
        val dialog = allFragments(chat).filterIsInstance<DialogFragment>().first { (it.dialog as? AlertDialog)?.isShowing == true }
        (dialog.dialog as AlertDialog).getButton(button).performClick()
    }

    /** The fragment and those it holds, at any depth (the messages list is a child of the chat). */
}
