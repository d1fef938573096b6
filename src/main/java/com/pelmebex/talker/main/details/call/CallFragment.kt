/*
 * Drives the in-call screen: it shows the current call's contact, status, connection quality and
 * control buttons, a list of the other calls when there are several, and a numpad for sending
 * digits. Data comes from injected singletons, mainly ActiveCallStorage, AggregatedBook, Profile,
 * ConnectionQuality, AudioMediator and MangoCalls. Their listeners all funnel into
 * reloadActiveCalls or updateUiState, which redraw the panels from activeCalls.current. Store
 * listeners are registered in onResume and removed in onPause, while the MangoCalls listener lives
 * from onCreate to onDestroy. Button actions go to CallService, and contact pickers return through
 * onActivityResult2 with request codes from the companion object.
 */
package com.pelmebex.talker.main.details.call

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cocosw.bottomsheet.BottomSheet
import com.pelmebex.talker.CallService
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentCallBinding
import com.pelmebex.talker.pick.PickContactGroupcallActivity
import com.pelmebex.talker.pick.PickContactTransferActivity
import com.pelmebex.talker.pick.PickUserNumber
import com.pelmebex.talker.settings.details.getChatIdByPhoneNumber
import com.pelmebex.talker.settings.details.openChatForSms

import kotlin.math.max
import kotlin.math.min

import ellevio.audio2.AudioMediator
import ellevio.audio2.AudioUiHelper
import ellevio.audio2.devices.AudioDevices.AudioDevice
import ellevio.classes.ConnectionQuality
import ellevio.http.QueueEndpoint
import ellevio.mango.Calls.MangoCalls
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.AggregatedContact.AggregatedNumber
import ellevio.messenger.AggregatedContact.AggregatedNumberType
import ellevio.messenger.AggregatedContact.AggregatedType
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.Call
import ellevio.messenger.CallRecordingStatus
import ellevio.messenger.CallStates
import ellevio.messenger.Chatting
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.Profile
import ellevio.messenger.RosterStorage
import ellevio.messenger.VcardStorage
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.elements.NumpadAdapter
import ellevio.ui.elements.spans.VerticalImageSpan
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.ui.helpers.item
import ellevio.utils.FragmentWithResult
import ellevio.utils.TAG
import ellevio.utils.appendSpanned
import ellevio.utils.asNormalizedPhone
import ellevio.utils.createThemedYesNo
import ellevio.utils.dismissKeyguard
import ellevio.utils.dpToPx
import ellevio.utils.getAsFormattedPhone
import ellevio.utils.getDisplaySizePixels
import ellevio.utils.getFindPhone
import ellevio.utils.isPhoneForSmsOrFax
import ellevio.utils.isSipNumber
import ellevio.utils.removePhonePrefix
import ellevio.utils.setOnClickOnceListener
import ellevio.utils.somethingToDisplayNumber
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.uiHandler

import uy.kohesive.injekt.injekt
import uy.kohesive.injekt.api.get

