/*
 * Holder for chat events that sets the event's formatted text on a single TextView.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import android.widget.TextView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import ellevio.messenger.ChatEventMessage
import ellevio.utils.setColor

// Any event of chat that doesn't produce message but means changes of vcard/membership state etc.
class ChatEventView(itemView: View, adapter: MessagesAdapter) :
    BaseChatEntityView<ChatEventMessage>(itemView, adapter) {

    companion object {
        @JvmField
        val LAYOUT_ID = R.layout.view_chat_event
    }

    private val content: TextView = itemView.findViewById(R.id.event_text)

    override fun bind(item: ChatEventMessage, position: Int) {
        // The text is built from the adapter's chat type and vcards, then recolored with the
        // TextView's own current text color.
        content.text = item.formattedText(adapter.chat.type, adapter.vcards, R.color.chat_bubble_event_text).setColor(content.currentTextColor)
    }
}
