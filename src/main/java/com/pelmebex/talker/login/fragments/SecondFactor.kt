/*
 * Runs the second-factor step of login. It reads the pending second-factor data (hint, code
 * length, token, deadline) from loginFlow's model, sets up a PincodeInput and a check button, and
 * sends a complete code to a SecondFactorChecker. The checker reports state changes and cooldown
 * ticks through onCheckState and onCheckProgress, which lock, unlock or mark the input. A
 * self-reposting timer counts down the token's remaining seconds and disables input once it
 * reaches zero. Success moves the flow to SIP selection, and some errors send the user back a
 * step; view work after the binding is released is skipped through the _fragmentView guard.
 */
package com.pelmebex.talker.login.fragments

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentLogin22faBinding
import com.pelmebex.talker.login.LoginFragmentType
import com.pelmebex.talker.login.PincodeRequest
import com.pelmebex.talker.login.SecondFactorChecker
import ellevio.errors.AuthApiException
import ellevio.errors.MangoApiException
import ellevio.sentry.actions.SentryLogin
import ellevio.serverApi
import ellevio.ui.elements.PincodeInput
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.hideKeyboard
import ellevio.utils.openUrlWithBrowser
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class SecondFactor : LoginFragment() {

    override val title = R.string.login_page_2fa
    override val type = LoginFragmentType.SECOND_FACTOR

    private var _fragmentView: FragmentLogin22faBinding? = null
    /**
     * Non-null accessor that throws outside the span between onCreateView and onDestroyView, so
     * callbacks that may fire later use _fragmentView instead.
     */
    private val fragmentView get() = _fragmentView!!

    /**
     * Reposts itself every 500 ms on the timeout view while seconds remain, keeping the shown
     * count current. At zero it shows the expiry message, disables input and button, hides the
     * keyboard and stops reposting, so expiry is permanent for this view.
     */
    private val elapsedTimer: Runnable = object : Runnable {
        override fun run() {
            _fragmentView.notNull { fragmentView ->
                val timeout = tokenTimeout
                if (timeout > 0) {
                    fragmentView.timeout.text = getString(R.string.login_2fa_code_timeout, timeout)
                    fragmentView.timeout.postDelayed(this, 500)
                } else {
                    fragmentView.timeout.text = getString(R.string.login_error_1114)
                    fragmentView.codeInput.isEnabled = false
                    fragmentView.codeCheck.isEnabled = false
                    fragmentView.codeInput.hideKeyboard()
                }
            }
        }
    }

    /**
     * Remaining whole seconds until the deadline in elapsed, which is compared against
     * System.currentTimeMillis(). Adding 999 rounds up: 1500 ms left gives (1500+999)/1000 = 2, 1
     * ms gives 1, 0 ms gives 0. Past deadlines clamp to 0, e.g. -2000+999 = -1001 becomes -1, then
     * 0. A missing flow, model or second factor also gives 0, which callers treat as expired.
     */
    private val tokenTimeout: Long
        get() {
            val secondFactor = loginFlow?.let { it.model?.secondFactor }
            return secondFactor?.let {
                maxOf(0L, (it.elapsed + 999L - System.currentTimeMillis()) / 1000)
            } ?: 0L
        }

    /**
     * Input may be edited only while the token is valid, no check is marked running on the input,
     * and the checker is READY or ERROR; during either cooldown this is false.
     */
    private val canEditPinCode
        get() = tokenTimeout > 0 && !fragmentView.codeInput.isChecking && arrayOf(
            PincodeRequest.State.READY,
            PincodeRequest.State.ERROR
        ).contains(codeChecker.state)

    /**
     * Adds to the edit conditions that the button is not busy, the input is enabled and every
     * digit is filled, so a partial code never enables the button.
     */
    private val canCheckPincode
        get() = tokenTimeout > 0 && !fragmentView.codeCheck.isWorking && fragmentView.codeInput.isEnabled &&
                !fragmentView.codeInput.isChecking && fragmentView.codeInput.pincode.length == fragmentView.codeInput.digitsCount && arrayOf(
            PincodeRequest.State.READY,
            PincodeRequest.State.ERROR
        ).contains(codeChecker.state)

    /**
     * Created with the fragment and outlives each view, which is why both callbacks it is given
     * guard the binding.
     */
    private val codeChecker = SecondFactorChecker().also { checker ->
        checker.onProgress = ::onCheckProgress
        checker.onStateChanged = ::onCheckState
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching to the container; the binding is released in onDestroyView.
        _fragmentView = FragmentLogin22faBinding.inflate(inflater, container, false)
        return _fragmentView?.root
    }

    override fun onDestroyView() {
        // Cleared before super so later timer ticks and checker callbacks find no binding and do
        // nothing.
        _fragmentView = null
        super.onDestroyView()
    }

    /**
     * All wiring happens only when flow, model and second factor exist; otherwise the screen stays
     * unconfigured and the timer never starts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loginFlow?.let { loginFlow ->
            loginFlow.model?.let { model ->
                model.secondFactor?.let { secondFactor ->
                    fragmentView.codeTarget.text = secondFactor.hint
                    fragmentView.codeInput.digitsCount = secondFactor.codeLength
                    // Lengths above 5 get a group size of 3, e.g. a 6-digit code; lengths of 5 or
                    // less pass 0.
                    fragmentView.codeInput.digitsGroupCount =
                        if (secondFactor.codeLength > 5) 3 else 0
                    fragmentView.codeInput.listener = object : PincodeInput.Listener { override fun onPincodeChanged(code: String) {
                        fragmentView.codeIsWrong.visibility =
                            if (fragmentView.codeInput.isErrored) View.VISIBLE else View.INVISIBLE

                        // Submits automatically as soon as the last digit is entered; any shorter
                        // code clears the flow's shown error instead.
                        if (code.length == fragmentView.codeInput.digitsCount) {
                            checkCode(code)

                        } else {
                            this@SecondFactor.loginFlow?.resetError()
                        }

                        // Recomputed on every change so the button follows the current code
                        // length.
                        fragmentView.codeCheck.isEnabled = canCheckPincode
                    } }
                    fragmentView.codeNotArrived.setOnClickListener { clicked ->
                        // ignore repeated clicks on the same view within the click timeout
                        val identityHashCode = System.identityHashCode(clicked)
                        // Skips the tap if this same view was clicked less than ONCE_CLICK_TIMEOUT
                        // ago. The last view and time are shared across both buttons, so a tap on
                        // the other button is not blocked.
                        if (setOnClickOnceListener_lastView == identityHashCode &&
                            SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
                        ) {
                            return@setOnClickListener
                        }
                        setOnClickOnceListener_lastView = identityHashCode
                        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                        // Opens the pincode-problem page from the server's website links in an
                        // external browser.
                        openUrlWithBrowser(requireActivity(), serverApi.websiteLinks.LOGIN_PINCODE_ISSUE)
                    }
                    fragmentView.codeCheck.setOnClickListener { clicked ->
                        // ignore repeated clicks on the same view within the click timeout
                        val identityHashCode = System.identityHashCode(clicked)
                        if (setOnClickOnceListener_lastView == identityHashCode &&
                            SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
                        ) {
                            return@setOnClickListener
                        }
                        setOnClickOnceListener_lastView = identityHashCode
                        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                        // Length is checked again so a button tap with an incomplete code does
                        // nothing.
                        _fragmentView.notNull { fragmentView ->
                            if (fragmentView.codeInput.pincode.length == fragmentView.codeInput.digitsCount) {
                                checkCode(fragmentView.codeInput.pincode)
                            }
                        }
                    }
                    // First run shows the countdown at once and starts reposting; applying the
                    // checker's current state lets a recreated view match a check that is running
                    // or cooling down.
                    elapsedTimer.run()
                    onCheckState(codeChecker.state)
                }
            }
        }
    }

    /**
     * Does nothing without a binding, flow or second factor. The trailing lambda handed to
     * check2FA records the hint and entered code through SentryLogin when one is active.
     */
    private fun checkCode(code: String) {
        _fragmentView.notNull { fragmentView ->
            loginFlow?.let { loginFlow ->
                var model = loginFlow.model
                model.secondFactor?.let { secondFactor ->
                    codeChecker.check2FA(
                        loginFlow,
                        secondFactor.token,
                        code,
                        ::onCheckDone,
                        ::onCheckError,
                    ) {
                        // logger
                        SentryLogin.active()?.enter2FA(secondFactor.hint, code)
                    }
                }
            }
        }
    }

    /**
     * The flow's pincodeSender state overrides the checker: unless the sender is READY or
     * SUCCESS_COOLDOWN, the input is cleared, unmarked and locked whatever the checker reports.
     */
    private fun onCheckState(state: PincodeRequest.State) {
        _fragmentView.notNull { fragmentView ->
            loginFlow?.let { loginFlow ->
                if (!arrayOf(
                        PincodeRequest.State.READY,
                        PincodeRequest.State.SUCCESS_COOLDOWN
                    ).contains(loginFlow.pincodeSender.state)
                ) {
                    // pincode sender is not ready: reset and lock the code input
                    fragmentView.codeInput.pincode = ""
                    fragmentView.codeInput.isChecking = false
                    fragmentView.codeInput.isErrored = false
                    fragmentView.codeInput.isEnabled = false
                    fragmentView.codeCheck.isWorking = false
                    fragmentView.codeCheck.isEnabled = canCheckPincode
                    fragmentView.codeIsWrong.visibility = View.INVISIBLE
                    return
                }

                when (state) {
                    PincodeRequest.State.READY -> {
                        fragmentView.codeInput.isChecking = false
                        fragmentView.codeInput.isEnabled = canEditPinCode
                        fragmentView.codeInput.requestFocus()
                        fragmentView.codeCheck.setText(R.string.sign_enter)
                        fragmentView.codeCheck.isWorking = false
                        fragmentView.codeCheck.isEnabled = canCheckPincode
                    }
                    // Setting isChecking and isWorking first makes canCheckPincode false, so the
                    // button is disabled while sending.
                    PincodeRequest.State.SENDING -> {
                        fragmentView.codeInput.isChecking = true
                        fragmentView.codeInput.isErrored = false
                        fragmentView.codeInput.isEnabled = false
                        fragmentView.codeCheck.setText(R.string.login2_pincode_sending)
                        fragmentView.codeCheck.isWorking = true
                        fragmentView.codeCheck.isEnabled = canCheckPincode
                        fragmentView.codeIsWrong.visibility = View.INVISIBLE
                    }
                    // These states leave the current view untouched.
                    PincodeRequest.State.SUCCESS_COOLDOWN -> {}
                    PincodeRequest.State.COUNT_LIMIT -> {}
                    // The button text is left to onCheckProgress's countdown; canEditPinCode is
                    // false here because the state is neither READY nor ERROR, so input stays
                    // disabled until the cooldown ends.
                    PincodeRequest.State.ERROR_COOLDOWN -> {
                        fragmentView.codeInput.isChecking = false
                        fragmentView.codeInput.isErrored = true
                        fragmentView.codeInput.isEnabled = canEditPinCode
                        fragmentView.codeInput.requestFocus()
                        fragmentView.codeCheck.isWorking = false
                        fragmentView.codeCheck.isEnabled = canCheckPincode
                        fragmentView.codeIsWrong.visibility = View.VISIBLE
                    }
                    // Unlike the cooldown case, the button text is restored, and input reopens if
                    // the token is still valid.
                    PincodeRequest.State.ERROR -> {
                        fragmentView.codeInput.isChecking = false
                        fragmentView.codeInput.isErrored = true
                        fragmentView.codeInput.isEnabled = canEditPinCode
                        fragmentView.codeInput.requestFocus()
                        fragmentView.codeCheck.setText(R.string.sign_enter)
                        fragmentView.codeCheck.isWorking = false
                        fragmentView.codeCheck.isEnabled = canCheckPincode
                        fragmentView.codeIsWrong.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Only the two cooldown states change the view, writing the remaining timeout into the button
     * text; other states leave it as onCheckState set it.
     */
    private fun onCheckProgress(state: PincodeRequest.State, timeout: Long) {
        _fragmentView.notNull { fragmentView ->
            when (state) {
                PincodeRequest.State.ERROR_COOLDOWN,
                PincodeRequest.State.SUCCESS_COOLDOWN -> {
                    fragmentView.codeCheck.text = getString(R.string.login2_pincode_retry, timeout)
                }
                PincodeRequest.State.READY -> {}
                PincodeRequest.State.SENDING -> {}
                PincodeRequest.State.COUNT_LIMIT -> {}
                PincodeRequest.State.ERROR -> {}
            }
        }
    }

    /**
     * The product id is not used; any success moves on to SIP selection.
     */
    private fun onCheckDone(productId: String?) {
        loginFlow?.showSelectSip()
    }

    /**
     * The error is always shown by the flow first; the two cases below also navigate back.
     */
    private fun onCheckError(error: Throwable) {
        _fragmentView.notNull { fragmentView ->
            loginFlow?.showError(error)

            // API code 1108: return to the previous login step
            if (error is MangoApiException.BadUsernameOrPassword && error.apiCode == 1108) {
                // Posted to the input's message queue, so going back happens after this callback
                // returns rather than inside it.
                fragmentView.codeInput.post { loginFlow?.goBack() }
            }

            // the check was made with empty fields: return to the previous login step
            if (error is AuthApiException.SecondFactorException.EmptyFields) {
                // Same deferred return for a check the API rejected as having empty fields.
                fragmentView.codeInput.post { loginFlow?.goBack() }
            }
        }
    }

}