class CallFragment :
        FragmentWithResult(),
        CallActivityFragment {

    companion object {
        /**
         * Request codes passed to the picker activities and matched in onActivityResult2;
         * SELECT_PHONE_FOR_INVITE is sent by showMore, and onActivityResult2 has no branch for it.
         */
        private const val SELECT_PHONE_FOR_TRANSFER = 1
        private const val SELECT_PHONE_FOR_INVITE = 2
        private const val SELECT_PHONE_FOR_FLIP = 3
    }

    private val audioMediator = injekt.get<AudioMediator>()
    private val aggregatedBook = injekt.get<AggregatedBook>()
    private val avatars = injekt.get<Avatars>()
    private val mangoCallApi = injekt.get<MangoCalls>()
    private val quality = injekt.get<ConnectionQuality>()
    private val activeCalls = injekt.get<ActiveCallStorage>()
    private val profile = injekt.get<Profile>()

    /**
     * Digits typed on the numpad, keyed by callId, so the input line shows the right digits again
     * after switching between calls.
     */
    private val numpadNumbersById = mutableMapOf<String, String>()
    /**
     * Handle from avatars.bindAvatarWithListener for the big single-call avatar; -1 means nothing
     * is bound, and unbindSingleModeAvatar resets it to -1.
     */
    private var avatarBinding = - 1L
    /**
     * Fallback image used by the avatar callbacks and by unbindSingleModeAvatar(true);
     * bindSingleModeAvatar switches it to the conference image for rooms.
     */
    private var defaultAvatarResId = R.drawable.empty_avatar_128

    /**
     * Local copy of activeCalls.items(), refreshed by reloadActiveCalls and patched in place by
     * handleCallStatusChange; the adapter shows every entry except index 0.
     */
    private val callsList = mutableListOf<Call>()
    /**
     * Set when the user picks a transfer type in the dialog and read later in transferCallTo, once
     * the picker result arrives through onActivityResult2.
     */
    private var willBlindTransfer = false

    /**
     * Non-null accessor that throws between onDestroyView and the next onCreateView; callbacks
     * that can fire without a view use _fragmentView with safe calls.
     */
    private val fragmentView get() = _fragmentView!!
    private var _fragmentView: FragmentCallBinding? = null

    /**
     * The hosting activity when it implements CallActivityViewModel, otherwise null, so room
     * lookups and chat or quality actions silently do nothing.
     */
    private val viewModel get() = activity as? CallActivityViewModel
    private val activeCall get() = activeCalls.current
    private val hasMultipleCalls get() = activeCalls.count > 1
    /**
     * Numpad visibility is stored in the visibility of keypadHideButton itself, and every write
     * relays out the panels through updatePanels.
     */
    private var isNumpadVisible: Boolean
        get() = fragmentView.keypadHideButton.isVisible
        set(value) {
            fragmentView.keypadHideButton.isVisible = value
            updatePanels()
        }
    /**
     * Whether the connection monitor reports a network; it hides the quality icon and call status
     * and shows the waiting indicator while false.
     */
    private var qualityStateConnected = true
    private var primaryCallViewHolder: CallListItemViewHolder? = null

    /**
     * Number of rows the list adapter was last told about; updateMulticallState diffs the new size
     * against it to send insert and remove notifications.
     */
    private var callsListCurrentCount = 0

    private val aggregatedBookListener = AggregatedBook.Listener { _, _ -> updateUiState() }

    /**
     * Structural changes (created, ended, reordered) reload the whole list, a status change
     * patches one entry, and a duration tick only redraws.
     */
    private val callsEventsHandler = object : ActiveCallStorage.Listener {
        override fun onCallCreated(call: Call, requestId: Int?) {
            reloadActiveCalls()
        }
        override fun onCallEnded(callId: String, notificationId: String) {
            reloadActiveCalls()
        }
        override fun onCallsReordered() {
            reloadActiveCalls()
        }
        override fun onCallStatusChanged(old: Call, call: Call) {
            handleCallStatusChange(old, call)
        }
        override fun onCallDurationChanged(call: Call) {
            updateUiState()
        }
    }

    private val profileListener = object : Profile.Listener {
        override fun onUserPermissionsChanged() {
            updateUiState()
        }
    }

    private val qualityListener = object : ConnectionQuality.Listener {
        override fun onConnectionStateChanged(connected: Boolean) {
            qualityStateConnected = connected
            updateStatusPanel()
        }
        // Ping statistics only drive the icon while the current call is not yet connected; once it
        // is connected the per-call statistics below take over.
        override fun onQualityUpdated(stat: ConnectionQuality.PingStat) {
            val call = activeCall ?: return
            if (call.status.state != CallStates.CONNECTED) {
                fragmentView.qualityButton.setImageResource(stat.qualityIconResourceId)
            }
        }
        // Per-call statistics update the icon only for the call on screen and only while it is
        // connected, matching the choice made in updateStatusPanel.
        override fun onQualityUpdated(callId: String, stat: ConnectionQuality.CallStat) {
            val call = activeCall ?: return
            if (call.callId == callId && call.status.state == CallStates.CONNECTED) {
                fragmentView.qualityButton.setImageResource(stat.qualityIconResourceId)
            }
        }
    }

    private val mangoCallApiListener = object : MangoCalls.Listener {
        override fun onCallback(action: QueueEndpoint, commandId: String) {
        }
        // Any failed MangoCalls action is reported with the flip error text.
        override fun onError(action: QueueEndpoint, error: Throwable) {
            val s = requireContext().getText(R.string.flip_error).toString()
            ServiceAlertDialog.show(requireContext(), s)
        }

        // For a SIP address the generic hint is shown; for a phone number the hint includes it
        // formatted for display.
        override fun onFlipSuccess(number: String) {
            val s = if (number.removePhonePrefix().isSipNumber()) {
                requireContext().getText(R.string.flip_hint).toString()
            } else {
                requireContext().getString(R.string.flip_hint_number, number.getAsFormattedPhone())
            }
            ServiceAlertDialog.show(requireContext(), s)
        }

        override fun onConferenceMemberAdded(groupCall: MangoCalls.GroupCall, member: String) {
        }

        override fun onConferenceUpdated(groupCall: MangoCalls.GroupCall) {
        }
    }

    private val audioMediatorListener = object : AudioMediator.Listener {
        override fun onActiveDeviceChanged(device: AudioDevice) {
            updateSoundButton(device)
        }
        override fun onDeviceListChanged(devices: List<AudioDevice>) {
            updateSoundButton(audioMediator.devices.active)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding is kept in _fragmentView until onDestroyView clears it; insets are applied
        // to top and bottom of the root.
        return FragmentCallBinding.inflate(inflater, container, false).also {
            it.root.adjustSystemInsets(top = true, bottom = true)
            _fragmentView = it
        }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val c = activity ?: return

        // A holder from a previous view is detached first so its avatar binding is released before
        // a new holder is made for the new primary call view.
        primaryCallViewHolder?.detach()
        primaryCallViewHolder = CallListItemViewHolder(fragmentView.primaryCallView.root, true)

        // Secondary calls list: children are recycled when detached, item animations are off, and
        // the adapter reads straight from callsList.
        fragmentView.callsListView.apply {
            setLayoutManager(
                LinearLayoutManager(c).apply { setRecycleChildrenOnDetach(true) }
            )
            setItemAnimator(null)
            setAdapter(CallListAdapter())
        }

        configureKeyListeners()
        configureNumpad()
    }

    override fun onDestroyView() {
        // Passing false releases the avatar binding without touching the image, since the view is
        // about to go away.
        unbindSingleModeAvatar(false)
        _fragmentView = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        aggregatedBook.addListener(aggregatedBookListener)
        activeCalls.addListener(callsEventsHandler)
        profile.addListener(profileListener)
        // Reloading before the quality listener and connection state are set means the first
        // redraw may use the previous connection state; configureUi below redraws again with the
        // fresh one.
        reloadActiveCalls()
        quality.addListener(qualityListener)
        qualityStateConnected = injekt.get<ConnectivityMonitor>().isConnected()
        audioMediator.addListener(audioMediatorListener)
        updateSoundButton(audioMediator.devices.active)

        configureUi()
    }

    override fun onPause() {
        super.onPause()

        audioMediator.removeListener(audioMediatorListener)
        profile.removeListener(profileListener)
        activeCalls.removeListener(callsEventsHandler)
        quality.removeListener(qualityListener)
        aggregatedBook.removeListener(aggregatedBookListener)
        // The avatar binding is dropped while paused; updateUiState after onResume binds it again
        // through updateSingleCallState.
        unbindSingleModeAvatar(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mangoCallApi.addListener(mangoCallApiListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        mangoCallApi.removeListener(mangoCallApiListener)
        // The primary holder releases its avatar binding when the view is recreated and, finally,
        // here.
        primaryCallViewHolder?.detach()
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        // Flip result: the picker returns the call id in "arg1" and the chosen number in "res1";
        // the call must still exist and have a session id, otherwise the result is dropped.
        if (requestCode == SELECT_PHONE_FOR_FLIP) {
            if (resultCode != Activity.RESULT_OK || data == null) return
            val callId = data.getStringExtra("arg1") ?: return
            val number = data.getStringExtra("res1") ?: return
            val call = activeCalls.callById(callId) ?: return
            val sessionId = call.sessionId ?: return
            // The call is marked ignored in CallService before the flip request is sent to the
            // MangoCalls API.
            CallService.ignoreCall(call.contextId)
            mangoCallApi.transferFlip(sessionId, number)
        } else if (requestCode == SELECT_PHONE_FOR_TRANSFER) {
            if (resultCode != Activity.RESULT_OK || data == null) return
            val callId = data.getStringExtra("arg1") ?: return
            // a contact's number comes back as shown ("+7 999 000-00-02"); the SIP address takes its digits
            val number = data.getStringExtra("res2")?.asNormalizedPhone ?: return
            transferCallTo(callId, number)
        }
    }

    private fun configureUi() {
        updatePanels()
        updateUiState()
    }

    /**
     * Exactly one of numpad and in-call buttons is shown; the contact panel appears only for one
     * call and the multicall panel only for several, both hidden under the numpad.
     */
    private fun updatePanels() {
        if (isNumpadVisible) {
            fragmentView.numpadFragment.isVisible = true
            fragmentView.keypadButton.isVisible = false
            fragmentView.inCallButtons.isVisible = false
        } else {
            fragmentView.numpadFragment.isVisible = false
            fragmentView.keypadButton.isVisible = true
            fragmentView.inCallButtons.isVisible = true
        }
        fragmentView.contactInfoPanel.isVisible = !isNumpadVisible && !hasMultipleCalls
        fragmentView.multicallPanel.isVisible = !isNumpadVisible && hasMultipleCalls
    }

    /**
     * Main redraw: the top area is chosen by call count, then status, buttons and the pincode
     * check run; does nothing when detached from an activity.
     */
    override fun updateUiState() {
        activity ?: return

        if (hasMultipleCalls) updateMulticallState()
        else updateSingleCallState()

        updateStatusPanel()
        updateCallButtons()
        checkPincodeRequired()
    }

    private fun updateStatusPanel() {
        val call = activeCall
        // With no current call the status area is hidden and the record button goes back to its
        // idle label.
        if (call == null) {
            fragmentView.connectionWaiting.isVisible = false
            fragmentView.qualityButton.isVisible = false
            fragmentView.callStatus.isVisible = false
            fragmentView.callRecordButton.setText(R.string.call_record_record)
            return
        }

        fragmentView.connectionWaiting.isVisible = !qualityStateConnected

        // A connected call shows its own call quality history, otherwise the general connection
        // history; the last sample wins, and with no samples the average icon is used.
        val qualityList = if (call.status.state == CallStates.CONNECTED) {
            quality.getCallQuality(call.callId)
        } else {
            quality.getConnectionQuality()
        }
        val quality = qualityList?.lastOrNull()

        val qualityIcon = quality?.qualityIconResourceId ?: R.drawable.icon_connection_average
        fragmentView.qualityButton.setImageResource(qualityIcon)
        fragmentView.qualityButton.isVisible = qualityStateConnected

        // While recording on a connected call the record button shows the recording time instead
        // of its label.
        if (call.isConnected() && call.recordingState == CallRecordingStatus.RECORDING) {
            fragmentView.callRecordButton.text = call.recordingDuration()
        } else {
            fragmentView.callRecordButton.setText(R.string.call_record_record)
        }

        // duration() is in milliseconds and is divided down to whole seconds: 65400 ms becomes 65
        // before formatting.
        val callDuration = Clock.formatDuration(call.duration() / 1000)
        val callStateDescription = call.statusDescription()?.takeIfNotEmpty()
        // While ringing, connecting or disconnected only the state text is shown; otherwise the
        // duration, prefixed by the state text when there is one, for example "On hold, 01:05".
        if (call.status.state == CallStates.DISCONNECTED
                || call.status.state == CallStates.CONNECTING
                || call.status.state == CallStates.RINGING) {
            fragmentView.callStatus.text = callStateDescription
        } else if (callStateDescription == null) {
            fragmentView.callStatus.text = callDuration
        } else {
            fragmentView.callStatus.text = "$callStateDescription, $callDuration"
        }
        fragmentView.callStatus.isVisible = qualityStateConnected
    }

    /**
     * Enables or disables each control from the current call's state; returns early when there is
     * no call or no view.
     */
    private fun updateCallButtons() {
        val call = activeCall ?: return
        val state = call.status.state
        val fragmentView = _fragmentView ?: return
        val (room, aggregated) = getAggregatedContact(call)
        val isConference = room != null

        Log.d(TAG, "call.recordingState = ${call.recordingState}")

        fragmentView.callRecordButton.apply {
            // RECORDING and STARTING mark the button active and enabled, NOT_AVAILABLE disables
            // it, and any other state enables it only for a connected call.
            isEnabled = when {
                call.recordingState == CallRecordingStatus.RECORDING
                    || call.recordingState == CallRecordingStatus.STARTING -> {
                    isActived = true
                    true
                }
                call.recordingState == CallRecordingStatus.NOT_AVAILABLE -> {
                    isActived = false
                    false
                }
                else -> {
                    isActived = false
                    call.isConnected()
                }
            }
        }
        // Hang-up, mute and sound stay usable until the call ends; numpad, transfer, flip and hold
        // need a connected call, and conference rooms get no transfer, flip or more menu.
        val enableHangup = !call.isEnded()
        val enableNumpad = call.isConnected()
        var hasChatAccess = profile.permissions.chatAccess
        fragmentView.callEndButton.isEnabled = enableHangup
        fragmentView.muteButton.isActived = call.isMuted
        fragmentView.muteButton.isEnabled = enableHangup
        fragmentView.moreButton.isVisible = !isConference
        fragmentView.keypadButton.isEnabled = enableNumpad
        fragmentView.transferButton.isEnabled = enableNumpad && !isConference
        // When this call is already set up as a consultation for another live call, the transfer
        // button turns into a merge button.
        if (isTransferTarget(call)) {
            fragmentView.transferButton.apply {
                normalDrawableResource = R.drawable.call_connect_normal
                activedDrawableResource = R.drawable.call_connect_toggle
                disabledDrawableResource = R.drawable.call_connect_disabled
                textResource = R.string.call_transfer_merge
            }
        } else {
            fragmentView.transferButton.apply {
                normalDrawableResource = R.drawable.call_forward_normal
                activedDrawableResource = R.drawable.call_forward_toggle
                disabledDrawableResource = R.drawable.call_forward_disabled
                textResource = R.string.call_transfer
            }
        }
        // Readiness for flip is answered through a callback; a null answer counts as not ready.
        mangoCallApi.isReadyForFlip(call.sessionId) { ready ->
            fragmentView.flipButton.isEnabled = ready == true && enableNumpad && !isConference
        }
        // Chat needs both the profile permission and a contact from the roster.
        hasChatAccess = hasChatAccess && aggregated.type == AggregatedType.ROSTER
        fragmentView.messageButton.isEnabled = hasChatAccess
        fragmentView.holdButton.setImageResource(
            if (state == CallStates.HOLD) {
                R.drawable.call_hold_toggle
            } else {
                R.drawable.call_hold_normal
            }
        )
        fragmentView.holdButton.isEnabled = enableNumpad
        fragmentView.soundButton.isEnabled = !call.isEnded()
    }

    /**
     * Resolves the call's remote side either to a conference room known to the activity or to an
     * address-book entry, returning the room (or null) and the contact to display.
     */
    private fun getAggregatedContact(call: Call): Pair<ConferenceRoom?, AggregatedContact> {
        val rc = call.remoteContact
        val room = viewModel?.conferenceRoomByNumber(rc.number)
        // A room becomes a synthetic contact of type ROOM with an internal number whose filter key
        // is the normalised room number.
        val aggregated = room?.let {
            AggregatedContact(
                updating = true,
                account = room.account,
                type = AggregatedType.ROOM,
                name = room.name,
                avatar = "", // Always empty for a room
                number = AggregatedNumber(
                    number = it.number,
                    keyNumber = AggregatedContact.normalizeNumberForFilter(it.number),
                    type = AggregatedNumberType.INTERNAL
                ),
                company = null
            )
        } ?: aggregatedBook.find(
                number = rc.number,
                callContextId = call.contextId.toLongOrNull(),
                default = AggregatedContact.defaultBy(rc.number, rc.displayName),
                sync = false)
        return room to aggregated
    }

    private fun updateSingleCallState() {
        val call = activeCall ?: return
        val c = activity ?: return

        val (room, aggregated) = getAggregatedContact(call)
        // Rooms show their number, with a lock icon and protected label unless the room uses no
        // authentication; roster contacts show department and position; others show the company
        // name.
        when (aggregated.type) {
            AggregatedType.ROOM -> {
                fragmentView.contactName.text = aggregated.name.toString()
                if (room?.authStrategy == ConferenceRoom.AuthStrategy.NONE) {
                    fragmentView.contactNumber.text = aggregated.number.number
                } else {
                    fragmentView.contactNumber.text =
                            SpannableStringBuilder().appendSpanned(
                                    " ",
                                    VerticalImageSpan(
                                            c,
                                            R.drawable.conference_room_locked
                                    ),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                                .append(" ")
                                .append(aggregated.number.number)
                                .append(", ")
                                .append(resources.getString(R.string.call_protected_confroom))

                }
                fragmentView.contactDepartment.text = null
                fragmentView.contactPosition.text = null
                fragmentView.contactNumber.isVisible = true
                fragmentView.contactDepartment.isVisible = false
                fragmentView.contactPosition.isVisible = false
            }
            AggregatedType.ROSTER -> {
                fragmentView.contactName.text = aggregated.name.toString().somethingToDisplayNumber()
                fragmentView.contactNumber.text = call.remoteContact.formattedNumber
                fragmentView.contactDepartment.text = aggregated.company?.department ?: ""
                fragmentView.contactPosition.text = aggregated.company?.position ?: ""
                // The number line is hidden when it reads the same as the name after both go
                // through somethingToDisplayNumber, as for an unknown caller whose name is the
                // number.
                fragmentView.contactNumber.isVisible =
                        fragmentView.contactName.text.toString() !=
                                fragmentView.contactNumber.text.toString()
                                    .somethingToDisplayNumber()
                fragmentView.contactDepartment.isVisible =
                        !fragmentView.contactDepartment.text.isNullOrEmpty()
                fragmentView.contactPosition.isVisible =
                        !fragmentView.contactPosition.text.isNullOrEmpty()
            }
            else -> {
                fragmentView.contactName.text =
                        aggregated.name.toString().somethingToDisplayNumber()
                fragmentView.contactNumber.text = call.remoteContact.formattedNumber
                fragmentView.contactDepartment.text = aggregated.company?.name ?: ""
                fragmentView.contactPosition.text = null
                fragmentView.contactNumber.isVisible =
                        fragmentView.contactName.text.toString() !=
                                fragmentView.contactNumber.text.toString()
                                    .somethingToDisplayNumber()
                fragmentView.contactDepartment.isVisible =
                        !fragmentView.contactDepartment.text.isNullOrEmpty()
                fragmentView.contactPosition.isVisible = false
            }
        }

        bindSingleModeAvatar(aggregated)
    }

    /**
     * Binds the large avatar for the single-call view, replacing any earlier binding.
     */
    private fun bindSingleModeAvatar(resolvedContact: AggregatedContact) {
        // The default must be set before unbindSingleModeAvatar(true), which paints it as a
        // placeholder until the bound image arrives.
        defaultAvatarResId =
                if (resolvedContact.type == AggregatedType.ROOM) {
                    R.drawable.call_conference_unknown_avatar
                } else {
                    R.drawable.empty_avatar_128
                }
        unbindSingleModeAvatar(true)
        // Rooms get a fixed image and no binding.
        if (resolvedContact.type == AggregatedType.ROOM) {
            fragmentView.contactAvatar.setImageResource(defaultAvatarResId)
            return
        }
        activeCall ?: return

        // The callbacks use _fragmentView with safe calls, so an update arriving after
        // onDestroyView does nothing; a null bitmap falls back to the default image.
        avatarBinding = avatars.bindAvatarWithListener(
                account = resolvedContact.account,
                type = AvatarType.CONTACT,
                size = AvatarSize.LARGEST,
                updateBlock = { _/*key*/, bitmap ->
                    if (bitmap != null) {
                        _fragmentView?.contactAvatar?.setImageBitmap(bitmap)
                    } else {
                        _fragmentView?.contactAvatar?.setImageResource(
                                defaultAvatarResId)
                    }
                },
                updateDefault = { _fragmentView?.contactAvatar?.setImageResource(defaultAvatarResId) },
                uri = resolvedContact.avatar,
                name = resolvedContact.name)
    }

    /**
     * Releases the current avatar binding if one exists and optionally resets the image; the flag
     * must be false when the view may already be gone.
     */
    private fun unbindSingleModeAvatar(setDefaultAvatar: Boolean) {
        if (avatarBinding != - 1L) {
            avatars.unbindAvatar(avatarBinding)
            avatarBinding = - 1L
        }
        if (setDefaultAvatar) {
            fragmentView.contactAvatar.setImageResource(defaultAvatarResId)
        }
    }

    /**
     * True only when the call names another call to transfer to and that call is still stored and
     * not disconnected.
     */
    private fun isTransferTarget(sourceCall: Call): Boolean {
        if (sourceCall.callIdToTransfer == null) return false
        val c = activeCalls.callById(sourceCall.callIdToTransfer) ?: return false
        return c.status.state != CallStates.DISCONNECTED
    }

    /**
     * Wires the control buttons to CallService and the pickers; each handler reads activeCall at
     * click time and ignores the click when there is none.
     */
    private fun configureKeyListeners() {
        fragmentView.qualityButton.setOnClickListener {
            val call = activeCall ?: return@setOnClickListener
            if (call.status.state == CallStates.CONNECTED) {
                viewModel?.showQuality(call)
            } else {
                viewModel?.showQuality(null)
            }
        }
        fragmentView.moreButton.setOnClickOnceListener { showMore() }
        fragmentView.muteButton.setOnClickListener {
            val call = activeCall ?: return@setOnClickListener
            // Mute is toggled from the call's current flag, the buttons are redrawn at once and
            // once more 100 ms later.
            val toMute = ! call.isMuted
            CallService.mute(call.callId, toMute)
            updateCallButtons()
            fragmentView.muteButton.postDelayed({ updateCallButtons() }, 100)

        }
        fragmentView.soundButton.setOnClickListener {
            // The icon is refreshed from the active device, then the audio output is toggled and
            // the buttons are redrawn now and after 100 ms.
            updateSoundButton(audioMediator.devices.active)
            AudioUiHelper.toggleAudio(it.context)
            updateCallButtons()
            fragmentView.soundButton.postDelayed({ updateCallButtons() }, 100)
        }
        fragmentView.callRecordButton.setOnClickOnceListener {
            val call = activeCall ?: return@setOnClickOnceListener
            CallService.startRecording(call.callId)
        }
        fragmentView.transferButton.setOnClickOnceListener { startTransferActivity() }
        fragmentView.flipButton.setOnClickOnceListener {
            val call = activeCall ?: return@setOnClickOnceListener
            // The flip button is disabled while the picker is open; updateCallButtons enables it
            // again from the flip readiness check.
            fragmentView.flipButton.isEnabled = false
            activity?.dismissKeyguard()
            PickUserNumber.select(
                    this@CallFragment,
                    call.callId,
                    SELECT_PHONE_FOR_FLIP)
        }
        fragmentView.messageButton.setOnClickOnceListener {
            val call = activeCall ?: return@setOnClickOnceListener
            activity?.dismissKeyguard()
            viewModel?.openChat(call)
        }
        fragmentView.callEndButton.setOnClickListener {
            val call = activeCall ?: return@setOnClickListener
            CallService.endCall(call.callId)
        }
        fragmentView.keypadButton.setOnClickListener { isNumpadVisible = true }
        fragmentView.holdButton.setOnClickListener {
            val call = activeCall ?: return@setOnClickListener
            // One button toggles hold: a call on hold is resumed, any other state is put on hold.
            if (call.status.state != CallStates.HOLD) CallService.hold(call.callId)
            else CallService.unhold(call.callId)
        }
    }

    /**
     * Completes a prepared consultation transfer when one exists; otherwise asks for the transfer
     * type and opens the contact picker.
     */
    private fun startTransferActivity() {
        val c = activity ?: return
        val call = activeCall ?: return
        if (call.callIdToTransfer != null) {
            CallService.completeTransfer(call.callIdToTransfer, call.callId)
        } else {
            c.dismissKeyguard()
            val transferTypeDialog = AlertDialog.Builder(c)
                    .setTitle(R.string.call_transfer_type_dialog)
                    .setItems(
                            arrayOf(
                                    resources.getString(R.string.call_transfer_blind),
                                    resources.getString(R.string.call_transfer_consultation))) { dlg, which ->
                        if (which == 0) {
                            willBlindTransfer = true
                        } else if (which == 1) {
                            willBlindTransfer = false
                        }
                        if (context != null) {
                            // A consultation transfer needs room for another call, so
                            // canStartConsultTransfer may block the picker; a blind transfer
                            // always opens it.
                            if (willBlindTransfer || canStartConsultTransfer()) {
                                PickContactTransferActivity.select(
                                        this,
                                        call.callId,
                                        SELECT_PHONE_FOR_TRANSFER)
                            }
                        }
                        dlg.dismiss()
                    }
                    .createThemedYesNo()
            transferTypeDialog.show()
        }
    }

    /**
     * Refuses with an alert when six or more calls are already stored; returns false without an
     * activity.
     */
    private fun canStartConsultTransfer(): Boolean {
        val c = activity ?: return false
        return if (activeCalls.count >= 6) {
            ServiceAlertDialog.show(c, R.string.sip_max_calls_reached)
            false
        } else {
            true
        }
    }

    /**
     * Blind transfer hands the call straight to the number; otherwise a consultation transfer is
     * set up, which later shows the merge button.
     */
    private fun transferCallTo(callId: String, number: String) {
        if (willBlindTransfer) {
            CallService.blindTransfer(callId, number)
        } else {
            CallService.setupConsultTransfer(callId, number)
        }
    }

    /**
     * Copies the storage's call list and redraws everything, including panel layout, since the
     * call count may have changed.
     */
    private fun reloadActiveCalls() {
        val calls = activeCalls.items()
        callsList.clear()
        callsList.addAll(calls)
        configureUi()
    }

    /**
     * Replaces the changed call in the local list by callId; calls not in the list are ignored, so
     * nothing is redrawn for them.
     */
    private fun handleCallStatusChange(old: Call, call: Call) {
        val c = activity ?: return
        val idx = callsList.indexOfFirst { it.callId == old.callId }
        if (idx == - 1) return
        callsList[idx] = call
        updateUiState()

        // The alert appears only on the transition into NOT_AVAILABLE, not on every update while
        // it stays there.
        if (call.recordingState == CallRecordingStatus.NOT_AVAILABLE
                && old.recordingState != CallRecordingStatus.NOT_AVAILABLE) {
            uiHandler.post { ServiceAlertDialog.show(c, R.string.error_call_record_unavailable) }
        }
    }

    // region : Multicall
    private fun updateMulticallState() {
        // Binds the primary view to the current call, then tells the adapter how the secondary
        // list changed since the last pass.
        if (callsList.size == 0) return
        val call = activeCall ?: return
        primaryCallViewHolder?.bind(call)

        val adapter = fragmentView.callsListView.adapter ?: return
        // Secondary calls list
        val count = max(0, callsList.size - 1)
        val delta = count - callsListCurrentCount
        if (callsListCurrentCount > 0 && count > 0) {
            adapter.notifyItemRangeChanged(0, min(callsListCurrentCount, count))
        }
        if (delta > 0) {
            adapter.notifyItemRangeInserted(callsListCurrentCount, delta)
        } else if (delta < 0) {
            // Shrinking from 3 rows to 1 removes 2 rows starting at position 1.
            adapter.notifyItemRangeRemoved(count, - delta)
        }

        callsListCurrentCount = count
    }
    // endregion

    private fun showMore() {
        val c = activity ?: return
        val call = activeCall ?: return
        val number = call.remoteContact.number
        val (_, aggregated) = getAggregatedContact(call)
        val check = injekt.get<Chatting>()
        // Rooms have no chat, roster contacts use their account, and others are looked up by phone
        // number, falling back to an external chat id.
        val chatId = when (aggregated.type) {
            AggregatedType.ROOM -> null
            AggregatedType.ROSTER -> aggregated.account
            else -> {
                c.getChatIdByPhoneNumber(
                    number,
                    injekt.get<RosterStorage>(),
                    injekt.get<VcardStorage>()) ?: check.numberToExternalChatId(number)
            }
        }
        val findPhone = number.getFindPhone() ?: ""
        // SMS needs chat permission, a chat id, and a number that getFindPhone extracts and
        // isPhoneForSmsOrFax accepts; a missing number becomes an empty string.
        val canSendSms = profile.permissions.chatAccess
            && chatId != null
            && findPhone.isPhoneForSmsOrFax()

        c.dismissKeyguard()
        val bs = BottomSheet.Builder(c, R.style.BottomSheet_StyleDialog)
            .item(
                R.drawable.toolbar_icon_person_add,
                R.string.groupcall_add_member_title,
                call.sessionId.isNotEmpty())
            .item(
                R.drawable.numpad_icon_sms,
                R.string.phone_menu_send_sms,
                canSendSms)
            .listener { _, which ->
                when (which) {
                    R.string.groupcall_add_member_title -> {
                        PickContactGroupcallActivity.select(this, call.callId, SELECT_PHONE_FOR_INVITE)
                    }
                    R.string.phone_menu_send_sms -> {
                        c.openChatForSms(chatId, findPhone)
                    }
                }
            }
            .build()
        if (bs.menu.hasVisibleItems()) {
            bs.show()
        }
    }

    // region : Phones numpad
    private fun configureNumpad() {
        val c = activity ?: return
        if (fragmentView.numpadView.adapter == null) {
            val adapter = NumpadAdapter(c, true, object : NumpadAdapter.Listener {
                override fun getAvailableHeight(parent: ViewGroup): Int {
                    // Numpad height is the display height minus the bottom and status panels and a
                    // fixed margin; 0 without an activity.
                    val r = activity?.getDisplaySizePixels() ?: return 0
                    return r.height -
                            fragmentView.bottomPanel.height -
                            fragmentView.statusPanel.height - dpToPx(88)
                }
                override fun onInitView(position: Int, view: View) {
                }
                override fun onNumpadItem(value: NumpadAdapter.Key) {}
                // Only key presses count: the digit is sent to the current call and appended both
                // to that call's stored digits and to the visible input.
                override fun onNumpadKey(value: String, pressed: Boolean) {
                    if (!pressed) return
                    val call = activeCall ?: return

                    CallService.dialNumber(call.callId, value)
                    numpadNumbersById[call.callId] = (numpadNumbersById[call.callId] ?: "") + value
                    fragmentView.numpadInput.text = "${fragmentView.numpadInput.text}$value"
                    configureNumpadViews()
                }
            })
            fragmentView.numpadView.adapter = adapter
            adapter.attachToGridView(fragmentView.numpadView)
        }
        // Ending the call from the numpad also closes the numpad before asking CallService to end
        // the current call.
        fragmentView.callEndButton.setOnClickOnceListener {
            isNumpadVisible = false
            val call = activeCall ?: return@setOnClickOnceListener
            CallService.endCall(call.callId)
        }
        fragmentView.keypadHideButton.setOnClickOnceListener {
            isNumpadVisible = false
            val call = activeCall ?: return@setOnClickOnceListener
            // Hiding the numpad clears pendingPincode, so checkPincodeRequired will not reopen it
            // on the next redraw.
            if (call.pendingPincode) {
                activeCalls.update(call.callId) {
                    it.copy(pendingPincode = false)
                }
            }
        }
        configureNumpadViews()
    }

    /**
     * Shows the digits stored for the current call and a pincode hint only for conference room
     * calls still waiting for a pincode.
     */
    private fun configureNumpadViews() {
        val call = activeCall ?: return
        val c = activity ?: return
        val viewModel = c as? CallActivityViewModel ?: return
        val isConferenceRoomCall = viewModel
            .conferenceRoomByNumber(call.remoteContact.number) != null
        fragmentView.numpadInput.text = numpadNumbersById[call.callId] ?: ""

        if (isConferenceRoomCall && call.pendingPincode) {
            fragmentView.numpadInput.setHint(R.string.call_pincode_hint)
        } else {
            fragmentView.numpadInput.hint = null
        }
    }

    /**
     * Opens the numpad automatically for a connected call to a room that requires a PIN from
     * everyone while the pincode is still pending.
     */
    private fun checkPincodeRequired() {
        val call = activeCall ?: return
        val room = viewModel?.conferenceRoomByNumber(call.remoteContact.number)
        if (room?.authStrategy == ConferenceRoom.AuthStrategy.PIN_FOR_ALL
                && call.status.state == CallStates.CONNECTED
                && call.pendingPincode) {
            isNumpadVisible = true
        }
    }
    // endregion

    private fun updateSoundButton(activeOutput: AudioDevice) {
        _fragmentView?.soundButton?.let { button ->
            val call = activeCall
            button.isEnabled = !(call != null && call.isEnded())
            button.activeDrawableResource = activeOutput.type.roundIconResId
            button.inactiveDrawableResource = activeOutput.type.roundIconResId
        }
    }

    /**
     * Row view for one call; with isActiveCall true it is the primary call view, otherwise a row
     * in the secondary list that activates its call on click.
     */
    inner class CallListItemViewHolder(
            view: View,
            val isActiveCall: Boolean)
            : RecyclerView.ViewHolder(view) {

        private val avatar = view.findViewById<ImageView>(R.id.avatar)
        private val name = view.findViewById<TextView>(R.id.name)
        private val numberStatus = view.findViewById<TextView>(R.id.numberStatus)
        private val time = view.findViewById<TextView>(R.id.time)
        private val labelActive = view.findViewById<TextView>(R.id.labelActive)

        private var item: Call? = null
        /**
         * Concatenation of account and avatar uri last bound, used to skip rebinding when bind is
         * called again for the same contact.
         */
        private var avatarBindingKey: String? = null
        /**
         * Handle from avatars.bindAvatarToView; -1 means no binding.
         */
        private var avatarBinding = - 1L

        init {
            view.setOnClickListener {
                if (! isActiveCall) {
                    item?.let {
                        CallService.activateCall(it.callId)
                    }
                }
            }
            // The primary view uses white text, shows the active label instead of the elapsed
            // time.
            if (isActiveCall) {
                name.setTextColor(
                    ContextCompat.getColor(this@CallFragment.requireContext(), R.color.white))
                numberStatus.setTextColor(
                    ContextCompat.getColor(this@CallFragment.requireContext(), R.color.white))
            }
            time.isVisible = !isActiveCall
            labelActive.isVisible = isActiveCall
        }

        /**
         * Stores the call and fills name, number or status line and time; a null call is stored
         * but nothing is redrawn.
         */
        fun bind(item: Call?) {
            this.item = item
            item ?: return

            val (room, aggregated) = getAggregatedContact(item)

            // The primary view always shows the number, while secondary rows prefer the call's
            // status text and fall back to the number; rooms use the room number with lock icon
            // unless unauthenticated.
            when (aggregated.type) {
                AggregatedType.ROOM -> {
                    val number: CharSequence = if (room?.authStrategy == ConferenceRoom.AuthStrategy.NONE) {
                        aggregated.number.number
                    } else {
                        SpannableStringBuilder()
                            .appendSpanned(
                                " ",
                                VerticalImageSpan(
                                        this@CallFragment.requireContext(),
                                        R.drawable.conference_room_locked
                                ),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            .append(" ")
                            .append(aggregated.number.number)
                            .append(", ")
                            .append(resources.getString(R.string.call_protected_confroom))
                    }
                    name.text = aggregated.name.toString()
                    numberStatus.text = if (isActiveCall) number
                    else {
                        item.statusDescription() ?: number
                    }
                }
                else -> {
                    name.text = aggregated.name.toString().somethingToDisplayNumber()
                    numberStatus.text = if (isActiveCall) item.remoteContact.formattedNumber
                    else {
                        item.statusDescription() ?: item.remoteContact.formattedNumber
                    }
                }
            }
            // The second line is hidden when it would repeat the name; the time is only set for
            // connected calls, in seconds from duration().
            numberStatus.isVisible = numberStatus.text.toString() != name.text.toString()
            time.text = if (item.isConnected()) {
                Clock.formatDuration(item.duration() / 1000)
            } else null

            bindAvatar(aggregated)
        }

        /**
         * Called by the adapter on window attach to rebind the avatar for the stored call after
         * detach released it.
         */
        fun attach() {
            bindAvatar()
        }

        fun detach() {
            unbindAvatar()
        }

        /**
         * Rebinds only when the account plus uri key changed; rooms use the room avatar type,
         * others the contact type.
         */
        private fun bindAvatar(resolvedContact: AggregatedContact) {
            val key = resolvedContact.account + resolvedContact.avatar
            if (avatarBindingKey == key) {
                return
            }
            unbindAvatar()
            avatarBindingKey = key
            avatarBinding = avatars.bindAvatarToView(
                    account = resolvedContact.account,
                    type =
                    if (resolvedContact.type == AggregatedType.ROOM) {
                        AvatarType.ROOM
                    } else {
                        AvatarType.CONTACT
                    },
                    size = AvatarSize.CHAT_TITLE,
                    imageView = avatar,
                    uri = resolvedContact.avatar,
                    name = resolvedContact.name)
        }

        private fun bindAvatar() {
            val item = item ?: return
            val (_, aggregated) = getAggregatedContact(item)
            bindAvatar(aggregated)
        }

        /**
         * Releases the binding if any, clears the image and the key, so the next bind always binds
         * again.
         */
        private fun unbindAvatar() {
            if (avatarBinding != - 1L) {
                avatars.unbindAvatar(avatarBinding)
                avatarBinding = - 1L
            }
            avatar.setImageDrawable(null)
            avatarBindingKey = null
        }
    }

    /**
     * Lists all stored calls except the first, so row p shows callsList[p + 1]; avatars are bound
     * while rows are attached to the window.
     */
    inner class CallListAdapter : RecyclerView.Adapter<CallListItemViewHolder>() {
        override fun getItemCount() = max(0, callsList.size - 1)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallListItemViewHolder {
            // Secondary rows reuse the primary item layout with isActiveCall false.
            val view = LayoutInflater.from(context).inflate(
                R.layout.view_call_primary_item, parent, false)
            return CallListItemViewHolder(view, false)
        }

        override fun onBindViewHolder(holder: CallListItemViewHolder, position: Int) {
            holder.bind(callsList[position + 1])
        }

        override fun onViewAttachedToWindow(holder: CallListItemViewHolder) {
            holder.attach()
        }

        override fun onViewDetachedFromWindow(holder: CallListItemViewHolder) {
            holder.detach()
        }
    }
}
