/*
 * Adapts a generic HTTP queue to the server API's JSON envelope, where every response is an object
 * carrying statusCode, status and a data payload. Requests are built by method into the GET or
 * POST subclasses declared here. Each response goes through endpointResultBuilder, which checks
 * the envelope with the errors provider before decoding data into the caller's type. Failed
 * actions come back through handleActionErrorAndRetry, which either asserts, re-enqueues with a
 * delay, or posts auth callbacks on uiHandler to the listener held in internalListener. Action and
 * PostJsonAction give endpoints a POST default, the serverApi base URL and a 60-second timeout.
 */
package ellevio.api

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import ellevio.Const
import ellevio.errors.ApiException
import ellevio.errors.ChatApiExceptionProvider
import ellevio.errors.ExceptionProvider
import ellevio.errors.NetworkException
import ellevio.errors.EllevioApiException
import ellevio.errors.UnrecoverableException
import ellevio.http.ApiCredentialsProvider
import ellevio.http.ApiEndpoint
import ellevio.http.GetRequestImpl
import ellevio.http.HttpQueue
import ellevio.http.HttpQueueImpl
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpRequestMethod
import ellevio.http.HttpRequestMethod.GET
import ellevio.http.HttpRequestMethod.POST
import ellevio.http.HttpResponse
import ellevio.http.ListenerWrapper
import ellevio.http.PostRequestImpl
import ellevio.http.QueueEndpoint
import ellevio.http.getQueueType
import ellevio.serialization.json
import ellevio.serialization.xson.Serializer
import ellevio.serialization.xson.SerializerImpl
import ellevio.serverApi
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.uiHandler

/**
 * Очередь HTTP-запросов к серверному API.
 *
 * @param serializer xson сериализатор
 */
