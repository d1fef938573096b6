/*
 * Turns one backend's HTTP responses into typed exceptions. check throws unless the response
 * carries API code 1000. A present code goes through fromApi, which subclasses may override. A
 * missing code, or a null from fromApi, goes through fromHttp, which maps the HTTP status.
 * getMessage takes the "info" field from a JSON body, and getDelayMS reads a "delay" field in
 * seconds and returns milliseconds. Both fall back when the body cannot be read.
 */
package ellevio.errors

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import ellevio.config.BuildType
import ellevio.serialization.serializer
import ellevio.singletons.Log
import ellevio.utils.getNameTag

abstract class MangoExceptionProvider : ExceptionProvider() {
    /**
     * check in this class never reads this value; success depends only on the API code.
     */
    override val successHttpStatus: Int = -1
    override val successApiStatusCode: Int = 1000

    override fun check(
        httpStatus: Int,
        responseBody: String,
        apiStatusCode: Int?,
        apiStatus: String?,
    ) {
        if (apiStatusCode == null || apiStatusCode != successApiStatusCode) {
            // The base fromApi returns a value on every branch, so only an override can reach
            // fromHttp with a code present. For example, code 1102 throws BadUsernameOrPassword,
            // and a missing code with HTTP 401 throws TokenExpired(401).
            throw apiStatusCode?.let { fromApi(httpStatus, responseBody, it, apiStatus) }
                ?: fromHttp(httpStatus, responseBody)
        }
    }

    /**
     * {"info":"Bad token"} gives "Bad token". An object or array under "info" gives its JSON text.
     * An empty body, a body that isn't a JSON object, a missing "info" and a null "info" all give
     * the whole body unchanged.
     */
    final override fun getMessage(responseBody: String): String {
        return responseBody.takeIf { it.isNotEmpty() }
            ?.let {
                try {
                    serializer.parseToJsonElement(it).jsonObject["info"]
                } catch (exception: Exception) {
                    Log.w(String::class.java.name, exception)
                    BuildType.devFeatures.logs.showValidationExceptions
                    null
                }
            }
            ?.takeIf { it !is JsonNull }
            ?.let { if (it is JsonPrimitive) it.content else it.toString() }
            ?: responseBody
    }

    /**
     * For example, a body of {"delay":30} gives 30000 ms for any status. A body with no usable
     * delay gives 5000 ms for 429 and 503, and null for any other status.
     */
    final override fun getDelayMS(httpStatus: Int, responseBody: String): Long? {
        val delayOnHTTPStatuses = arrayOf(HttpStatusCode.TooManyRequests, HttpStatusCode.ServiceUnavailable)
            .contains(httpStatus)
            .takeIf { it }
            ?.let { NetworkException.DELAY }
        // The server sends the delay in seconds
        return (if (responseBody.isNotEmpty())
            try {
                // longOrNull yields null for a non-integer value. A "delay" that isn't a
                // primitive, or a body that isn't an object, throws and is caught below.
                val delayOnResponseStatus = serializer.parseToJsonElement(responseBody)
                    .jsonObject["delay"]?.jsonPrimitive?.longOrNull
                delayOnResponseStatus?.let { TimeUnit.MILLISECONDS.convert(it, TimeUnit.SECONDS) }
            } catch (exception: Throwable) {
                Log.e(this::class.getNameTag(), exception)
                null
            }
        else null)
            ?: delayOnHTTPStatuses
    }

    /**
     * The explicit statuses are matched before the 400..499 range. For example, 404 becomes
     * NotFound and 418 becomes UnknownFatalServerError. 503 and any unlisted status outside
     * 400–499 become UnknownServerError.
     */
    private fun fromHttp(httpStatus: Int, responseBody: String): AppException {
        return when (httpStatus) {
            // From check, this branch is reached only when no API code came, so an HTTP 200
            // without one counts as a malformed response.
            HttpStatusCode.OK -> NetworkException.MalformedResponse(getMessage(responseBody), responseBody)
            // The HTTP status is passed as the exception's apiCode.
            HttpStatusCode.Unauthorized, HttpStatusCode.Forbidden ->
                MangoApiException.TokenExpired(httpStatus, getMessage(responseBody))
            HttpStatusCode.RequestTimeout,
            HttpStatusCode.GatewayTimeout -> NetworkException.Timeout(getMessage(responseBody))
            HttpStatusCode.NotFound -> NetworkException.NotFound()
            HttpStatusCode.TooManyRequests -> NetworkException.TooManyRequests(
                getDelayMS(httpStatus, responseBody) ?: NetworkException.DELAY,
                getMessage(responseBody)
            )
            HttpStatusCode.BadGateway -> NetworkException.BadGateway()
            HttpStatusCode.RequestedRangeNotSatisfiable ->
                NetworkException.RangeNotSatisfiable(getMessage(responseBody))
            HttpStatusCode.InternalServerError,
            HttpStatusCode.NotImplemented,
            HttpStatusCode.HttpVersionNotSupported,
            -> ApiException.UnknownFatalServerError(httpStatus, getMessage(responseBody))

            in 400..499 -> ApiException.UnknownFatalServerError(httpStatus, getMessage(responseBody))

            else -> ApiException.UnknownServerError(httpStatus, getMessage(responseBody))
        }
    }

