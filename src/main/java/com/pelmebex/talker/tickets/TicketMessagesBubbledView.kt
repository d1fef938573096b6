/*
 * Base for bubble-shaped ticket messages: on each bind it shows the item's delivery state in
 * optional status views and writes the message time. Subclasses call super.bind before their own
 * content, so these views are refreshed first. timeIsLight picks the white or normal delivered
 * icon.
 */
package com.pelmebex.talker.tickets

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelmebex.talker.R
import ellevio.api.tickets.TicketDeliveryState
import ellevio.singletons.Clock
import ellevio.ui.elements.BubbleTextLayout

abstract class TicketMessagesBubbledView<Entity : TicketMessage>(itemView: View, adapter: SupportTicketMessagesAdapter) :
    TicketMessagesView<Entity>(itemView, adapter) {

    /**
     * These three are nullable because findViewById returns null when the layout lacks the view,
     * and every use goes through a safe call.
     */
    protected val deliveryState: ImageView? = itemView.findViewById(R.id.delivery_state)
    protected val sendingIndicator: View? = itemView.findViewById(R.id.sending_indicator)
    protected val sendingFailed: View? = itemView.findViewById(R.id.sending_failed)
    protected val time: TextView = itemView.findViewById(R.id.time)
    protected val bubble: BubbleTextLayout = itemView.findViewById(R.id.bubble)
    protected var timeIsLight: Boolean = false

    override fun bind(item: Entity) {
        super.bind(item)
        updateState()
    }

    private fun updateState() {
        val item = item ?: return
        // Only Sent gets a delivered icon; every other state maps to 0, which leaves no image.
        val icon = when (item.deliveryState) {
            TicketDeliveryState.Sent -> {
                if (timeIsLight) R.drawable.message_delivered_white else R.drawable.message_delivered
            }
            else -> 0
        }
        deliveryState?.setImageResource(icon)
        sendingIndicator?.visibility = if (item.deliveryState == TicketDeliveryState.Sending) View.VISIBLE else View.GONE
        sendingFailed?.visibility = if (item.deliveryState == TicketDeliveryState.Failed) View.VISIBLE else View.GONE
        time.text = Clock.formatChatMessageTime(item.timestamp)
    }
}
