/*
 * Opens a new support ticket in a category, optionally with a file, and resumes the suspended
 * caller with the server's ticket id and number. Parameters and attachment are fixed at
 * construction. requestFormat chooses multipart or body from the attachment, and completion maps
 * the result onto the continuation stored by SupportTicketEndpoint.enqueue.
 */
package ellevio.mango.tickets

import android.net.Uri
import com.pelmebex.talker.App
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.Serializable
import ellevio.api.tickets.TicketCategory
import ellevio.http.ApiEndpoint

class SupportTicketCreate(
    category: TicketCategory,
    message: String,
    attachment: Uri?,
) : SupportTicketEndpoint("/bpm/sendMessage") {

    override val attachment: ApiEndpoint.Attachment.UriAttachment? = attachment?.let {
        ApiEndpoint.Attachment.build(App.instance, it)
    }
    /**
     * The category supplies both categoryId and subject, so the subject is always the category
     * title and never user text.
     */
    override val parameters = ApiEndpoint.Parameters.build(listOf(
        "categoryId" to category.id,
        "subject" to category.title,
        "message" to message,
    ))

    override fun requestFormat(): ApiEndpoint.RequestFormat {
        // A missing attachment, or one whose uri is null, sends BODY; only a present uri selects
        // MULTIPART.
        return if (attachment?.uri != null) {
            ApiEndpoint.RequestFormat.MULTIPART
        } else {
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
                val name = response?.javaClass?.name ?: "(null)"
                resumeWithException(TypeCastException("Unexpected type: $name is not ${Response::class.java.name}"))
            }
        }
    }

    @Serializable
    class Response (
        val ticketId: String,
        val number: String,
        val errorMessage: String?,
    )

}
