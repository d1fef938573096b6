/*
 * Talks to the server's auto-secretary and product endpoints through an HTTP queue and reports the
 * results to an EventListener. Each request is a QueueEndpoint subclass that fixes its URL path,
 * POST method, parameters and response class. The queue's internal listener sends each success or
 * failure, chosen by endpoint type, to the EventListener or to a callback held by the endpoint.
 * Melody downloads take their own path: onNewRequest swaps in MelodyDownloadRequest, which streams
 * the body onto the end of the melody's temp file. The download endpoint sends a Range header
 * taken from that file's current length, so an interrupted download resumes, and
 * endpointResultBuilder turns non-2xx statuses into download failures.
 */
package ellevio.mango.AutoAttendant

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InvalidClassException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import okio.buffer
import okio.sink
import okio.source
import ellevio.api.EllevioApiHttpQueue
import ellevio.errors.ApiException
import ellevio.errors.NetworkException
import ellevio.errors.attendantApiExceptionProvider
import ellevio.errors.checkTokenExpired
import ellevio.http.ApiEndpoint
import ellevio.http.ApiEndpointExtraHeaders
import ellevio.http.ApiRequestImpl
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpRequestMethod
import ellevio.http.HttpResponse
import ellevio.http.HttpResponseType
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.messenger.AuthStorage
import ellevio.serialization.AARuleSerializer
import ellevio.serialization.scheduleJson
import ellevio.serialization.xson.Serializer
import ellevio.serialization.xson.SerializerImpl
import ellevio.serverApi
import ellevio.singletons.Log
import ellevio.utils.uiHandler

/**
 * Runs on the ATTENDANT queue with autoStart enabled, taking credentials from authStorage and
 * building JSON with scheduleJson.
 */
