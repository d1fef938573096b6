/*
 * Turns each login or registration API error into text for the user. uiString picks the text by
 * subclass: some cases use the parent's text, bad credentials use one fixed message, a large group
 * looks up a string resource named after its API code at runtime, and the auth-provider and
 * unknown cases use fixed resources. Resource text passes through fromHtml. When the runtime
 * lookup finds no string, the parent's text is used instead.
 */
package ellevio.errors

import android.content.Context

import com.pelmebex.talker.R

import ellevio.utils.fromHtml

sealed class MangoApiException(apiCode: Int, message: String?)
    : ApiException(apiCode, message), UnrecoverableException {
    override fun uiString(context: Context, vararg args: Any?): CharSequence {
        // Branches that return early skip the id lookup, and the others produce a resource id. The
        // when is an exhaustive expression over a sealed class, so a new subclass will not compile
        // without a branch here. For example, AccessFailure with apiCode 1124 looks up a string
        // named "login_error_1124".
        val id: Int = when (this) {
            is WebCallApiException,
            is MangoABException,
            is AuthApiException,
            is VcsApiException -> return super.uiString(context, *args)
            is BadUsernameOrPassword -> return context.getString(R.string.error_wrong_login_or_pass)
            is MissingRequiredParam,
            is StuffMemberRequired,
            is DuplicateUserAccount,
            is DuplicateUserNumber,
            is MalformedPassword,
            is NotPermitted,
            is PasswordIsChanged,
            is TokenExpired,
            is PassOutOfDate,
            is PassCantReset,
            is AccessFailure
            -> context.resources.getIdentifier(
                "login_error_$apiCode",
                "string",
                context.applicationContext.packageName
            )
            is InvalidAuthProviderData -> R.string.login_error_1107_403
            is UnavailableAuthProvider -> R.string.login_error_1107_502
            is Unknown -> R.string.login_error_1111
        }
        // getIdentifier returns 0 when no resource has that name. For example, PassOutOfDate with
        // apiCode 1122 falls back to super.uiString if there is no "login_error_1122" string.
        return if (id == 0) super.uiString(context, *args) else fromHtml(context.getString(id))
    }

    // region Authorization
    class BadUsernameOrPassword(val delay: Long, apiCode: Int, message: String?) :
        MangoApiException(apiCode, message)

    /**
     * Created both for API codes 1103 and 1114 and for HTTP 401 and 403, so apiCode can hold an
     * HTTP status. uiString then looks up a name such as "login_error_401".
     */
    class TokenExpired(apiCode: Int, message: String?) : MangoApiException(apiCode, message)
    // endregion

    // region Registration
    class DuplicateUserNumber(apiCode: Int, message: String?) :
        MangoApiException(apiCode, message)
    // endregion

    class MissingRequiredParam(apiCode: Int, message: String?) :
        MangoApiException(apiCode, message)

    class StuffMemberRequired(apiCode: Int, message: String?) :
        MangoApiException(apiCode, message)

    class DuplicateUserAccount(apiCode: Int, message: String?) :
        MangoApiException(apiCode, message)


    class MalformedPassword(apiCode: Int, message: String?) :
        MangoApiException(apiCode, message)

    class PasswordIsChanged(apiCode: Int, message: String?) :
        MangoApiException(apiCode, message)

    class NotPermitted(apiCode: Int, message: String?) :
        MangoApiException(apiCode, message)

    // 1111: Undefined API Error / Неизвестная ошибка API
    class Unknown(val httpStatus: Int, apiCode: Int, message: String?) :
        MangoApiException(apiCode, message)

    class PassOutOfDate(apiCode: Int, message: String?) :
        MangoApiException(apiCode, message)

    class PassCantReset(apiCode: Int, message: String?) :
        MangoApiException(apiCode, message)

    //1107
    class InvalidAuthProviderData(apiCode: Int, message: String?) :
        MangoApiException(apiCode, message)

    /**
     * uiString always shows the 1107_502 resource, whatever apiCode it holds.
     */
    class UnavailableAuthProvider(apiCode: Int, message: String?) :
        MangoApiException(apiCode, message)

    //1121, 1124
    class AccessFailure(apiCode: Int, message: String?) : MangoApiException(apiCode, message)
}
