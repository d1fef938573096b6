/*
 * Turns API result codes into throwables: three codes get dedicated errors, and any other code
 * goes to the inherited MangoApiErrors mapping.
 */
package ellevio.mango.VCS

import ellevio.mango.MangoApiErrors

object VCSErrors: MangoApiErrors() {

    private const val AUTHENTICATION_FAILED                         = 4500    // Authentication failed. Tokens have expired or revoked.
    private const val UNABLE_TO_GET_CLIENT_DATA                     = 5003    // Failed to get client data
    private const val WRONG_AUTH_KEY                                = 3105    // Wrong AuthKey

    override fun toApiError(apiResult: Int, httpStatus: Int, responseText: String?): Throwable = when(apiResult) {
            // Null response text becomes an empty string before wrapping.
            UNABLE_TO_GET_CLIENT_DATA -> UnableProceedCommand(apiResult, responseText ?: "")
            // Codes 3105 and 4500 yield the same TokenExpired, which keeps only the result code
            // and drops the HTTP status and response text.
            WRONG_AUTH_KEY, AUTHENTICATION_FAILED -> TokenExpired(apiResult)
            else -> super.toApiError(apiResult, httpStatus, responseText)
        }


    //  Error wrappers
    class UnableProceedCommand(result: Int, responseText: String?): MangoError(result, responseText)
}