    /**
     * The else branch turns every code not listed here into Unknown, so this never returns null.
     * Overrides can return null to hand a code to fromHttp.
     */
    protected open fun fromApi(
        httpStatus: Int,
        responseBody: String,
        apiStatusCode: Int,
        apiStatus: String?,
    ): AppException? {
        return when (apiStatusCode) {
            PARAM_REQUIRED -> ApiException.MissingRequiredParam(apiStatusCode, apiStatus)
            NO_TOKEN, TOKEN_EXPIRED -> MangoApiException.TokenExpired(apiStatusCode, apiStatus)
            // 1102 and 1108 both become a credentials error carrying the delay from the body, or
            // 5000 ms.
            INVALID_LOGIN, NUMBER_NOT_FOUND -> MangoApiException.BadUsernameOrPassword(
                getDelayMS(httpStatus, responseBody) ?: NetworkException.DELAY,
                apiStatusCode,
                apiStatus,
            )
            NON_UNIQUE_NUMBER ->
                MangoApiException.DuplicateUserNumber(apiStatusCode, apiStatus)
            REQUEST_LIMIT -> ApiException.RequestLimit(
                getDelayMS(httpStatus, responseBody) ?: NetworkException.DELAY,
                apiStatusCode,
                apiStatus,
            )
            NON_UNIQUE_USER -> MangoApiException.DuplicateUserAccount(apiStatusCode, apiStatus)
            UNAVAILABLE_AUTH_PROVIDER -> MangoApiException.UnavailableAuthProvider(apiStatusCode, apiStatus)
            PASSWORD_IS_CHANGED -> MangoApiException.PasswordIsChanged(apiStatusCode, apiStatus)
            // Only 1111 falls back to the raw body when apiStatus is null; the else branch keeps
            // the null.
            ERROR -> MangoApiException.Unknown(httpStatus, apiStatusCode, apiStatus ?: responseBody)
            MALFORMED_PASSWORD -> MangoApiException.MalformedPassword(apiStatusCode, apiStatus)
            STAFF_MEMBER_REQUIRED -> MangoApiException.StuffMemberRequired(apiStatusCode, apiStatus)
            NOT_PERMITTED -> MangoApiException.NotPermitted(apiStatusCode, apiStatus)
            // 1121 and 1124 share one class, and uiString looks up "login_error_" plus the code.
            BLOCKED_ACCOUNT, FORBIDDEN_IP ->
                MangoApiException.AccessFailure(apiStatusCode, apiStatus)
            PASS_OUT_OF_DATE ->
                MangoApiException.PassOutOfDate(apiStatusCode, apiStatus)
            PASS_CANT_RESET ->
                MangoApiException.PassCantReset(apiStatusCode, apiStatus)
            else -> MangoApiException.Unknown(httpStatus, apiStatusCode, apiStatus)
        }
    }

    /**
     * Only INVALID_LOGIN, NO_TOKEN and NUMBER_NOT_FOUND are visible outside this class.
     */
    companion object {
        private const val PARAM_REQUIRED = 1101
        const val INVALID_LOGIN = 1102
        const val NO_TOKEN = 1103
        private const val NON_UNIQUE_NUMBER = 1104
        private const val REQUEST_LIMIT = 1105
        private const val UNAVAILABLE_AUTH_PROVIDER = 1107
        const val NUMBER_NOT_FOUND = 1108
        private const val NON_UNIQUE_USER = 1109
        private const val PASSWORD_IS_CHANGED = 1110
        private const val ERROR = 1111
        private const val MALFORMED_PASSWORD = 1112
        private const val STAFF_MEMBER_REQUIRED = 1113
        private const val TOKEN_EXPIRED = 1114
        private const val NOT_PERMITTED = 1116
        private const val BLOCKED_ACCOUNT = 1121
        private const val PASS_OUT_OF_DATE = 1122
        private const val PASS_CANT_RESET = 1123
        private const val FORBIDDEN_IP = 1124
    }
}
