/*
 * Shows a date separator row between ticket messages by formatting the bound item's timestamp into
 * the date text.
 */
package com.pelmebex.talker.tickets

import android.view.View
import android.widget.TextView
import com.pelmebex.talker.R
import ellevio.singletons.Clock

class TicketMessageSeparatorView(itemView: View, adapter: SupportTicketMessagesAdapter) :
    TicketMessagesView<TicketMessage.Separator>(itemView, adapter) {
    companion object {
        const val LAYOUT_ID = R.layout.view_chat_date_separator
    }

    private val date: TextView = itemView.findViewById(R.id.date_text)

    override fun bind(item: TicketMessage.Separator) {
        super.bind(item)
        // Set on every bind because a reused holder may still show another separator's date.
        date.text = Clock.formatChatDateSeparatorTime(item.timestamp)
    }
}
