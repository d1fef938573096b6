/*
 * Defines the list ordering and the conversion from ticket summaries to list view models.
 */
@file:JvmName("SupportTicketListAdapterKt")

package com.pelmebex.talker.tickets

import ellevio.api.tickets.TicketShort

// Newest first; equal times are ordered by ticket id, descending
internal val sortTicketByTime = Comparator<SupportTicketViewModel> { ticket1, ticket2 ->
    -when {
        // Negation flips the ascending result: timestamps 5 and 9 give -1, which becomes 1, so 9
        // sorts first.
        ticket1.timestamp < ticket2.timestamp -> -1
        ticket1.timestamp > ticket2.timestamp -> 1
        else -> ticket1.ticketId.compareTo(ticket2.ticketId)
    }
}

/**
 * updatedDate is scaled by 1000 before sorting and time labels read it.
 */
internal fun TicketShort.toViewModel() = SupportTicketViewModel(
    ticketId = ticketId,
    timestamp = updatedDate * 1000,
    title = number,
    subtitle = category.title,
    tag = status.title,
    tagColor = status.toTicketStatusColor(),
    viewed = viewed
)
