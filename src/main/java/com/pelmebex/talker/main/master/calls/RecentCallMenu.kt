/*
 * Shows a bottom-sheet action menu for one phone number or call-history message and carries out
 * the chosen action. newInstance packs the message id, title, raw number, allowed item flags,
 * optional complaint data (as JSON) and an optional metrica event into fragment arguments, and
 * onCreateDialog reads them back. The sheet is inflated from a fixed menu resource, then each
 * entry is hidden unless its flag was passed and any runtime permission or number check also
 * passes. Clicks go straight to calling, clipboard or dialer helpers, or to a Listener implemented
 * by the parent fragment or the activity.
 */
package com.pelmebex.talker.main.master.calls

import android.app.Dialog
import android.os.Build
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.cocosw.bottomsheet.BottomSheet
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.call.CallbackActivity
import com.pelmebex.talker.settings.details.callPhoneByDevice

import kotlinx.serialization.encodeToString

import ellevio.config
import ellevio.config.BuildType
import ellevio.messenger.Calling
import ellevio.messenger.Profile
import ellevio.serialization.jsonWithNulls
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.singletons.Metrica.MetricaEvent
import ellevio.ui.dialogs.ComplainMenu
import ellevio.ui.dialogs.SendReportActivity.CallComplainInfo
import ellevio.utils.canCallGsm
import ellevio.utils.copyToClipboard
import ellevio.utils.getAsFormattedPhone
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.isPhoneForSmsOrFax
import ellevio.utils.toArrayList

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class RecentCallMenu : DialogFragment() {

    /**
     * Both are resolved from Injekt when the fragment is constructed: calling deletes history
     * messages, and profile supplies the chat and fax permissions checked once the sheet is built.
     */
    private val calling: Calling = Injekt.get()
    private val profile: Profile = Injekt.get()

    /**
     * Each value is a distinct single-bit int that travels through the Bundle as one element of an
     * integer list and is matched with contains, so values must stay unique and unchanged while
     * saved arguments may still hold them.
     */
    enum class MenuItemType(val value: Int) {
        CALLBACK(1 shl 0),
        GSM_CALL(1 shl 1),
        SEND_SMS(1 shl 2),
        SEND_FAX(1 shl 3),
        CREATE_CONTACT(1 shl 4),
        ADD_TO_CONTACT(1 shl 5),
        COPY(1 shl 6),
        DELETE(1 shl 7), MAKE_PRIMARY(1 shl 8),
        JOIN_CONFERENCE(1 shl 9),
        COMPLAIN(1 shl 11);

        companion object {
            /**
             * CALLBACK and COPY are always added, GSM_CALL only when the number can be dialled
             * over GSM, and SEND_SMS only when the number suits SMS/fax and hasChats is true; for
             * example, hasChats false gives [CALLBACK, GSM_CALL?, COPY].
             */
            fun buildMenu(number: String, hasChats: Boolean) = buildList {
                add(CALLBACK)
                if (number.canCallGsm()) {
                    add(GSM_CALL)
                }
                if (number.isPhoneForSmsOrFax()) {
                    if (hasChats) {
                        add(SEND_SMS)
                    }
                }
                add(COPY)
            }

            /**
             * Because visibility depends on contains, passing this list hides every entry in the
             * sheet.
             */
            val MENU_EMPTY = listOf<MenuItemType>()

            val MENU_COPY = listOf(
                CALLBACK,
                COPY,
            )
        }
    }

    /**
     * Every method defaults to doing nothing, so a host overrides only the actions it offers; the
     * host is looked up again on each click.
     */
    interface Listener {
        fun onChangePrimary(number: String) = Unit
        fun onSendFax(number: String) = Unit
        fun onSendSms(number: String) = Unit
        fun onRecentCallCreateNewContact(number: String) = Unit
        fun onRecentCallAddToExistingContact(number: String) = Unit
        fun onJoinToConference(msgId: Long) = Unit
    }

    companion object {
        /**
         * These keys are read only by onCreateDialog and written only by newInstance, so both must
         * change together.
         */
        private const val ARG_MSG_ID = "arg2"
        private const val ARG_TITLE = "arg3"
        private const val ARG_NUMBER = "arg5"
        private const val ARG_ITEMS = "arg6"
        private const val ARG_METRICA = "arg7"
        private const val ARG_COMPLAIN = "arg8"

        fun newInstance(
            msgId: Long,
            title: String,
            number: String,
            items: List<MenuItemType>,
            complainInfo: CallComplainInfo?,
            metricaEvent: MetricaEvent?,
        ) = RecentCallMenu().apply {
            arguments = Bundle().apply {
                putLong(ARG_MSG_ID, msgId)
                // The title is stored already formatted, while the number stays raw because
                // callback, GSM, SMS, fax and primary actions use it unformatted.
                putString(ARG_TITLE, title.getAsFormattedPhone())
                putString(ARG_NUMBER, number)
                // Without complaint data the key is absent, which onCreateDialog reads as an empty
                // string and so as no complaint.
                complainInfo?.let { putString(ARG_COMPLAIN, jsonWithNulls.encodeToString(it)) }
                // The enum constants are stored as their int values because a Bundle holds integer
                // lists, not enum lists.
                putIntegerArrayList(ARG_ITEMS, items.map { it.value }.toArrayList())
                metricaEvent?.let { putSerializable(ARG_METRICA, it) }
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // If there are no arguments, an empty bundle is used: msgId reads as 0, number as empty
        // and the item list as empty, so every entry is hidden.
        if (arguments == null) {
            arguments = Bundle()
        }
        val _arguments = arguments!!
        val context = requireActivity()
        val msgId = _arguments.getLong(ARG_MSG_ID)
        val number = _arguments.getString(ARG_NUMBER).orEmpty()
        val numberFormatted = number.getAsFormattedPhone()
        // An empty or missing title becomes null, so the builder receives null rather than an
        // empty string.
        val title = _arguments.getString(ARG_TITLE).takeIf { it.isNullOrEmpty().not() }
        // If decoding fails, the error is logged and the result is null, which both hides the
        // complain entry and turns its click into a no-op.
        val complainInfo: CallComplainInfo? = _arguments.getString(ARG_COMPLAIN, "").takeIf { it.isNotEmpty() }?.let {
            try {
                jsonWithNulls.decodeFromString<CallComplainInfo?>(it)
            } catch (e: Exception) {
                Log.w(CallComplainInfo::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
        }
        val items = _arguments.getIntegerArrayList(ARG_ITEMS).orEmpty()
        // The typed getSerializable exists only from API 33; older versions use the untyped call,
        // where a value of the wrong type is cast to null.
        val metricaEvent: MetricaEvent? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            _arguments.getSerializable(ARG_METRICA) as? MetricaEvent
        } else {
            _arguments.getSerializable(ARG_METRICA, MetricaEvent::class.java)
        }
        return BottomSheet.Builder(context, R.style.BottomSheet_StyleDialog)
            .title(title)
            .sheet(R.menu.menu_call_number)
            .listener { _, which ->
                val listener = parentFragment as? Listener ?: context as? Listener
                when (which) {
                    R.id.item_callback -> {
                        CallbackActivity.callback(context, number, metricaEvent)
                        // Calls are expected to always carry a metrica event
                        if (metricaEvent == null) {
                            Log.wtf("check", "callback metricaEvent is null" + "\n" + getCurrentStackTrace())
                        }
                    }
                    R.id.item_gsm -> {
                        context.callPhoneByDevice(number)
                        if (metricaEvent == null) {
                            Log.wtf("check", "callback metricaEvent is null" + "\n" + getCurrentStackTrace())
                        }
                        // The source screen selects which GSM metric to report; a null event
                        // reports nothing beyond the wtf log above.
                        when (metricaEvent) {
                            MetricaEvent.CALL_HISTORY -> Metrica.reportEvent(Metrica.Events.GSM_CALL_HISTORY)
                            MetricaEvent.CONTACT -> Metrica.reportEvent(Metrica.Events.GSM_CALL_CONTACT)
                            MetricaEvent.CALL_DETAILS -> Metrica.reportEvent(Metrica.Events.GSM_CALL_DETAILS)
                            MetricaEvent.DIALPAD -> Metrica.reportEvent(Metrica.Events.GSM_CALL_DIALPAD)
                            null -> Unit
                        }
                    }
                    R.id.item_sms -> listener?.onSendSms(number)
                    R.id.item_fax -> listener?.onSendFax(number)
                    R.id.item_create_contact -> listener?.onRecentCallCreateNewContact(numberFormatted)
                    R.id.item_edit_contact -> listener?.onRecentCallAddToExistingContact(numberFormatted)
                    R.id.item_copy -> context.copyToClipboard(numberFormatted, numberFormatted)
                    // Deletion goes straight through calling by message id and does not involve
                    // the listener.
                    R.id.item_delete -> calling.removeCallsHistoryMessage(msgId)
                    R.id.item_primary -> {
                        listener?.onChangePrimary(number)
                    }
                    R.id.item_join -> listener?.onJoinToConference(msgId)
                    R.id.item_complain -> {
                        if (complainInfo != null) {
                            complainInfo.let {
                                when (metricaEvent) {
                                    // History and contact screens count as recent-calls
                                    // complaints, while details and dialpad screens count as
                                    // call-details complaints.
                                    MetricaEvent.CALL_HISTORY, MetricaEvent.CONTACT -> Metrica.reportEvent(Metrica.Events.COMPLAIN_RECENTCALLS)
                                    MetricaEvent.CALL_DETAILS, MetricaEvent.DIALPAD -> Metrica.reportEvent(Metrica.Events.COMPLAIN_CALL_DETAILS)
                                    null -> Unit
                                }
                                ComplainMenu.showCallComplain(this@RecentCallMenu, it)
                            }
                        }
                    }
                }
            }
            .build().apply {
                // An entry is visible only when its flag was passed and its runtime checks pass;
                // for example, SEND_FAX in items still shows fax only if chatAccess, the useFax
                // toggle and faxSend are all true.
                val isChatsAllowed = profile.permissions.chatAccess
                menu.findItem(R.id.item_callback).isVisible = items.contains(MenuItemType.CALLBACK.value)
                // canCallGsm is checked again, so an item list not built by buildMenu cannot show
                // GSM for a number that is unsuitable.
                menu.findItem(R.id.item_gsm).isVisible = items.contains(MenuItemType.GSM_CALL.value) && number.canCallGsm()
                menu.findItem(R.id.item_sms).isVisible = isChatsAllowed && items.contains(MenuItemType.SEND_SMS.value)
                menu.findItem(R.id.item_fax).isVisible = isChatsAllowed && items.contains(MenuItemType.SEND_FAX.value) && config.serverToggles.useFax && profile.permissions.faxSend
                menu.findItem(R.id.item_create_contact).isVisible = items.contains(MenuItemType.CREATE_CONTACT.value)
                menu.findItem(R.id.item_edit_contact).isVisible = items.contains(MenuItemType.ADD_TO_CONTACT.value)
                menu.findItem(R.id.item_complain).isVisible = complainInfo != null && items.contains(MenuItemType.COMPLAIN.value)
                menu.findItem(R.id.item_copy).isVisible = items.contains(MenuItemType.COPY.value)
                menu.findItem(R.id.item_delete).isVisible = items.contains(MenuItemType.DELETE.value)
                menu.findItem(R.id.item_primary).isVisible = items.contains(MenuItemType.MAKE_PRIMARY.value)
                menu.findItem(R.id.item_join).isVisible = items.contains(MenuItemType.JOIN_CONFERENCE.value)
            }
    }
}
