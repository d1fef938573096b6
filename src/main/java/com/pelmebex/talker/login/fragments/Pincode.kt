/*
 * Runs the PIN-code step of login: it shows where the code went, lets the user resend it, and
 * checks an entered code against the server. Two request objects drive it: the flow's shared
 * pincodeSender for resending, and a PincodeChecker owned by this fragment for verification. Each
 * one reports state changes and countdown progress through callbacks that redraw the resend
 * button, the input and the check button. onSendState always ends by re-running onCheckState, so
 * the input unlocks only while the sender is READY or SUCCESS_COOLDOWN. Every handler checks for a
 * live view binding, and the redraw handlers also stop once isFinishing is set.
 */
package com.pelmebex.talker.login.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentLogin2PincodeBinding
import com.pelmebex.talker.login.LoginFragmentType
import com.pelmebex.talker.login.PincodeChecker
import com.pelmebex.talker.login.PincodeRequest
import ellevio.errors.AuthApiException
import ellevio.errors.MangoApiException
import ellevio.sentry.actions.SentryLogin
import ellevio.serverApi
import ellevio.ui.elements.PincodeInput
import ellevio.utils.openUrlWithBrowser
import ellevio.utils.setOnClickOnceListener

class Pincode : LoginFragment() {
    override val type = LoginFragmentType.ENTER_PIN_CODE
    override val title = R.string.login_page_recovery_password

    /**
     * The checker belongs to the fragment instance rather than the view, so its state outlives
     * onDestroyView. Its callbacks are wired once here, and each one checks for a missing binding.
     */
    private val pincodeChecker = PincodeChecker().apply {
        onProgress = ::onCheckProgress
        onStateChanged = ::onCheckState
    }

