/*
 * Shows a complaint menu for a call or a message and, when an option is picked, reports an
 * analytics event and opens the report screen. The companion factories store the complaint info as
 * JSON in the fragment arguments. The call factories first fill in the codec looked up through
 * CallsTechInfo. onCreateDialog decodes that JSON and chooses the option list from whichever info
 * is present. It then maps the tapped option back to an event and a prefilled comment.
 */
package ellevio.ui.dialogs

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.calls.SipCallModel

import kotlinx.serialization.encodeToString

import ellevio.config.BuildType
import ellevio.messenger.CallMessage
import ellevio.messenger.CallsTechInfo
import ellevio.serialization.getJsonWithNulls
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.utils.showWhenResumed

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ComplainMenu : DialogFragment() {
    companion object {
        /**
         * Argument keys. Each factory sets only one of them, and that choice decides whether the
         * menu lists call options or message options.
         */
        private const val ARG_CALL = "arg1"
        private const val ARG_MSG = "arg2"

        /**
         * The info is kept as JSON in the arguments, so it survives fragment recreation and is
         * decoded again in onCreateDialog.
         */
        private fun callComplain(info: SendReportActivity.CallComplainInfo): DialogFragment = ComplainMenu().apply {
            arguments = Bundle().apply { putString(ARG_CALL, getJsonWithNulls().encodeToString(info)) }
        }

        fun showCallComplain(fragment: Fragment, info: SendReportActivity.CallComplainInfo) {
            val callsTechInfo = Injekt.get<CallsTechInfo>()
            // The menu is built only inside the getCodec callback, so the stored call carries the
            // codec looked up for its contextId instead of the one it came with.
            callsTechInfo.getCodec(info.call.contextId) { codec ->
                callComplain(
                    info.copy(
                        call = info.call.copy(codec = codec)
                    )
                ).showWhenResumed(fragment.lifecycle, fragment.parentFragmentManager, tag = ComplainMenu::class.java.name)
            }
        }

        /**
         * Works like the fragment overload, but attaches the menu to the activity's support
         * fragment manager.
         */
        fun showCallComplain(activity: AppCompatActivity, info: SendReportActivity.CallComplainInfo) {
            val callsTechInfo = Injekt.get<CallsTechInfo>()
            callsTechInfo.getCodec(info.call.contextId) { codec ->
                callComplain(
                    info.copy(
                        call = info.call.copy(codec = codec)
                    )
                ).showWhenResumed(activity.lifecycle, activity.supportFragmentManager, tag = ComplainMenu::class.java.name)
            }
        }

        fun showCallComplain(fragment: Fragment, call: SipCallModel) {
            // Builds the complaint info from the raw call model first, then shows the menu in this
            // fragment's child fragment manager.
            val info = SendReportActivity.prepareComplainInfo(call)
            val callsTechInfo = Injekt.get<CallsTechInfo>()
            callsTechInfo.getCodec(info.call.contextId) { codec ->
                callComplain(
                    info.copy(
                        call = info.call.copy(codec = codec)
                    )
                ).showWhenResumed(fragment.lifecycle, fragment.childFragmentManager, tag = ComplainMenu::class.java.name)
            }
        }

        /**
         * Message complaints need no codec, so the menu is created and shown at once.
         */
        fun showMessageComplain(fragment: Fragment, info: SendReportActivity.MessageComplainInfo) {
            ComplainMenu().apply {
                arguments = Bundle().apply { putString(ARG_MSG, getJsonWithNulls().encodeToString(info)) }
            }.showWhenResumed(fragment.lifecycle, fragment.childFragmentManager, tag = ComplainMenu::class.java.name)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no arguments, an empty bundle is used, both infos end up null and the menu shows
        // only a title with no options.
        val args = arguments ?: Bundle().also { arguments = it }
        val context = requireContext()

        val callJson = args.getString(ARG_CALL, "")
        // Empty or unparsable JSON yields null. Parse errors are logged and otherwise ignored.
        val callInfo = if (!callJson.isNullOrEmpty()) {
            try {
                getJsonWithNulls().decodeFromString<SendReportActivity.CallComplainInfo?>(callJson)
            } catch (e: Exception) {
                Log.w(SendReportActivity.CallComplainInfo::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
        } else null

        val messageJson = args.getString(ARG_MSG, "")
        val messageInfo = if (!messageJson.isNullOrEmpty()) {
            try {
                getJsonWithNulls().decodeFromString<SendReportActivity.MessageComplainInfo?>(messageJson)
            } catch (e: Exception) {
                Log.w(SendReportActivity.MessageComplainInfo::class.java.name, e)
                BuildType.devFeatures.logs.showValidationExceptions
                null
            }
        } else null

        // A missed call gets 3 options, any other call gets 6 and a message gets 3. When both
        // infos are present, call info takes priority.
        val id = when {
            callInfo != null -> when {
                callInfo.call.callStatus == CallMessage.MangoCallState.MISSED.value -> arrayOf(R.string.complain_call_no_incoming, R.string.complain_call_cant_answer, R.string.complain_other)

                else -> arrayOf(R.string.complain_call_quality, R.string.complain_call_remote_not_hear, R.string.complain_call_local_not_hear, R.string.complain_call_noise, R.string.complain_call_intermit, R.string.complain_other)
            }

            messageInfo != null -> arrayOf(R.string.complain_message_nopush, R.string.complain_message_missed, R.string.complain_other)

            else -> arrayOf<Int>()
        }

        // Labels are resolved in the same order as id, so a tapped index selects both the resource
        // and its text.
        val stringArray = id.map { getString(it) }

        return AlertDialog.Builder(context)
            .setTitle(getString(R.string.complain_title))
            .setItems(stringArray.toTypedArray()) { dialog, index ->
                dialog.dismiss()

                // Example: for a missed call, index 1 is complain_call_cant_answer, which gives
                // COMPLAIN_CALL_CANT_ANSWER. complain_other reaches the else branch, which picks
                // the call or message variant depending on callInfo.
                val event = when (id[index]) {
                    R.string.complain_call_no_incoming -> Metrica.Events.COMPLAIN_CALL_NO_INCOMING
                    R.string.complain_call_cant_answer -> Metrica.Events.COMPLAIN_CALL_CANT_ANSWER
                    R.string.complain_call_quality -> Metrica.Events.COMPLAIN_CALL_QUALITY
                    R.string.complain_call_remote_not_hear -> Metrica.Events.COMPLAIN_CALL_REMOTE_NOT_HEAR
                    R.string.complain_call_local_not_hear -> Metrica.Events.COMPLAIN_CALL_LOCAL_NOT_HEAR
                    R.string.complain_call_noise -> Metrica.Events.COMPLAIN_CALL_NOISE
                    R.string.complain_call_intermit -> Metrica.Events.COMPLAIN_CALL_INTERMIT
                    R.string.complain_message_nopush -> Metrica.Events.COMPLAIN_MSG_NOPUSH
                    R.string.complain_message_missed -> Metrica.Events.COMPLAIN_MSG_MISSED
                    else -> if (callInfo != null) Metrica.Events.COMPLAIN_CALL_OTHER else Metrica.Events.COMPLAIN_MSG_OTHER
                }

                Metrica.reportEvent(event)

                // An "other" pick starts the comment blank. Any other pick prefills the chosen
                // label followed by two line breaks.
                val comment = if (event == Metrica.Events.COMPLAIN_CALL_OTHER || event == Metrica.Events.COMPLAIN_MSG_OTHER) "\n\n" else "${stringArray[index]}\n\n"

                if (callInfo != null) {
                    // errorText always receives the chosen label, even for "other", while the
                    // comment may be blank.
                    SendReportActivity.showCallComplain(context, comment, callInfo.copy(errorText = stringArray[index]))
                }

                // This is checked independently of callInfo. The factories set only one argument,
                // so only one report screen opens.
                if (messageInfo != null) {
                    SendReportActivity.showMessageComplain(context, comment, messageInfo)
                }
            }.create()
    }
}
