/*
 * Shows the caller of the storage's first incoming call, or else its current call, and sends
 * answer, decline and the extra buttons to CallService, the notification center and the host
 * activity when it implements CallActivityViewModel. updateUiState redraws everything from the
 * call storage and the aggregated book. It runs after the view is created, on resume, and on call
 * status, reorder and contact change events. Those listeners are registered only between onResume
 * and onPause. The view binding and at most one avatar binding are held from onCreateView until
 * onDestroyView.
 */
package com.pelmebex.talker.main.details.call

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.pelmebex.talker.CallService
import com.pelmebex.talker.databinding.FragmentCallIncomingBinding

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.Call
import ellevio.notifications.notificationCenter
import ellevio.singletons.Clock
import ellevio.ui.avatar.MaterialAvatar
import ellevio.ui.elements.CallAnswerDeclineWidget

/**
 * The incoming call screen of CallActivity: who calls, answer or decline, and the actions offered
 * before answering (decline with a message, remind me later, hide the screen, call quality).
 */
class IncomingCallFragment : Fragment(), CallActivityFragment {

    companion object {
        /** The delay of the reminder that the remind-me button sets. */
        private const val REMIND_ME_MINUTES = 15
    }

    /**
     * Set to null in onDestroyView so the fragment keeps no views after they are destroyed.
     */
    private var _fragmentView: FragmentCallIncomingBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView.
     */
    private val fragmentView get() = _fragmentView!!

    private val aggregatedBook = Injekt.get<AggregatedBook>()
    private val avatars = Injekt.get<Avatars>()
    private val activeCalls = Injekt.get<ActiveCallStorage>()

    /**
     * Null when the host activity does not implement CallActivityViewModel; the click handlers
     * then skip only the steps that need it.
     */
    private val viewModel get() = activity as? CallActivityViewModel

    /** The incoming call shown; the first incoming call, else the current one. */
    private val call: Call?
        get() = activeCalls.firstIncoming ?: activeCalls.current

    /** When this screen was first shown, for the hide report. */
    private val appeared = Clock.utc()

