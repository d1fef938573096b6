/*
 * Renders an outgoing action message as a tappable bubble. Each bind resets the tint to the normal
 * color. A tap asks the adapter's listener to handle the item, and the tint switches to the
 * pressed color only when the listener returns true.
 */
package com.pelmebex.talker.tickets

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import ellevio.ui.elements.BubbleTextLayout
import ellevio.utils.setOnClickOnceListener

class TicketMessageActionView(itemView: View, adapter: SupportTicketMessagesAdapter) :
    TicketMessagesView<TicketMessage.Action>(itemView, adapter) {
    companion object {
        const val LAYOUT_ID = R.layout.view_ticket_action_message_outgoing
    }

    private val bubble: BubbleTextLayout = itemView.findViewById(R.id.bubble)
    private val message: TextView = itemView.findViewById(R.id.message)

    init {
        // The row and the text share one handler, so a tap on either reaches clicked().
        itemView.setOnClickOnceListener { clicked() }
        message.setOnClickOnceListener { clicked() }
    }

    override fun bind(item: TicketMessage.Action) {
        super.bind(item)
        message.text = item.text
        bubble.backgroundTintList = ContextCompat.getColorStateList(itemView.context, R.color.action_message_normal)
    }

    private fun clicked() {
        // Before the first bind there is no item, so a tap does nothing.
        item?.let { item ->
            if (adapter.listener.onMessagesItemClick(item)) {
                bubble.backgroundTintList = ContextCompat.getColorStateList(itemView.context, R.color.action_message_pressed)
            }
        }
    }
}
