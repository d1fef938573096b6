/*
 * Shows a three-item complaint menu for a chat message and opens a report screen carrying the
 * choice and the message details. getComplainInfo gathers the details from a Message, new_ stores
 * them as one string in the fragment arguments, and onCreateDialog reads that string back. Picking
 * an item reports a Metrica event, then passes the item text plus the stored string to
 * SendReportActivity.
 */
package com.pelmebex.talker.main.details.call

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelmebex.talker.R
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import ellevio.messenger.Message
import ellevio.serialization.jsonWithNulls
import ellevio.singletons.Clock
import ellevio.singletons.Metrica
import ellevio.ui.dialogs.SendReportActivity

class MessageComplainMenu : DialogFragment() {
    companion object {
        private const val ARG_INFO = "info"

        fun getComplainInfo(m: Message, text: String, chatName: String): MessageComplainInfo {
            // Both the message's stime and the current UTC time are turned into strings by
            // Clock.logTimeStamp, so the info holds only strings and simple values.
            return MessageComplainInfo(m.sid, m.localId, m.chatId, chatName, text, m.flags.outgoing, Clock.logTimeStamp(m.stime), Clock.logTimeStamp(Clock.utc()))
        }

        fun new_(info: MessageComplainInfo): DialogFragment {
            val menu = MessageComplainMenu()
            menu.arguments = Bundle().apply {
                // The stored text is a readable sid/localId header line followed by the JSON of
                // every field.
                putString(ARG_INFO, "sid: ${info.sid}, localId: ${info.localId}\n" + jsonWithNulls.encodeToString(info))
            }
            return menu
        }
    }

    @Serializable
    class MessageComplainInfo(val sid: Long?, val localId: String?, val chatId: String, val chatName: String, val text: String, val outgoing: Boolean, val stime: String, val ts: String)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        /**
         * Covers a fragment created without new_; info then falls back to "", so the report holds
         * only the item text.
         */
        if (arguments == null) arguments = Bundle()
        val args = requireArguments()
        val context = requireContext()
        val info = args.getString(ARG_INFO, "")

        /**
         * Each index gives the display order; the click handler maps back by resource id, so
         * reordering here keeps the events right, and the size must match the when branches.
         */
        val menu = IntArray(3) {
            when (it) {
                0 -> R.string.complain_message_nopush
                1 -> R.string.complain_message_missed
                2 -> R.string.complain_other
                else -> error("add menu items here as well")
            }
        }
        val menuStrings = menu.map { getString(it) }.toTypedArray()
        return AlertDialog.Builder(context)
            .setTitle(getString(R.string.complain_title))
            .setItems(menuStrings) { di, idx ->
                di.dismiss()
                val complain = when (menu[idx]) {
                    R.string.complain_message_missed -> Metrica.Events.COMPLAIN_MSG_MISSED
                    R.string.complain_message_nopush -> Metrica.Events.COMPLAIN_MSG_NOPUSH
                    else -> Metrica.Events.COMPLAIN_MSG_OTHER
                }
                Metrica.reportEvent(complain)
                // The chosen item's text prefixes the report, except for the generic "other" item
                val message = (if (complain != Metrica.Events.COMPLAIN_MSG_OTHER) menuStrings[idx] + "\n\n" else "\n\n") + info
                SendReportActivity.show(context, message)
            }
            .create()
    }
}
