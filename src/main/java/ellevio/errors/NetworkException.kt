/*
 * Declares network-level failures and the text each one shows the user. uiString returns null for
 * several cases, so callers must handle having no text. It uses string resources for timeouts,
 * lost connectivity and rate limits, and the plain message for BadGateway. MalformedResponse
 * includes the raw body only when a dev logging flag is on.
 */
package ellevio.errors

import android.content.Context

import com.pelmebex.talker.R

import ellevio.config.BuildType

sealed class NetworkException(message: String?) : AppException(message) {
    class MalformedResponse(message: String, val responseBody: String?)
        : NetworkException(message), UnrecoverableException
    class RangeNotSatisfiable(message: String) : NetworkException(message)
    class Timeout(message: String) : NetworkException(message)
    class TooManyRequests(val delay: Long, message: String) : NetworkException(message)
    class Cancelled : NetworkException(null), UnrecoverableException {
        override fun equals(other: Any?): Boolean = super.equals(other)
    }

    class NotFound : NetworkException(null), UnrecoverableException {
        override fun equals(other: Any?): Boolean = super.equals(other)
    }

    class InternetUnavailable : NetworkException(null)
    class Socket(message: String) : NetworkException(message)
    class Unknown(message: String) : NetworkException(message)
    class BadGateway : NetworkException("502 Bad Gateway")

    override fun uiString(context: Context, vararg args: Any?): CharSequence? =
        when (this) {
            is NotFound, is Socket, is Unknown, is Cancelled, is RangeNotSatisfiable -> null
            is Timeout -> context.getString(R.string.error_connection_failed)
            is InternetUnavailable -> context.getString(R.string.error_no_internet_connection)
            // Delay rounded up to whole minutes, at least one
            is TooManyRequests -> if (delay > 0)
                /**
                 * For example, a delay of 5000 ms gives (5000 + 59999) / 60000 = 1 minute, and
                 * 90000 ms gives 149999 / 60000 = 2 minutes. A delay of zero or less uses the
                 * generic 1105 message instead.
                 */
                context.getString(
                    R.string.login_api_limit_error,
                    maxOf((delay + 59_999) / 60_000, 1L)
                )
            else context.getString(R.string.login_error_1105)
            is MalformedResponse -> if (BuildType.devFeatures.logs.showRealErrorText)
                "MalformedResponse: $message, '$responseBody'"
            else message
            is BadGateway -> message
        }

    companion object {
        /**
         * Delay in milliseconds. The providers use it as the default delay, for example for 429
         * and 503 in MangoExceptionProvider.getDelayMS.
         */
        const val DELAY = 5_000L
    }
}