abstract class EllevioApiHttpQueue(
    context: Context,
    type: HttpQueueType.Name,
    autoStart: Boolean,
    credentialsProvider: ApiCredentialsProvider,
    serializer: Serializer = SerializerImpl(json),
    errors: ExceptionProvider = ChatApiExceptionProvider,
    tag: String? = null,
) : HttpQueueImpl(errors, credentialsProvider, context, type.getQueueType(), serializer, autoStart, tag) {

    /**
     * Envelope shape of every parsed response: statusCode and status go to errors.check, and data
     * is decoded into the requested type only after that check returns.
     */
    @Serializable
    protected class EllevioApiResult(
        val statusCode: Int,
        val status: String? = null,
        val data: JsonElement? = null,
    )

    /**
     * Holds the Listener whose onNonAuthorized and onSessionExpired are called from
     * handleActionErrorAndRetry, always posted through uiHandler.
     */
    protected abstract override val internalListener: ListenerWrapper<out Listener>

    override fun <T> endpointResultBuilder(
        endpoint: ApiEndpoint,
        request: HttpRequest,
        response: HttpResponse,
        classOfT: Class<T>,
    ): T? {
        /**
         * A successful call whose endpoint expects Responses.Empty returns an Empty without reading
         * the body. Failed responses always go through parsing so the error check below can run.
         */
        return if (response.isSuccessful && classOfT == Responses.Empty::class.java) {
             classOfT.cast(Responses.Empty())
        } else {
            // A null body becomes an empty string, so a failed response with no body still reaches
            // deserialization and the finally check.
            val body = response.body.orEmpty()
            // Stays true until the envelope has been parsed, so the finally block runs a
            // status-only check when decoding or the JsonObject test throws.
            var rethrow = true
            try {
                val element: JsonElement = serializer.deserialize(body)
                if (!(element is JsonObject))
                    throw NetworkException.MalformedResponse("\u041e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u043d\u0435 \u0441\u043e\u043e\u0442\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0435\u0442 \u0441\u0445\u0435\u043c\u0435 ${JsonObject::class.java.simpleName}", body)
                val result = serializer.fromJsonTree(element, EllevioApiResult::class.java) as EllevioApiResult
                rethrow = false
                errors.check(response.statusCode, body, result.statusCode, result.status)
                // A valid envelope with null data fails require, and since rethrow is already
                // false the finally block adds no second check.
                return result.data.let { require(it != null); serializer.fromJsonTree(it, classOfT) }
            }
            finally {
                // Runs while a parse exception is propagating: if errors.check throws (for
                // example, mapping an HTTP 500 with an HTML body), that exception replaces the
                // parse error; if it returns, the original parse error continues.
                if(rethrow) errors.check(response.statusCode, body, null, null)
            }
        }
    }

    override fun getHeaders(endpoint: ApiEndpoint, headers: MutableMap<String, String>) {
        // Set before super.getHeaders, so if the base class writes the same keys its values win.
        headers["X-Api-Version"] = "2"
        headers["User-Agent"] = Const.USER_AGENT
        super.getHeaders(endpoint, headers)
    }

    override fun <T> onNewRequest(
       endpoint: ApiEndpoint,
       endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
       onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
       onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit,
    ) =
        when (endpoint.method) {
            // Only GET and POST endpoints are mapped to a request class here.
            GET -> EllevioGetRequest(this, endpoint, endpointResultBuilder, onSucceed, onFail)
            POST -> EllevioPostRequest(this, endpoint, endpointResultBuilder, onSucceed, onFail)
            else -> TODO()
        }

    /**
     * The branches are tested in order, so each listed API error gets its assert and is not
     * retried, even if it would also match a later branch.
     */
    override fun handleActionErrorAndRetry(error: Throwable, failedAction: QueueEndpoint) {
        if (error is EllevioApiException.BadUsernameOrPassword) {
            // A wrong username or password is never retried; the listener is told on the UI
            // thread.
            uiHandler.post { internalListener.listener.onNonAuthorized() }
        } else if (error is EllevioApiException.ChatNotFound || error is EllevioApiException.NotFound) {
            Assert("NOT_FOUND_ERROR")
        } else if (error is EllevioApiException.ActionNotAllowed) {
            Assert("ACTION_NOT_ALLOWED")
        } else if (error is EllevioApiException.YouAreNotMemberOfChat) {
            Assert("NOT_A_MEMBER")
        } else if (error is ApiException.MissingRequiredParam) {
            Assert("INVALID_PARAM_DATA")
        } else if (error is ApiException.ParamValidationError) {
            Assert("VALIDATION_ERROR")
        } else if (error is ApiException.UnknownFatalServerError) {
            Assert("UNKNOWN_ERROR")
        } else if (error !is UnrecoverableException) {
            // Everything that reaches this branch and is not an UnrecoverableException is retried;
            // unrecoverable ones not matched above are dropped with no callback.
            val needsNewToken = error is EllevioApiException.SessionExpired
            if (failedAction != null)
                // Delay choice: a Timeout retries at once with 0 ms; TooManyRequests and
                // RequestLimit use the delay carried by the error; anything else uses
                // delayForRetry with the action's current errorCount.
                enqueueForRetry(
                    failedAction,
                    when (error) {
                        is NetworkException.Timeout -> 0L
                        is NetworkException.TooManyRequests -> error.delay
                        is ApiException.RequestLimit -> error.delay
                        else -> delayForRetry(failedAction.errorCount)
                    },
                    resetErrorCount = needsNewToken.not(),
                )
            // Posted after the action is re-enqueued, so the expired-session action is already
            // queued when the listener is notified.
            if (needsNewToken) {
                uiHandler.post { internalListener.listener.onSessionExpired() }
            }
        }
    }

    /**
     * Логирует нарушение ожидаемого состояния со стеком вызовов и останавливается в отладочной сборке.
     */
    private fun Assert(message: String) {
        Log.wtf("assert", "$message\n$currentStackTrace")
        breakInDebug()
    }

    override fun onReset(abortRunning: Boolean, enqueuedActions: List<QueueEndpoint>, runningActions: List<QueueEndpoint>) {
    }

    /**
     * Adds nothing to PostRequestImpl; it exists so onNewRequest returns a type owned by this
     * queue.
     */
    open class EllevioPostRequest<T>(
        apiService: EllevioApiHttpQueue,
        endpoint: ApiEndpoint,
        endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
        onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
        onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit,
    ) : PostRequestImpl<T>(apiService, endpoint, endpointResultBuilder, onSucceed, onFail)

    open class EllevioGetRequest<T>(
        apiService: EllevioApiHttpQueue,
        endpoint: ApiEndpoint,
        endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
        onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
        onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit,
    ) : GetRequestImpl<T>(apiService, endpoint, endpointResultBuilder, onSucceed, onFail)

    /**
     * Base for queued endpoints: the method defaults to POST, the URL is rooted at
     * serverApi.URI_API_BASE, and every subclass gets a 60-second timeout.
     */
    @Serializable
    sealed class Action(
        final override val urlPath: String,
        final override var flowTag: String? = null,
        final override val method: HttpRequestMethod = POST,
        final override val baseUrl: String = serverApi.URI_API_BASE,
    ) : QueueEndpoint() {

        override fun timeoutMs(): Int = 60_000
    }

    /**
     * Like Action, but it also carries an optional attachment, and its response class is
     * Responses.Empty, so a successful response skips body parsing in endpointResultBuilder.
     */
    @Serializable
    sealed class PostJsonAction(
        final override val urlPath: String,
        final override var flowTag: String? = null,
        final override val method: HttpRequestMethod = POST,
        final override val baseUrl: String = serverApi.URI_API_BASE,
        final override val attachment: ApiEndpoint.Attachment? = null,
    ) : QueueEndpoint() {

        override fun timeoutMs(): Int = 60_000

        override fun responseClass(): Class<*> {
            return Responses.Empty::class.java
        }
    }

    /**
     * Adds two auth callbacks to the base queue listener; this queue invokes both on the UI
     * thread.
     */
    interface Listener: HttpQueue.Listener {
        fun onNonAuthorized()
        fun onSessionExpired()
    }

    interface SessionListener {
        fun onNonAuthorized()
        fun onSessionExpired()
        fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean
    }
}
