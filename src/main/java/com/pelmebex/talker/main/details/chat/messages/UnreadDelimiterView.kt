/*
 * Binds the unread delimiter row. Whatever item arrives, the row shows the same fixed string.
 */
package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import android.widget.TextView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter
import com.pelmebex.talker.main.details.chat.UnreadDelimiterMessage

/**
 * The line above the first unread message.
 */
class UnreadDelimiterView(itemView: View, adapter: MessagesAdapter) :
    BaseChatEntityView<UnreadDelimiterMessage>(itemView, adapter) {

    companion object {
        const val LAYOUT_ID = R.layout.view_chat_unread_delimiter
    }

    /**
     * The label reuses the layout's date_text view.
     */
    private val content: TextView = itemView.findViewById(R.id.date_text)

    override fun bind(item: UnreadDelimiterMessage, position: Int) {
        // The item and position are ignored, so every bind sets the same text again.
        content.setText(R.string.chat_unread_delimiter)
    }
}
