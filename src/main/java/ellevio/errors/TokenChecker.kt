/*
 * Handles a failed queued request: expired-token errors on early attempts invalidate the stored
 * token and re-enqueue the action, returning null; other errors, or any exception thrown here, are
 * returned.
 */
package ellevio.errors

import ellevio.http.HttpQueue
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.messenger.AuthStorage

fun HttpQueue.checkTokenExpired(authStorage: AuthStorage, action: QueueEndpoint, response: HttpResponse?, error: Throwable): Throwable? {
    return try {
        // Only errorCount 0 or 1 leads to a retry, which bounds the re-queues.
        if (action.errorCount < 2 && error is ExternalServiceException.TokenExpired) {
            val authToken = response?.requestHeaders?.get("X-AUTH-TOKEN") ?: ""
            authStorage.invalidateMangoToken(action.urlPath.orEmpty(), authToken, error)
            enqueueAction(action)
            null
        } else {
            error
        }
    } catch (e: Throwable) {
        e
    }
}

/**
 * The distinct JVM name avoids a signature clash with the extension function above.
 */
@JvmName("checkTokenExpiredOf")
fun checkTokenExpired(queue: HttpQueue, authStorage: AuthStorage, action: QueueEndpoint, response: HttpResponse?, error: Throwable): Throwable? =
    queue.checkTokenExpired(authStorage, action, response, error)
