/*
 * Models the entries of a ticket conversation as a closed set of message kinds that share an id, a
 * time, a direction and a delivery state. Action and Separator are always treated as outgoing and
 * Sent.
 */
package com.pelmebex.talker.tickets

import ellevio.api.tickets.TicketAttachment
import ellevio.api.tickets.TicketDeliveryState

sealed class TicketMessage(
    val id: String,
    val timestamp: Long,
    val incoming: Boolean,
    val deliveryState: TicketDeliveryState) {

    companion object {
        const val ACTION_BACK = -1
    }

    class Comment(
        val text: String,
        val attachments: List<TicketAttachment>?,
        id: String,
        timestamp: Long,
        incoming: Boolean,
        deliveryState: TicketDeliveryState): TicketMessage(id, timestamp, incoming, deliveryState)

    class Action(
        val text: String,
        val actionId: Int,
        id: String,
        timestamp: Long): TicketMessage(id, timestamp, false, TicketDeliveryState.Sent)

    class Bugreport(
        val text: String,
        id: String,
        timestamp: Long,
        incoming: Boolean,
        deliveryState: TicketDeliveryState): TicketMessage(id, timestamp, incoming, deliveryState)

    /**
     * Every separator shares the same fixed id, so only its timestamp tells separators apart.
     */
    class Separator(timestamp: Long): TicketMessage("\u0001", timestamp, false, TicketDeliveryState.Sent)
}
