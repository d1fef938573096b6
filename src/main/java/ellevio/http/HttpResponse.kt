package ellevio.http

import ellevio.singletons.Clock

/**
 * networkDelay is the UTC clock minus the Date header, e.g. 1500 means 1.5 s behind. A missing or
 * unparsable Date gives null.
 */
data class HttpResponse(val statusCode: Int,
                        val statusMessage: String,
                        val headers: Map<String, String>,
                        val headersContentLength: Long?,
                        val requestHeaders: Map<String, String>,
                        val body: String?,
                        val bodyContentLength: Long?) {

    /**
     * Only 2xx counts; 3xx is not successful.
     */
    val isSuccessful: Boolean = statusCode in 200..299

    /**
     * Время, на которое отстал запрос от текущего времени, либо null, если время
     *      найти не удалось.
     */
    val networkDelay: Long? = headers["Date"]
        ?.let { okhttp3.Headers.headersOf("Date", it).getDate("Date") }
        ?.let { Clock.utc() - it.time }
}
