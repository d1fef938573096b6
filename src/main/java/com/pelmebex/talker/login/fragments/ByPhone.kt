/*
 * Runs the login screen where the user types a phone number or email and asks for a pincode. The
 * trimmed input goes from sendCode to the flow's pincode sender. The sender reports back through
 * onSendProgress and onSendState, which are registered in onViewCreated, and through onSendDone
 * and onSendError. The sender lives in the flow and can call back after the view is gone, so every
 * callback checks the binding first. The screen also offers password, OIDC and SSO login, plus a
 * dev-only guest video-call entry.
 */
package com.pelmebex.talker.login.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentLogin2ByPhoneBinding
import com.pelmebex.talker.login.LoginFlow
import com.pelmebex.talker.login.LoginFragmentType
import com.pelmebex.talker.login.PincodeRequest
import com.pelmebex.talker.login.activity.OnboardingActivity
import ellevio.config.BuildType
import ellevio.errors.MangoApiException
import ellevio.log.BaseLogger
import ellevio.mango.vkcalls.VideoCalls
import ellevio.messenger.AuthStorage
import ellevio.sentry.actions.SentryLogin
import ellevio.ui.dialogs.SendReportActivity
import ellevio.utils.isEmail
import ellevio.utils.isPhoneNumber
import ellevio.utils.setOnClickOnceListener
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ByPhone : LoginFragment() {
    override val title: Int = R.string.login2_welcome
    override val type = LoginFragmentType.LOGIN_BY_PHONE
    /**
     * Set in onCreateView and cleared in onDestroyView; null means no view exists.
     */
    private var binding: FragmentLogin2ByPhoneBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentLogin2ByPhoneBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * checkNotNull throws IllegalStateException while binding is null, so use it only after a
     * binding check or inside the view lifetime.
     */
    protected val fragmentView
        get() = checkNotNull(binding)

    /**
     * Trimmed input, or an empty string when the field has no text; for example " +7 999 " becomes
     * "+7 999".
     */
    private val loginText: String
        get() = fragmentView.loginInput.text?.toString()?.trim() ?: ""

    /**
     * Set by onSendDone and cleared on every onViewCreated; while true, onSendState ignores all
     * states.
     */
    private var isFinishing = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a flow, the view is left with no listeners attached.
        val flow = loginFlow ?: return
        fragmentView.loginError.isInvisible = true
        isFinishing = false
        if (BuildType.devFeatures.login.storeAccounts) {
            fragmentView.loginLabel.setOnClickOnceListener {
                if (binding != null) flow.showDevPopup(fragmentView.loginLabel, fragmentView.loginInput, null)
            }
        }
        fragmentView.loginInput.setText(flow.model.login)
        // A login starting with "@" gets its cursor at position 0 instead of where setText leaves
        // it.
        if(flow.model.login.startsWith("@")) fragmentView.loginInput.setSelection(0)
        fragmentView.loginInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (binding != null) {
                    fragmentView.loginError.isInvisible = true
                    // Every edit hides the error, calls reset with COUNT_LIMIT, then redraws from
                    // whatever state the sender now holds.
                    flow.pincodeSender.reset(PincodeRequest.State.COUNT_LIMIT)
                    onSendState(flow.pincodeSender.state)
                    // Trim surrounding whitespace from pasted text
                    if (s.toString().trim() != s.toString() && start == 0 && count > 4) {
                        fragmentView.loginInput.post { binding?.loginInput?.setText(s.toString().trim()) }
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        fragmentView.proceed.setOnClickOnceListener {
            // A valid join URL starts a guest conference only when the dev flag is on; any other
            // text requests a pincode.
            if (BuildType.devFeatures.login.enableGuestVcs && VideoCalls.isValidJoinUrl(loginText)) {
                OnboardingActivity.startConference(requireContext(), loginText)
            } else {
                sendCode()
            }
        }
        // Returns false when there is no context, so the long press is not consumed.
        fragmentView.proceed.setOnLongClickListener {
            SendReportActivity.show(this.context ?: return@setOnLongClickListener false, "", BaseLogger.LogType.OTHER)
            true
        }
        fragmentView.loginByPass.isVisible = true
        fragmentView.loginByPass.setOnClickOnceListener { flow.showLoginByPassword() }
        // The OIDC button and the delimiter are shown or hidden together.
        fragmentView.loginByOidc.isVisible = flow.loginAuth.oidcAllowed
        fragmentView.delimiter.isVisible = flow.loginAuth.oidcAllowed
        fragmentView.loginByOidc.setOnClickOnceListener {
            // configureOidcUi is handed to the flow so it can switch the screen into and out of
            // its working state.
            flow.authorizeByOidc(::configureOidcUi)
        }
        val sender = flow.pincodeSender
        sender.onProgress = ::onSendProgress
        sender.onStateChanged = ::onSendState
        // The sender outlives the view, so its current state is applied right away instead of
        // waiting for the next change.
        onSendState(sender.state)

        val authStorage = Injekt.get<AuthStorage>()
        fragmentView.loginBySSO.setOnClickOnceListener {
            // Taps do nothing when no SSO product UUID is stored.
            if (authStorage.ssoProductUUID.isNotEmpty()) {
                flow.showLoginBySSO()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val authStorage = Injekt.get<AuthStorage>()

        // Checked again on each resume because the stored SSO UUID can change while the screen is
        // paused.
        fragmentView.loginBySSO.isVisible = authStorage.ssoProductUUID.isNotEmpty()
        if (LoginFlow.ssoOpenMode == LoginFlow.SsoOpenMode.BY_BUTTON) {
            fragmentView.loginBySSO.post {
                // The mode is cleared before the click, so the automatic SSO open happens only
                // once.
                LoginFlow.ssoOpenMode = LoginFlow.SsoOpenMode.NO_SSO
                fragmentView.loginBySSO.performClick()
            }
        }
    }

    private fun updateProceedState() {
        val text = loginText
        // The button is enabled only for non-blank text that passes the phone or email check. The
        // label is reset to sign_enter, replacing any countdown text.
        val enabled = text.isNotBlank() && (text.isPhoneNumber() || text.isEmail())
        fragmentView.proceed.isEnabled = enabled
        fragmentView.proceed.setText(R.string.sign_enter)
    }

    private fun sendCode() {
        if (binding == null) return
        val flow = loginFlow ?: return
        val text = loginText
        // Writes the trimmed text back, which runs the watcher and resets the sender to
        // READY. That is why the ERROR reset must come after this line.
        fragmentView.loginInput.setText(text)
        flow.resetError()
        flow.pincodeSender.reset(PincodeRequest.State.ERROR)
        // The outcome arrives in onSendDone or onSendError.
        flow.pincodeSender.sendCode(flow, text, ::onSendDone, ::onSendError) { SentryLogin.active()?.loginWithCode(text) }
    }

    internal fun onSendProgress(state: PincodeRequest.State, seconds: Long) {
        if (binding == null) return
        when (state) {
            // Only the two cooldown states show the countdown; for example, seconds = 30 is
            // formatted into the retry string.
            PincodeRequest.State.SUCCESS_COOLDOWN, PincodeRequest.State.ERROR_COOLDOWN -> {
                fragmentView.proceed.text = getString(R.string.login2_pincode_retry, seconds)
            }
            else -> {
            }
        }
    }

    /**
     * READY enables the button only for valid text, while ERROR enables it whatever the text is.
     * SENDING locks the input. The cooldown states keep the label that onSendProgress writes.
     * COUNT_LIMIT leaves the input editable but disables the button.
     */
    internal fun onSendState(state: PincodeRequest.State) {
        if (binding == null || isFinishing) return
        when (state) {
            PincodeRequest.State.READY -> {
                fragmentView.loginInput.isEnabled = true
                fragmentView.proceed.setText(R.string.sign_enter)
                fragmentView.proceed.isWorking = false
                updateProceedState()
            }
            PincodeRequest.State.SENDING -> {
                fragmentView.loginInput.isEnabled = false
                fragmentView.proceed.setText(R.string.login2_pincode_sending)
                fragmentView.proceed.isEnabled = false
                fragmentView.proceed.isWorking = true
            }
            PincodeRequest.State.SUCCESS_COOLDOWN -> {
                fragmentView.loginInput.isEnabled = true
                fragmentView.proceed.isEnabled = false
                fragmentView.proceed.isWorking = false
            }
            PincodeRequest.State.ERROR_COOLDOWN -> {
                fragmentView.loginInput.isEnabled = true
                fragmentView.proceed.isEnabled = false
                fragmentView.proceed.isWorking = false
            }
            PincodeRequest.State.COUNT_LIMIT -> {
                fragmentView.loginInput.isEnabled = true
                fragmentView.proceed.setText(R.string.sign_enter)
                fragmentView.proceed.isEnabled = false
                fragmentView.proceed.isWorking = false
            }
            PincodeRequest.State.ERROR -> {
                fragmentView.loginInput.isEnabled = true
                fragmentView.proceed.setText(R.string.sign_enter)
                fragmentView.proceed.isEnabled = true
                fragmentView.proceed.isWorking = false
            }
        }
    }

    internal fun onSendDone() {
        if (binding == null) return
        // Blocks later sender states from enabling the controls again while the flow moves to the
        // pincode screen.
        isFinishing = true
        fragmentView.loginInput.isEnabled = true
        fragmentView.proceed.isEnabled = false
        fragmentView.proceed.isWorking = true
        // sendCode already wrote the trimmed text back into the field, so this is the same value
        // that was sent.
        loginFlow?.showPincode(loginText)
    }

    private fun onSendError(error: Throwable) {
        if (binding == null) return
        // Only BadUsernameOrPassword is also shown inline under the field; the flow receives every
        // error.
        if (error is MangoApiException.BadUsernameOrPassword) {
            fragmentView.loginError.isVisible = true
            fragmentView.loginError.text = error.message
            fragmentView.loginInput.requestFocus()
        }
        loginFlow?.showError(error)
    }

    /**
     * While OIDC is working, the manual login controls are hidden and the OIDC button is disabled
     * with a spinner. The inline error is hidden in both directions.
     */
    fun configureOidcUi(isWorking: Boolean) {
        if (binding == null) return
        val view = fragmentView
        view.loginByOidc.isEnabled = !isWorking
        view.loginByOidc.isWorking = isWorking
        view.loginByOidc.invalidate()
        view.loginLabel.isVisible = !isWorking
        view.loginInput.isVisible = !isWorking
        view.loginError.isInvisible = true
        view.proceed.isVisible = !isWorking
        view.loginByPass.isVisible = !isWorking
    }
}
