/*
 * Defines what a ticket-messages adapter must provide: a listener for attachment, click,
 * long-click and count events, a file downloader, and content loaded either from a draft
 * new-ticket state or from an existing ticket, which may be null.
 */
package com.pelmebex.talker.tickets

import ellevio.api.tickets.Ticket
import ellevio.api.tickets.TicketAttachment
import ellevio.http.HttpFileDownload

interface SupportTicketMessagesAdapter {
    interface Listener {
        fun onMessagesItemAttachmentClick(item: TicketMessage, attachment: TicketAttachment)
        fun onMessagesCountChanged(count: Int)
        fun onMessagesItemLongClick(item: TicketMessage): Boolean
        fun onMessagesItemClick(item: TicketMessage): Boolean
    }
    val listener: Listener
    val httpFileDownload: HttpFileDownload
    fun updateNewTicket(state: CreateNewTicketState)
    fun updateExisting(ticket: Ticket?)
}
