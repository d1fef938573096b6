/*
 * Posts a comment, with an optional file, to an existing support ticket and resumes the suspended
 * caller with the decoded reply. The constructor turns the Uri into an upload attachment and packs
 * ticketId and message into parameters. requestFormat picks multipart or body from that
 * attachment, and completion resumes the continuation stored by SupportTicketEndpoint.enqueue.
 */
package ellevio.mango.tickets

import android.net.Uri
import com.pelmebex.talker.App
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.Serializable
import ellevio.http.ApiEndpoint

class SupportTicketAddComment(
    ticketId: String,
    message: String,
    attachment: Uri?,
    filename: String?,
) : SupportTicketEndpoint("/bpm/addTicketComment") {

    /**
     * Built once at construction from App.instance. A null Uri leaves it null, and filename is
     * passed through as given.
     */
    override val attachment: ApiEndpoint.Attachment.UriAttachment? = attachment?.let {
        ApiEndpoint.Attachment.build(App.instance, it, filename)
    }
    override val parameters = ApiEndpoint.Parameters.build(listOf(
        "ticketId" to ticketId,
        "message" to message,
    ))

    override fun requestFormat(): ApiEndpoint.RequestFormat {
        return if (attachment?.uri != null)
        {
            ApiEndpoint.RequestFormat.MULTIPART
        }
        else
        {
            ApiEndpoint.RequestFormat.BODY
        }
    }

    override fun responseClass(): Class<Response> = Response::class.java

    @Suppress("UNCHECKED_CAST")
    override fun completion(response: Any?, error: Throwable?) {
        (continuation as CancellableContinuation<Any?>?)?.run {
            if(error != null) {
                resumeWithException(error)
            } else if (response is Response) {
                resume(response, null)
            } else {
                // A null response with no error ends here and resumes with a TypeCastException
                // naming "(null)".
                val name = response?.javaClass?.name ?: "(null)"
                resumeWithException(TypeCastException("Unexpected type: $name is not ${Response::class.java.name}"))
            }
        }
    }

    @Serializable
    class Response (
        val commentId: String?,
        val fileId: String?,
    )

}
