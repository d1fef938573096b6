/*
 * Turns Mango API result codes and HTTP statuses into typed exceptions and gives them localized
 * messages. toApiError picks a MangoError subclass by code. It reads the retry delay from the body
 * for the request limit, and it falls back on the HTTP status when the code is unlisted or zero.
 * MangoError.toText then maps the stored code to a string resource. ABErrors overrides toApiError
 * and defers to this one for codes it does not handle.
 */
package ellevio.mango

import android.content.res.Resources
import com.pelmebex.talker.R
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ellevio.http.ApiServiceErrors
import ellevio.http.HttpErrors
import ellevio.serialization.json
import ellevio.singletons.Log
import java.net.HttpURLConnection

abstract class MangoApiErrors : ApiServiceErrors() {

    open class MangoError(val resultOrHttpStatus: Int, val responseText : String? = null)
        : HttpErrors.UnrecoverableError() {
        /**
         * Any code without its own string gets login_error_1111, including HTTP statuses stored by
         * TokenExpired. Both auth-provider errors share 1107, so for that code the subclass picks
         * the text.
         */
        open fun toText(resources : Resources) : String {
            return when (resultOrHttpStatus) {
                1101 -> resources.getString(R.string.login_error_1101)
                1102 -> resources.getString(R.string.login_error_1102)
                1103 -> resources.getString(R.string.login_error_1103)
                1104 -> resources.getString(R.string.login_error_1104)
                1105 -> resources.getString(R.string.login_error_1105)
                1107 -> when (this) {
                             is InvalidAuthProviderData -> resources.getString(R.string.login_error_1107_403)
                             is UnavailableAuthProvider -> resources.getString(R.string.login_error_1107_502)
                             else -> resources.getString(R.string.login_error_1111)
                         }
                1108 -> resources.getString(R.string.login_error_1108)
                1109 -> resources.getString(R.string.login_error_1109)
                1110 -> resources.getString(R.string.login_error_1110)
                1112 -> resources.getString(R.string.login_error_1112)
                1113 -> resources.getString(R.string.login_error_1113)
                1114 -> resources.getString(R.string.login_error_1114)
                1116 -> resources.getString(R.string.login_error_1116)
                else -> resources.getString(R.string.login_error_1111)
            }
        }
    }

    /**
     * delay stays 5 when the response holds no usable delay value.
     */
    class RequestLimit(val delay: Int = 5) : MangoError(MangoApiErrors.REQUEST_LIMIT)

    class TokenExpired(result : Int) : MangoError(result)

    class UnavailableAuthProvider : MangoError(MangoApiErrors.UNAVAILABLE_AUTH_PROVIDER)
    class InvalidAuthProviderData : MangoError(MangoApiErrors.INVALID_AUTH_PROVIDER_DATA)
    class DuplicateUser(result : Int) : MangoError(result)
    class BadUsernameOrPassword(result : Int) : MangoError(result)
    class MalformedPassword(result : Int) : MangoError(result)
    class StuffMemberRequired : MangoError(MangoApiErrors.STAFF_MEMBER_REQUIRED)
    class MissingRequiredParam : MangoError(MangoApiErrors.PARAM_REQUIRED)
    class NotPermitted : MangoError(MangoApiErrors.NOT_PERMITTED)

    companion object  {
        const val ERROR = 1111
        const val PARAM_REQUIRED = 1101
        const val DATA_NOT_FOUND = 1102
        const val NO_TOKEN = 1103
        const val NON_UNIQUE_NUMBER = 1104
        const val REQUEST_LIMIT = 1105
        const val UNAVAILABLE_AUTH_PROVIDER = 1107
        /**
         * Shares its value with UNAVAILABLE_AUTH_PROVIDER. toApiError tells the two cases apart by
         * HTTP status, and toText by subclass.
         */
        const val INVALID_AUTH_PROVIDER_DATA = UNAVAILABLE_AUTH_PROVIDER
        const val NUMBER_NOT_FOUND = 1108
        const val NON_UNIQUE_USER = 1109
        const val PASSWORD_IS_CHANGED = 1110
        const val MALFORMED_PASSWORD = 1112
        const val STAFF_MEMBER_REQUIRED = 1113
        const val TOKEN_EXPIRED = 1114
        const val NOT_PERMITTED = 1116
        const val SUCCESS = 1000
    }

