/*
 * Checks, without a server, how mentions are parsed and flagged, and how MessagesAdapter maps each
 * row to a layout and a view holder. Alice is signed in through AuthStorage because the mention
 * mark depends on the current account. The adapter checks fill a Rows subclass directly with
 * messages, read getItemViewType at each position, and then create holders from those layout ids.
 */
package com.pelmebex.talker.main.details.chat

import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.messages.PollMessageView
import com.pelmebex.talker.main.details.chat.messages.TextMessageView
import com.pelmebex.talker.main.details.chat.messages.UnreadDelimiterView
import com.pelmebex.talker.main.details.chat.messages.UnsupportedMessageView
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatType
import ellevio.messenger.ContactMessage
import ellevio.messenger.Message
import ellevio.messenger.MsgFlags
import ellevio.messenger.TextMessage
import ellevio.messenger.TextMessage.MentionAttribute
import ellevio.messenger.VideoSessionMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** The rules the chat screens rest on: how a text's mentions are read and when one marks the message as mentioning me. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val alice = "501@users.messenger.example"
    private val bob = "502@users.messenger.example"

    /**
     * Builds a payload for "Hi Alice and Bob" with one mention per pair. The length is 5 for Alice
     * and 3 otherwise, which matches "Alice" at position 3 and "Bob" at position 13 of the body.
     */
    private fun payload(vararg mentions: Pair<Int, String>) = TextMessage.parsePayload(
        """{"body":"Hi Alice and Bob","attributes":[""" +
            mentions.joinToString(",") { (at, who) -> """{"type":"mention","position":$at,"length":${if (who == alice) 5 else 3},"account":"$who"}""" } + "]}")

    @Test
    fun mentionsAreParsedAndMarkOnlySentMessagesThatMentionMe() {
        // Signs in as Alice so that payloadFlags has a current account to compare mentions
        // against.
        Injekt.get<AuthStorage>().updateEllevioAuthorization(alice, "hash")
        val both = payload(3 to alice, 13 to bob)
        assertEquals("Hi Alice and Bob", both.body)
        // Mentions come back in payload order as MentionAttribute(position, length, account).
        assertEquals(listOf(MentionAttribute(3, 5, alice), MentionAttribute(13, 3, bob)), both.mentions)
        // A payload with no attributes gives null mentions, not an empty list.
        assertNull(TextMessage.parsePayload("""{"body":"plain"}""").mentions)

        // A sent message with no flags that mentions Alice is marked.
        assertTrue(TextMessage.payloadFlags(1L, 0, both).mention)
        // a message not yet sent is never marked, whatever its flags say
        assertFalse(TextMessage.payloadFlags(null, 0x200, both).mention)
        // the sender's bit 2 keeps the mark off
        assertFalse(TextMessage.payloadFlags(1L, 2, both).mention)
        // a mention of Bob alone is not one of me
        assertFalse(TextMessage.payloadFlags(1L, 0, payload(13 to bob)).mention)
    }

    @Test
    fun storedFlagsKeepAStoppedFile() {
        // intValue returns the combined OUTGOING and FILE_STOPPED bits unchanged, so a stopped
        // file stays stopped through storage.
        assertEquals(MsgFlags.OUTGOING or MsgFlags.FILE_STOPPED, MsgFlags(MsgFlags.OUTGOING or MsgFlags.FILE_STOPPED).intValue)
    }

    @Test
    fun sharedContactKeepsItsNote() {
        assertEquals("Call after six", ContactMessage.Payload("Carol", note = "Call after six").toContact().note)
    }

    @Test
    fun videoSessionReadsAMemberWhoseTypeDiffersFromItsId() {
        // The member's type is GUEST while its id has a different form, and parsing must still
        // yield the member's name.
        val session = VideoSessionMessage(7L, 1_000L, """{"videocall":{"accessKey":"k1","startedAt":1000,"topic":"Sync",""" +
            """"members":[{"type":"GUEST","id":"u#502#","state":"CONNECTED","name":"Bob"}]}}""", MsgFlags())
        assertEquals(listOf("Bob"), session.data.members.map { it.name })
    }

    /** The chat list's adapter with the given rows, as its history would fill it. */
    private class Rows(rows: List<Message>) : MessagesAdapter(RuntimeEnvironment.getApplication(), "502@users.messenger.example", ChatType.PRIVATE_CHAT, { true }, null) {
        override val chatIsLive = true
        // Rows go straight into messageList with no loading, so adapter positions follow the list
        // order exactly.
        init { messageList += rows }
    }

    /**
     * Outgoing messages carry the OUTGOING flag and Alice as sender, and incoming ones carry no
     * flags and Bob as sender. The view type depends on both the kind and this direction.
     */
    private fun message(kind: String, outgoing: Boolean, payload: String? = null) = Message.newInstance(bob, 7L, null, 1_000L, kind,
        if (outgoing) MsgFlags.OUTGOING else 0, if (outgoing) alice else bob, payload, null, null, null)

    @Test
    fun eachKindOfMessageShowsInItsOwnViewByDirection() {
        // There are eight rows, so itemCount is 8. The unknown kind something-new shows how a kind
        // the adapter does not recognise is handled.
        val rows = Rows(listOf(DateSeparatorMessage(1_000L), UnreadDelimiterMessage(1_001L, 6L),
            message("text", false, """{"body":"in"}"""), message("text", true, """{"body":"out"}"""),
            message("image", false), message("poll", true), message("removed", false), message("something-new", true)))
        // View types are layout resource ids, so the same ids are passed to onCreateViewHolder
        // below.
        assertEquals(listOf(R.layout.view_chat_date_separator, R.layout.view_chat_unread_delimiter,
            R.layout.view_chat_text_message_incoming, R.layout.view_chat_text_message_outgoing,
            R.layout.view_chat_image_message_incoming, R.layout.view_chat_poll_message_outgoing,
            R.layout.view_chat_removed_message_incoming, R.layout.view_chat_unsupported_message_outgoing),
            (0 until rows.itemCount).map(rows::getItemViewType))
        // A detached FrameLayout serves only as the parent for inflation.
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        // both directions of a kind share one holder; an unknown kind gets the unsupported one
        assertSame(TextMessageView::class.java, rows.onCreateViewHolder(parent, R.layout.view_chat_text_message_outgoing).javaClass)
        assertSame(TextMessageView::class.java, rows.onCreateViewHolder(parent, R.layout.view_chat_text_message_incoming).javaClass)
        assertSame(PollMessageView::class.java, rows.onCreateViewHolder(parent, R.layout.view_chat_poll_message_outgoing).javaClass)
        assertSame(UnreadDelimiterView::class.java, rows.onCreateViewHolder(parent, R.layout.view_chat_unread_delimiter).javaClass)
        assertSame(UnsupportedMessageView::class.java, rows.onCreateViewHolder(parent, R.layout.view_chat_unsupported_message_outgoing).javaClass)
    }
}
