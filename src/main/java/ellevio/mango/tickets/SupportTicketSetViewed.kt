/*
 * Marks one ticket as viewed on the server by sending its id as the ticketId parameter, and
 * completion resumes the suspended caller with Unit on any error-free outcome or with the error.
 */
package ellevio.mango.tickets

import kotlin.coroutines.resumeWithException
import ellevio.api.Responses
import ellevio.http.ApiEndpoint

class SupportTicketSetViewed(ticketId: String) : SupportTicketEndpoint("/bpm/setTicketViewed") {
    override val parameters: ApiEndpoint.Parameters? = ApiEndpoint.Parameters.build(listOf("ticketId" to ticketId))

    override fun responseClass(): Class<Responses.Empty> {
        return Responses.Empty::class.java
    }

    override fun completion(response: Any?, error: Throwable?) {
        continuation?.apply {
            if (error != null) {
                resumeWithException(error)
            } else if (response is Unit) {
                resume(response, null)
            } else {
                // The response body is ignored; callers only wait for completion.
                resume(Unit, null)
            }
        }
    }
}