    // id of the current avatar binding, -1 if none
    private var avatarBinding: Long = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _fragmentView = FragmentCallIncomingBinding.inflate(inflater, container, false)
        return fragmentView.root
    }

    override fun onDestroyView() {
        unbindContactAvatar()
        _fragmentView = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fragmentView.callAcceptDecline.listener = object : CallAnswerDeclineWidget.Listener {
            override fun onAnswered() {
                // call is a getter, so each tap reads the storage again rather than using the call
                // that was last drawn.
                val call = call ?: return
                // The service call is posted, so it runs after this listener returns.
                fragmentView.callAcceptDecline.post { CallService.answer(call.callId) }
            }

            override fun onDeclined() {
                val call = call ?: return
                fragmentView.callAcceptDecline.post { CallService.endCall(call.callId) }
            }
        }
        fragmentView.declineWithMessage.setOnClickListener {
            val call = call ?: return@setOnClickListener
            // The call ends before the chat opens; the captured call object is still passed to
            // openChat after it has ended.
            CallService.endCall(call.callId)
            viewModel?.openChat(call)
        }
        fragmentView.remindMeButton.setOnClickListener {
            val call = call ?: return@setOnClickListener
            // The reminder uses the contact's name, or the default contact built from the number
            // when the book has no match.
            val contact = contactOf(call)
            notificationCenter.remindMeNotifications.remindMe(
                call.remoteContact.number, contact.name.toString(), REMIND_ME_MINUTES)
            CallService.endCall(call.callId)
        }
        fragmentView.hideButton.setOnClickListener {
            val call = call ?: return@setOnClickListener
            // Reports the time kept in appeared, which is set when the fragment object is built,
            // together with the source tag "button".
            viewModel?.reportHideIncomingCall(call.callId, appeared, "button")
            // Only the task is sent to the back; nothing here ends the call.
            activity?.moveTaskToBack(true)
        }
        fragmentView.qualityButton.setOnClickListener {
            call?.let { viewModel?.showQuality(it) }
        }
        // The hold button never shows on this screen.
        fragmentView.holdButton.isVisible = false

        updateUiState()
    }

    override fun onResume() {
        super.onResume()
        // Events that arrive while paused are not received, so updateUiState runs here to catch up
        // on changes made in the meantime.
        activeCalls.addListener(callsEventsHandler)
        aggregatedBook.addListener(aggregatedBookListener)
        updateUiState()
    }

    override fun onPause() {
        // Removes the listeners in the reverse order of onResume.
        aggregatedBook.removeListener(aggregatedBookListener)
        activeCalls.removeListener(callsEventsHandler)
        super.onPause()
    }

    private val callsEventsHandler = object : ActiveCallStorage.Listener {
        override fun onCallCreated(call: Call, requestId: Int?) {}
        override fun onCallStatusChanged(old: Call, new: Call) = updateUiState()
        override fun onCallDurationChanged(call: Call) {}
        override fun onCallsReordered() = updateUiState()
        override fun onCallEnded(callId: String, notificationId: String) {}
    }

    private val aggregatedBookListener = object : AggregatedBook.Listener {
        override fun onContactChanged(normalizedNumber: String, contact: AggregatedContact?) {
            updateUiState()
        }
    }

    private fun contactOf(call: Call): AggregatedContact {
        // The default contact built from the number serves as the fallback passed to find and is
        // also returned when find gives null; a contextId that is not numeric becomes null.
        val byNumber = AggregatedContact.defaultBy(call.remoteContact.number)
        return aggregatedBook.find(call.remoteContact.number, call.contextId.toLongOrNull(), byNumber, false) ?: byNumber
    }

    override fun updateUiState() {
        // updateUiState overrides CallActivityFragment and can be called when no view exists, so
        // it returns early in that case.
        val view = _fragmentView ?: return
        val call = call
        // With no call or an ended call, only the answer widget is disabled.
        if (call == null || call.isEnded()) {
            view.callAcceptDecline.isEnabled = false
            return
        }
        view.callAcceptDecline.apply {
            isEnabled = true
            // Only a ringing incoming call can be answered.
            declineOnlyMode = !call.isRingingIncoming()
        }
        view.callStatus.text = call.statusDescription()

        val contact = contactOf(call)
        view.contactName.text = contact.name.toString()
        view.contactNumber.text = call.remoteContact.formattedNumber
        // The texts are compared as strings because they are CharSequences; when the name equals
        // the formatted number, the value is shown only once.
        view.contactNumber.isVisible = view.contactName.text.toString() != view.contactNumber.text.toString()
        view.contactCompany.text = contact.company?.name ?: ""
        view.contactDepartment.text = contact.company?.department ?: ""
        view.contactPosition.text = contact.company?.position ?: ""
        // A missing company, department or position became "" above, so these fields are hidden.
        view.contactCompany.isVisible = !view.contactCompany.text.isNullOrEmpty()
        view.contactDepartment.isVisible = !view.contactDepartment.text.isNullOrEmpty()
        view.contactPosition.isVisible = !view.contactPosition.text.isNullOrEmpty()

        // Each update rebinds the avatar, and bindContactAvatar first releases the previous
        // binding.
        bindContactAvatar(contact)
    }

    private fun bindContactAvatar(contact: AggregatedContact) {
        // At most one avatar binding is held at a time.
        unbindContactAvatar()
        val color = MaterialAvatar.colorForAccount(contact.account)
        val letters = MaterialAvatar.lettersForName(contact.name)
        // The view gets the letters and color placeholder before it is passed to the binding.
        avatarBinding = avatars.bindAvatarToView(contact.account, AvatarType.CONTACT, AvatarSize.LARGEST,
            fragmentView.contactAvatar.apply {
                configureDefaultAvatar(letters, color)
            }, contact.avatar, contact.name)
    }

    private fun unbindContactAvatar() {
        // -1 marks that no binding is held, so repeated calls, as from onDestroyView after a
        // rebind, do nothing.
        if (avatarBinding != -1L) {
            avatars.unbindAvatar(avatarBinding)
            avatarBinding = -1
        }
    }
}
