/*
 * Maps file API failures: HTTP 503 first, then codes 3320 and 3300 as NotFound, else the base
 * mapping.
 */
package ellevio.api

import ellevio.http.ApiServiceErrors

object FileApiErrors : ApiServiceErrors() {
    override val SUCCESS = 200

    override fun toApiError(apiResult: Int, httpStatus: Int, responseText: String?): Throwable =
        when {
            httpStatus == 503 ->
                UnknownServerError(httpStatus, responseText ?: "")
            // Reuses EllevioApiErrors.NotFound, so callers can treat these codes like other
            // not-found results.
            apiResult == 3320 -> EllevioApiErrors.NotFound(apiResult, responseText ?: "")
            apiResult == 3300 -> EllevioApiErrors.NotFound(apiResult, responseText ?: "")
            else -> super.toApiError(apiResult, httpStatus, responseText)
        }
}
