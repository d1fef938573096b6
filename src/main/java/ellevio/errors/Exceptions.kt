/*
 * Turns any Throwable into user-facing text and offers a console check of the exception
 * hierarchies. uiString sends anything that is not an AppException through a generic server-error
 * exception, so every Throwable reaches the same AppException rendering path, with App.instance as
 * its context. test first prints, by reflection, the subclass names of each sealed hierarchy. It
 * then prints one sample instance per subclass, mostly through toString() and for password
 * validation errors through uiString. Those uiString calls read App.instance, so it must be
 * available when test runs.
 */
package ellevio.errors

import com.pelmebex.talker.App
import ellevio.api.Responses

/**
 * An AppException renders itself directly; any other Throwable, such as an IOException, is wrapped
 * in ApiException.UnknownServerError carrying that throwable's toString() as its message, so
 * callers never need to check the type first. The rendered value is passed through toString() to
 * give a String.
 */
fun Throwable.uiString(): String =
    ((this as? AppException) ?: ApiException.UnknownServerError(-2, toString())).uiString(App.instance).toString()

private val showDebugMessage = false

/**
 * Output goes to stdout as lines tagged with the #exceptions prefix so they can be filtered from
 * other console output. Each line only constructs an exception instance and formats it; nothing is
 * thrown or caught.
 */
fun test() {
    // sealedSubclasses returns only the direct subclasses of each class, so deeper levels of a
    // hierarchy appear as single entries with their own subclasses not expanded. A class that is
    // not sealed yields an empty list.
    println("#exceptions AppException=" + AppException::class.sealedSubclasses.map { it.simpleName })
    println("#exceptions NetworkException=" + NetworkException::class.sealedSubclasses.map { it.simpleName })
    println("#exceptions ApiException=" + ApiException::class.sealedSubclasses.map { it.simpleName })
    println("#exceptions EllevioApiException=" + EllevioApiException::class.sealedSubclasses.map { it.simpleName })
    println("#exceptions FileApiException=" + FileApiException::class.sealedSubclasses.map { it.simpleName })
    println("#exceptions MangoApiException=" + MangoApiException::class.sealedSubclasses.map { it.simpleName })
    println("#exceptions AuthApiException=" + AuthApiException::class.sealedSubclasses.map { it.simpleName })
    println("#exceptions VcsApiException=" + VcsApiException::class.sealedSubclasses.map { it.simpleName })
    println("#exceptions WebCallApiException=" + WebCallApiException::class.sealedSubclasses.map { it.simpleName })

    // From here the string templates call each exception's own toString(), so these lines show the
    // raw exception form rather than uiString text. Adding a subclass to a hierarchy needs a
    // matching line here if its output should be checked.
    println("#exceptions ${AppException.IllegalArgument("IllegalArgument")}")
    println("#exceptions ${AppException.OutOfMemory(null)}")
    println("#exceptions ${NetworkException.BadGateway()}")
    println("#exceptions ${NetworkException.Cancelled()}")
    println("#exceptions ${NetworkException.InternetUnavailable()}")
    println("#exceptions ${NetworkException.MalformedResponse("MalformedResponse", "empty")}")
    println("#exceptions ${NetworkException.NotFound()}")
    println("#exceptions ${NetworkException.RangeNotSatisfiable("RangeNotSatisfiable")}")
    println("#exceptions ${NetworkException.Socket("Socket error")}")
    println("#exceptions ${NetworkException.Timeout("message")}")
    println("#exceptions ${NetworkException.TooManyRequests(15000, "TooManyRequests")}")
    println("#exceptions ${NetworkException.Unknown("unknown error")}")
    println("#exceptions ${ApiException.MissingRequiredParam(4000, null)}")
    println("#exceptions ${ApiException.ParamValidationError(2008, null)}")
    println("#exceptions ${ApiException.RequestLimit(13000L, 1105, null)}")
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

    println("#exceptions ${FileApiException.NotFound(3320, null)}")

    println("#exceptions ${MangoApiException.AccessFailure(1121, null)}")
    // Unlike most siblings, this constructor and ApiException.RequestLimit take a Long as their
    // first argument, ahead of the Int that the other constructors take first.
    println("#exceptions ${MangoApiException.BadUsernameOrPassword(11000L, 1102, null)}")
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
    println("#exceptions ${MangoApiException.Unknown(400, 0, null)}")

    println("#exceptions ${AuthApiException.InsufficientFunds(0, null)}")
    // Password validation errors are rendered with uiString, using App.instance and the default
    // password settings, so these lines show the user-facing text those settings produce rather
    // than toString().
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

    // MangoABException is constructed directly with an Int and a message, not through a nested
    // subclass like the entries above, so it gets its own line here.
    println("#exceptions ${MangoABException(4000, "validation error")}")
}
