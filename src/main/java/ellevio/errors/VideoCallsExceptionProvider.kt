/*
 * Translates video-call API status codes into exceptions by overriding the two-argument fromApi of
 * EllevioExceptionProvider; check only delegates to the parent and restates the @Throws list.
 */
package ellevio.errors

object VideoCallsExceptionProvider : EllevioExceptionProvider() {
    @Throws(VideoCallsApiException::class, ApiException::class, NetworkException::class, AppException::class, ExternalServiceException::class)
    override fun check(httpStatus: Int, responseBody: String, apiStatusCode: Int?, apiStatus: String?) {
        super.check(httpStatus, responseBody, apiStatusCode, apiStatus)
    }

    override fun fromApi(apiStatusCode: Int, apiStatus: String?): AppException? {
        // Unlisted codes yield null rather than an exception. The codes 403 and 4006 both give
        // ActionNotAllowed, and 2008 and 3001 map to generic and Ellevio types instead of
        // video-call ones.
        return when (apiStatusCode) {
            403 -> VideoCallsApiException.ActionNotAllowed(apiStatusCode, apiStatus)
            1009 -> VideoCallsApiException.NotFound(apiStatusCode, apiStatus)
            1010 -> VideoCallsApiException.ConferenceNotActive(apiStatusCode, apiStatus)
            1011 -> VideoCallsApiException.VideoSessionNotActive(apiStatusCode, apiStatus)
            2008 -> ApiException.ParamValidationError(apiStatusCode, apiStatus)
            3001 -> EllevioApiException.BadUsernameOrPassword(apiStatusCode, apiStatus)
            4006 -> VideoCallsApiException.ActionNotAllowed(apiStatusCode, apiStatus)
            4015 -> VideoCallsApiException.TariffLimitsMaxParticipants(apiStatusCode, apiStatus)
            4016 -> VideoCallsApiException.NotAvailableForProduct(apiStatusCode, apiStatus)
            // For example, 5001 gives UnknownException, whose UI text comes from the superclass.
            5000, 5001, 5500 -> VideoCallsApiException.UnknownException(apiStatusCode, apiStatus)
            else -> null
        }
    }
}
