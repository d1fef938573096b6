/*
 * Asks the user to confirm adding a number to an ongoing call as a group call, from an activity
 * that hosts the prompt in a dialog fragment, and returns RESULT_OK only once the member is
 * reported added. The companion show method passes call id, number and optional name as extras,
 * and onCreate reads them, inflates v and shows AlertFragment with it. The confirm button starts
 * either a conversion of the call or a member add, recorded in conferenceRequest or memberRequest.
 * The MangoCalls listener, registered for the activity's lifetime, matches success and error
 * events against those fields.
 */
package com.pelmebex.talker.main.details.call

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.pelmebex.talker.R

import ellevio.errors.WebCallApiException
import ellevio.http.QueueEndpoint
import ellevio.mango.Calls.MangoCalls
import ellevio.mango.Calls.MangoCallsEndpoints
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.Call
import ellevio.singletons.Log
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.utils.ActivityWithResult
import ellevio.utils.createThemedYesNo
import ellevio.utils.takeIfNotEmpty

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class GroupCallInviteDialog : AppCompatActivity() {

    companion object {
        private const val ARG_CALLID = "arg1"
        private const val ARG_NUMBER = "arg2"
        private const val ARG_NAME = "arg3"

        /**
         * Requires activityWithResult to also be a Context, since it is cast to one to build the
         * intent; a null name is passed through, and the message then shows the number instead.
         */
        fun show(
            activityWithResult: ActivityWithResult, requestCode: Int, callId: String, number: String, name: String?
        ) {
            val intent = Intent(activityWithResult as Context, GroupCallInviteDialog::class.java)
                .putExtra(ARG_CALLID, callId)
                .putExtra(ARG_NUMBER, number)
                .putExtra(ARG_NAME, name)
            activityWithResult.startActivityForResult2(intent, requestCode)
        }
    }

    /**
     * Inflated in createView before AlertFragment is shown; the fragment uses it as its dialog
     * content, and animateGroupCall finds its buttons through it.
     */
    private var v: View? = null

    private val mangoCalls: MangoCalls = Injekt.get()

    private val activeCalls: ActiveCallStorage = Injekt.get()
    /**
     * Both default to empty when the extras are missing, and an empty number keeps the confirm
     * button from doing anything.
     */
    private var callId: String = ""
    private var number: String = ""
    /**
     * Command id returned when the call is converted to a conference; null while no conversion is
     * pending, and cleared again on success or error.
     */
    private var conferenceRequest: String? = null

    /**
     * True while a member add to an existing conference is pending.
     */
    private var memberRequest: Boolean = false

    /**
     * With true, the confirm button is hidden and the progress indicator takes its place, given
     * the button's current width so the row keeps its layout; with false, the activity simply
     * finishes.
     */
    private fun animateGroupCall(enable: Boolean) {
        if (enable) {
            val button2: View? = v?.findViewById(R.id.button2)
            val waitingProgress: View? = v?.findViewById(R.id.waitingProgress)
            if (button2 != null && waitingProgress != null) {
                val params: ViewGroup.LayoutParams = waitingProgress.layoutParams
                params.width = button2.width
                waitingProgress.layoutParams = params
                button2.visibility = View.GONE
                waitingProgress.visibility = View.VISIBLE
            }
        } else {
            finish()
        }
    }

    /**
     * Clears the pending conversion, finishes the activity and shows a service alert; the
     * numbers-limit error gets its own message, and null or any other error gets the generic one.
     */
    private fun showError(error: Throwable?) {
        conferenceRequest = null
        animateGroupCall(false)

        ServiceAlertDialog.show(
            this, if (error is WebCallApiException.GroupcallNumbersLimit) {
                R.string.groupcall_error_to_many_numbers
            } else R.string.groupcall_error
        )
    }

    /**
     * Dismissing or cancelling this dialog finishes the hosting activity, so the two always close
     * together.
     */
    class AlertFragment : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(requireContext())
                .setView((activity as GroupCallInviteDialog).v)
                .setOnDismissListener { activity?.finish() }.createThemedYesNo()
        }

        override fun onCancel(dialog: DialogInterface) {
            super.onCancel(dialog)
            activity?.finish()
        }
    }

    private val mangoCallsListener = object : MangoCalls.Listener {
        override fun onError(action: QueueEndpoint, error: Throwable) {
            // A conversion error counts only when its command id matches the request this screen
            // sent.
            if (action is MangoCallsEndpoints.ConvertToConference) {
                if (action.cmd_id == conferenceRequest) {
                    showError(error)
                }
            }
            if (action is MangoCallsEndpoints.AddConferenceMember) {
                // A member-add error counts when the call is already gone, or when both its
                // session and the normalized number match this request.
                val call = activeCalls.callById(callId)
                if (call == null || (call.sessionId == action.session_id && MangoCalls
                        .normalizeMember(number) == action.number)
                ) {
                    showError(error)
                }
            }
        }

        override fun onConferenceMemberAdded(groupCall: MangoCalls.GroupCall, member: String) {
            // Success is recognized by the conversion's command id or, for an add to an existing
            // conference, by the added member equalling this screen's normalized number; only then
            // is RESULT_OK set before finishing.
            if (conferenceRequest == groupCall.commandId ||
                (memberRequest && member == MangoCalls.normalizeMember(number))
            ) {
                conferenceRequest = null
                memberRequest = false
                setResult(Activity.RESULT_OK)
                animateGroupCall(false)
            }
        }

        override fun onConferenceUpdated(groupCall: MangoCalls.GroupCall) {}
        override fun onCallback(action: QueueEndpoint, commandId: String) {}
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that every exit other than a confirmed member add, such as cancelling, the
        // first button or an error, reports RESULT_CANCELED.
        setResult(RESULT_CANCELED)
        createView(intent.extras)
        // After a configuration change the fragment manager restores the existing AlertFragment,
        // so a new one is shown only when none is found under this tag.
        if (supportFragmentManager.findFragmentByTag("AlertFragment") == null) {
            AlertFragment().show(supportFragmentManager, "AlertFragment")
        }
        mangoCalls.addListener(mangoCallsListener)

    }

    override fun onDestroy() {
        mangoCalls.removeListener(mangoCallsListener)
        super.onDestroy()
    }


    private fun createView(extras: Bundle?) {
        callId = extras?.getString(ARG_CALLID) ?: ""
        number = extras?.getString(ARG_NUMBER) ?: ""
        val name: String? = extras
            ?.getString(ARG_NAME)
            ?.takeIfNotEmpty()

        v = layoutInflater.inflate(R.layout.dialog_groupcall_invite, null)

        v?.findViewById<TextView>(R.id.message)
            ?.apply { this.text = getString(R.string.groupcall_add_member, name ?: number) }

        v?.findViewById<Button?>(R.id.button1)
            ?.setOnClickListener {
                finish()
            }

        // Acts only when a number was passed and the call still exists and has not ended;
        // otherwise the press is ignored and the dialog stays open.
        v?.findViewById<Button?>(R.id.button2)
            ?.setOnClickListener {
                val call = activeCalls.callById(callId)
                if (number.isNotEmpty() && call != null && !call.isEnded()) {
                    onJoinToConference(call, number)
                }
            }
    }

    private fun onJoinToConference(call: Call, number: String) {
        Log.d(
            "GroupCallInviteDialog", "#addCallMember sessionId: ${call.sessionId} [ sip_switch_id: ${call
                .switchId}, sip_context_id: ${call.contextId} ]"
        )
        val mangoCalls: MangoCalls = Injekt.get()
        // With a parseable conference id, the member is added to the existing conference and
        // the member-added callback for this number is awaited. Otherwise the call is converted
        // and the returned command id is awaited. A null result fails immediately.
        val conferenceId = call.conferenceId?.toLongOrNull()
        if (conferenceId != null) {
            mangoCalls.addCallMember(
                call.sessionId, conferenceId, number
            )
            // Only this branch sets the flag, so for an existing conference, success is matched by
            // number rather than by command id.
            memberRequest = true
            animateGroupCall(true)
        } else {
            conferenceRequest = mangoCalls.addCallMember(
                call.callId, call.xcommCallId, call.sessionId, number
            )?.commandId
            if (conferenceRequest == null) {
                showError(null)
            } else {
                animateGroupCall(true)
            }
        }

    }
}
