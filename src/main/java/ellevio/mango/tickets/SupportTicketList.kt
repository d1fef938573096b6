/*
 * Fetches the support ticket list: the endpoint sends no parameters, the queue decodes the body
 * into Response, and completion resumes the suspended caller with it or with the error.
 */
package ellevio.mango.tickets

import kotlin.coroutines.resumeWithException
import kotlinx.serialization.Serializable
import ellevio.api.tickets.TicketShort
import ellevio.http.ApiEndpoint

class SupportTicketList : SupportTicketEndpoint("/bpm/getTickets") {
    @Serializable
    class Response(
            val tickets: Array<TicketShort>?,
            val partial: Boolean = false)

    override val parameters: ApiEndpoint.Parameters? = null

    override fun responseClass(): Class<Response> {
        return Response::class.java
    }

    /**
     * A non-null error wins; a body of any other type, null included, resumes the caller with
     * TypeCastException naming the received class, and nothing happens when continuation is null.
     */
    override fun completion(response: Any?, error: Throwable?) {
        continuation?.apply {
            if (error != null) {
                resumeWithException(error)
            } else if (response is Response) {
                resume(response, null)
            } else {
                resumeWithException(TypeCastException(
                        "Unexpected type: ${response?.javaClass?.name ?: "(null)"} is not ${Response::class.java.name}"))
            }
        }
    }
}
