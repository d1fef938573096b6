/*
 * Maps file API status codes to errors on top of EllevioExceptionProvider, treating 200 as success
 * at both the HTTP and the API level.
 */
package ellevio.errors

object FileApiExceptionProvider : EllevioExceptionProvider() {

    override val successHttpStatus: Int = 200
    override val successApiStatusCode: Int = 200

    override fun check(httpStatus: Int, responseBody: String, apiStatusCode: Int?, apiStatus: String?) {
        super.check(httpStatus, responseBody, apiStatusCode, apiStatus)
    }

    /**
     * Both 3300 and 3320 give NotFound carrying the code; any other code gives null.
     */
    override fun fromApi(apiStatusCode: Int, apiStatus: String?): AppException? {
        return when (apiStatusCode) {
            3300 -> FileApiException.NotFound(apiStatusCode, apiStatus)
            3320 -> FileApiException.NotFound(apiStatusCode, apiStatus)
            else -> return null
        }
    }
}
