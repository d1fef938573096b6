/*
 * Specializes a generic HTTP queue for one backend: the constructor turns a queue type name into a
 * queue type and passes everything else to HttpQueueImpl. Endpoints must extend MangoEndpoint,
 * which fixes no attachment, no saving and a 60-second timeout, with POST as the default method.
 * When the base queue needs a request object, onNewRequest builds the POST or GET request class
 * that matches the endpoint's method. Every request also gets a User-Agent header.
 */
package ellevio.mango

import android.content.Context
import ellevio.Const
import ellevio.errors.MangoExceptionProvider
import ellevio.http.ApiCredentialsProvider
import ellevio.http.ApiEndpoint
import ellevio.http.ApiRequestImpl
import ellevio.http.ApiService
import ellevio.http.GetRequestImpl
import ellevio.http.HttpQueueImpl
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpRequestMethod
import ellevio.http.HttpResponse
import ellevio.http.PostRequestImpl
import ellevio.http.QueueEndpoint
import ellevio.http.getQueueType
import ellevio.serialization.xson.Serializer

abstract class MangoApiQueue(
    type: HttpQueueType.Name,
    errors: MangoExceptionProvider,
    credentialsProvider: ApiCredentialsProvider,
    context: Context,
    serializer: Serializer,
    autoStart: Boolean,
    tag: String? = null,
) : HttpQueueImpl(errors, credentialsProvider, context, type.getQueueType(), serializer, autoStart, tag) {
    /**
     * Subclasses supply the path, base URL and optionally a flow tag and method; only the timeout
     * stays overridable.
     */
    abstract class MangoEndpoint(
        final override val urlPath: String,
        final override val baseUrl: String,
        final override var flowTag: String? = null,
        final override val method: HttpRequestMethod = HttpRequestMethod.POST,
    ) : QueueEndpoint() {
        final override val attachment: ApiEndpoint.Attachment? = null
        final override val canSave: Boolean = false
        /**
         * 60000 ms is 60 seconds.
         */
        override fun timeoutMs(): Int = 60000
    }

    /**
     * Narrows the parameters to MangoApiQueue and MangoEndpoint, so other endpoint types cannot be
     * passed in.
     */
    class MangoPostRequest<T>(
        apiService: MangoApiQueue,
        endpoint: MangoEndpoint,
        endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
        onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
        onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit
    ) : PostRequestImpl<T>(apiService, endpoint, endpointResultBuilder, onSucceed, onFail)

    class MangoGetRequest<T>(
        apiService: MangoApiQueue,
        endpoint: MangoEndpoint,
        endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
        onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
        onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit
    ) : GetRequestImpl<T>(apiService, endpoint, endpointResultBuilder, onSucceed, onFail)

    override fun getHeaders(endpoint: ApiEndpoint, headers: MutableMap<String, String>) {
        /**
         * The User-Agent is put before the base class adds its headers.
         */
        headers.put("User-Agent", Const.USER_AGENT)
        super.getHeaders(endpoint, headers)
    }

    override fun <T> onNewRequest(
        endpoint: ApiEndpoint,
        endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
        onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
        onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit
    ): ApiRequestImpl<T> {
        // Any method other than POST or GET throws NotImplementedError, and an endpoint that is
        // not a MangoEndpoint fails at the cast with ClassCastException.
        return when (endpoint.method) {
            HttpRequestMethod.POST -> MangoPostRequest(this, endpoint as MangoEndpoint, endpointResultBuilder, onSucceed, onFail)
            HttpRequestMethod.GET -> MangoGetRequest(this, endpoint as MangoEndpoint, endpointResultBuilder, onSucceed, onFail)
            else -> throw NotImplementedError()
        }
    }

    /**
     * A failed action gets no retry or extra handling in this queue.
     */
    override fun handleActionErrorAndRetry(error: Throwable, failedAction: QueueEndpoint): Unit { }
    /**
     * A reset does nothing to the enqueued or running actions here.
     */
    override fun onReset(abortRunning: Boolean, enqueuedActions: List<QueueEndpoint>, runningActions: List<QueueEndpoint>): Unit { }
}
