package ellevio.http

import java.io.InputStream
import ellevio.errors.ApiException

/**
 * Интерфейс с элементами запроса.
 *  @see PostHttpRequest
 */
interface HttpRequest {
    val method: HttpRequestMethod

    /**
     * Both urlEndpoint and urlService default to null. Implementations override them only when
     * they need to.
     */
    val urlEndpoint: String? get() = null

    val urlService: String? get() = null

    /** Key - header name, Value - header value */
    @Throws(InterruptedException::class, ApiException.NoApiCredentialsError::class)
    fun getHeaders(headers: MutableMap<String, String>) = Unit

    /**
     * Defaults to STRING unless the request overrides it.
     */
    val responseType: HttpResponseType get() = HttpResponseType.STRING

    /**
     * @param request - this
     * @param responseContent - ответ
     * @param onResponse - поток с телом ответа
     */
    val responseStreamCallback: ((request: HttpRequest, responseContent: HttpResponse, onResponse: InputStream) -> Unit)

    /**
     * @param request - this
     * @param response - ответ, либо null
     * @param error - ошибка, либо null
     */
    val responseResultHandler: ((request: HttpRequest,
                                 response: HttpResponse?,
                                 error: Throwable?) -> Unit)

    /**
     * Unit is milliseconds, going by the name.
     */
    val timeoutMs: Int
}
