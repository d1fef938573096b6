/*
 * Forwards queue listener callbacks to the thread of the given Android Handler, logging each call
 * first. Posting returns at once, so onRequestFail reports true before the wrapped listener runs,
 * and the listener's own return value is discarded.
 */
package ellevio.http

import android.os.Handler

import ellevio.singletons.Log

class AsyncWrapper<T : HttpQueue.Listener>(
    name : String,
    private val handler: Handler,
    listener: T,
)
: ListenerWrapper<T>(
    name, listener
) {

    override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
        Log.d(queueTAG, "$thisTAG.#onRequestSuccess")
        handler.post {
            listener.onRequestSuccess(endpoint, resp, value)
        }
    }

    override fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean {
        Log.d(queueTAG, "$thisTAG.#onRequestFail")
        handler.post {
            listener.onRequestFail(endpoint, request, resp, error)
        }

        return true
    }
}
