package com.pelmebex.talker.main.details.chat.messages

import android.view.View
import android.widget.TextView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.MessagesAdapter

import ellevio.messenger.Message

/**
 * A message of a kind this version cannot show: a bubble saying so.
 */
class UnsupportedMessageView(itemView: View, adapter: MessagesAdapter) : BaseMessageView<Message>(itemView, adapter) {
    private val content: TextView = itemView.findViewById(R.id.message_text)

    override fun bind(item: Message, position: Int) {
        super.bind(item, position)
        content.setText(R.string.message_unsupported)
    }
}
