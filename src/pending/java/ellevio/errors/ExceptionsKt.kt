/*
 * Turns any Throwable into user-facing text through the app context, and prints each error
 * hierarchy's subclasses plus a sample of every known error type to stdout.
 */
@file:JvmName("ExceptionsKt")

package ellevio.errors

import com.pelmebex.talker.App
import ellevio.api.Responses

fun Throwable.uiString(): String {
    // Anything that is not an AppException is wrapped as UnknownServerError with code -2 and the
    // throwable's toString as message, so the caller always gets text.
    val ex = (this as? AppException) ?: ApiException.UnknownServerError(-2, this.toString())
    // App.instance serves as the Context, so this must run only after it is available.
    return ex.uiString(App.instance).toString()
}

/**
 * Writes with println, one line per entry, each prefixed with #exceptions so the lines can be
 * filtered out of the output.
 */
fun test() {
    // sealedSubclasses gives only the direct subclasses of each class, so deeper levels do not
    // show up in these lists.
    println("#exceptions AppException=${AppException::class.sealedSubclasses.map { it.simpleName}}")
    println("#exceptions NetworkException=${NetworkException::class.sealedSubclasses.map { it.simpleName}}")
    println("#exceptions ApiException=${ApiException::class.sealedSubclasses.map { it.simpleName}}")
    println("#exceptions EllevioApiException=${EllevioApiException::class.sealedSubclasses.map { it.simpleName}}")
    println("#exceptions FileApiException=${FileApiException::class.sealedSubclasses.map { it.simpleName}}")
    println("#exceptions MangoApiException=${MangoApiException::class.sealedSubclasses.map { it.simpleName}}")
    println("#exceptions AuthApiException=${AuthApiException::class.sealedSubclasses.map { it.simpleName}}")
    println("#exceptions VcsApiException=${VcsApiException::class.sealedSubclasses.map { it.simpleName}}")
    println("#exceptions WebCallApiException=${WebCallApiException::class.sealedSubclasses.map { it.simpleName}}")
    // From here each line builds one instance and prints it through string interpolation, which
    // calls its toString.
    println("#exceptions ${AppException.IllegalArgument("IllegalArgument")}")
    // OutOfMemory accepts a null message, and fromSystem can pass one when the Error has none.
    println("#exceptions ${AppException.OutOfMemory(null)}")
    println("#exceptions ${NetworkException.BadGateway()}")
    println("#exceptions ${NetworkException.Cancelled()}")
    // InternetUnavailable takes no arguments, the same form fromSystem builds for
    // UnknownHostException.
    println("#exceptions ${NetworkException.InternetUnavailable()}")
    // MalformedResponse takes the message first and the response body second, the same order
    // malformed() passes them.
    println("#exceptions ${NetworkException.MalformedResponse("MalformedResponse", "empty")}")
    println("#exceptions ${NetworkException.NotFound()}")
    println("#exceptions ${NetworkException.RangeNotSatisfiable("RangeNotSatisfiable")}")
    println("#exceptions ${NetworkException.Socket("Socket error")}")
    println("#exceptions ${NetworkException.Timeout("message")}")
    println("#exceptions ${NetworkException.TooManyRequests(15_000L, "TooManyRequests")}")
    println("#exceptions ${NetworkException.Unknown("unknown error")}")
    println("#exceptions ${ApiException.MissingRequiredParam(4000, null)}")
    // ParamValidationError takes a code and a message, as fromSystem builds it with 400 for
    // FileNotFoundException.
    println("#exceptions ${ApiException.ParamValidationError(2008, null)}")
    // RequestLimit takes the delay in ms first and then the API code, matching how
    // MangoABExceptionProvider builds it.
    println("#exceptions ${ApiException.RequestLimit(13_000L, 1105, null)}")
    println("#exceptions ${ApiException.UnknownFatalServerError(5001, null)}")
    println("#exceptions ${ApiException.UnknownServerError(5002, null)}")
    println("#exceptions ${EllevioApiException.ActionNotAllowed(4006, null)}")
    println("#exceptions ${EllevioApiException.BadUsernameOrPassword(3001, null)}")
    println("#exceptions ${EllevioApiException.ChatNotFound(1005, null)}")
    println("#exceptions ${EllevioApiException.ForbiddenAction(4001, null)}")
    println("#exceptions ${EllevioApiException.NotFound(1001, null)}")
    println("#exceptions ${EllevioApiException.NumberNotAvailable(1014, null)}")
    println("#exceptions ${EllevioApiException.SessionExpired(4008, null)}")
    println("#exceptions ${EllevioApiException.YouAreNotMemberOfChat(4003, null)}")
    // 3320 is one of the two codes FileApiExceptionProvider maps to this class.
    println("#exceptions ${FileApiException.NotFound(3320, null)}")
    println("#exceptions ${MangoApiException.AccessFailure(1121, null)}")
    println("#exceptions ${MangoApiException.BadUsernameOrPassword(11_000L, 1102, null)}")
    println("#exceptions ${MangoApiException.DuplicateUserAccount(0, null)}")
    println("#exceptions ${MangoApiException.DuplicateUserNumber(0, null)}")
    println("#exceptions ${MangoApiException.InvalidAuthProviderData(0, null)}")
    println("#exceptions ${MangoApiException.MalformedPassword(0, null)}")
    println("#exceptions ${MangoApiException.MissingRequiredParam(0, null)}")
    println("#exceptions ${MangoApiException.NotPermitted(0, null)}")
    println("#exceptions ${MangoApiException.PassCantReset(0, null)}")
    println("#exceptions ${MangoApiException.PassOutOfDate(0, null)}")
    println("#exceptions ${MangoApiException.PasswordIsChanged(0, null)}")
    println("#exceptions ${MangoApiException.StuffMemberRequired(0, null)}")
    println("#exceptions ${MangoApiException.TokenExpired(0, null)}")
    println("#exceptions ${MangoApiException.UnavailableAuthProvider(0, null)}")
    // Unknown here takes three arguments, the first being 400, unlike the two-argument
    // constructors around it.
    println("#exceptions ${MangoApiException.Unknown(400,0, null)}")
    println("#exceptions ${AuthApiException.InsufficientFunds(0, null)}")
    // The password errors are printed through uiString rather than toString, with the default
    // password settings passed as format args, so these lines also need App.instance ready.
    println("#exceptions ${AuthApiException.PasswordValidationError.InBlacklist(0, null).uiString(App.instance, Responses.PasswordSettings.DEFAULT.settings)}")
    println("#exceptions ${AuthApiException.PasswordValidationError.InRecent(0, null).uiString(App.instance, Responses.PasswordSettings.DEFAULT.settings)}")
    println("#exceptions ${AuthApiException.PasswordValidationError.Mandatory(0, null).uiString(App.instance, Responses.PasswordSettings.DEFAULT.settings)}")
    println("#exceptions ${AuthApiException.PasswordValidationError.TooLong(0, null).uiString(App.instance, Responses.PasswordSettings.DEFAULT.settings)}")
    println("#exceptions ${AuthApiException.PasswordValidationError.TooShort(0, null).uiString(App.instance, Responses.PasswordSettings.DEFAULT.settings)}")
    println("#exceptions ${AuthApiException.PasswordValidationError.Prohibited(0, null).uiString(App.instance, Responses.PasswordSettings.DEFAULT.settings)}")
    println("#exceptions ${AuthApiException.PasswordValidationError.Unknown(0, null).uiString(App.instance, Responses.PasswordSettings.DEFAULT.settings)}")
    println("#exceptions ${VcsApiException.UnableProceedCommand(0, null)}")
    println("#exceptions ${WebCallApiException.BillingError(0, null)}")
    println("#exceptions ${WebCallApiException.GroupcallNumbersLimit(0, null)}")
    println("#exceptions ${WebCallApiException.InvalidApiKey(0, null)}")
    println("#exceptions ${WebCallApiException.NotFound(0, null)}")
    println("#exceptions ${WebCallApiException.ParamValidationError(0, null)}")
    // Matches what MangoABExceptionProvider returns for code 4000 when the API sends no status
    // text.
    println("#exceptions ${MangoABException(4000, "validation error")}")
}
