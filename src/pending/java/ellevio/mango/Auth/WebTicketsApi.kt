/*
 * Requests web tickets from the Mango authorizer through a queued HTTP client and reports each
 * outcome to the caller's listener. getWebTicket registers a one-shot listener tied to its
 * endpoint before enqueuing that endpoint. The queue's internal listener then reports success or
 * an unrecoverable failure, and the notifier calls every listener whose endpoint equals the
 * finished one. endpointResultBuilder parses each body as a JSON object, turns a non-success
 * "result" code into an API error and otherwise maps the tree to the requested type. reset drops
 * all pending listeners and starts the queue again.
 */
package ellevio.mango.Auth

import com.pelmebex.talker.App

import ellevio.classes.Listeners
import ellevio.http.ApiEndpoint
import ellevio.http.ApiServiceErrors
import ellevio.http.HttpErrors
import ellevio.http.HttpQueue
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.http.malformed
import ellevio.mango.MangoApiQueue
import ellevio.serialization.jsonWithNulls
import ellevio.serialization.xson.SerializerImpl
import ellevio.singletons.Log

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class WebTicketsApi: MangoApiQueue<AuthErrors>(
    HttpQueueType.Name.MANGO_AUTH,
    AuthErrors,
    App.instance,
    SerializerImpl(jsonWithNulls)
),
    MangoWebTickets {
    init {
        start()
    }

    private class ActionListener(val action: QueueEndpoint, val eventListener: MangoWebTickets.Listener)

    private val notifier = object: Listeners<ActionListener>() {
        fun onError(action: QueueEndpoint, error: Throwable) {
            if (__listeners.isEmpty()) return

            // Matches are copied into a separate list first so that removeListener is never called
            // while __listeners is being iterated.
            val listeners = mutableListOf<ActionListener>()
            __listeners.forEach {
                if (it.action == action) {
                    listeners.add(it)
                }
            }
            listeners.forEach {
                // Removing before the callback makes each registration fire at most once, for
                // either a ticket or an error.
                removeListener(it)
                it.eventListener.onError(action, error)
            }
        }
        fun onWebTicket(action: QueueEndpoint, ticket: String) {
            if (__listeners.isEmpty()) return

            val listeners = mutableListOf<ActionListener>()
            __listeners.forEach {
                if (it.action == action) {
                    listeners.add(it)
                }
            }
            listeners.forEach {
                removeListener(it)
                it.eventListener.onWebTicket(action, ticket)
            }
        }
    }

    override val internalListener = object: HttpQueue.Listener {
        override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
            try {
                // Any other value type fails this cast, and the catch below reports that failure
                // to the listeners as onError.
                val result = value as MangoAuthorizerEndpoints.Responses.Ticket
                if (result.ticket.isNullOrEmpty()) resp.body.malformed("empty 'ticket'")

                Log.d(TAG, "#got new ticket")
                notifier.onWebTicket(endpoint, result.ticket)
            } catch (e:Throwable) {
                Log.e(TAG, "#on error $endpoint, $e (${e.message})")
                notifier.onError(endpoint, e)
            }
        }

        override fun onRequestFail(
            endpoint: QueueEndpoint,
            req: HttpRequest,
            resp: HttpResponse?,
            error: Throwable
        ): Boolean {
            Log.e(TAG, "#on error $endpoint, $error (${error.message})")
            // Other failures leave the listeners registered, so they hear only a later outcome for
            // an equal endpoint.
            if (error is HttpErrors.UnrecoverableError) {
                notifier.onError(endpoint, error)
            }
            return false
        }

        override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
            return true
        }

        override fun onCancelRequest(endpoint: QueueEndpoint, request: HttpRequest?) {
        }
    }

    override fun getWebTicket(authToken: String, refreshToken: String, listener: MangoWebTickets.Listener) {
        val endpoint = MangoAuthorizerEndpoints.GetTicket(authToken, refreshToken)
        notifier.addListener(ActionListener(endpoint, listener))
        enqueueAction(endpoint)
    }

    override fun reset(abortRunning: Boolean) {
        super.reset(abortRunning)
        // Pending listeners are dropped without being called, so callers still waiting get neither
        // onWebTicket nor onError.
        notifier.__listeners.clear()
        start()
    }

    override fun <T> endpointResultBuilder(
        endpoint: ApiEndpoint,
        request: HttpRequest,
        response: HttpResponse,
        classOfT: Class<T>
    ): T {
        val body = response.body ?: ""
        val result = serializer.deserialize(body)
        // A JSON array or primitive is rejected here; the message says the response does not match
        // the JsonObject schema.
        if (result !is JsonObject) throw ApiServiceErrors.MalformedResponse(
            body,
            "Ответ сервера не соответствует схеме ${JsonObject::class.simpleName}"
        )

        // A missing or non-integer "result" counts as 0, which is then compared with
        // errors.SUCCESS like any other code.
        val apiResult = result["result"]?.jsonPrimitive?.intOrNull ?: 0
        if (apiResult != errors.SUCCESS) {
            throw errors.toApiError(apiResult, response.statusCode, body)
        }
        return serializer.fromJsonTree(result, classOfT)
    }
}
