/*
 * Runs the files-service HTTP queue: chunked uploads, ranged downloads, file metadata and public
 * links. onNewRequest picks a request class for each endpoint. endpointResultBuilder turns the
 * response into an error and, for uploads and downloads, hands the response and error to the
 * endpoint's own callback. The internal listener reports public-link results to the EventListener.
 * On failure it re-enqueues a request once its token has been invalidated, but only when this
 * queue's credentials are the ellevio ones held by authStorage.
 */
package ellevio.api

import android.content.Context
import android.util.Base64
import java.io.InputStream
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import okio.buffer
import okio.sink
import okio.source
import ellevio.classes.ProgressOutputStream
import ellevio.errors.ExternalServiceException
import ellevio.errors.FileApiExceptionProvider
import ellevio.errors.NetworkException
import ellevio.http.ApiCredentialsProvider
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
import ellevio.messenger.TextMessage
import ellevio.serialization.serializer
import ellevio.serverApi
import ellevio.singletons.Log
import ellevio.utils.suppress
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.uiHandler

/**
 * The queue is of type FILES, starts itself, and maps server errors through
 * FileApiExceptionProvider; authStorage is kept so that failures can invalidate tokens.
 */
class FileServerApi(
    eventListener: EventListener,
    context: Context,
    private val authStorage: AuthStorage,
    credentialsProvider: ApiCredentialsProvider,
) : EllevioApiHttpQueue(
    context = context,
    type = HttpQueueType.Name.FILES,
    autoStart = true,
    credentialsProvider = credentialsProvider,
    errors = FileApiExceptionProvider
) {

    companion object {
        /**
         * The value is the UTF-8 bytes of the file name, Base64-encoded with NO_WRAP so it stays
         * on one header line and any characters fit in the header.
         */
        private const val HEADER_XFILENAME = "X-Force-Filename-Base64"
        /**
         * Holds "bytes first-last/total" with an inclusive last byte, built in
         * UploadFile.getHeaders.
         */
        private const val HEADER_CONTENT_RANGE = "X-Content-Range"

        const val HEADER_SESSION_ID = "Session-ID"
        const val HEADER_TARGET_HOST = "X-Target-Host"
        /**
         * Sent by DownloadFile as "bytes=N-", asking for everything from byte N to the end.
         */
        const val HEADER_RANGE = "Range"
    }

    /**
     * The listener wraps the callbacks in UiWrapper under TAG. Auth and can-run checks pass
     * straight through to eventListener.
     */
    override val internalListener: UiWrapper<Listener> = UiWrapper(TAG, object : Listener {
        override fun onNonAuthorized() {
            eventListener.onNonAuthorized()
        }

        override fun onSessionExpired() {
            eventListener.onSessionExpired()
        }

        override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
            return eventListener.onCanRunEndpoint(endpoint)
        }

        // Only MakePublicLink is handled here; uploads and downloads report through their own
        // callbacks from endpointResultBuilder.
        override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
            when (endpoint) {
                is MakePublicLink -> {
                    (value as? Responses.MakePublicLink)?.url?.let { url: String ->
                        Log.p(TAG, "#ft make public - ${endpoint.fileLink} -> $url")
                        // A null error with a non-null url marks success; a response without a url
                        // throws MalformedResponse instead.
                        eventListener.onMakePublicLinkCompleted(url, null)
                    } ?: throw NetworkException.MalformedResponse(
                        message = "Ответ сервера не соответствует схеме ${Responses.MakePublicLink::class.java.simpleName}",
                        responseBody = resp.body
                    )
                }
            }
        }

        // null — запрос перепоставлен в очередь, иначе ошибка для дальнейшей обработки
        private fun checkTokenExpiredInternal(action: QueueEndpoint, response: HttpResponse?, error: Throwable): Throwable? = try {
            // Retry only when the error is TokenExpired, this queue uses the ellevio credentials
            // and the request has failed fewer than two times. This bounds the
            // invalidate-and-resend loop.
            if (action.errorCount < 2 && error is ExternalServiceException.TokenExpired && credentialsProvider == authStorage.ellevioCredentials) {
                // The token that was actually sent is read from the request headers, so storage
                // can tell whether it still holds that same token.
                val token = response?.requestHeaders?.get("X-AUTH-TOKEN") ?: ""
                // Invalidation is keyed by the endpoint path; a missing path is passed as an empty
                // path.
                authStorage.invalidateMangoToken(action.urlPath.orEmpty(), token, error)
                // сразу перепостить запрос
                enqueueAction(action)
                // Null tells onRequestFail that the request is queued again and nothing else
                // should be done.
                null
            } else {
                error
            }
        } catch (e: Throwable) {
            // If invalidating or re-enqueueing throws, that throwable becomes the error, so it
            // still reaches normal failure handling.
            e
        }

        // The method returns true when the request was re-enqueued for an expired token, and also
        // for uploads and downloads, whose callbacks have already seen the error. AddFileMeta,
        // MakePublicLink and other endpoints return false.
        override fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean {
            val e = checkTokenExpiredInternal(endpoint, resp, error) ?: return true

            var stop = false
            when (endpoint) {
                is AddFileMeta -> {
                    // A metadata failure is only logged; no listener is told.
                    Log.e(TAG, "#ft #failed file metadata - ${endpoint.fileid} -> $e, ${resp?.body}")
                }
                is MakePublicLink -> {
                    Log.e(TAG, "#ft #failed make public - ${endpoint.fileLink} -> $e, ${resp?.body}")
                    // The failure mirrors success: publicUri is null and error carries the cause.
                    eventListener.onMakePublicLinkCompleted(null, e)
                }
                is UploadFile -> {
                    endpoint.callback(resp, e)
                    // не пытаемся переотправить, это уже сделали (если нужно было)
                    stop = true
                }
                is DownloadFile -> {
                    endpoint.callback(resp, e)
                    // не пытаемся переотправить, это уже сделали (если нужно было)
                    stop = true
                }
            }
            return stop
        }
    })

    override fun <T> endpointResultBuilder(
        endpoint: ApiEndpoint,
        request: HttpRequest,
        response: HttpResponse,
        classOfT: Class<T>
    ): T? {
        // An error is derived only for status 400 and above, and the body is cut to 10000
        // characters. If the body does not parse as EllevioApiResult, the result is null and
        // errors.check still runs with the status code. Whatever it throws becomes the error.
        val error = takeIf { response.statusCode >= 400 }?.runCatching {
            response.body?.takeIfNotEmpty()?.take(10000).orEmpty()
        }?.mapCatching { body ->
            suppress { serializer.deserialize<EllevioApiResult>(body) }.also { result ->
                errors.check(response.statusCode, body, result?.statusCode, result?.status)
            }
        }?.exceptionOrNull()

        // Uploads and downloads yield no typed result (null); the response and error go to their
        // callback. Other endpoints keep the base behaviour.
        return when(endpoint) {
            is UploadFile -> {
                // Posting to uiHandler runs the callback later on that handler's thread, not
                // inside this call.
                uiHandler.post { endpoint.callback(response, error) }
                null
            }
            is DownloadFile -> {
                uiHandler.post { endpoint.callback(response, error) }
                null
            }
            else -> super.endpointResultBuilder(endpoint, request, response, classOfT)
        }
    }

    /**
     * Uploads get a POST request and downloads a streaming GET; everything else uses the base
     * request type.
     */
    override fun <T> onNewRequest(
        endpoint: ApiEndpoint,
        endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
        onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
        onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit
    ): ApiRequestImpl<T> = when(endpoint) {
        is UploadFile -> FileUploadRequest(this, endpoint, endpointResultBuilder, onSucceed, onFail)
        is DownloadFile -> FileDownloadRequest(this, endpoint, endpointResultBuilder, onSucceed, onFail)
        else -> super.onNewRequest(endpoint, endpointResultBuilder, onSucceed, onFail)
    }

    /**
     * Загрузка части файла: POST /upload_chunk.php
     */
    class UploadFile(
        val fileName: String,
        val sessionId: String,
        params: Map<String, JsonPrimitive>,
        private val chunkStart: Long,
        private val chunkLength: Long,
        private val totalSizeBytes: Long,
        stream: InputStream,
        override val baseUrl: String,
        val callback: (HttpResponse?, Throwable?) -> Unit,
    ) : QueueEndpoint(), ApiEndpointExtraHeaders {

        /**
         * Responses.Empty is declared, but the result built for this endpoint is always null, so
         * no body is mapped.
         */
        override fun responseClass(): Class<*> = Responses.Empty::class.java

        override var flowTag: String? = null

        override val canSave: Boolean get() = false

        override fun requestFormat(): RequestFormat = RequestFormat.URL_QUERY

        override val urlPath: String
            get() = "/upload_chunk.php"

        override val method: HttpRequestMethod get() = HttpRequestMethod.POST

        /**
         * Each caller-supplied JsonPrimitive becomes one named parameter.
         */
        override val parameters: Parameters? = Parameters.build(params.map { it.toPair() })

        override fun getHeaders(headers: MutableMap<String, String>) {
            headers[HEADER_XFILENAME] = Base64.encodeToString(fileName.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            // For example, chunkStart 0, chunkLength 1048576 and totalSizeBytes 3000000 give
            // "bytes 0-1048575/3000000"; the minus one makes the last byte inclusive.
            headers[HEADER_CONTENT_RANGE] = "bytes $chunkStart-${chunkStart + chunkLength - 1}/$totalSizeBytes"
            headers[HEADER_SESSION_ID] = sessionId
        }

        /**
         * The attachment is given the length chunkLength for the stream, so that many bytes are
         * sent for this chunk.
         */
        override val attachment = Attachment.build(fileName, null, chunkLength, stream)

        /**
         * The timeout is 90 seconds for each chunk request.
         */
        override fun timeoutMs(): Int = 90000
    }

    /**
     * The call posts JSON to the metadata path on the files base URL, linking an uploaded file id
     * to an optional reply target and comment.
     */
    class AddFileMeta(val fileid: String, val replyTo: Long?, val comment: TextMessage.Payload?) : PostJsonAction("/v1/file/metadata/add", baseUrl = serverApi.URI_FILES_BASE) {

        override val canSave: Boolean = false

        /**
         * Keep marks the fields so code shrinking does not drop them, since they are only reached
         * through serialization.
         */
        @Serializable
        private data class MessageData(
            @androidx.annotation.Keep val replyTo: String?,
            @androidx.annotation.Keep val payload: TextMessage.Payload?,
        )

        /**
         * messageData is a nested JSON object. A replyTo of 42 is sent as the string "42", and a
         * null replyTo or comment is encoded as null.
         */
        override val parameters: Parameters? = Parameters.build(listOf(
            "fileid" to fileid,
            "messageData" to serializer.encodeToJsonElement(MessageData(
                replyTo = replyTo?.toString(),
                payload = comment,
            ))
        ))

        override fun responseClass(): Class<Responses.Empty> = Responses.Empty::class.java
    }

    /**
     * The response is parsed as Responses.MakePublicLink, and its url is read in onRequestSuccess.
     */
    class MakePublicLink(val fileLink: String) : PostJsonAction("/make_public_link.php", baseUrl = serverApi.URI_FILES_BASE) {

        override val canSave: Boolean = false

        override val parameters: Parameters? = Parameters.build(listOf("fileLink" to fileLink))

        override fun responseClass(): Class<Responses.MakePublicLink> = Responses.MakePublicLink::class.java
    }

    /**
     * This adds nothing to EllevioPostRequest; it gives uploads their own request type.
     */
    class FileUploadRequest<T>(apiService: FileServerApi, endpoint: UploadFile, endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
        onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
        onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit) : EllevioPostRequest<T>(apiService, endpoint, endpointResultBuilder, onSucceed, onFail)

    class FileDownloadRequest<T>(
        apiService: FileServerApi,
        endpoint: DownloadFile,
        endpointResultBuilder: (ApiEndpoint, HttpRequest, HttpResponse) -> T,
        onSucceed: (ApiEndpoint, HttpRequest, HttpResponse, T) -> Unit,
        onFail: (ApiEndpoint, HttpRequest, HttpResponse?, Throwable) -> Unit,
    ) : EllevioGetRequest<T>(apiService, endpoint, endpointResultBuilder, onSucceed, onFail) {

        /**
         * STREAM hands the body to responseStreamCallback as an InputStream instead of reading it
         * into the response body.
         */
        override val responseType: HttpResponseType = HttpResponseType.STREAM

        /**
         * The callback copies all remaining bytes into endpoint.stream and then closes it through
         * use, even if the copy throws. The incoming inputStream is not closed here.
         */
        override val responseStreamCallback: (request: HttpRequest, response: HttpResponse, inputStream: InputStream) -> Unit = { request, _, inputStream ->
            require(request == this@FileDownloadRequest)
            endpoint.stream.use { outputStream ->
                val sink = outputStream.sink().buffer()
                sink.writeAll(inputStream.source())
                // The okio buffer is never closed itself, so this flush is what pushes its last
                // bytes into outputStream before use closes it.
                sink.flush()
            }
        }
    }

    /**
     * The callback receives the response and error from endpointResultBuilder, or from
     * onRequestFail when the request fails.
     */
    class DownloadFile(
        override val urlPath: String,
        private val startPosition: Long,
        val stream: ProgressOutputStream,
        val callback: (HttpResponse?, Throwable?) -> Unit,
    ) : QueueEndpoint(), ApiEndpointExtraHeaders {

        override fun responseClass(): Class<*> = Responses.Empty::class.java

        override var flowTag: String? = null

        override val canSave: Boolean get() = false

        override val method: HttpRequestMethod get() = HttpRequestMethod.GET

        override val baseUrl: String = ""

        override fun requestFormat(): RequestFormat = RequestFormat.URL_QUERY

        override val attachment: Attachment? = null

        override val parameters: Parameters? = null

        override fun getHeaders(headers: MutableMap<String, String>) {
            // For example, startPosition 5000 gives "bytes=5000-", which resumes from byte 5000 up
            // to the end of the file.
            headers[HEADER_RANGE] = "bytes=$startPosition-"
        }

        /**
         * The timeout is 90 seconds for the download request.
         */
        override fun timeoutMs(): Int = 90000
    }

    /**
     * In every shown call, exactly one of publicUri and error is non-null.
     */
    interface EventListener : SessionListener {
        fun onMakePublicLinkCompleted(publicUri: String?, error: Throwable?)
    }
}
