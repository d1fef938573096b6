/*
 * Pairs a last-update time with a viewed flag for the ticket summary.
 */
package ellevio.api.tickets

data class SupportTicketsSummary(
    val updatedDate: Long,
    val viewed: Boolean,
)
