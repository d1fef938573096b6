package ellevio.mango.tickets

import ellevio.api.tickets.TicketShort
import ellevio.utils.Result

private const val TAG = "SupportTicketsImpl"

private fun <T> newEmptyList(): List<T> {
    return ArrayList()
}

/**
 * Failure with a null cause, so no throwable is attached.
 */
internal fun uninitializedTicketList(): Result<List<TicketShort>> {
    return Result.failure(null)
}