class AutoAttendantApi(
    context: Context,
    private val authStorage: AuthStorage,
    private val eventListener: EventListener
) : EllevioApiHttpQueue(
    context,
    HttpQueueType.Name.ATTENDANT,
    autoStart = true,
    authStorage.ellevioCredentials,
    SerializerImpl(scheduleJson),
    attendantApiExceptionProvider
) {
    /**
     * Wrapped in UiWrapper under TAG. onCanRunEndpoint returns true, so this listener never holds
     * back an endpoint.
     */
    protected override val internalListener = UiWrapper<EllevioApiHttpQueue.Listener>(TAG, object : EllevioApiHttpQueue.Listener {
        override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
            return true
        }

        override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
            try {
                if (endpoint is ListEndpoint) {
                    // A missing or differently typed value is dropped without notifying anyone.
                    // The same holds for groups and melodies below.
                    val parsed = value as? Responses.AARules

                    if (parsed != null) {
                        eventListener.handleRules(parsed.rules)
                    }
                } else if (endpoint is GetGroupsEndpoint) {
                    val parsed = value as? Responses.ProductGroups

                    if (parsed != null) {
                        eventListener.handleGroups(parsed.groups)
                    }
                } else if (endpoint is GetMelodiesEndpoint) {
                    val parsed = value as? Responses.ProductMelodies

                    if (parsed != null) {
                        eventListener.handleMelodies(parsed.melodies)
                    }
                } else if (endpoint is RemoveEndpoint || endpoint is AddEndpoint || endpoint is UpdateEndpoint) {
                    // Any add, update or remove of a rule schedules one refresh 500 ms later on
                    // uiHandler, rather than applying the change locally.
                    uiHandler.postDelayed({ eventListener.refresh() }, 500)
                } else if (endpoint is DownloadMelodyEndpoint) {
                    eventListener.onDownloadSuccess(endpoint.melody)
                } else if (endpoint is AddMelodyEndpoint) {
                    // Success reaches the upload's own callback with a null error, not the
                    // EventListener.
                    endpoint.callback(resp, null)
                } else if (endpoint is RemoveMelodyEndpoint) {
                    eventListener.handleMelodyRemoved(endpoint.melodyId)
                }
            } catch (t: Throwable) {
                // Any exception raised while dispatching is only logged, so a failing listener
                // does not propagate into the queue.
                Log.e(TAG, t.message)
                var s = t is NetworkException.MalformedResponse
            }
        }

        override fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean {
            // When checkTokenExpired yields null, the failure is reported as handled and no
            // listener is told. Otherwise its result is the error passed on below.
            val incorrectToken = this@AutoAttendantApi.checkTokenExpired(authStorage, endpoint, resp, error) ?: return true

            if (endpoint is DownloadMelodyEndpoint) {
                eventListener.onDownloadFail(endpoint.melody, incorrectToken)
                return true
            } else if (endpoint is AddMelodyEndpoint) {
                // An upload failure goes to the endpoint's callback with the response, which may
                // be null, and the error.
                endpoint.callback(resp, incorrectToken)
                return true
            }

            // Returns false only for endpoints that are neither AAEndpoint nor
            // DownloadMelodyEndpoint. Every handled case returns true.
            if (endpoint !is AAEndpoint) {
                return false
            }

            eventListener.onRequestError(endpoint, incorrectToken)
            return true
        }

        // Does nothing.
        override fun onSessionExpired() {

        }

        // Does nothing.
        override fun onNonAuthorized() {
        }
    })

    override fun <T> endpointResultBuilder(
        endpoint: ApiEndpoint,
        request: HttpRequest,
        response: HttpResponse,
        classOfT: Class<T>
    ) : T? {
        // A download's body has already been written to disk by MelodyDownloadRequest, so this
        // branch always returns null and only reports bad statuses.
        if (endpoint is DownloadMelodyEndpoint) {
            val range = response.statusCode in 200..299

            if (!range) {
                when (response.statusCode) {
                    416 -> {
                        // A total size equal to the local file means the download is already complete
                        val range = response.headers[HEADER_CONTENT_RANGE]
                        val serverSize = range?.split('/')?.getOrNull(1)?.toLong()
                        val clientSize = File(endpoint.melody.tempFile()).length()

                        if (serverSize == null || serverSize != clientSize) {
                            uiHandler.post {
                                eventListener.onDownloadFail(
                                    endpoint.melody, NetworkException.RangeNotSatisfiable(response.statusMessage))
                            }
                        }
                    }
                    else -> {
                        // Any other non-2xx status is posted to the UI thread as an Unknown
                        // download failure carrying the status message.
                        uiHandler.post {
                            eventListener.onDownloadFail(
                                endpoint.melody, NetworkException.Unknown(response.statusMessage))
                        }
                    }
                }
            }

            return null
        }

        return super.endpointResultBuilder(endpoint, request, response, classOfT)
    }

    @Throws(InvalidClassException::class, InterruptedException::class, ApiException.NoApiCredentialsError::class)
    override fun <T> onNewRequest(
        endpoint: ApiEndpoint,
        endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
        onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
        onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit
    ): ApiRequestImpl<T> {
        // Only download endpoints get the streaming request. The unchecked cast is needed because
        // MelodyDownloadRequest is built for the caller's T.
        if (endpoint is DownloadMelodyEndpoint) {
            @Suppress("UNCHECKED_CAST")
            val request = MelodyDownloadRequest(this, endpoint,
                endpointResultBuilder, onSucceed, onFail)
            return request as ApiRequestImpl<T>
        }

        return super.onNewRequest(endpoint, endpointResultBuilder, onSucceed, onFail)
    }

    /**
     * Receives parsed lists, refresh requests and per-endpoint outcomes from the queue listener
     * above.
     */
    interface EventListener {
        fun refresh()
        fun handleRules(rules: List<AAData.Rule>)
        fun handleGroups(groups: List<AAData.ProductGroup>)
        fun handleMelodies(melodies: List<AAData.Melody>)
        fun handleMelodyRemoved(melodyId: Long)
        fun onDownloadSuccess(melody: AAData.Melody)
        fun onDownloadFail(melody: AAData.Melody, e: Throwable)
        fun onRequestError(action: AAEndpoint, error: Throwable)
    }

    /**
     * Sealed base for the auto-secretary and product calls: all are POST to URI_API_BASE, are not
     * saved, and time out after 60,000 ms unless overridden.
     */
    sealed class AAEndpoint(final override val urlPath: String) : QueueEndpoint() {
        final override val baseUrl: String = serverApi.URI_API_BASE
        final override val method = HttpRequestMethod.POST
        override val attachment: ApiEndpoint.Attachment? = null
        final override val canSave = false
        final override var flowTag: String? = null
        override fun timeoutMs() = 60 * 1000
    }

    class ListEndpoint : AAEndpoint("/autosecretary/get") {
        override fun responseClass() = Responses.AARules::class.java
        override val parameters: ApiEndpoint.Parameters? = null
    }

    class GetGroupsEndpoint : AAEndpoint("/product/getGroups") {
        override fun responseClass() = Responses.ProductGroups::class.java
        override val parameters: ApiEndpoint.Parameters? = null
    }

    class GetMelodiesEndpoint : AAEndpoint("/product/getMelodies") {
        override fun responseClass() = Responses.ProductMelodies::class.java
        override val parameters: ApiEndpoint.Parameters? = null
    }

    class RemoveEndpoint(
        override val parameters: ApiEndpoint.Parameters?
    ) : AAEndpoint("/autosecretary/del") {
        override fun responseClass() = Responses.Empty::class.java

        companion object {
            /**
             * Sends the id wrapped in a one-element list under "rules", for example id 7 becomes
             * [7].
             */
            fun build(serializer: Serializer, id: Int) =
                RemoveEndpoint(ApiEndpoint.Parameters.build(listOf(
                    "rules" to serializer.xson.encodeToJsonElement(listOf(id))
                )))
        }
    }

    class AddEndpoint(
        override val parameters: ApiEndpoint.Parameters?
    ) : AAEndpoint("/autosecretary/add") {
        override fun responseClass() = Responses.Empty::class.java

        companion object {
            /**
             * The rule is encoded with the serializer's xson instance and sent under the key
             * "rule".
             */
            fun build(serializer: Serializer, rule: AAData.Rule) =
                AddEndpoint(ApiEndpoint.Parameters.build(listOf(
                    "rule" to serializer.xson.encodeToJsonElement(rule)
                )))
        }
    }

    class UpdateEndpoint(
        override val parameters: ApiEndpoint.Parameters?
    ) : AAEndpoint("/autosecretary/update") {
        override fun responseClass() = Responses.Empty::class.java

        companion object {
            /**
             * Built the same way as AddEndpoint but sent to the update path.
             */
            fun build(serializer: Serializer, rule: AAData.Rule) =
                UpdateEndpoint(ApiEndpoint.Parameters.build(listOf(
                    "rule" to serializer.xson.encodeToJsonElement(rule)
                )))
        }
    }

    /**
     * Not an AAEndpoint, so onRequestFail handles its failures before the AAEndpoint check.
     */
    class DownloadMelodyEndpoint(val melody: AAData.Melody) : QueueEndpoint(), ApiEndpointExtraHeaders {
        final override val attachment: ApiEndpoint.Attachment? = null
        final override val canSave = false
        override var flowTag: String? = null
        final override val method = HttpRequestMethod.POST

        final override val urlPath = "/autosecretary/getFile"
        final override val baseUrl = serverApi.URI_API_BASE
        final override fun responseClass() = Responses.Empty::class.java

        final override val parameters = ApiEndpoint.Parameters.build(listOf(
            "fileId" to melody.fileId
        ))

        /**
         * The resume offset equals the bytes already on disk, and is 0 when the temp file does not
         * exist yet.
         */
        fun startPosition() =
            File(melody.tempFile()).length()

        override fun getHeaders(headers: MutableMap<String, String>) {
            // With 4096 bytes already downloaded the header is "bytes=4096-", asking for the rest
            // of the file.
            headers[HEADER_RANGE] = "bytes=${startPosition()}-"
        }

        /**
         * Evaluates to 90,000 ms: 60,000 times 5 is 300,000, divided by 10 gives 30,000, times 3
         * gives 90,000.
         */
        override fun timeoutMs() = 60 * 1000 * 5 / 10 * 3
    }

    /**
     * Can throw the same exceptions as onNewRequest, which constructs it.
     */
    class MelodyDownloadRequest<T> @Throws(InvalidClassException::class, InterruptedException::class, ApiException.NoApiCredentialsError::class) constructor(
        apiClient: EllevioApiHttpQueue,
        private val melodyEndpoint: DownloadMelodyEndpoint,

        endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
        onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
        onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit

    ) : EllevioPostRequest<T>(apiClient, melodyEndpoint, endpointResultBuilder, onSucceed, onFail) {

        /**
         * STREAM makes the body arrive through responseStreamCallback instead of being parsed into
         * T.
         */
        override val responseType = HttpResponseType.STREAM

        // Appends to the partial file so the download resumes from startPosition()
        override val responseStreamCallback: ((HttpRequest, HttpResponse, InputStream) -> Unit) =
            { httpRequest: HttpRequest, _: HttpResponse, inputStream: InputStream ->
                require(httpRequest == this)

                val file = File(melodyEndpoint.melody.tempFile())
                file.parentFile?.mkdirs()

                FileOutputStream(file, true).use { out ->
                    out.sink().buffer().also { buffer ->
                        buffer.writeAll(inputStream.source())
                        // Pushes bytes still held in the okio buffer into the FileOutputStream
                        // before use closes that stream. Only out is closed, not the buffer, so
                        // unflushed data would be lost.
                        buffer.flush()
                    }
                }
            }
    }

    /**
     * The upload stream is handed to the attachment. Both the outcome and the response reach the
     * caller only through callback.
     */
    class AddMelodyEndpoint(val fileName: String, mime: String, params: Map<String, JsonPrimitive>,
                             totalSizeBytes: Long, stream: InputStream, val callback: (HttpResponse?, Throwable?) -> Unit) : AAEndpoint("/product/addMelody") {

        /**
         * Every entry of params becomes a form parameter, in the map's iteration order.
         */
        override val parameters = ApiEndpoint.Parameters.build(params.entries.map { it.toPair() })
        override val attachment = ApiEndpoint.Attachment.build(fileName, mime, totalSizeBytes, stream)

        /**
         * MULTIPART is needed so the attachment can travel alongside the parameters.
         */
        override fun requestFormat() = ApiEndpoint.RequestFormat.MULTIPART
        override fun responseClass() = ellevio.api.Responses.Empty::class.java
        /**
         * 90,000 ms, longer than the 60,000 ms default, since the request carries a file body.
         */
        override fun timeoutMs() = 60_000 + 30_000
    }

    class RemoveMelodyEndpoint(val melodyId: Long) : AAEndpoint("/product/delMelody") {
        /**
         * Removal is keyed by "melody_id", and onRequestSuccess reports the same id back through
         * handleMelodyRemoved.
         */
        override val parameters = ApiEndpoint.Parameters.build(listOf("melody_id" to melodyId))
        override fun responseClass() = ellevio.api.Responses.Empty::class.java
    }

    /**
     * Response shapes that the queue's serializer decodes; the list classes are the ones
     * onRequestSuccess casts to.
     */
    class Responses {
        @Serializable
        class AARules(val rules : List<@Serializable(with = AARuleSerializer::class) AAData.Rule>)

        @Serializable
        class ProductGroups(val groups: List<AAData.ProductGroup>)

        @Serializable
        class ProductMelodies(val melodies: List<AAData.Melody>)

        @Serializable
        class Empty
    }

    /**
     * Header names used by the download's resume logic in getHeaders and endpointResultBuilder.
     */
    companion object {
        private const val HEADER_RANGE = "Range"

        private const val HEADER_CONTENT_RANGE = "Content-Range"
    }
}
