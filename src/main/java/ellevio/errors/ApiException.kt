/*
 * Errors built from server API status codes, each carrying its numeric code. One uiString turns
 * them into user-facing text. Four of the six subtypes are marked unrecoverable;
 * UnknownServerError and RequestLimit are not, and RequestLimit carries a wait delay.
 */
package ellevio.errors

import android.content.Context

import com.pelmebex.talker.R

import ellevio.config.BuildType

sealed class ApiException(val apiCode: Int, message: String?) : AppException(message) {

    class MissingRequiredParam(apiCode: Int, message: String?) :
        ApiException(apiCode, message), UnrecoverableException

    class NoApiCredentialsError(message: String? = null) :
        ApiException(401, message), UnrecoverableException

    class ParamValidationError(apiCode: Int, message: String?) :
        ApiException(apiCode, message), UnrecoverableException

    class UnknownFatalServerError(apiCode: Int, message: String?) :
        ApiException(apiCode, message), UnrecoverableException

    class UnknownServerError(apiCode: Int, message: String?) :
        ApiException(apiCode, message)

    class RequestLimit(val delay: Long, apiCode: Int, message: String?) :
        ApiException(apiCode, message)

    override fun uiString(context: Context, vararg args: Any?): CharSequence {
        /**
         * When the dev flag for real error text is on, the raw message and code are shown instead
         * of localized text.
         */
        return if (BuildType.devFeatures.logs.showRealErrorText) {
            "$message [$apiCode]"
        } else {
            when (this) {
                is RequestLimit -> if (delay > 0) {
                    // The delay is rounded up to whole minutes with a floor of one. For example,
                    // 61000 gives (61000 + 59999) / 60000 = 2.
                    context.getString(R.string.login_api_limit_error, (maxOf((delay + 59_999) / 60_000, 1L)))
                } else {
                    context.getString(R.string.login_error_1105)
                }
                else -> context.getString(R.string.login_api_error, apiCode)
            }
        }
    }
}
