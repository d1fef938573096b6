/*
 * Defines the contract a login screen host fulfils. It covers navigation to each login step, the
 * shared authorizer, auth-tab launcher and pincode sender, the current LoginModel, and error
 * reporting. The companion keeps process-wide static state: the SSO open mode and a pincode retry
 * limit.
 */
package com.pelmebex.talker.login

import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import ellevio.config.BuildType
import ellevio.errors.AuthExceptionProvider
import ellevio.ui.elements.PasswordEditText
import ellevio.utils.AuthTabLauncher

interface LoginFlow {

    fun start()
    fun updateUI()

    fun showLoginByOidc()
    fun showLoginByPassword()
    fun showLoginByPhone()
    fun showLoginBySSO()
    fun showSelectSip()
    fun showRegister(sip: Pair<String, String>)
    fun showPincode(login: String)
    fun showSecondFactor(secondFactor: AuthExceptionProvider.SecondFactor)
    fun showMessenger()

    val loginAuth: LoginAuthorizer
    val authTabLauncher: AuthTabLauncher
    val pincodeSender: PincodeSender

    val model: LoginModel
    val lastError: Throwable?
    fun resetError()
    /**
     * errorText defaults to null, so callers can pass only the error.
     */
    fun showError(error: Throwable, errorText: CharSequence? = null)
    fun buildError(error: Throwable, errorText: CharSequence? = null): CharSequence
    fun internetConnectionIsReady(): Boolean

    fun onSendReport(error: String)

    fun authorizeByOidc(setUiBusy: (Boolean) -> Unit)
    fun goBack()
    fun showDevPopup(attach: View, loginInput: AppCompatEditText, passwordInput: PasswordEditText?)

    enum class SsoOpenMode {
        NO_SSO,
        BY_BUTTON,
        BY_LINK,
    }

    companion object {
        const val PINCODE_RETRY_LIMIT = 5

        /**
         * The mode is mutable static state. It starts as BY_BUTTON when the debugSSO dev flag is
         * on, and BY_LINK otherwise.
         */
        var ssoOpenMode: SsoOpenMode =
            if (BuildType.devFeatures.login.debugSSO) LoginFlow.SsoOpenMode.BY_BUTTON
            else LoginFlow.SsoOpenMode.BY_LINK

        /**
         * Restores the same flag-based default as the initializer; LaunchActivity calls it before
         * saving an SSO link.
         */
        fun resetSsoOpenMode() {
            ssoOpenMode = if (BuildType.devFeatures.login.debugSSO) LoginFlow.SsoOpenMode.BY_BUTTON
            else LoginFlow.SsoOpenMode.BY_LINK
        }
    }
}
