/*
 * Fetches one support ticket by id and resumes the caller of enqueue with the decoded Ticket. If
 * the reply is an error, or is not a Ticket, the caller is resumed with that error or with a
 * TypeCastException.
 */
package ellevio.mango.tickets

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import ellevio.api.tickets.Ticket
import ellevio.http.ApiEndpoint

class SupportTicketGet(
    ticketId: String
) : SupportTicketEndpoint("/bpm/getTicketInfo") {

    override val parameters = ApiEndpoint.Parameters.build(listOf(
        "ticketId" to ticketId,
    ))

    override fun responseClass(): Class<Ticket> = Ticket::class.java

    @Suppress("UNCHECKED_CAST")
    override fun completion(response: Any?, error: Throwable?) {
        (continuation as CancellableContinuation<Any?>?)?.run {
            if(error != null) {
                resumeWithException(error)
            } else if (response is Ticket) {
                resume(response, null)
            } else {
                val name = response?.javaClass?.name ?: "(null)"
                resumeWithException(TypeCastException("Unexpected type: $name is not ${Ticket::class.java.name}"))
            }
        }
    }

}
