/*
 * Turns the service's numeric result codes and HTTP status into typed exceptions. toApiError
 * checks HTTP 503 first, then exact codes, then code ranges, and passes anything unmatched to the
 * base ApiServiceErrors mapping.
 */
package ellevio.api

import ellevio.http.ApiServiceErrors
import ellevio.http.HttpErrors

object EllevioApiErrors : ApiServiceErrors() {
    // custom framework error: invalid response
    const val INVALID_RESPONSE = -1
    // custom framework error: generic unknown error
    const val UNKNOWN_ERROR = -2
    // custom framework error: bad user name or password
    const val BAD_USER_NAME = -3

    override val SUCCESS = 200

    override fun toApiError(apiResult: Int, httpStatus: Int, responseText: String?): Throwable =
        when {
            // Order matters: 503 wins over any apiResult, and exact codes beat ranges, so 1005
            // gives ChatNotFound rather than NotFound, 2004 gives MissingRequiredParam, and 4003
            // gives YouAreNotMemberOfChat rather than ForbiddenAction. A code such as 1500 becomes
            // NotFound(1500, text).
            httpStatus == 503 ->
                UnknownServerError(httpStatus, responseText ?: "")
            apiResult == 1005 -> ChatNotFound()
            apiResult == 1014 -> NumberNotAvailable(responseText ?: "")
            apiResult == 2004 -> MissingRequiredParam()
            apiResult == 2007 -> InvalidParamType()
            apiResult == 2008 -> ParamValidationError(apiResult, responseText ?: "")
            apiResult == 3001 -> BadUsernameOrPassword()
            apiResult == 4003 -> YouAreNotMemberOfChat()
            apiResult == 4006 -> ActionNotAllowed()
            apiResult == 4008 -> SessionExpired()
            apiResult in EllevioNotFound -> NotFound(apiResult, responseText ?: "")
            apiResult in EllevioValidation -> ParamValidationError(apiResult, responseText ?: "")
            apiResult in EllevioForbidden -> ForbiddenAction(apiResult, responseText ?: "")
            else -> super.toApiError(apiResult, httpStatus, responseText)
        }

    /**
     * SessionExpired alone derives from this plain Exception subclass; every other type here
     * extends HttpErrors.UnrecoverableError.
     */
    sealed class EllevioError : Exception()
    class NotFound(val code: Int, val responseText: String) : HttpErrors.UnrecoverableError()
    class ChatNotFound : HttpErrors.UnrecoverableError()
    class NumberNotAvailable(val responseText: String) : HttpErrors.UnrecoverableError()
    class InvalidParamType : HttpErrors.UnrecoverableError()
    class BadUsernameOrPassword : HttpErrors.UnrecoverableError()
    class ForbiddenAction(val code: Int, val responseText: String) : HttpErrors.UnrecoverableError()
    class YouAreNotMemberOfChat : HttpErrors.UnrecoverableError()
    class ActionNotAllowed : HttpErrors.UnrecoverableError()
    class SessionExpired : EllevioError()
}

/**
 * until excludes the upper bound, so 1000, 2000, 3000 (except the exact 3001 match), 4000 and 5000
 * or more reach the base mapping.
 */
private val EllevioNotFound = 1001 until 2000
private val EllevioValidation = 2001 until 3000
private val EllevioForbidden = 4001 until 5000
