/*
 * Builds and caches the text shown in one chat list row: a preview of the last message and a
 * prefix naming its sender. text() picks a preview string by message kind and stores it once in
 * textValue. span() reuses that text, italicizes removed messages and chat events, adds emoji at
 * the requested font size, caches the result, and hands it to a callback. updateAuthorName()
 * caches the sender prefix and hides the view when the prefix is only the separator. The caches
 * are declared in the class body, so they are left out of equals, hashCode and copy, and a copied
 * item starts with empty caches.
 */
package com.pelmebex.talker.main.master.chats

import android.content.Context
import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.rockerhieu.emojicon.EmojiBuilder

import ellevio.api.myAccount
import ellevio.messenger.Chat
import ellevio.messenger.ChatType
import ellevio.messenger.FileMessage
import ellevio.messenger.FullName
import ellevio.messenger.ImageMessage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.MuteOptions
import ellevio.messenger.VcardStorage
import ellevio.messenger.VideoMessage
import ellevio.messenger.VoiceMessage
import ellevio.messenger.WebChatContact
import ellevio.utils.async
import ellevio.utils.senderAccount
import ellevio.utils.toColoredText
import ellevio.utils.truncateWithEllipsis
import ellevio.utils.uiThread

data class ChatListItemViewModel(
        val chatId: String,
        val webUser: WebChatContact?,
        val type: ChatType,
        val displayName: FullName,
        val avatar: String,
        val vksLink: String?,
        val lastMessage: Message?,
        val lastMessageDeliveryStateResId: Int?,
        val unreadCount: Int,
        val unreadMention: Boolean,
        val created: Long,
        val mutes: MuteOptions,
        val pinned: Boolean,
        val chat: Chat? = null
) {
    /**
     * Upper length for preview text. Message text and media comments are cut with an ellipsis to
     * this length.
     */
    private val MAX_TEXT_LENGTH = 100
    /**
     * The built preview, reused only while spanSize matches the requested font size, because the
     * emoji are sized by it.
     */
    private var spanValue: SpannableStringBuilder? = null
    private var spanSize = 0
    /**
     * Set on the first call that has a last message and never cleared afterwards.
     */
    private var textValue: String? = null
    private var authorNameValue: CharSequence? = null

    /**
     * Returns true when onSpanReady has already been called before returning. Returns false when
     * the span is built inside async and delivered later through uiThread.
     */
    fun span(context: Context, vcards: VcardStorage, fontSize: Int, onSpanReady: (ChatListItemViewModel, SpannableStringBuilder?) -> Unit): Boolean {
        if (lastMessage == null) {
            onSpanReady.invoke(this, SpannableStringBuilder(context.getString(R.string.chat_list_no_messages)))
            return true
        }
        // For example, a span built at size 14 and then requested at 16 is rebuilt rather than
        // reused.
        if (spanValue != null && spanSize == fontSize) {
            onSpanReady.invoke(this, spanValue!!)
            return true
        }
        async(this, lastMessageParsing)  {
            val result = SpannableStringBuilder()
            val text = text(type, context, vcards)
            result.append(text)
            when (lastMessage.kind) {
                // Removed messages and chat events are italicized across the whole preview, from 0
                // to its length.
                MsgKind.REMOVED, MsgKind.CHAT_EVENT -> {
                    result.setSpan(StyleSpan(Typeface.ITALIC), 0, result.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                else -> {}
            }
            // Emoji are added after the text is in place, so they are sized by fontSize.
            EmojiBuilder.addEmojis(context, result, fontSize, 0)
            // The cache is filled before the callback is posted, so a later call at the same size
            // can return it at once.
            spanValue = result
            spanSize = fontSize
            uiThread {
                onSpanReady.invoke(this@ChatListItemViewModel, spanValue)
            }
        }
        return false
    }

    fun updateAuthorName(view: TextView, vcards: VcardStorage) {
        if (authorNameValue == null) {
            val author = lastMessage?.let { it.senderAccount(type) }
            // A draft always gets the error-colored draft label, whatever the sender or chat type.
            authorNameValue = if (lastMessage?.kind == MsgKind.DRAFT) {
                "${view.context.getString(R.string.message_draft)}: ".toColoredText(ContextCompat.getColor(view.context, R.color.text_error_color))
            } else if (author != null && type != ChatType.OPEN_CHANNEL && type != ChatType.CLOSED_CHANNEL)
                // Channels get no prefix. The user's own messages get the localized "you" label,
                // and other senders in group-like chats get their first non-empty name. Private,
                // external and web chats get an empty prefix.
                if (author == myAccount) App.instance.resources.getString(R.string.chat_list_you) + ": " else {
                    when (type) {
                        ChatType.PRIVATE_CHAT,
                        ChatType.EXTERNAL_CHAT,
                        ChatType.WEB_CHAT -> ""
                        else -> {
                            // An empty first name yields just ": ", which the check below hides.
                            vcards.vcard(author).displayName.firstNonempty + ": "
                        }
                    }
                } else ""
        }

        // A sender without a display name leaves only the separator
        if (authorNameValue == ": ") {
            view.setText("")
            view.visibility = View.GONE
        } else {
            view.setText(authorNameValue!!)
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Only the first result is cached, so a later call with a different chatType or context still
     * returns the first text.
     */
    fun text(chatType: ChatType, context: Context, vcards: VcardStorage): String {
        if (textValue == null) {
            if (lastMessage != null) {

                var textFromFile: String? = null

                // Only image, voice, file and video messages carry a comment. For them, a comment
                // body replaces the generic label below.
                val comment = when (lastMessage) {
                    is ImageMessage -> lastMessage.data.comment
                    is VoiceMessage -> lastMessage.data.comment
                    is FileMessage -> lastMessage.data.comment
                    is VideoMessage -> lastMessage.data.comment
                    else -> null
                }

                comment?.body?.let {
                    textFromFile = it.truncateWithEllipsis(MAX_TEXT_LENGTH)
                }

                when (lastMessage!!.kind) {
                    MsgKind.TEXT, MsgKind.SMS, MsgKind.FAX, MsgKind.CONTACT, MsgKind.GEO,
                    MsgKind.CALL, MsgKind.CHAT_EVENT -> {
                        textValue = lastMessage!!.text(chatType, vcards).truncateWithEllipsis(MAX_TEXT_LENGTH)
                    }
                    // These kinds are not truncated, unlike the text-like kinds above.
                    MsgKind.REMOVED, MsgKind.CALL_RECORD -> {
                        textValue = lastMessage!!.text(chatType, vcards)
                    }
                    MsgKind.IMAGE -> {
                        textValue = textFromFile ?: context.resources.getString(R.string.message_image)
                    }
                    MsgKind.VOICE -> {
                        textValue = textFromFile ?: context.resources.getString(R.string.message_voice)
                    }
                    MsgKind.VIDEO -> {
                        textValue = textFromFile ?: context.resources.getString(R.string.message_video)
                    }
                    MsgKind.POLL -> {
                        textValue = context.resources.getString(R.string.attachments_poll)
                    }
                    MsgKind.FILE -> {
                        // A file without a comment falls back to the message's own text,
                        // truncated.
                        textValue = textFromFile ?: lastMessage!!.text(chatType, vcards).truncateWithEllipsis(MAX_TEXT_LENGTH)
                    }
                    MsgKind.DRAFT -> {
                        textValue = lastMessage!!.text(chatType, vcards).truncateWithEllipsis(MAX_TEXT_LENGTH)
                    }
                    MsgKind.VIDEO_CALL -> textValue = context.resources.getString(R.string.message_videocall)
                    MsgKind.VIDEO_SESSION -> textValue = context.resources.getString(R.string.message_videocall)
                    else -> {
                        // Any kind not listed gets the generic text label.
                        textValue = context.resources.getString(R.string.message_text)
                    }
                }
            }
        }
        // With no last message nothing is cached, so each call checks again and returns an empty
        // string.
        return textValue ?: ""
    }

    /**
     * True only for unpinned private or external chats that have no last message.
     */
    val isEmptyNotPinned
        get() =
            !pinned && this.lastMessage == null && (this.type == ChatType.PRIVATE_CHAT ||
                    this.type == ChatType.EXTERNAL_CHAT)

}
