/*
 * Immutable holder of one ticket's id, time, texts, tag colour and viewed flag.
 */
package com.pelmebex.talker.tickets

class SupportTicketViewModel(
    val ticketId: String,
    val timestamp: Long,
    val title: String,
    val subtitle: String?,
    val tag: String?,
    val tagColor: Int,
    val viewed: Boolean,
)
