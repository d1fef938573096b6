/*
 * Single-instance provider that judges a response only by its HTTP status and ignores any API
 * code. Any status other than 200 is mapped by fromHttp and thrown. The delay is always 5000 ms
 * whatever the body says, and the message is the raw body.
 */
package ellevio.errors

object PlacesExceptionProvider : ExceptionProvider() {
    override val successHttpStatus: Int = 200
    override val successApiStatusCode: Int = 0

    override fun check(
        httpStatus: Int,
        responseBody: String,
        apiStatusCode: Int?,
        apiStatus: String?,
    ) {
        if (httpStatus != successHttpStatus) throw fromHttp(httpStatus, responseBody)
    }

    override fun getDelayMS(httpStatus: Int, responseBody: String): Long? {
        return NetworkException.DELAY
    }

    override fun getMessage(responseBody: String): String {
        return responseBody
    }

    /**
     * Unlike the Mango mapping, 401 and 403 have no branch here, so they fall into 400..499 and
     * become UnknownFatalServerError. 503 is listed explicitly as UnknownServerError.
     */
    private fun fromHttp(httpStatus: Int, responseBody: String): AppException =
        when (httpStatus) {
            HttpStatusCode.NotFound -> NetworkException.NotFound()
            HttpStatusCode.RequestTimeout,
            HttpStatusCode.GatewayTimeout -> NetworkException.Timeout(getMessage(responseBody))
            HttpStatusCode.BadGateway -> NetworkException.BadGateway()
            // getDelayMS here always returns 5000, so the fallback never applies.
            HttpStatusCode.TooManyRequests -> NetworkException.TooManyRequests(
                getDelayMS(httpStatus, responseBody) ?: NetworkException.DELAY,
                getMessage(responseBody)
            )
            HttpStatusCode.RequestedRangeNotSatisfiable ->
                NetworkException.RangeNotSatisfiable(getMessage(responseBody))
            HttpStatusCode.ServiceUnavailable -> ApiException.UnknownServerError(
                httpStatus,
                getMessage(responseBody)
            )
            HttpStatusCode.InternalServerError,
            HttpStatusCode.NotImplemented,
            HttpStatusCode.HttpVersionNotSupported,
            -> ApiException.UnknownFatalServerError(httpStatus, getMessage(responseBody))
            in 400..499 -> ApiException.UnknownFatalServerError(httpStatus, getMessage(responseBody))
            else -> ApiException.UnknownServerError(httpStatus, getMessage(responseBody))
        }
}
