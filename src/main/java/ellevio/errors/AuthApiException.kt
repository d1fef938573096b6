/*
 * Authentication and password errors, grouped into sealed families plus a few standalone cases,
 * all marked unrecoverable. The families cover password expiry, single sign-on, second factor and
 * password validation. uiString maps each case to a localized string. Password-validation texts
 * need the server's password settings as the first extra argument, to fill in lengths, forbidden
 * characters or history depth. Password-expiry texts are treated as HTML.
 */
package ellevio.errors

import android.content.Context

import com.pelmebex.talker.R

import ellevio.api.Responses
import ellevio.singletons.Log
import ellevio.utils.currentStackTrace
import ellevio.utils.fromHtml

/**
 * Code and message storage comes from MangoApiException; each subclass passes its own code up.
 */
sealed class AuthApiException(
    apiCode: Int, message: String?,
) : MangoApiException(apiCode, message), UnrecoverableException {

    /**
     * Their strings are passed through fromHtml before display.
     */
    sealed class PasswordTTL : AuthApiException {
        constructor(apiCode: Int, message: String?) : super(apiCode, message)

        class ExpiredPass(apiCode: Int, message: String?) : PasswordTTL(apiCode, message)
        class EmptyPass(apiCode: Int, message: String?) : PasswordTTL(apiCode, message)
        class Empty2FA(apiCode: Int, message: String?) : PasswordTTL(apiCode, message)
    }

    /**
     * Every SSO case shows the same generic text with its API code filled in.
     */
    sealed class SsoError : AuthApiException {
        constructor(apiCode: Int, message: String?) : super(apiCode, message)

        class ForbiddenAuth(apiCode: Int, message: String?) : SsoError(apiCode, message)
        /**
         * Fixed code 1135 and message, so it is built without arguments.
         */
        class NoActiveProviders : SsoError(1135, "no active IdP")
        class SessionClosed(apiCode: Int, message: String?) : SsoError(apiCode, message)
        class SessionNotFound(apiCode: Int, message: String?) : SsoError(apiCode, message)
        class TokenInProgress(apiCode: Int, message: String?) : SsoError(apiCode, message)
        class UnknownIdP(apiCode: Int, message: String?) : SsoError(apiCode, message)
        class ValidationError(apiCode: Int, message: String?) : SsoError(apiCode, message)
    }

    sealed class SecondFactorException : AuthApiException {
        constructor(apiCode: Int, message: String?) : super(apiCode, message)

        /**
         * Holds the second-factor details. uiString ignores them and shows only a generic prompt.
         */
        class Required(apiCode: Int, message: String?, val secondFactor: AuthExceptionProvider.SecondFactor) :
            SecondFactorException(apiCode, message)

        class EmptyFields(apiCode: Int, message: String?) : SecondFactorException(apiCode, message)
    }

    /**
     * Unknown needs only its API code; every other case reads a limit or list from the password
     * settings.
     */
    sealed class PasswordValidationError : AuthApiException {
        constructor(apiCode: Int, message: String?) : super(apiCode, message)

        class TooShort(apiCode: Int, message: String?) : PasswordValidationError(apiCode, message)
        class TooLong(apiCode: Int, message: String?) : PasswordValidationError(apiCode, message)
        class Mandatory(apiCode: Int, message: String?) : PasswordValidationError(apiCode, message)
        class Unknown(apiCode: Int, message: String?) : PasswordValidationError(apiCode, message)
        class Prohibited(apiCode: Int, message: String?) : PasswordValidationError(apiCode, message)
        class InRecent(apiCode: Int, message: String?) : PasswordValidationError(apiCode, message)
        class InBlacklist(apiCode: Int, message: String?) : PasswordValidationError(apiCode, message)
    }

    class ForbiddenSipAuth(apiCode: Int, message: String?) : AuthApiException(apiCode, message)
    /**
     * Code 0 and no message; its text comes only from the string resource.
     */
    class NoSipAccounts : AuthApiException(0, null)
    class ForbiddenIP(apiCode: Int, message: String?) : AuthApiException(apiCode, message)
    class InsufficientFunds(apiCode: Int, message: String?) : AuthApiException(apiCode, message)

    /**
     * Every subtype is covered, so the when needs no else branch. The args are read only for
     * password validation.
     */
    override fun uiString(context: Context, vararg args: Any?): CharSequence {
        return when (this) {
            is InsufficientFunds -> {
                context.getString(R.string.error_isufficient_funds)
            }
            is PasswordValidationError -> {
                // A missing first argument, or one of another type, yields null here.
                val passwordSettings = args.firstOrNull() as? Responses.PasswordSettings.Settings

                if (passwordSettings == null) {
                    // Logs the current stack as a should-never-happen event, then falls back to
                    // the parent class's text.
                    Log.wtf("check", currentStackTrace)
                    super.uiString(context, *args)
                } else {
                    // Each rule takes its matching limit. For example, TooShort with minLength 8
                    // formats the 3108 string with 8.
                    when (this) {
                        is PasswordValidationError.TooShort -> context.getString(R.string.login2_reset_error_3108, passwordSettings.minLength)
                        is PasswordValidationError.TooLong -> context.getString(R.string.login2_reset_error_3109, passwordSettings.maxLength)
                        is PasswordValidationError.Mandatory -> context.getString(
                            R.string.login2_reset_error_3120,
                            passwordSettings.minLength, passwordSettings.maxLength
                        )
                        is PasswordValidationError.Unknown -> context.getString(R.string.login2_reset_error_3130, this.apiCode)
                        is PasswordValidationError.Prohibited -> context.getString (
                            R.string.login2_reset_error_3131, passwordSettings.prohibitedChars
                        )
                        is PasswordValidationError.InRecent -> context.getString(R.string.login2_reset_error_3133, passwordSettings.historyDepth)
                        is PasswordValidationError.InBlacklist -> context.getString(R.string.login2_reset_error_3134)
                    }
                }
            }
            is ForbiddenSipAuth -> context.getString(R.string.login2_error_1139)
            is NoSipAccounts -> context.getString(R.string.error_no_sip_accounts)
            is SecondFactorException.Required -> context.getString(R.string.login2_2fa_1120)
            is SecondFactorException.EmptyFields -> context.getString(R.string.login2_2fa_1125)
            is SsoError -> context.getString(R.string.login2_sso_error_any, this.apiCode)
            is ForbiddenIP -> context.getString(R.string.login2_1124)
            is PasswordTTL -> when (this) {
                is PasswordTTL.EmptyPass -> fromHtml((context.getString(R.string.login2_1122)))
                is PasswordTTL.ExpiredPass -> fromHtml((context.getString(R.string.login2_1140)))
                is PasswordTTL.Empty2FA -> fromHtml((context.getString(
                    if (apiCode == 1141) {
                        // Code 1141 has its own message; every other Empty2FA code shows the 1123
                        // text.
                        R.string.login2_1141
                    } else {
                        R.string.login2_1123
                    }
                )))
            }
        }
    }
}
