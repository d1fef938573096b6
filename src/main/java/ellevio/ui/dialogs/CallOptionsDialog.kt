/*
 * Picks how to place a call when the data connection is missing or slow, offering a plain alert, a
 * bottom sheet of call methods, or a list of GSM numbers. The companion call functions place a SIP
 * call directly on a fast connection and otherwise launch this activity with the number, optional
 * GSM titles and numbers, and an optional Metrica event. onCreate re-checks connectivity and picks
 * one UI, and every choice ends in onSheetItemSelected or the GSM list. Each dialog's dismissal
 * finishes the activity unless skipNextDismiss says a selection is already handling the finish.
 */
package ellevio.ui.dialogs

import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.cocosw.bottomsheet.BottomSheet
import com.pelmebex.talker.CallService
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.call.CallbackActivity
import com.pelmebex.talker.settings.details.callPhoneByDevice

import ellevio.messenger.ConnectivityMonitor
import ellevio.settings
import ellevio.singletons.Metrica
import ellevio.utils.FragmentWithResult
import ellevio.utils.canCallGsm
import ellevio.utils.showThemedYesNo

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class CallOptionsDialog : AppCompatActivity() {
    /**
     * Set just before a dismissal that must not finish the activity, and cleared by
     * finishOnDismiss after it.
     */
    private var skipNextDismiss = false
    private var metricaEvent: Metrica.MetricaEvent? = null

    private var number: String = ""
    private var gsmPhoneTitles : Array<String> = arrayOf()
    private var gsmPhoneNumbers : Array<String> = arrayOf()
    private var sheetDialog: com.cocosw.bottomsheet.BottomSheet? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Canceled is the default, so any exit without a selection, including the fast-connection
        // finish below, reports no call made.
        setResult(RESULT_CANCELED)
        val connectivityMonitor = Injekt.get<ConnectivityMonitor>()

        // All three extras are required; checkNotNull throws if the launcher omitted one.
        number = checkNotNull(intent.getStringExtra(ARG_NUMBER))
        gsmPhoneTitles = checkNotNull(intent.getStringArrayExtra(ARG_GSM_PHONE_TITLES))
        gsmPhoneNumbers = checkNotNull(intent.getStringArrayExtra(ARG_GSM_PHONE_NUMBERS))


        // GSM is offered when the number itself is GSM-callable or at least one alternative GSM
        // number was passed.
        val canCallGsm = canCallGsm(number) || gsmPhoneNumbers.isNotEmpty()

        metricaEvent = intent.extras?.let {
                // API 33 added the typed getSerializable overload; older releases use the untyped
                // one with a safe cast, so a wrong type yields null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    it.getSerializable(ARG_METRICA) as? Metrica.MetricaEvent?
                }
                else {
                    it.getSerializable(ARG_METRICA, Metrica.MetricaEvent::class.java)
                }
            }

        val isConnected = connectivityMonitor.isConnected()
        // Slowness only counts when the checkConnectionType setting is on; with it off, any
        // connection is treated as fast.
        val isConnectedSlow = isConnected && settings.appSettings.sip.checkConnectionType &&
                connectivityMonitor.isConnectedSlow()

        // If the connection is fast by the time the activity starts, it finishes with
        // RESULT_CANCELED and shows nothing.
        when {
            // GSM call
            intent.hasExtra(ARG_WILL_USE_GSM) -> showGsmNumbersOptions()

            // No internet
            !isConnected -> showNoInternetOptions(canCallGsm)

            // Slow internet
            isConnectedSlow -> showSlowNetworkOptions(canCallGsm)

            // Fast internet
            else -> finish()
        }
    }

    private fun showNoInternetOptions(canCallGsm: Boolean) {
        AlertDialog.Builder(this)
            .logged
            .setMessage(R.string.error_no_internet_connection)
            .setOnDismissListener { finishOnDismiss() }
            .setPositiveButton(android.R.string.ok) { _, _ -> finish() }.apply {
                // The GSM button takes the same path as the sheet's GSM item; the flag stops the
                // dialog's dismissal from finishing the activity while that path runs.
                if (canCallGsm) setNegativeButton(R.string.phone_menu_gsm_call) { _, _ ->
                    skipNextDismiss = true
                    onSheetItemSelected(R.id.item_gsm)
                }
            }.showThemedYesNo()
    }

    private fun showSlowNetworkOptions(canCallGsm: Boolean) {
        // The no-GSM menu variant is used when canCallGsm is false.
        val menuRes = if (canCallGsm) R.menu.menu_call_method else R.menu.menu_call_method_no_gsm

        sheetDialog = com.cocosw.bottomsheet.BottomSheet.Builder(this, R.style.BottomSheet_StyleDialog)
            .title(R.string.connection_poor)
            .sheet(menuRes)
            .listener { _, which ->
                skipNextDismiss = true
                onSheetItemSelected(which)
            }.setOnDismissListener { finishOnDismiss() }
            .build()
        sheetDialog?.show()
    }

    private fun showGsmNumbersOptions() {
        // Marks the intent so that onCreate, if it runs again with this intent, goes straight to
        // this list.
        intent.putExtra(ARG_WILL_USE_GSM, true)

        AlertDialog.Builder(this)
            .setTitle(R.string.chat_make_call)
            .setItems(gsmPhoneTitles) { di, which ->
                di.dismiss()
                setResult(RESULT_OK)
                // Titles and numbers are paired by index, so both arrays must have the same order
                // and length.
                callPhoneByDevice(gsmPhoneNumbers[which])
                reportMetrica()
            }
            .setOnDismissListener { finish() }
            .showThemedYesNo()
    }

    override fun onDestroy() {
        // Dismisses the sheet so its window does not outlive the activity, without finishing on
        // that dismissal.
        skipNextDismiss = true
        sheetDialog?.dismiss()
        sheetDialog = null
        super.onDestroy()
    }

    /**
     * Maps the launch source to its GSM-call event; with no event passed, nothing is reported.
     */
    private fun reportMetrica() {
        when (metricaEvent) {
            Metrica.MetricaEvent.CONTACT -> {
                Metrica.reportEvent(Metrica.Events.GSM_CALL_CONTACT)
            }
            Metrica.MetricaEvent.CALL_HISTORY -> {
                Metrica.reportEvent(Metrica.Events.GSM_CALL_HISTORY)
            }
            Metrica.MetricaEvent.CALL_DETAILS -> {
                Metrica.reportEvent(Metrica.Events.GSM_CALL_DETAILS)
            }
            Metrica.MetricaEvent.DIALPAD -> {
                Metrica.reportEvent(Metrica.Events.GSM_CALL_DIALPAD)
            }
            null -> {}
        }
    }

    /**
     * which is a menu item ID from the sheet or item_gsm from the no-internet alert. Every branch
     * except the GSM list sets RESULT_OK and finishes.
     */
    private fun onSheetItemSelected(which: Int) {
        when (which) {
            R.id.item_callback -> {
                CallbackActivity.callback(this, number, metricaEvent)
            }
            R.id.item_gsm -> {
                // The GSM entry is only offered when canCallGsm was true, so here either the
                // number is GSM-callable or gsmPhoneNumbers is non-empty. With one alternative it
                // is dialled directly; with two or more the user picks from the list.
                if (canCallGsm(number)) {
                    callPhoneByDevice(number)
                    reportMetrica()
                } else {
                    if (gsmPhoneNumbers.size == 1) {
                        callPhoneByDevice(gsmPhoneNumbers[0])
                        reportMetrica()
                    } else {
                        showGsmNumbersOptions()
                        // Returns without finishing so the activity stays alive to host the list.
                        return
                    }
                }
            }
            R.id.item_sip -> CallService.makeCall(number)
        }
        setResult(RESULT_OK)
        finish()
    }

    private fun finishOnDismiss() {
        // Finishes unless a selection set the flag, then resets it so a later dismissal behaves
        // normally.
        if (!skipNextDismiss) {
            finish()
        }
        skipNextDismiss = false
    }

    companion object {
        private const val ARG_NUMBER = "arg1"
        private const val ARG_GSM_PHONE_TITLES = "arg2"
        private const val ARG_GSM_PHONE_NUMBERS = "arg3"
        private const val ARG_WILL_USE_GSM = "arg4"
        private const val ARG_METRICA = "arg5"

        /**
         * All fragment overloads funnel into the private call below; requestCode -1 means no
         * result is wanted.
         */
        fun call(fragment: FragmentWithResult, number: String, metricaEvent : Metrica.MetricaEvent?, requestCode: Int = -1) {
            call(requestCode, number, emptyList(), emptyList(), metricaEvent, fragment)
        }

        fun call(fragment: FragmentWithResult, number: String, metricaEvent : Metrica.MetricaEvent?) {
            call(-1, number, emptyList(), emptyList(), metricaEvent, fragment)
        }

        fun call(fragment: FragmentWithResult, number: String, gsmPhoneTitles: List<String>, gsmPhoneNumbers: List<String>, metricaEvent : Metrica.MetricaEvent?) {
            call(-1, number, gsmPhoneTitles, gsmPhoneNumbers, metricaEvent, fragment)
        }

        /**
         * Activity variant: passes no GSM alternatives and no Metrica event, and never asks for a
         * result.
         */
        fun call(activity: AppCompatActivity, number: String) {
            val connectivityMonitor = Injekt.get<ConnectivityMonitor>()

            val isConnected = connectivityMonitor.isConnected()
            val isConnectedSlow = isConnected && settings.appSettings.sip.checkConnectionType &&
                    connectivityMonitor.isConnectedSlow()

            // Same fast-connection test as onCreate: connected and not flagged slow calls over SIP
            // without showing any UI.
            if (isConnected && !isConnectedSlow) {
                CallService.makeCall(number)
            } else {
                val intent = Intent(activity, CallOptionsDialog::class.java)
                intent.putExtra(ARG_NUMBER, number)
                intent.putExtra(ARG_GSM_PHONE_TITLES, arrayOf<String>())
                intent.putExtra(ARG_GSM_PHONE_NUMBERS, arrayOf<String>())
                activity.startActivity(intent)
            }
        }

        private fun call(
            requestCode: Int, number: String,
            gsmPhoneTitles: List<String>, gsmPhoneNumbers: List<String>,
            metricaEvent : Metrica.MetricaEvent?,
            fragment: FragmentWithResult
        ) {
            // A fragment with no context is not attached, so the call is dropped silently.
            val context = fragment.context ?: return

            val connectivityMonitor = Injekt.get<ConnectivityMonitor>()

            val isConnected = connectivityMonitor.isConnected()
            val isConnectedSlow = isConnected && settings.appSettings.sip.checkConnectionType &&
                    connectivityMonitor.isConnectedSlow()

            if (isConnected && !isConnectedSlow) {
                CallService.makeCall(number)
            } else {
                val intent = Intent(context, CallOptionsDialog::class.java)
                intent.putExtra(ARG_NUMBER, number)
                intent.putExtra(ARG_GSM_PHONE_TITLES, gsmPhoneTitles.toTypedArray())
                intent.putExtra(ARG_GSM_PHONE_NUMBERS, gsmPhoneNumbers.toTypedArray())
                // Left out when null, so onCreate reads a null event and reportMetrica stays
                // silent.
                if (metricaEvent != null) {
                    intent.putExtra(ARG_METRICA, metricaEvent)
                }
                if (requestCode != -1) fragment.startActivityForResult2(intent, requestCode)
                else fragment.startActivity(intent)
            }
        }
    }
}
