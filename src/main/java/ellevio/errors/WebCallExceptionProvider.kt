/*
 * Maps web-call API status codes to exceptions, checking single codes first and then ranges, and
 * hands unmatched codes to MangoExceptionProvider.
 */
package ellevio.errors

object WebCallExceptionProvider : MangoExceptionProvider() {
    @Throws(WebCallApiException::class, MangoApiException::class, ApiException::class, NetworkException::class, AppException::class)
    override fun check(httpStatus: Int, responseBody: String, apiStatusCode: Int?, apiStatus: String?) {
        super.check(httpStatus, responseBody, apiStatusCode, apiStatus)
    }

    @Throws(NetworkException.MalformedResponse::class)
    override fun fromApi(httpStatus: Int, responseBody: String, apiStatusCode: Int, apiStatus: String?): AppException? {
        // Branch order matters because when takes the first match, so 3105, 3107 and 3127 escape
        // the 3100..3299 range: 3105 gives InvalidApiKey, but 3150 gives ParamValidationError.
        return when (apiStatusCode) {
            3105 -> WebCallApiException.InvalidApiKey(apiStatusCode, apiStatus)
            3107, 3127 -> MangoApiException.TokenExpired(apiStatusCode, apiStatus)
            in 2000..2999 -> WebCallApiException.BillingError(apiStatusCode, apiStatus)
            in 3100..3299 -> WebCallApiException.ParamValidationError(apiStatusCode, apiStatus)
            in 3300..3399 -> WebCallApiException.NotFound(apiStatusCode, apiStatus)
            // 4404 lies outside every range, so its position among the branches does not matter.
            4404 -> WebCallApiException.GroupcallNumbersLimit(apiStatusCode, apiStatus)
            else -> super.fromApi(httpStatus, responseBody, apiStatusCode, apiStatus)
        }
    }
}
