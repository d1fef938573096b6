/*
 * Adapts an ApiEndpoint into an HttpRequest: method, URLs and timeout are copied from the endpoint
 * when the object is built, and responses are expected as strings. The HTTP layer reports back
 * through responseResultHandler, which builds the typed result with endpointResultBuilder and
 * hands it to onSucceed, or routes any error to onFail. Headers are filled in two stages:
 * attachment headers first, then the service's own headers.
 */
package ellevio.http

import java.io.InputStream

import kotlinx.serialization.SerializationException

import ellevio.config.BuildType
import ellevio.errors.ApiException
import ellevio.errors.NetworkException
import ellevio.singletons.Log

abstract class ApiRequestImpl<T>(
    protected val apiService: ApiService,
    protected val endpoint: ApiEndpoint,
    protected val endpointResultBuilder: (
        endpoint: ApiEndpoint,
        request: HttpRequest,
        httpResponse: HttpResponse
    ) -> T,
    protected val onSucceed: (
        endpoint: ApiEndpoint,
        request: HttpRequest,
        httpResponse: HttpResponse,
        result: T,
    ) -> Unit,
    protected val onFail: (
        endpoint: ApiEndpoint,
        request: HttpRequest,
        httpResponse: HttpResponse?,
        error: Throwable
    ) -> Unit,

    ) : HttpRequest {

    override val method : HttpRequestMethod = endpoint.method
    override val urlService: String = endpoint.baseUrl
    /**
     * A null endpoint path becomes an empty string.
     */
    override val urlEndpoint: String = endpoint.urlPath.orEmpty()
    override val timeoutMs: Int = endpoint.timeoutMs()

    override val responseType: HttpResponseType
        get() = HttpResponseType.STRING


    /**
     * A passed-in error wins over the response, and anything thrown by the builder or by onSucceed
     * is caught and routed to onFail, so each call ends in exactly one of those two callbacks.
     */
    override val responseResultHandler : (request: HttpRequest, httpResponse: HttpResponse?, error: Throwable?) -> Unit =
        { request, httpResponse, error ->
            require(request == this)

            try {
                if (error != null)
                    throw error

                if (httpResponse == null)
                    throw IllegalArgumentException("error or httpResponse have to be not null")


                val result: T =
                    endpointResultBuilder(
                        endpoint,
                        request,
                        httpResponse,
                    )
                onSucceed(endpoint, request, httpResponse, result)

            }
            catch (thrown : Throwable) {
                // Serialization messages are logged only when the dev logging feature is on.
                if (BuildType.devFeatures.logs.showSerializationExceptions && thrown is SerializationException) {
                    val annotations = "${apiService::class.java.simpleName} - ${endpoint::class.java.simpleName} > DESERIALIZATION"
                    Log.e(
                        annotations,
                        thrown.message
                    )
                }

                // Only a parse failure on a 200 response becomes MalformedResponse, carrying the
                // message (or the status message) and the raw body; other failures pass through
                // unchanged.
                val failure = if (thrown is SerializationException && httpResponse != null && httpResponse.statusCode == 200)
                    NetworkException.MalformedResponse(
                        thrown.message ?: httpResponse.statusMessage,
                        httpResponse.body ?: "",
                    )
                else thrown

                onFail(endpoint, request, httpResponse, failure)
            }
        }

    override val responseStreamCallback : (( request: HttpRequest, httpResponse: HttpResponse, inputStream: InputStream) -> Unit) =
        { request, httpResponse, inputStream ->
            require(request == this)
            TODO()
        }


    @Throws(InterruptedException::class, ApiException.NoApiCredentialsError::class)
    final override fun getHeaders(headers: MutableMap<String, String>) {
        // Only URL_QUERY and BODY endpoints get attachment headers; FORM and MULTIPART add nothing
        // here.
        endpoint.attachment?.let {
            when (endpoint.requestFormat()) {
                ApiEndpoint.RequestFormat.URL_QUERY,
                ApiEndpoint.RequestFormat.BODY -> {
                    headers["Content-Disposition"] = "attachment; filename=\"${it.fileName}\"; filename*=UTF-8''${rfc5987Encode(it.fileName)}"
                    headers["Transfer-Encoding"] = "chunked"
                }
                ApiEndpoint.RequestFormat.FORM -> {}
                ApiEndpoint.RequestFormat.MULTIPART -> {}
            }
        }

        // Runs after the attachment headers, so the service can overwrite those keys.
        apiService.getHeaders(
            endpoint, headers
        )
    }

    /**
     * Percent-encodes the UTF-8 bytes for the filename* parameter, keeping ASCII letters, digits
     * and the listed symbols, e.g. "ä" (bytes C3 A4) becomes "%C3%A4" and a space becomes "%20".
     */
    private fun rfc5987Encode(value: String): String {
        val sb = StringBuilder()
        for (b in value.toByteArray(Charsets.UTF_8)) {
            // Masking turns the signed byte into 0..255, e.g. -61 becomes 195 (0xC3).
            val c = b.toInt() and 0xFF
            val ch = c.toChar()
            if (c < 0x80 && (ch.isLetterOrDigit() || "!#\$&+-.^_`|~".indexOf(ch) >= 0)) sb.append(ch)
            else sb.append('%').append("%02X".format(c))
        }
        return sb.toString()
    }
}
