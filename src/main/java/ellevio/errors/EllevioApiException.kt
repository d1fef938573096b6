/*
 * Defines the closed set of API errors for this backend, each subclass a distinct error kind that
 * callers can match with `is` checks. Every subclass keeps the numeric `apiCode` and server
 * message passed to `ApiException`. Only `uiString` chooses how an error is shown to the user. All
 * subclasses except `SessionExpired` also implement `UnrecoverableException`.
 */
package ellevio.errors

import android.content.Context
import com.pelmebex.talker.R
import ellevio.config.BuildType

sealed class EllevioApiException(apiCode: Int, message: String?) : ApiException(apiCode, message) {

    override fun uiString(context: Context, vararg args: Any?): CharSequence {
        // With the dev flag on, the base class text is shown instead of the localized strings
        // below.
        if (BuildType.devFeatures.logs.showRealErrorText) {
            return super.uiString(context, *args)
        }

        // Only two kinds get their own string; every other subclass falls back to the generic
        // login error with the code in it, e.g. 3001 for `NOT_AUTHORIZED`.
        return when(this) {
            is BadUsernameOrPassword -> context.getString(R.string.error_wrong_login_or_pass)
            is FolderLimitReached -> context.getString(R.string.error_folders_limit_reached)
            else -> context.getString(R.string.login_api_error, apiCode)
        }
    }

    class BadUsernameOrPassword(apiCode: Int, message: String?) : EllevioApiException(apiCode, message), UnrecoverableException
    class NumberNotAvailable(apiCode: Int, message: String?) : EllevioApiException(apiCode, message), UnrecoverableException
    class NotFound(apiCode: Int, message: String?) : EllevioApiException(apiCode, message), UnrecoverableException
    class FolderLimitReached(apiCode: Int, message: String?) : EllevioApiException(apiCode, message), UnrecoverableException
    class YouAreNotMemberOfChat(apiCode: Int, message: String?) : EllevioApiException(apiCode, message), UnrecoverableException
    class ChatNotFound(apiCode: Int, message: String?) : EllevioApiException(apiCode, message), UnrecoverableException
    class ForbiddenAction(apiCode: Int, message: String?) : EllevioApiException(apiCode, message), UnrecoverableException
    class ActionNotAllowed(apiCode: Int, message: String?) : EllevioApiException(apiCode, message), UnrecoverableException
    /**
     * Unlike its siblings, this one does not implement `UnrecoverableException`.
     */
    class SessionExpired(apiCode: Int, message: String?) : EllevioApiException(apiCode, message)

    companion object {
        const val NOT_AUTHORIZED = 3001
    }
}
