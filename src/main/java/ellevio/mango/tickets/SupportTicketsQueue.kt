/*
 * Runs support ticket endpoints on a named HTTP queue and routes each outcome into the endpoint's
 * completion, which resumes the suspended caller. Successes pass the decoded value on, while
 * failures first go through the token-expiry check and only reach the caller when that check
 * returns an error. A reset hands a Cancelled error to every queued and running endpoint on the
 * main thread. In the success and failure callbacks any other endpoint type throws
 * NotImplementedError.
 */
package ellevio.mango.tickets

import android.content.Context
import ellevio.api.EllevioApiHttpQueue
import ellevio.errors.NetworkException
import ellevio.errors.checkTokenExpired
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.messenger.AuthStorage
import ellevio.utils.launchOnMain

internal class SupportTicketsQueue(
        context: Context,
        private val authStorage: AuthStorage
) : EllevioApiHttpQueue(context, HttpQueueType.Name.SUPPORT_TICKETS, true,
        authStorage.ellevioCredentials) {

    /**
     * Auth callbacks are ignored and every endpoint may run.
     */
    override val internalListener: UiWrapper<EllevioApiHttpQueue.Listener> = UiWrapper(TAG, object : Listener {
        override fun onNonAuthorized() {}
        override fun onSessionExpired() {}
        override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
            return true
        }

        override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
            when (endpoint) {
                is SupportTicketEndpoint -> {
                    endpoint.completion(value, null)
                }
                else -> throw NotImplementedError()
            }
        }

        override fun onRequestFail(
                endpoint: QueueEndpoint,
                request: HttpRequest,
                resp: HttpResponse?,
                error: Throwable
        ): Boolean {
            val newError = this@SupportTicketsQueue.checkTokenExpired(authStorage, endpoint, resp, error)
            // A null result from the expiry check means the failure is handled there, so the
            // caller is not completed here.
            if (newError == null) return true
            when (endpoint) {
                is SupportTicketEndpoint -> endpoint.completion(null, newError)
                else -> throw NotImplementedError()
            }
            return true
        }

    })

    /**
     * Completions are posted after the base reset; each action is cast to SupportTicketEndpoint,
     * so another endpoint type here would throw ClassCastException.
     */
    override fun onReset(abortRunning: Boolean, enqueuedActions: List<QueueEndpoint>, runningActions: List<QueueEndpoint>) {
        super.onReset(abortRunning, enqueuedActions, runningActions)
        launchOnMain {
            val cancellation = NetworkException.Cancelled()
            enqueuedActions.forEach {
                (it as SupportTicketEndpoint).completion(null, cancellation)
            }
            runningActions.forEach {
                (it as SupportTicketEndpoint).completion(null, cancellation)
            }
        }
    }
}
