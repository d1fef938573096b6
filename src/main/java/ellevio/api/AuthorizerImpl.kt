/*
 * Registers the device with the service using credentials taken from the delegate, and reports the
 * outcome to that delegate. register clears the previous result, stores the SIP account and
 * password in AuthStorage, then sends a one-shot Register request. Its success handler keeps the
 * returned hash as the token, and its error handler maps transport and API failures to
 * AuthorizationError kinds. The token or error stays cached, so a delegate assigned later still
 * receives the last result, until reset or the next register clears both.
 */
package ellevio.api

import com.pelmebex.talker.App
import com.pelmebex.talker.login.AuthorizationCredentials
import com.pelmebex.talker.login.AuthorizationDelegate
import com.pelmebex.talker.login.AuthorizationError
import com.pelmebex.talker.login.Authorizer
import ellevio.http.ApiServiceErrors
import ellevio.http.HttpCredentials
import ellevio.http.HttpErrors
import ellevio.messenger.AuthStorage
import ellevio.messenger.Profile
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class AuthorizerImpl : Authorizer {
    /**
     * Cleared by reset and at the start of register; only the request handlers set token or error.
     */
    private var token: String? = null
    private var error: Throwable? = null
    override var delegate: AuthorizationDelegate? = null
        set(value) {
            field = value
            // report the last known result to the new delegate
            token?.let {
                delegate?.authorizationCompleted(it)
            } ?: error?.let {
                delegate?.authorizationFailed(it)
            }
        }

    override fun reset() {
        token = null
        error = null
    }

    override fun register() {
        token = null
        error = null

        // With no delegate or no credentials, the failure goes to the delegate (if any) directly,
        // but error stays null, so a delegate set later is told nothing.
        val credentials = delegate?.authorizationCredentials ?: run {
            delegate?.authorizationFailed(
                AuthorizationError.BadLoginOrPassword()
            )
            return@register
        }

        val profile = Injekt.get<Profile>()
        val login = credentials.account
        val password = credentials.password
        val credentials_ = HttpCredentials(login, password)
        val authStorage = Injekt.get<AuthStorage>()
        // /register signs in with the SIP account and its password, as the register credentials.
        authStorage.setSipCredentials(credentials_.login, credentials_.password)

        // The body carries only device identity and the SIP login; the password is not part of it.
        val request = OneShotApi.Register(
            deviceId = profile.deviceId,
            deviceName = profile.deviceName,
            sip = login
        )
            .onSuccess { _, value ->
                if (value?.account != null && value.hash != null) {
                    token = value.hash!!
                    authStorage.updateEllevioAuthorization(
                        value.account!!, value.hash!!
                    )
                    delegate?.authorizationCompleted(token!!)
                } else {
                    error = AuthorizationError.ServiceUnavailable(EllevioApiErrors.INVALID_RESPONSE)
                    delegate?.authorizationFailed(error!!)
                }
            }
            .onError { _, error_ ->
                error = when (error_) {
                    is HttpErrors.NetworkFailure -> AuthorizationError.NetworkError()
                    is EllevioApiErrors.BadUsernameOrPassword -> AuthorizationError.BadLoginOrPassword()
                    is ApiServiceErrors.UnknownServerError -> AuthorizationError.ServiceUnavailable(
                        error_.code,
                        error_.responseText
                    )
                    is HttpErrors.Timeout -> AuthorizationError.ConnectionFailed()
                    else -> AuthorizationError.ServiceUnavailable(EllevioApiErrors.UNKNOWN_ERROR, null)
                }

                // error holds the mapping above: UnknownServerError keeps its HTTP code and
                // response text, and any unlisted failure becomes ServiceUnavailable with
                // UNKNOWN_ERROR (-2).
                delegate?.authorizationFailed(error!!)
            }

        // Results arrive only through the onSuccess and onError handlers attached to request.
        OneShotApi.run(App.instance, javaClass.simpleName, request, null, authStorage.registerCredentials)
    }
}
