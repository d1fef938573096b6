/*
 * Maps VCS API status codes onto exception types: both auth-failure codes become
 * MangoApiException.TokenExpired, the client-data code becomes the unrecoverable
 * VcsApiException.UnableProceedCommand, and all other codes fall back to MangoExceptionProvider.
 */
package ellevio.errors

object VCSExceptionProvider: MangoExceptionProvider() {
    @Throws(VcsApiException::class, MangoApiException::class, ApiException::class, NetworkException::class, AppException::class)
    override fun check(httpStatus: Int, responseBody: String, apiStatusCode: Int?, apiStatus: String?) {
        // Only delegates; the override adds the @Throws list seen by Java callers.
        super.check(httpStatus, responseBody, apiStatusCode, apiStatus)
    }

    @Throws(NetworkException.MalformedResponse::class)
    override fun fromApi(httpStatus: Int, responseBody: String, apiStatusCode: Int, apiStatus: String?): AppException? {
        // For example, apiStatusCode 3105 yields TokenExpired, while 4501 goes to super.
        return when(apiStatusCode) {
            AUTHENTICATION_FAILED, WRONG_AUTH_KEY -> MangoApiException.TokenExpired(apiStatusCode, apiStatus)
            UNABLE_TO_GET_CLIENT_DATA -> VcsApiException.UnableProceedCommand(apiStatusCode, apiStatus )
            else -> super.fromApi(httpStatus, responseBody, apiStatusCode, apiStatus)
        }
    }

    private const val WRONG_AUTH_KEY = 3105
    private const val AUTHENTICATION_FAILED = 4500
    private const val UNABLE_TO_GET_CLIENT_DATA = 5003

}
