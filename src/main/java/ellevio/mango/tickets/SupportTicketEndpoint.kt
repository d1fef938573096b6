/*
 * Shared base for ticket requests. Each subclass fixes a path, parameters and response class,
 * while this class fixes POST, the API base URL and a 60000 ms timeout. enqueue suspends the
 * caller, stores its continuation and hands the endpoint to the queue, and the subclass's
 * completion later resumes that same continuation.
 */
package ellevio.mango.tickets

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import ellevio.http.ApiEndpoint
import ellevio.http.HttpQueue
import ellevio.http.HttpRequestMethod
import ellevio.http.QueueEndpoint
import ellevio.serverApi

abstract class SupportTicketEndpoint(
    final override val urlPath: String,
) : QueueEndpoint() {
    final override val method: HttpRequestMethod = HttpRequestMethod.POST
    final override val baseUrl: String = serverApi.URI_API_BASE
    final override var flowTag: String? = null
    override val attachment: ApiEndpoint.Attachment? = null
    override val canSave: Boolean = false

    /**
     * Holds one slot per instance, so enqueuing the same object again overwrites the earlier
     * continuation.
     */
    protected var continuation: CancellableContinuation<Any?>? = null
    override fun timeoutMs(): Int = 60 * 1000

    abstract fun completion(response: Any?, error: Throwable?)

    /**
     * call continuation.resume and continuation.resumeWithException
     * or continuation. resumeWith(Result.success(...))
     */
    suspend fun <T> enqueue(queue: HttpQueue): T = suspendCancellableCoroutine { cont ->
        @Suppress("UNCHECKED_CAST")
        continuation = cont as CancellableContinuation<Any?>
        queue.run { enqueueAction(this@SupportTicketEndpoint) }
    }

}
