/*
 * Shows a pincode entry field, the contact the code was sent to, and resend controls with a
 * countdown. The public properties canResendAt, pincodeSentTo and pincodeErrored can be set from
 * outside, and each setter refreshes its own part of the view. The update methods return early
 * while no view exists, so onResume runs all three again to apply values set earlier. When the
 * typed code reaches the input's digit count, it is handed to the host activity through
 * LoginWithCodeWorkflow; shorter input clears the error. The countdown reposts itself every 500 ms
 * while time remains, and the state survives recreation through the saved-instance Bundle.
 */
package com.pelmebex.talker.login

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentLoginCreatePasswordPincodeConfirmBinding
import ellevio.serverApi
import ellevio.ui.elements.PincodeInput
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.openUrlWithBrowser
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView

class LoginCreatePasswordPincodeConfirmFragment : Fragment(), PincodeInput.Listener {

    private var _fragmentView: FragmentLoginCreatePasswordPincodeConfirmBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * NullPointerException.
     */
    private val fragmentView get() = _fragmentView!!

    /** время, когда можно переотправить pincode (в методе currentTimeMillis) */
    var canResendAt: Long = 0
        set(value) {
            // Every assignment, even of an unchanged value, reruns updateResendState, which
            // restarts the countdown loop.
            field = value
            updateResendState()
        }

    /** контакт (номер или e-mail), куда отправлен pincode */
    var pincodeSentTo: String = ""
        set(value) {
            field = value
            updatePincodeTarget()
        }

    var pincodeErrored: Boolean = false
        set(value) {
            // Only a real change touches the view, so the repeated false assignments from
            // onPincodeChanged cost nothing.
            if (field != value) {
                field = value
                updatePincodeErrored()
            }
        }

