/*
 * Builds a complaint menu for a call and turns the chosen complaint into a metrics event and a
 * prefilled problem report. Two getComplainInfo overloads reduce either a call view model or a
 * call message to the same serializable record, filling gaps with "-" or -1. new_ stores that
 * record as text in the fragment arguments, along with a missed-call flag. onCreateDialog reads
 * both back, picks the option list from the flag, and appends the stored text to the report.
 * Without new_, the dialog still opens, showing the non-missed list and an empty details part.
 */
package com.pelmebex.talker.main.details.call

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.calls.CallViewModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import ellevio.messenger.CallMessage
import ellevio.serialization.jsonWithNulls
import ellevio.singletons.Clock
import ellevio.singletons.Metrica
import ellevio.ui.dialogs.SendReportActivity

class CallComplainMenu : DialogFragment() {
    companion object {
        /**
         * Keeping the data in the fragment arguments lets it survive the fragment being recreated;
         * the flag is true only when the status string equals the MISSED state's value.
         */
        fun new_(info: CallComplainInfo): DialogFragment {
            return CallComplainMenu().also {
                it.arguments = Bundle().apply {
                    putBoolean(
                        ARG_MISSED,
                        info.callStatus == CallMessage.MangoCallState.MISSED.value
                    )
                    // The stored text is a "context-id:" line followed by the JSON of the whole
                    // record, and it becomes the tail of the report body.
                    putString(
                        ARG_INFO,
                        "context-id: ${info.contextId}\n" +
                                jsonWithNulls.encodeToString(info)
                    )
                }
            }
        }

        /**
         * remoteCallId is always -1 here; sessionId and internalCid become "-" when null, while
         * the other fields are copied unchanged.
         */
        fun getComplainInfo(call: CallViewModel): CallComplainInfo {
            return CallComplainInfo(
                contextId = call.contextId,
                callType = call.callType.toString(),
                callStatus = call.state.value,
                isIncoming = !call.outgoing,
                remoteParty = call.displayNumberP2P,
                startTime = Clock.logTimeStamp(call.time),
                callId = call.myCallId,
                remoteCallId = -1,
                sessionId = call.sessionId ?: "-",
                conferenceId = call.audioConferenceId,
                internalCid = call.videoInternalCid ?: "-",
                answeredBy = call.answeredInfo,
            )
        }

        /**
         * Each nullable message field is given a fallback: -1 for numbers and "-" for strings.
         */
        fun getComplainInfo(call: CallMessage): CallComplainInfo {
            return CallComplainInfo(
                contextId = call.data.contextId ?: -1,
                callType = call.data.callType.toString(),
                callStatus = call.currentState.value,
                isIncoming = !call.data.outgoing,
                remoteParty = call.data.remoteNumberP2P ?: "-",
                startTime = Clock.logTimeStamp(call.stime),
                callId = call.data.myCallId ?: -1,
                remoteCallId = -1,
                sessionId = call.data.sessionId ?: "-",
                conferenceId = call.data.audioConferenceId ?: -1,
                internalCid = call.data.videoInternalCid ?: "-",
                answeredBy =
                "${call.data.answeredByAccount ?: "-"}" +
                        "/${call.data.answeredByDevice ?: "-"}",
            )
        }

        private const val ARG_MISSED = "missed"
        private const val ARG_INFO = "info"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Creating an empty Bundle keeps requireArguments from throwing; the flag then reads false
        // and the info reads "".
        if (arguments == null) {
            arguments = Bundle()
        }

        val args = requireArguments()
        val context = requireContext()
        val isMissedCall = args.getBoolean(ARG_MISSED, false)
        val info = args.getString(ARG_INFO, "")

        // A missed call offers three options and any other call six, with the "other" option last
        // in both.
        val titles =
            if (isMissedCall)
                arrayOf(
                    R.string.complain_call_no_incoming,
                    R.string.complain_call_cant_answer,
                    R.string.complain_other
                )
            else
                arrayOf(
                    R.string.complain_call_quality,
                    R.string.complain_call_remote_not_hear,
                    R.string.complain_call_local_not_hear,
                    R.string.complain_call_noise,
                    R.string.complain_call_intermit,
                    R.string.complain_other
                )
        val items = titles.map { getString(it) }
        return AlertDialog.Builder(context).setTitle(getString(R.string.complain_title))
            .setItems(items.toTypedArray()) { dialog, item ->
                dialog.dismiss()
                // The event is chosen by resource ID rather than by position, because the same
                // position means different options in the two lists.
                val event = when (titles[item]) {
                    R.string.complain_call_no_incoming -> Metrica.Events.COMPLAIN_CALL_NO_INCOMING
                    R.string.complain_call_cant_answer -> Metrica.Events.COMPLAIN_CALL_CANT_ANSWER
                    R.string.complain_call_remote_not_hear -> Metrica.Events.COMPLAIN_CALL_REMOTE_NOT_HEAR
                    R.string.complain_call_local_not_hear -> Metrica.Events.COMPLAIN_CALL_LOCAL_NOT_HEAR
                    R.string.complain_call_intermit -> Metrica.Events.COMPLAIN_CALL_INTERMIT
                    R.string.complain_call_noise -> Metrica.Events.COMPLAIN_CALL_NOISE
                    R.string.complain_call_quality -> Metrica.Events.COMPLAIN_CALL_QUALITY

                    else -> Metrica.Events.COMPLAIN_CALL_OTHER
                }

                Metrica.reportEvent(event)

                // For example, choosing the noise option gives its label, two newlines, then the
                // stored details; "other" gives only the two newlines, leaving the user to
                // describe the problem.
                val body =
                    if (event != Metrica.Events.COMPLAIN_CALL_OTHER)
                        "${items[item]}\n\n"
                    else "\n\n"
                SendReportActivity.show(context, body + info)
            }.create()
    }

    /**
     * kotlinx.serialization encodes these fields in declaration order, so that order is the order
     * seen in the report text.
     */
    @Serializable
    class CallComplainInfo(
        val contextId: Long,
        val callType: String,
        val callStatus: String,
        val isIncoming: Boolean,
        val remoteParty: String,
        val startTime: String,
        val callId: Long,
        val remoteCallId: Long,
        val sessionId: String,
        val conferenceId: Long,
        val internalCid: String,
        val answeredBy: String,
    )
}
