/*
 * Builds calls-history requests for an HTTP queue and routes their results. Two endpoints post to
 * the same path: CallsBefore asks for history up to an id with a filter, and CallsBySid asks for
 * specific records by sid. The UiWrapper-wrapped internalListener answers CallsBySid itself by
 * calling its callback with either the messages or the error. Results for every other endpoint go
 * to eventListener. On any failure, checkTokenExpired runs first, before either route.
 */
package ellevio.api.history

import android.content.Context
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import ellevio.getServerApi
import ellevio.api.JsonMessage
import ellevio.api.EllevioApiHttpQueue
import ellevio.errors.NetworkException
import ellevio.errors.checkTokenExpired
import ellevio.http.ApiEndpoint
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpRequestMethod
import ellevio.http.HttpResponse
import ellevio.http.ProtectedHttpQueue
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.messenger.AuthStorage
import ellevio.messenger.CallsHistoryFilter
import ellevio.messenger.Message
import ellevio.messenger.ServerCallsHistory
import ellevio.serialization.JsonPrimitive
import ellevio.serialization.serializer
import ellevio.utils.takeIfNotEmpty

class CallsHistoryApi(
    private val eventListener: EventListener,
    context: Context,
    private val authStorage: AuthStorage
): EllevioApiHttpQueue(
    context,
    HttpQueueType.Name.HISTORY, false,
    authStorage.ellevioCredentials
) {
    /**
     * Receives results only for endpoints other than CallsBySid, which internalListener handles
     * itself.
     */
    interface EventListener: SessionListener {

        /*
         * @param resp - результат с сервера
         */
        fun onSuccess(action: QueueEndpoint, resp: HttpResponse, value: Any?)

        /*
         * @return
         * true - если событие было распознано и обработано
         */
        fun onFail(action: QueueEndpoint, resp: HttpResponse?, error: Throwable): Boolean
    }

    /**
     * All request parameters are computed once, when the object is built, from beforeId, limit and
     * filter.
     */
    class CallsBefore(
        val requestId: Int,
        val callback: ServerCallsHistory.Listener,
        beforeId: Long, limit: Int,
        filter: CallsHistoryFilter
    ): QueueEndpoint() {

        override val baseUrl = getServerApi().URI_API_BASE
        override val urlPath = "/calls/get"
        override val method = HttpRequestMethod.POST
        override val attachment: ApiEndpoint.Attachment? = null
        override val canSave = false

        /**
         * beforeId is sent as a string under "toId", while limit is passed as a number.
         */
        override val parameters: ApiEndpoint.Parameters? = ApiEndpoint.Parameters.build(listOf(
            "toId" to beforeId.toString(),
            "limit" to limit,
            "filter" to JsonObject(buildMap<String, JsonElement> {
                // The filter type's string form is lowercased before sending.
                put("type", JsonPrimitive(filter.type.toString().lowercase()))
                // "query" and "numbers" are added only when takeIfNotEmpty returns a non-null
                // value, so those keys can be absent from the filter object.
                filter.query.takeIfNotEmpty()?.let { put("query", JsonPrimitive(it)) }
                filter.numbers.takeIfNotEmpty()?.let { numbers ->
                    put("numbers", serializer.encodeToJsonElement(numbers))
                }
                // Integer division truncates the millisecond bounds, so a "from" of 5_999 ms is
                // sent as 5 seconds.
                filter.period?.let { period ->
                    put("timestamp", serializer.encodeToJsonElement(mapOf(
                        "from" to period.from / 1000, // Ms to seconds
                        "to" to period.to / 1000
                    )))
                }
            })
        ))

        override fun timeoutMs() = 60_000

        override var flowTag: String? = null

        override fun responseClass() = CallsHistory::class.java

        /**
         * A response without "partial" yields 0, and one without "history" yields null.
         */
        @Serializable
        class CallsHistory(
            @SerialName("partial")
            val partial: Int = 0,
            @SerialName("history")
            val history: Array<JsonMessage>? = null
        )

        /**
         * Queue filtering for this endpoint is left to the queue's onFilterEndpoint.
         */
        override fun onFilter(
            queue: ProtectedHttpQueue,
            enqueuedActions: List<QueueEndpoint>,
            runningActions: Map<HttpRequest, QueueEndpoint>
        ): Boolean = queue.onFilterEndpoint(this)
    }

    class CallsBySid(
        val sids: List<Long>,
        val callback: (
            sids: List<Long>,
            result: List<Message>?,
            error: Throwable?
        ) -> Unit
    ): QueueEndpoint() {

        override val baseUrl = getServerApi().URI_API_BASE
        override val urlPath = "/calls/get"
        override val method = HttpRequestMethod.POST
        override val attachment: ApiEndpoint.Attachment? = null
        override val canSave = false

        /**
         * Each sid is converted to a string and the list is sent as a JSON array.
         */
        override val parameters: ApiEndpoint.Parameters? = ApiEndpoint.Parameters.build(listOf(
            "sids" to serializer.encodeToJsonElement(sids.map { it.toString() })
        ))

        override fun timeoutMs() = 60_000

        override var flowTag: String? = null

        override fun responseClass() = CallsHistory::class.java

        @Serializable
        class CallsHistory(
            @SerialName("history")
            val history: List<JsonMessage>? = null
        )
    }

    override val internalListener: UiWrapper<Listener> = UiWrapper(TAG, object : Listener {
        override fun onNonAuthorized() = eventListener.onNonAuthorized()
        override fun onSessionExpired() = eventListener.onSessionExpired()

        // CallsBySid may always run; eventListener decides for every other endpoint.
        override fun onCanRunEndpoint(endpoint: QueueEndpoint) =
            if (endpoint is CallsBySid)
                true
            else eventListener.onCanRunEndpoint(endpoint)

        override fun onRequestSuccess(
            endpoint: QueueEndpoint,
            resp: HttpResponse,
            value: Any?
        ) {
            if (endpoint is CallsBySid) {
                val endpointResp = (value as? CallsBySid.CallsHistory)
                val history = endpointResp?.history
                // A CallsBySid reply with no history, or one that is not a
                // CallsBySid.CallsHistory, throws here, and the callback is not invoked on this
                // path.
                if (history == null)
                    throw NetworkException.MalformedResponse("Ответ сервера не соответствует схеме ${CallsBySid.CallsHistory::class.java.simpleName}", resp.body)
                else endpoint.callback(endpoint.sids, history.map(JsonMessage::toMessage), null)
            } else eventListener.onSuccess(endpoint, resp, value)
        }

        override fun onRequestFail(
            endpoint: QueueEndpoint,
            request: HttpRequest,
            resp: HttpResponse?,
            error: Throwable): Boolean {

            // When checkTokenExpired returns null, handling stops and true is reported. Neither
            // the CallsBySid callback nor eventListener.onFail is called in that case.
            val runError = checkTokenExpired(authStorage, endpoint, resp, error) ?: return true
            // CallsBySid reports the original error to its callback, while other endpoints pass
            // the error returned by checkTokenExpired to eventListener.
            return if (endpoint is CallsBySid) {
                endpoint.callback(endpoint.sids, null, error)
                true
            } else eventListener.onFail(endpoint, resp, runError)
        }
    })
}
