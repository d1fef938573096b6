/*
 * Marks the fragment's open ticket as viewed, unless it already is or nothing has changed.
 */
package com.pelmebex.talker.tickets

internal class ViewedMarker(private val fragment: SupportTicketChatFragment) {
    fun markViewed() {
        val ticket = fragment.ticket ?: return
        if (ticket.viewed) {
            return
        }
        val size = ticket.comments?.size ?: 0
        // The request repeats only after the comment count changes, for example from 3 comments to
        // 4.
        if (fragment.lastMarkViewedCount == size) {
            return
        }
        fragment.lastMarkViewedCount = size
        fragment.tickets.setViewed(fragment.ticketId)
    }
}
