/*
 * Screen that asks the call service to connect the user's own number with a target number. The
 * static callback() opens it with the target and an optional analytics event. onCreate fills the
 * own-number field from the account's telephony numbers or the saved profile number, and a text
 * watcher keeps the button enabled only while both fields hold text and no request is running.
 * requestCallback reports the event, checks connectivity, locks the inputs, stores the own number
 * and sends the request. The listener closes the screen on either result, and onDestroy saves an
 * edited own number and unregisters the listener.
 */
package com.pelmebex.talker.main.details.call

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityCallbackBinding
import ellevio.api.myAccount
import ellevio.http.QueueEndpoint
import ellevio.mango.Calls.MangoCalls
import ellevio.messenger.Profile
import ellevio.messenger.VcardStorage
import ellevio.singletons.Metrica
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.configureBackNavigation
import ellevio.utils.getAsFormattedPhone
import ellevio.utils.getPhoneForSmsOrFax
import ellevio.utils.getToolbar
import ellevio.utils.hideKeyboard
import ellevio.utils.isInternetAvailable
import ellevio.utils.isPhoneNumber
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.showToast
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class CallbackActivity : AppCompatActivity() {

    companion object {
        private const val ARG_TO = "arg1"
        private const val ARG_METRICA = "arg2"

        /**
         * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a non-activity context; a
         * null metricaEvent reaches onCreate as null and no analytics event is reported.
         */
        fun callback(context: Context, toNumber: String, metricaEvent: Metrica.MetricaEvent?) {
            context.startActivity(
                Intent(context, CallbackActivity::class.java)
                    .putExtra(ARG_TO, toNumber)
                    .putExtra(ARG_METRICA, metricaEvent)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply {
                        metricaEvent?.let {
                            putExtra(ARG_METRICA, it)
                        }
                    }
            )
        }
    }

    private val mangoCallback: MangoCalls = injekt.get()
    private val vcards: VcardStorage = injekt.get()
    private val profile: Profile = injekt.get()

    /**
     * Formatted own number as first shown; saveMyNumberIfModified compares the trimmed field text
     * against it to decide whether the profile needs a write.
     */
    private var numberMy = ""
    private var metricaEvent: Metrica.MetricaEvent? = null

    private lateinit var binding: ActivityCallbackBinding
    /**
     * Only requestCallback sets this, to true, and nothing here clears it, because both listener
     * outcomes finish the screen instead.
     */
    private var inProgress = false
    private fun setInProgress(progress: Boolean) {
        inProgress = progress
        updateInputState()
    }

    /**
     * Registered in onCreate and removed in onDestroy; conference events are ignored, and a
     * callback result or an error both close the screen.
     */
    private val callbackListener = object : MangoCalls.Listener {
        override fun onConferenceUpdated(groupCall: MangoCalls.GroupCall) {}
        override fun onConferenceMemberAdded(groupCall: MangoCalls.GroupCall, member: String) {}

        override fun onCallback(action: QueueEndpoint, commandId: String) {
            finish()
        }

        override fun onError(action: QueueEndpoint, error: Throwable) {
            finish()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityCallbackBinding.inflate(layoutInflater)
        setContentView(binding.root)

        adjustActivityInsets(
            statusBarStyle = StatusStyle.dark,
            topBound = binding.toolbar,
            bottomBound = binding.contentFrame,
            navigationBarStyle = NavigationStyle.light
        )
        binding.toolbar.configureBackNavigation(this)

        // Precedence is the account number first, then the saved profile number, then empty; with
        // no usable account number and a saved profile number, the saved number is shown
        // formatted.
        numberMy = defaultForMyNumber() ?: profile.callbackNumber ?: ""
        numberMy = numberMy.getAsFormattedPhone()
        binding.myNumber.setText(numberMy)
        // Reformats only on focus loss and only when the text parses as a phone, so partial input
        // stays as typed.
        binding.myNumber.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val text = binding.myNumber.text.toString()
                if (text.isPhoneNumber()) {
                    binding.myNumber.setText(text.getAsFormattedPhone())
                }
            }
        }

        binding.toNumber.setText(intent.getStringExtra(ARG_TO)?.getAsFormattedPhone())
        metricaEvent = intent.getSerializableExtra(ARG_METRICA) as? Metrica.MetricaEvent

        if (binding.toNumber.text.isNullOrEmpty()) binding.toNumber.requestFocus()
        // Checked after the target field, so when both are empty focus ends on the own-number
        // field.
        if (binding.myNumber.text.isNullOrEmpty()) binding.myNumber.requestFocus()

        // Watchers are attached after the initial setText calls, so the explicit updateInputState
        // below sets the first button state.
        binding.myNumber.addTextChangedListener(btnUpdater)
        binding.toNumber.addTextChangedListener(btnUpdater)
        updateInputState()

        binding.btnCallback.setOnClickOnceListener {
            requestCallback()
        }

        mangoCallback.addListener(callbackListener)
    }

    override fun onDestroy() {
        saveMyNumberIfModified()
        mangoCallback.removeListener(callbackListener)
        super.onDestroy()
    }

    /**
     * Hides the keyboard through the toolbar before closing, which covers both listener paths.
     */
    override fun finish() {
        getToolbar(this)?.hideKeyboard()
        super.finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun requestCallback() {
        // A null event reports nothing; each other value maps to its own callback event.
        when (metricaEvent) {
            Metrica.MetricaEvent.CONTACT -> Metrica.reportEvent(
                Metrica.Events.CALLBACK_CONTACT
            )
            Metrica.MetricaEvent.CALL_HISTORY -> Metrica.reportEvent(
                Metrica.Events.CALLBACK_HISTORY
            )
            Metrica.MetricaEvent.CALL_DETAILS -> Metrica.reportEvent(
                Metrica.Events.CALLBACK_CALL_DETAILS
            )
            Metrica.MetricaEvent.DIALPAD -> Metrica.reportEvent(
                Metrica.Events.CALLBACK_DIALPAD
            )
            null -> Unit
        }

        when {
            // Returns before setInProgress, so the inputs stay enabled and the user can tap again.
            !isInternetAvailable() -> {
                showToast(getString(R.string.error_no_internet_connection))
                return
            }
        }

        setInProgress(true)

        saveMyNumberIfModified()
        // The profile ends up holding the raw field text, the same string sent as the from number.
        profile.callbackNumber = binding.myNumber.text.toString()

        mangoCallback.callback(
            from = binding.myNumber.text.toString(),
            to = binding.toNumber.text.toString()
        )
    }

    private fun updateInputState() {
        binding.myNumber.isEnabled = !inProgress
        binding.toNumber.isEnabled = !inProgress
        // Blank text counts as empty, so a target of only spaces keeps the button disabled.
        binding.btnCallback.isEnabled = !inProgress
                && binding.toNumber.text?.isNotBlank() == true
                && binding.myNumber.text?.isNotBlank() == true
    }

    private val btnUpdater = object : TextWatcher {
        override fun afterTextChanged(s: Editable) = updateInputState()
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    private fun defaultForMyNumber(): String? {
        // First active, non-SIP number that yields a usable phone
        vcards.vcardOrNull(myAccount)
            ?.mangoInfo?.telephony?.numbers
            ?.forEach { number ->
                if (number.status == "on" && number.protocol != "sip" && !number.number.isNullOrBlank()) {
                    // A number that passes the checks but converts to null or blank is skipped and
                    // the loop moves on.
                    val phone = number.number.getPhoneForSmsOrFax
                    if (!phone.isNullOrBlank()) return phone
                }
            }
        // Reached when no number qualifies or any step of the vcard chain is null, letting
        // onCreate fall back to the profile number.
        return null
    }

    /**
     * Called from requestCallback and onDestroy; if the field still equals numberMy, the profile
     * is left unchanged, so an untouched account-derived default is not written back.
     */
    private fun saveMyNumberIfModified() {

        binding.myNumber.text.toString().trim().let {
            if (it != numberMy) profile.callbackNumber = it
        }
    }
}