    /** true, если функция повторной отправки pincode уже использована */
    private var pincodeResent: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _fragmentView = FragmentLoginCreatePasswordPincodeConfirmBinding.inflate(inflater, container, false)
        return fragmentView.getRoot()
    }

    override fun onDestroyView() {
        _fragmentView = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fragmentView.pincodeInput.listener = this
        fragmentView.pincodeResend.setOnClickListener {
            // Disabling at once blocks a second tap; pincodeResent then makes the next
            // updateResendState show the "not arrived" link instead of the resend controls.
            fragmentView.pincodeResend.setEnabled(false)
            pincodeResent = true
            (context as? LoginWithCodeWorkflow)?.doPincodeResend()
        }
        fragmentView.pincodeNotArrived.setOnClickListener {
            // защита от повторного нажатия
            val clickedView = System.identityHashCode(it)
            // The tap is ignored when the same view, identified by its identity hash, was recorded
            // within ONCE_CLICK_TIMEOUT; elapsedRealtime makes the check immune to wall-clock
            // changes.
            if (setOnClickOnceListener_lastView == clickedView &&
                SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
            ) return@setOnClickListener
            setOnClickOnceListener_lastView = clickedView
            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
            openUrlWithBrowser(requireActivity(), serverApi.websiteLinks.LOGIN_PINCODE_ISSUE)
        }
        // pincodeResent has no setter and is restored after canResendAt, so the resend display may
        // be stale here until onResume reruns every update with the full state.
        savedInstanceState?.also {
            canResendAt = it.getLong(STATE_RESEND_AT)
            pincodeSentTo = it.getString(STATE_SENT_TO, "") as String
            pincodeErrored = it.getBoolean(STATE_ERRORED)
            pincodeResent = it.getBoolean(STATE_RESENT)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(STATE_RESEND_AT, canResendAt)
        outState.putString(STATE_SENT_TO, pincodeSentTo)
        outState.putBoolean(STATE_ERRORED, pincodeErrored)
        outState.putBoolean(STATE_RESENT, pincodeResent)
    }

    override fun onResume() {
        super.onResume()

        fragmentView.pincodeInput.requestFocus()
        updateResendState()
        updatePincodeErrored()
        updatePincodeTarget()
    }

    override fun onPause() {
        super.onPause()
        // Stops the self-reposting countdown while paused; onResume starts it again.
        cancelResendStateUpdates()
    }

    /**
     * Clears the typed digits and the checking flag, hides the error and refreshes the resend
     * controls.
     */
    fun resetPincode() {
        with(fragmentView.pincodeInput) {
            pincode = ""
            isChecking = false
        }
        pincodeErrored = false
        updateResendState()
    }

    /** вызывается при изменении PIN-кода */
    override fun onPincodeChanged(pincode: String) {
        // Example with digitsCount 4: "123" clears the error, while "1234" sets isChecking and
        // starts a check. Both happen only if the context implements LoginWithCodeWorkflow.
        if (pincode.length == fragmentView.pincodeInput.digitsCount) {
            (context as? LoginWithCodeWorkflow)?.also {
                fragmentView.pincodeInput.isChecking = true
                it.doPincodeCheck(pincode)
            }
        } else {
            pincodeErrored = false
            (context as? LoginWithCodeWorkflow)?.doStateUpdate(true)
        }
    }

    private fun updatePincodeTarget() {
        if (view == null) return
        val sentHintStringId = if (pincodeSentTo.contains('@'))
            R.string.login_pincode_sent_hint_email else R.string.login_pincode_sent_hint_number
        fragmentView.sentHint.setText(sentHintStringId)
        fragmentView.pincodeTargetNumber.text = pincodeSentTo
    }

    private fun updatePincodeErrored() {
        if (view == null) return
        fragmentView.pincodeInput.isErrored = pincodeErrored
        fragmentView.pincodeIsWrong.visibility = if (pincodeErrored) View.VISIBLE else View.INVISIBLE
    }

    /**
     * One shared Runnable instance, so removeCallbacks can find and drop posts made earlier.
     */
    private val updateResendStateTask = Runnable { updateResendState() }

    private fun updateResendState() {
        if (view == null) return
        // Dropping the pending post first keeps at most one countdown loop running.
        fragmentView.pincodeResendTimeout.removeCallbacks(updateResendStateTask)
        // Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, and 1 ms gives 1. A
        // time already passed gives 0 or less, so the resend button is shown.
        val secondsLeft = (canResendAt - System.currentTimeMillis() + 999) / 1000
        // A resend already used takes priority over any remaining time.
        if (pincodeResent) {
            fragmentView.pincodeResendTimeout.visibility = View.GONE
            fragmentView.pincodeResend.visibility = View.GONE
            fragmentView.pincodeNotArrived.visibility = View.VISIBLE
        } else if (secondsLeft > 0) {
            fragmentView.pincodeResendTimeout.text =
                App.instance.getString(R.string.login_pincode_retry_timeout, secondsLeft)
            fragmentView.pincodeResendTimeout.visibility = View.VISIBLE
            fragmentView.pincodeResend.visibility = View.GONE
            fragmentView.pincodeNotArrived.visibility = View.GONE
            // Rechecking twice a second keeps the shown seconds at most about half a second
            // behind.
            fragmentView.pincodeResendTimeout.postDelayed(updateResendStateTask, 500)
        } else {
            fragmentView.pincodeResendTimeout.visibility = View.GONE
            fragmentView.pincodeResend.visibility = View.VISIBLE
            // Re-enables the button in case the click handler disabled it.
            fragmentView.pincodeResend.setEnabled(true)
            fragmentView.pincodeNotArrived.visibility = View.GONE
        }
    }

    private fun cancelResendStateUpdates() {
        if (view == null) return
        fragmentView.pincodeResendTimeout.removeCallbacks(updateResendStateTask)
    }

    companion object {
        /**
         * Bundle keys for onSaveInstanceState and their restore in onViewCreated.
         */
        private const val STATE_RESEND_AT = "state1"
        private const val STATE_SENT_TO = "state2"
        private const val STATE_ERRORED = "state3"
        private const val STATE_RESENT = "state4"
    }
}
