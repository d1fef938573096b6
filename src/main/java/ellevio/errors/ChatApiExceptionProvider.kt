/*
 * Maps chat API status codes to typed exceptions. check only delegates to the parent and adds the
 * declared exception types for Java callers. fromApi picks a specific exception for known codes,
 * falls back by thousand-range, and returns null otherwise.
 */
package ellevio.errors

object ChatApiExceptionProvider : EllevioExceptionProvider() {

    @Throws(EllevioApiException::class, ApiException::class,
        NetworkException::class, AppException::class, ExternalServiceException::class)
    override fun check(httpStatus: Int, responseBody: String, apiStatusCode: Int?, apiStatus: String?) {
        super.check(httpStatus, responseBody, apiStatusCode, apiStatus)
    }

    override fun fromApi(apiStatusCode: Int, apiStatus: String?): AppException? {
        // Exact codes are listed before the ranges because when takes the first match. So 1005
        // yields ChatNotFound, not the NotFound of 1001..1999.
        return when (apiStatusCode) {
            1005 -> {
                EllevioApiException.ChatNotFound(apiStatusCode, apiStatus)
            }
            1014 -> {
                EllevioApiException.NumberNotAvailable(apiStatusCode, apiStatus)
            }
            2004 -> {
                ApiException.MissingRequiredParam(apiStatusCode, apiStatus)
            }
            2007, 2008 -> {
                ApiException.ParamValidationError(apiStatusCode, apiStatus)
            }
            3001 -> {
                EllevioApiException.BadUsernameOrPassword(apiStatusCode, apiStatus)
            }
            4003 -> {
                EllevioApiException.YouAreNotMemberOfChat(apiStatusCode, apiStatus)
            }
            4006 -> {
                EllevioApiException.ActionNotAllowed(apiStatusCode, apiStatus)
            }
            4008 -> {
                EllevioApiException.SessionExpired(apiStatusCode, apiStatus)
            }
            4014 -> {
                EllevioApiException.FolderLimitReached(apiStatusCode, apiStatus)
            }
            in 1001..1999 -> {
                EllevioApiException.NotFound(apiStatusCode, apiStatus)
            }
            in 2001..2999 -> {
                ApiException.ParamValidationError(apiStatusCode, apiStatus)
            }
            in 4001..4999 -> EllevioApiException.ForbiddenAction(apiStatusCode, apiStatus)
            in 5000..5999 -> {
                ApiException.UnknownServerError(apiStatusCode, apiStatus)
            }
            else -> null
        }
    }
}