    /**
     * Binds the base class's SUCCESS to 1000, the one code toApiError refuses.
     */
    override val SUCCESS = MangoApiErrors.SUCCESS
    override fun toApiError(apiResult : Int, httpStatus : Int, responseText: String?) :  Throwable
    {
        // Callers must filter out SUCCESS first, or they get IllegalArgumentException.
        if (apiResult == SUCCESS)
            throw IllegalArgumentException("MangoApiError.byCode shouldn't be called for SUCCESS code")

        return when (apiResult) {
            PARAM_REQUIRED -> MangoApiErrors.MissingRequiredParam()
            REQUEST_LIMIT -> {
                var limit = MangoApiErrors.RequestLimit()
                // A body such as {"delay": 30} yields RequestLimit(30). A null body, invalid JSON,
                // a missing key or a non-integer value throws here and is logged, and the default
                // delay of 5 is kept.
                try {
                    val delay = json.parseToJsonElement(responseText!!).jsonObject["delay"]!!
                    val delaySeconds = delay.jsonPrimitive.intOrNull
                    limit = MangoApiErrors.RequestLimit(delaySeconds!!)
                } catch (e: Exception) {
                    Log.w(MangoApiErrors.RequestLimit::class.java.name, e.message, e)
                }
                limit
            }
            UNAVAILABLE_AUTH_PROVIDER -> // This isn't always an authentication problem.
                if (httpStatus == 502)
                    MangoApiErrors.UnavailableAuthProvider()
                    else
                MangoApiErrors.TokenExpired(httpStatus);

            ERROR -> MangoApiErrors.MangoError(apiResult, responseText ?: "")

            // Both not-found codes are reported as a credentials failure. The code is kept so
            // toText still picks its own message.
            DATA_NOT_FOUND,
            NUMBER_NOT_FOUND -> MangoApiErrors.BadUsernameOrPassword(apiResult)
            NO_TOKEN,
            TOKEN_EXPIRED -> MangoApiErrors.TokenExpired(apiResult)
            NOT_PERMITTED -> MangoApiErrors.NotPermitted()
            NON_UNIQUE_USER,
            NON_UNIQUE_NUMBER -> MangoApiErrors.DuplicateUser(apiResult)
            MALFORMED_PASSWORD -> MangoApiErrors.MalformedPassword(apiResult)
            STAFF_MEMBER_REQUIRED -> MangoApiErrors.StuffMemberRequired()

            else -> when {
                (httpStatus == 401 || httpStatus == 403) ->
                    MangoApiErrors.TokenExpired(httpStatus)
                    else -> if (apiResult != 0)
                        // Reached only for unlisted codes with statuses other than 401 or 403,
                        // since those two become TokenExpired whatever the code. Any nonzero code
                        // is kept as a generic MangoError.
                        MangoApiErrors.MangoError(apiResult, responseText ?: "")
                    else
                        if (httpStatus == HttpURLConnection.HTTP_OK
                            || (httpStatus >= HttpURLConnection.HTTP_BAD_REQUEST
                                    && httpStatus < HttpURLConnection.HTTP_INTERNAL_ERROR
                                    && httpStatus != HttpURLConnection.HTTP_CLIENT_TIMEOUT
                                    && httpStatus != 429)
                            || httpStatus == HttpURLConnection.HTTP_NOT_IMPLEMENTED
                            || httpStatus == HttpURLConnection.HTTP_VERSION)
                                // With no API code, 200, 501, 505 and any 4xx except 408 and 429
                                // are fatal, e.g. 400 or 404. Every other status, such as 408,
                                // 429, 500 or 503, becomes UnknownServerError.
                                ApiServiceErrors.UnknownFatalServerError(httpStatus, responseText
                                    ?: "")
                        else
                            ApiServiceErrors.UnknownServerError(httpStatus, responseText ?: "")
            }
        }
    }
}