    /**
     * Throws between onDestroyView and the next onCreateView. Asynchronous callbacks test
     * _fragmentView before touching it.
     */
    private val fragmentView: FragmentLogin2PincodeBinding
        get() = _fragmentView!!
    private var _fragmentView: FragmentLogin2PincodeBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _fragmentView = FragmentLogin2PincodeBinding.inflate(inflater, container, false)
        return fragmentView.root
    }

    override fun onDestroyView() {
        _fragmentView = null
        super.onDestroyView()
    }

    /**
     * Set by onCheckDone so that late sender or checker callbacks cannot re-enable controls after
     * a successful check. It is reset for each new view so that view gets drawn.
     */
    private var isFinishing = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a flow model no listener is wired and no state is drawn.
        val model = loginFlow?.model ?: return

        isFinishing = false

        // A login containing '@' counts as an email address and anything else as a phone number,
        // which picks the hint text.
        fragmentView.sentHint.setText(if (model.login.contains('@')) R.string.login_pincode_sent_hint_email else R.string.login_pincode_sent_hint_number)
        fragmentView.pincodeTargetNumber.text = model.login

        fragmentView.pincodeInput.listener = object : PincodeInput.Listener { override fun onPincodeChanged(pincode: String) {
            fragmentView.pincodeIsWrong.visibility =
                if (fragmentView.pincodeInput.isErrored) View.VISIBLE else View.INVISIBLE

            // The check starts as soon as the last digit is typed; with digitsCount 6, the sixth
            // digit triggers checkCode. Shorter input clears any error the flow is showing.
            if (pincode.length == fragmentView.pincodeInput.digitsCount)
                checkCode(pincode)
            else
                loginFlow?.resetError()

            // Recomputed after every edit, because the length condition in canCheckPincode may
            // have changed.
            fragmentView.pincodeCheck.isEnabled = canCheckPincode
        } }

        fragmentView.pincodeResend.setOnClickListener {
            sendCode()
        }
        fragmentView.pincodeNotArrived.setOnClickOnceListener {
            val requireActivity = requireActivity()
            openUrlWithBrowser(requireActivity, serverApi.websiteLinks.LOGIN_PINCODE_ISSUE)
        }
        // A manual check repeats the full-length test, and the binding test covers a click that
        // lands after the view is destroyed.
        fragmentView.pincodeCheck.setOnClickOnceListener {
            if (_fragmentView != null) {
                if (fragmentView.pincodeInput.pincode.length == fragmentView.pincodeInput.digitsCount) {
                    checkCode(fragmentView.pincodeInput.pincode)
                }
            }
        }

        // The sender belongs to the flow and may already be counting down. Pointing its callbacks
        // at this fragment and replaying its current state draws a recreated view correctly.
        loginFlow?.run {
            pincodeSender.onProgress = ::onSendProgress
            pincodeSender.onStateChanged = ::onSendState
            onSendState(pincodeSender.state)
        }

        onCheckState(pincodeChecker.state)
    }

    private fun sendCode() {
        if (_fragmentView == null) return
        val loginFlow = loginFlow ?: return
        // A successful send goes through onSendDone and a failure through onSendError. The
        // trailing lambda passes the login to the active SentryLogin, if there is one.
        loginFlow.pincodeSender.sendCode(loginFlow, loginFlow.model.login, { onSendDone() }, ::onSendError) {
            SentryLogin.active()?.loginWithCode(loginFlow.model.login)
        }
    }

    /**
     * True only when the check button is idle, the input is enabled and not checking, every digit
     * is filled and the checker is READY or ERROR. For example, during ERROR_COOLDOWN it is false
     * even with a full code.
     */
    private val canCheckPincode: Boolean
        get() =
            !fragmentView.pincodeCheck.isWorking
                    && fragmentView.pincodeInput.isEnabled
                    && !fragmentView.pincodeInput.isChecking
                    && fragmentView.pincodeInput.pincode.length == fragmentView.pincodeInput.digitsCount
                    && pincodeChecker.state.let {
                it == PincodeRequest.State.READY
                        || it == PincodeRequest.State.ERROR
            }

    internal fun onSendState(state: PincodeRequest.State) {
        if (_fragmentView == null) return
        if (isFinishing) return
        // COUNT_LIMIT is the only state that shows the not-arrived link. Only READY and ERROR
        // leave resend enabled.
        when (state) {
            PincodeRequest.State.READY -> {
                fragmentView.pincodeResend.setText(R.string.login_pincode_retry)
                fragmentView.pincodeResend.isEnabled = true

                fragmentView.pincodeNotArrived.visibility = View.GONE
            }
            PincodeRequest.State.COUNT_LIMIT -> {
                fragmentView.pincodeResend.setText(R.string.login_pincode_retry)
                fragmentView.pincodeResend.isEnabled = false

                fragmentView.pincodeNotArrived.visibility = View.VISIBLE
            }
            PincodeRequest.State.SENDING -> {
                fragmentView.pincodeResend.setText(R.string.login2_pincode_sending)
                fragmentView.pincodeResend.isEnabled = false

                fragmentView.pincodeNotArrived.visibility = View.GONE
            }
            // The cooldown states leave the button text to onSendProgress, which writes the
            // remaining time.
            PincodeRequest.State.ERROR_COOLDOWN -> {
                fragmentView.pincodeResend.isEnabled = false

                fragmentView.pincodeNotArrived.visibility = View.GONE
            }
            PincodeRequest.State.SUCCESS_COOLDOWN -> {
                fragmentView.pincodeResend.isEnabled = false

                fragmentView.pincodeNotArrived.visibility = View.GONE
            }
            PincodeRequest.State.ERROR -> {
                fragmentView.pincodeResend.setText(R.string.login_pincode_retry)
                fragmentView.pincodeResend.isEnabled = true

                fragmentView.pincodeNotArrived.visibility = View.GONE
            }
        }
        // Re-run so the input locks or unlocks to match the sender's new state.
        onCheckState(pincodeChecker.state)
    }

    /**
     * Only the two cooldown states format timeout into the resend label. Other states are ignored
     * here, because onSendState sets their text.
     */
    internal fun onSendProgress(state: PincodeRequest.State, timeout: Long) {
        if (_fragmentView == null) return
        when (state) {
            PincodeRequest.State.ERROR_COOLDOWN -> {
                fragmentView.pincodeResend.text = getString(R.string.login_pincode_retry_timeout, timeout)
            }
            PincodeRequest.State.SUCCESS_COOLDOWN -> {
                fragmentView.pincodeResend.text = getString(R.string.login_pincode_retry_timeout, timeout)
            }
            else -> {}
        }
    }

    /**
     * After a successful send, the input is redrawn as READY whatever state the checker holds.
     */
    internal fun onSendDone() {
        onCheckState(PincodeRequest.State.READY)
    }

    private fun onSendError(error: Throwable) {
        if (_fragmentView == null) return
        loginFlow?.showError(error)
        // A bad-username error on sending returns the user to the previous step.
        if (error is MangoApiException.BadUsernameOrPassword) {
            loginFlow?.goBack()
        }
    }

    private fun checkCode(pincode: String) {
        if (_fragmentView == null) return
        val loginFlow = loginFlow ?: return
        // On success the product id from the checker is passed to onCheckDone, and errors go to
        // onCheckError. The trailing lambda reports the login and entered code to the active
        // SentryLogin, if any.
        pincodeChecker.checkCode(loginFlow, loginFlow.model.login, pincode, { product -> onCheckDone(product) }, ::onCheckError) {
            SentryLogin.active()?.enterPin(loginFlow.model.login, pincode)
        }
    }

    internal fun onCheckState(state: PincodeRequest.State) {
        if (_fragmentView == null) return
        val loginFlow = loginFlow ?: return
        if (isFinishing) return
        // Input stays locked until a code has actually been sent
        if (loginFlow.pincodeSender.state !in listOf(PincodeRequest.State.SUCCESS_COOLDOWN, PincodeRequest.State.READY)) {
            // Clearing the code and the flags also makes canCheckPincode false, so the check
            // button is disabled as well.
            fragmentView.pincodeInput.pincode = ""
            fragmentView.pincodeInput.isChecking = false
            fragmentView.pincodeInput.isErrored = false
            fragmentView.pincodeInput.isEnabled = false

            fragmentView.pincodeCheck.isWorking = false
            fragmentView.pincodeCheck.isEnabled = canCheckPincode

            fragmentView.pincodeIsWrong.visibility = View.INVISIBLE
            return
        }
        // SUCCESS_COOLDOWN and COUNT_LIMIT leave the controls unchanged.
        when (state) {
            PincodeRequest.State.SENDING -> {
                fragmentView.pincodeInput.isChecking = true
                fragmentView.pincodeInput.isErrored = false
                fragmentView.pincodeInput.isEnabled = false

                fragmentView.pincodeCheck.setText(R.string.login2_pincode_sending)
                fragmentView.pincodeCheck.isWorking = true
                fragmentView.pincodeCheck.isEnabled = canCheckPincode

                fragmentView.pincodeIsWrong.visibility = View.INVISIBLE
            }
            // Both error states mark the input as errored and show the wrong-code label. Unlike
            // ERROR, the cooldown keeps the button text, so onCheckProgress can write a countdown
            // into it.
            PincodeRequest.State.ERROR_COOLDOWN -> {
                fragmentView.pincodeInput.isChecking = false
                fragmentView.pincodeInput.isErrored = true
                fragmentView.pincodeInput.isEnabled = true
                fragmentView.pincodeInput.requestFocus()

                fragmentView.pincodeCheck.isWorking = false
                fragmentView.pincodeCheck.isEnabled = canCheckPincode

                fragmentView.pincodeIsWrong.visibility = View.VISIBLE
            }
            PincodeRequest.State.SUCCESS_COOLDOWN -> {}
            // READY leaves isErrored and the wrong-code label alone, so an earlier error stays
            // visible until the input listener updates it.
            PincodeRequest.State.READY -> {
                fragmentView.pincodeInput.isChecking = false
                fragmentView.pincodeInput.isEnabled = true
                fragmentView.pincodeInput.requestFocus()

                fragmentView.pincodeCheck.setText(R.string.sign_enter)
                fragmentView.pincodeCheck.isWorking = false
                fragmentView.pincodeCheck.isEnabled = canCheckPincode
            }
            PincodeRequest.State.COUNT_LIMIT -> {}
            PincodeRequest.State.ERROR -> {
                fragmentView.pincodeInput.isChecking = false
                fragmentView.pincodeInput.isErrored = true
                fragmentView.pincodeInput.isEnabled = true
                fragmentView.pincodeInput.requestFocus()

                fragmentView.pincodeCheck.setText(R.string.sign_enter)
                fragmentView.pincodeCheck.isWorking = false
                fragmentView.pincodeCheck.isEnabled = canCheckPincode

                fragmentView.pincodeIsWrong.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Writes the checker's cooldown countdown into the check button. Other states keep the text
     * set by onCheckState.
     */
    internal fun onCheckProgress(state: PincodeRequest.State, timeout: Long) {
        if (_fragmentView == null) return
        when (state) {
            PincodeRequest.State.ERROR_COOLDOWN -> {
                fragmentView.pincodeCheck.text = getString(R.string.login2_pincode_retry, timeout)
            }
            PincodeRequest.State.SUCCESS_COOLDOWN -> {
                fragmentView.pincodeCheck.text = getString(R.string.login2_pincode_retry, timeout)
            }
            else -> {}
        }
    }

    private fun onCheckDone(productId: String?) {
        // Set first so that later state callbacks are ignored. Navigation to SIP selection still
        // happens when the view is already gone.
        isFinishing = true
        if (_fragmentView == null) {
            loginFlow?.showSelectSip()
            return
        }

        fragmentView.pincodeInput.isChecking = false
        fragmentView.pincodeInput.isErrored = false
        fragmentView.pincodeInput.isEnabled = false

        // The check button is left in its working look with everything disabled while the flow
        // moves on.
        fragmentView.pincodeCheck.isWorking = true
        fragmentView.pincodeCheck.isEnabled = false

        fragmentView.pincodeResend.setText(R.string.login_pincode_retry)
        fragmentView.pincodeResend.isEnabled = false

        fragmentView.pincodeNotArrived.visibility = View.GONE

        fragmentView.pincodeIsWrong.visibility = View.INVISIBLE

        loginFlow?.showSelectSip()
    }

    private fun onCheckError(error: Throwable) {
        if (_fragmentView == null) return
        // When a second factor is required, the flow moves to that step instead of showing an
        // error.
        if (error is AuthApiException.SecondFactorException.Required) {
            loginFlow?.showSecondFactor(error.secondFactor)
            return
        }

        loginFlow?.showError(error)

        // Only a BadUsernameOrPassword carrying apiCode 1108 sends the user back. Every other
        // error just stays shown.
        if (!(error is MangoApiException.BadUsernameOrPassword && error.apiCode == 1108))
            return

        // Posting to the input's message queue runs goBack after the current callback has
        // returned.
        fragmentView.pincodeInput.post {
            loginFlow?.goBack()
        }
    }
}
