/*
 * Shows the details of one call or conference message and the actions that can be taken on it,
 * such as calling back, opening a chat, playing the recording, adding a contact or reporting a
 * problem. The message arrives as JSON in the fragment arguments and is parsed in onViewCreated.
 * From then on, updateMessage is the single entry point that replaces it. Updates from the calls
 * repository, active SIP calls, presence statuses, the contact book and user permissions all end
 * up in updateMessage or reloadData. Those methods rebuild the toolbar menu and the card sheets of
 * sheetAdapter, and row clicks are dispatched back by item type and action id. Listeners are
 * registered in onCreate and removed in onDestroy, while the view binding lives only between
 * onViewCreated and onDestroyView.
 */
package com.pelmebex.talker.main.details.call

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.ContextMenu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentContactViewBinding
import com.pelmebex.talker.main.DetailsDialogActivity
import com.pelmebex.talker.main.DialogItem
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.MasterDetailsActivity
import com.pelmebex.talker.main.NavigationFragment
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.details.chat.groups.ChatMemberCardSheetItem
import com.pelmebex.talker.main.details.conference.RoomViewFragment
import com.pelmebex.talker.main.details.contact.PersonalContactViewFragment
import com.pelmebex.talker.main.details.contact.RosterContactViewFragment
import com.pelmebex.talker.main.master.calls.SipCallModel
import com.pelmebex.talker.main.master.calls.toViewModel
import com.pelmebex.talker.main.master.contacts.device.createDeviceContact
import com.pelmebex.talker.main.master.contacts.device.createSharedContact
import com.pelmebex.talker.main.master.contacts.device.createVpbxContact
import com.pelmebex.talker.pick.ContactBookPickDialog
import com.pelmebex.talker.pick.ContactBookUtils
import com.pelmebex.talker.settings.details.callPhoneByDevice
import com.pelmebex.talker.settings.details.getChatIdByPhoneNumber
import com.pelmebex.talker.settings.details.openChatForSms

import java.lang.reflect.Constructor

import ellevio.settings
import ellevio.api.myAccount
import ellevio.api.myAccountAbonentId
import ellevio.api.mySipAccount
import ellevio.classes.TaskState
import ellevio.config.BuildType
import ellevio.mango.AddressBook.AB
import ellevio.mango.Calls.MangoCalls
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Call
import ellevio.messenger.CallItem
import ellevio.messenger.CallListType
import ellevio.messenger.CallMessage
import ellevio.messenger.CallsRepository
import ellevio.messenger.CallsTechInfo
import ellevio.messenger.Chatting
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.ConferenceRoomStorage
import ellevio.messenger.FullName
import ellevio.messenger.Message
import ellevio.messenger.PersonalContactsStorage
import ellevio.messenger.Profile
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.UserDeviceStorage
import ellevio.messenger.VcardStorage
import ellevio.messenger.asAvatarType
import ellevio.messenger.toText
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.adapters.actionItem
import ellevio.ui.adapters.addIfNew
import ellevio.ui.adapters.addIfNewOrRemoveIfEmpty
import ellevio.ui.adapters.cardsheet
import ellevio.ui.adapters.nameValueItem
import ellevio.ui.adapters.setCardSheetAdapter
import ellevio.ui.dialogs.CallOptionsDialog
import ellevio.ui.dialogs.ComplainMenu
import ellevio.ui.elements.OperationButton
import ellevio.ui.helpers.toLocalizedString
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.ONCE_CLICK_TIMEOUT
import ellevio.utils.asFormattedPhone
import ellevio.utils.canCallGsm
import ellevio.utils.contains
import ellevio.utils.copyToClipboard
import ellevio.utils.extractNormalizedPhoneOrSip
import ellevio.utils.isPhoneForSmsOrFax
import ellevio.utils.joinNonNull
import ellevio.utils.removePhonePrefix
import ellevio.utils.setNavigationAsBack
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.toColoredText

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Представляет информацию о звонке (вызовах, пришедших в данном скопе).
 * Предоставлет действия, позволяющие перезвонить, открыть чат, прослушать запись телефонного разговора.
 */
class CallDetailsFragment : NavigationFragment(), ContactBookPickDialog.Listener {
    /**
     * Set only by the tech-info callback started in onViewCreated, and read by updateCallSheet to
     * decide whether the technical info row is added to the issues sheet.
     */
    private var hasTechInfo = false

    /**
     * One shared Runnable instance, so that list.removeCallbacks(reloadTask) in updateMessage can
     * cancel a reload that is still pending before posting a new one.
     */
    private val reloadTask = Runnable {
        reloadData()
    }

    private val vcardStorage: VcardStorage = Injekt.get()
    private val aggregatedBook: AggregatedBook = Injekt.get()

    /**
     * Any contact change reloads the screen, whatever number changed, because the header, the
     * contact rows and the member names all depend on how numbers resolve to contacts.
     */
    private val contactNumberResolverListener = object : AggregatedBook.Listener {
        override fun onContactChanged(normalizedNumber: String, contact: AggregatedContact?) {
            reloadData()
        }
    }

    private val profile: Profile = Injekt.get()
    private val devices: UserDeviceStorage = Injekt.get()
    private val rooms: ConferenceRoomStorage = Injekt.get()

    private val callsRepository:CallsRepository.MediatorRepository = Injekt.get()

    private val roster: RosterStorage = Injekt.get()

    /**
     * Permission changes go through checkUserPermissionsChanged, which reloads only when one of
     * the two cached flags below actually differs.
     */
    private val profileListener = object : Profile.Listener {
        override fun onUserPermissionsChanged() {
            checkUserPermissionsChanged()
        }
    }
    /**
     * Cached copies of profile.permissions.callRecordsListen and chatAccess, taken in onCreate and
     * compared against the live values in checkUserPermissionsChanged.
     */
    private var canListenCallRecords = false
    private var hasChats = false

    /**
     * Watches live SIP calls: the end of any call refetches the shown message, while a status
     * change refetches only when it belongs to the same session as that message.
     */
    private val sipCallsListener = object : ActiveCallStorage.Listener {
        override fun onCallCreated(call: Call, requestId: Int?) {}
        override fun onCallEnded(callId: String, notificationId: String) {
            updateMessage()
        }

        override fun onCallStatusChanged(old: Call, call: Call) {
            // Without a shown message there is no session to compare, so the event is ignored.
            if(message != null && call.sessionId == message?.data?.sessionId) {
                updateMessage()
            }
        }
    }

    /**
     * Keeps the shown message in sync with the persistent call list, matching events to it by sid.
     */
    private val callsListener = object : CallsRepository.OnlineRepository.UIListener {
        override fun onAdded(call: CallItem) {
            onUpdated(call)
        }

        override fun onUpdated(call: CallItem) {
            // A matching item whose message is not a CallMessage becomes null after the safe cast,
            // and updateMessage(null) then closes the details pane.
            if(call.message.sid == message?.sid) {
                updateMessage(call.message as? CallMessage)
            }
        }

        // Range events only matter when the shown sid lies inside the range. If the item isn't
        // found in the list, null is passed and the details pane closes. For example, with shown
        // sid 42 and a change for 40..50 that lacks 42, the screen closes.
        private fun onUpdated(minSid: Long, maxSid: Long, calls: List<CallItem>?) {
            val localSid = message?.sid ?: return
            if(localSid in minSid..maxSid) {
                val updated = calls?.find { it.message.sid == localSid }
                updateMessage(updated?.message as? CallMessage)
            }
        }

        // Removal has no replacement list, so a removal range that covers the shown sid always
        // closes the details pane.
        override fun onRemoved(minSid: Long, maxSid: Long) {
            onUpdated(minSid, maxSid, null)
        }

        override fun onChangedByOnline(minSid: Long, maxSid: Long, calls: List<CallItem>) {
            onUpdated(minSid, maxSid, calls)
        }

        override fun onChangedByRequest(minSid: Long, maxSid: Long, calls: List<CallItem>) {
            onUpdated(minSid, maxSid, calls)
        }
        // Loading state and errors of the repository don't affect this screen.
        override fun onRequestState(state: TaskState) {}
        override fun onError(error: String) {}
    }

    private val statusStorage: StatusStorage = Injekt.get()
    /**
     * Presence changes refetch the message only when the account belongs to one of the call
     * members, because member rows show a status text.
     */
    private val statusListener = object : StatusStorage.Listener {
        override fun onStatusChanged(account: String, status: Status) {
            val members = message?.data?.members ?: return
            // The part before "@" is read as an abonent id. For "1234@host" that gives 1234, which
            // is compared with each member's abonentId, and a non-numeric id ends the handler.
            with(account.substringBefore("@").toLongOrNull() ?: return) {
                if (members.contains { it.abonentId == this })
                    updateMessage()
            }
        }
    }

    private val personal : PersonalContactsStorage = Injekt.get()


    /**
     * Non-null only between onViewCreated and onDestroyView. updateMessage returns early while it
     * is null, so no rendering happens without a view.
     */
    private var fragmentView: FragmentContactViewBinding? = null
    /**
     * Readable from outside, but replaced only by updateMessage(call). Null means that nothing has
     * been shown yet or that the message was lost.
     */
    var message: CallMessage? = null
        private set

    private val remoteNumberP2P: String? get() = message?.data?.remoteNumberP2P

    /**
     * Used for adding the number to contacts, both from the pick dialog callbacks and from the
     * existing-contact action.
     */
    private val formattedNumber: String?
        get() = remoteNumberP2P?.let { remoteNumberP2P -> remoteNumberP2P.asFormattedPhone }

    /**
     * Handles every row click on the screen. The contact is resolved again on each click, so it
     * reflects the current state of the contact book.
     */
    private val sheetAdapter = CardSheetAdapter(object : CardSheetAdapter.Listener {

        override fun onCardSheetItemClick(sheet: CardSheet, item: CardSheetItem, action: Int, view: View?) {
            // After the fragment is detached there is no context to start anything from, so the
            // click is dropped.
            val context = context ?: return
            val message = this@CallDetailsFragment.message ?: return
            val remoteNumberP2P = this@CallDetailsFragment.remoteNumberP2P
            val formattedNumber = remoteNumberP2P?.asFormattedPhone
            val contact = contactForCall(message)

            // Header and conference rows both have id -1, so they are told apart by type before
            // the id dispatch below.
            if (item is HeaderItem) {
                openRemoteCaller(contact)
                return
            } else if (item is ConferenceItem) {
                openActiveConference(item)
                return
            }

            // Action rows carry a CallDetailsAction value as their id. Ids that match no branch,
            // such as those of the name/value rows, do nothing.
            when (item.id) {
                CallDetailsAction.LISTEN_RECORDING -> {
                    CallRecordPlayer.showPlayer(context, message)
                }

                CallDetailsAction.MESSAGE -> {
                    MainActivity.openChat(context, contact.account)
                }

                CallDetailsAction.CALLBACK -> {
                    // A callback request needs a non-empty remote number. Calls without one, for
                    // example with a hidden caller, do nothing.
                    if(remoteNumberP2P?.isNotEmpty() == true)
                        CallbackActivity.callback(context, remoteNumberP2P, Metrica.MetricaEvent.CALL_DETAILS)
                }

                CallDetailsAction.CALL_GSM -> {
                    if(remoteNumberP2P?.isNotEmpty() == true) {
                        // The device call is placed only while an activity is attached, but the
                        // metric event on the next line is reported either way.
                        activity?.let { it.callPhoneByDevice(remoteNumberP2P) }
                        Metrica.reportEvent(Metrica.Events.GSM_CALL_DETAILS)
                    }
                }

                CallDetailsAction.SEND_SMS -> {
                    activity?.let {
                        // This return leaves onCardSheetItemClick itself, because let is inline.
                        // The resolver lambda prefers the activity's chat lookup and falls back to
                        // chatting.numberToExternalChatId once no activity is attached.
                        if(remoteNumberP2P.isNullOrEmpty()) return
                        it.openChatForSms(remoteNumberP2P) { phoneNumberE164 ->
                            activity?.let { currentActivity ->
                                currentActivity.getChatIdByPhoneNumber(phoneNumberE164, roster, vcardStorage)
                            } ?: chatting.numberToExternalChatId(phoneNumberE164)
                        }
                    }
                }

                CallDetailsAction.NEW_CONTACT -> {
                    // The choice made in the dialog comes back through the
                    // ContactBookPickDialog.Listener methods at the end of this class.
                    ContactBookPickDialog.show(this@CallDetailsFragment)
                }

                CallDetailsAction.EXISTING_CONTACT -> {
                    // The formatted form of the remote number is what gets added, and the action
                    // is skipped when that number is empty or missing.
                    if (formattedNumber?.isNotEmpty() == true) {
                        ContactBookUtils.onRecentCallAddToExistingContact(this@CallDetailsFragment, formattedNumber)
                    }
                }

                CallDetailsAction.TECHINFO -> {
                    // A message without a contextId opens the tech info screen with an empty call
                    // id.
                    val callId = message.data.contextId?.toString() ?: ""
                    CallTechInfoActivity.show(context, callId, message.data.outgoing, message.currentState,
                        message.data.startAt, message.data.duration)
                }

                CallDetailsAction.REPORT_PROBLEM -> {
                    Metrica.reportEvent(Metrica.Events.COMPLAIN_CALL_DETAILS)
                    // Builds the same view model as updateCallSheet does. The cast requires that
                    // model to be a SipCallModel, because the complaint menu takes one.
                    val items = CallItem.fromMessage(message).toViewModel(context, aggregatedBook, devices, profile.deviceId)
                    ComplainMenu.showCallComplain(this@CallDetailsFragment, items as SipCallModel)
                }
            }
        }

        // Returning true without adding items means that rows on this screen get no context menu
        // entries.
        override fun onCardSheetGetContextMenu(sheet: CardSheet, item: CardSheetItem, menu: ContextMenu): Boolean {
            return true
        }
    })

    /**
     * These ids are stored in the rows through actionItem(..., id = ...) and matched in
     * onCardSheetItemClick, so each one must be unique and must not be -1, which the header and
     * conference rows use.
     */
    private object CallDetailsAction {
        const val LISTEN_RECORDING = 1
        const val MESSAGE = 2
        const val CALLBACK = 3
        const val CALL_GSM = 4
        const val SEND_SMS = 5
        const val NEW_CONTACT = 6
        const val EXISTING_CONTACT = 7
        const val TECHINFO = 8
        const val REPORT_PROBLEM = 9
    }

    /**
     * Fixed keys passed to sheetAdapter.cardsheet and removeSheet, so that every render rebuilds
     * the same five sheets instead of unrelated ones.
     */
    private object CallDetailsSheet {
        const val HEADER_SHEET = 1
        const val ACTIONS_SHEET = 2
        const val CONTACT_SHEET = 3
        const val ISSUES_SHEET = 4
        const val MEMBERS_SHEET = 5
    }

    /**
     * Opens a details dialog for the resolved caller, depending on the contact type. Unknown,
     * hidden and address-book contacts open nothing.
     */
    private fun openRemoteCaller(contact: AggregatedContact) {
        when (contact.type) {
            AggregatedContact.AggregatedType.UNKNOWN, AggregatedContact.AggregatedType.CLIR,
            AggregatedContact.AggregatedType.MANGO_AB -> {
            }

            AggregatedContact.AggregatedType.ROSTER, AggregatedContact.AggregatedType.PERSONAL -> {
                // Roster membership wins: an account found in the roster opens the roster card,
                // even when the type is PERSONAL.
                if (roster.get(contact.account) != null) {
                    val bundle = RosterContactViewFragment.newBundle(contact.account, null)
                    DetailsDialogActivity.show(this, DialogItem.ROSTER_CONTACT, bundle)
                } else {
                    // The personal lookup is asynchronous, and a null result opens nothing.
                    personal.getContact(contact.account) {
                        if (it == null)
                            return@getContact
                        val bundle = PersonalContactViewFragment.newBundle(it.account, it.name)
                        DetailsDialogActivity.show(this, DialogItem.PERSONAL_CONTACT, bundle)
                    }
                }

            }
            // Device contacts open the personal contact card built from the account and name
            // already held in the aggregated contact.
            AggregatedContact.AggregatedType.DEVICE -> {
                DetailsDialogActivity.show(this, DialogItem.PERSONAL_CONTACT,
                    PersonalContactViewFragment.newBundle(contact.account, contact.name))

            }
            AggregatedContact.AggregatedType.ROOM -> {
                DetailsDialogActivity.show(this, DialogItem.ROOM, RoomViewFragment.newBundle(contact.account))
            }
        }
    }


    /**
     * Handles the join button of a conference row. Only rows with the audio-conference icon react,
     * so video conference rows do nothing here.
     */
    private  fun openActiveConference(item: ConferenceItem) {
            val context = context ?: return
            // updateConferenceSheet gives settings_icon_calls only to non-video conferences, so
            // this icon check separates audio from video.
            if (item.icon == R.drawable.settings_icon_calls) {
                if (item.youAreJoined) {
                    // Already joined means that the ongoing call screen is brought up instead of
                    // joining again.
                    startActivity(CallActivity.intent(context, "CallDetails.SHOWACTIVE-1"))
                } else {
                    val data = message?.data ?: return
                    // Joining needs both the session id and the audio conference id; when either
                    // is missing, nothing is sent.
                    if (data.sessionId == null || data.audioConferenceId == null) return
                    mangoCallApi.addCallMember(data.sessionId!!, data.audioConferenceId!!.toLong(), mySipAccount)
                }
            }
    }

    private val mangoCallApi: MangoCalls = Injekt.get()
    private val activeCallStorage: ActiveCallStorage = Injekt.get()


    private val callsTechInfo: CallsTechInfo = Injekt.get()

    private val chatting : Chatting = Injekt.get()

    /**
     * Registers all listeners, which onDestroy removes in reverse order, and seeds the permission
     * flags so that the first checkUserPermissionsChanged in onResume reloads only on a real
     * change.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        aggregatedBook.addListener(contactNumberResolverListener)
        profile.addListener(profileListener)
        callsRepository.getPersistent(CallListType.ANY).addListener(callsListener)
        activeCallStorage.addListener(sipCallsListener)
        statusStorage.addListener(statusListener)
        canListenCallRecords = profile.permissions.callRecordsListen
        hasChats = profile.permissions.chatAccess

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val binding = FragmentContactViewBinding.bind(view)
        fragmentView = binding

        binding.list.layoutManager = LinearLayoutManager(binding.list.context)
        // With no item animator, the frequent updateItem replacements redraw in place without
        // change animations.
        binding.list.itemAnimator = null
        binding.list.setCardSheetAdapter(sheetAdapter)
        binding.list.adjustSystemInsets(bottom = true)

        // A parse failure is logged as a warning and yields null, as does JSON that parses to a
        // message which is not a CallMessage.
        val message = try {
            Message.fromJson(arguments?.getString(INTENT_MESSAGE) ?: "") as? CallMessage
        } catch (e: Exception) {
            Log.w(Message::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            null
        }

        // At this point message is still null, so updateMessage takes the first-render path and
        // reloads immediately. A null message closes the details pane instead.
        updateMessage(message)
        val contextId  = message?.data?.contextId
        contextId?.let {
            // Tech info is fetched asynchronously by context id and call start, using 0 when the
            // start is unknown, and only for messages that have a contextId.
            callsTechInfo.get(it.toString(), message?.data?.startAt ?: 0) {
                // True only if the info exists and has an ending code or any non-empty connection,
                // jitter or loss data. For example, info holding only empty lists gives false and
                // hides the row.
                hasTechInfo = it?.let {
                    it.endingCode != null || it.connection.isNotEmpty() || it.jitter.isNotEmpty() || it.loss.isNotEmpty()
                } == true
                // While paused, no reload happens here. onResume later calls updateMessage, whose
                // delayed reload picks up the new flag.
                if (hasTechInfo && !isPaused) {
                    reloadData()
                }
            }
        }
    }

    /**
     * Dropping the binding makes later updateMessage calls no-ops until a new view is created.
     */
    override fun onDestroyView() {
        fragmentView = null
        super.onDestroyView()
    }

    /**
     * Refetches the message and rechecks permissions every time the screen becomes visible again.
     */
    override fun onResume() {
        super.onResume()
        updateMessage()
        checkUserPermissionsChanged()
    }

    override fun configureToolbar(host: NavigationHost) {
        // Sets up the details toolbar with a back navigation and then builds the call menu item
        // for the current message.
        super.configureDetailsToolbar(host)
        (host.detailsToolbar as Toolbar).setNavigationAsBack(host.activity)
        createDetailsMenu(host.detailsToolbar)
    }

    /**
     * Unregisters everything registered in onCreate, so that none of the listeners can reach this
     * fragment after it is destroyed.
     */
    override fun onDestroy() {
        statusStorage.removeListener(statusListener)
        activeCallStorage.removeListener(sipCallsListener)
        callsRepository.getPersistent(CallListType.ANY).removeListener(callsListener)
        profile.removeListener(profileListener)
        aggregatedBook.removeListener(contactNumberResolverListener)
        super.onDestroy()
    }

    /**
     * Builds the single call icon in the toolbar. For hidden callers, or when there is no message
     * yet, it returns before clear(), so the items already in the menu stay as they are.
     */
    private fun createDetailsMenu(toolbar: ellevio.ui.elements.Toolbar) {
        if(message?.data?.clir == CallMessage.Clir.REMOTE) return
        val callType = message?.data?.callType ?: return
        toolbar.menu.apply {
            clear()
            // The string resource id doubles as the menu item id. The title is empty because only
            // the icon is shown.
            add(0, R.string.navigation_make_call, 0, "").run {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                setIcon(R.drawable.toolbar_icon_call)
                setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        // Ignore repeated clicks within the click timeout
                        val identityHashCode = System.identityHashCode(item)
                        // The last-clicked view and time are globals shared by every listener that
                        // uses them. For example, a second tap on the same item within
                        // ONCE_CLICK_TIMEOUT is dropped, while a tap on any other view in between
                        // resets the pair.
                        if (setOnClickOnceListener_lastView == identityHashCode
                            && SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                            return false
                        }
                        setOnClickOnceListener_lastView = identityHashCode
                        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                        message?.let { message ->
                            when (message.data.callType) {
                                CallMessage.CallType.CALL, CallMessage.CallType.ROOM, CallMessage.CallType.VIDEO_CALL -> {
                                    remoteNumberP2P?.let { remoteNumberP2P ->
                                        CallOptionsDialog.call(this@CallDetailsFragment, remoteNumberP2P, Metrica.MetricaEvent.CALL_DETAILS)
                                    }
                                }

                                CallMessage.CallType.CONFERENCE -> {
                                    // Redials the conference by member number. The user's own
                                    // entry and members without an abonent id are left out.
                                    val members = message.data.members.filter { it.abonentId != null && it.abonentId != myAccountAbonentId }
                                        .map { it.number }
                                    mangoCallApi.makeGroupCall(mySipAccount, members)
                                }

                                // Video conferences offer no redial, and the item is hidden for
                                // them below anyway.
                                CallMessage.CallType.VIDEO_CONFERENCE -> {
                                }
                            }
                        }
                        return true
                    }
                })
                // Conferences that can still be joined hide this icon, because the join button in
                // the actions sheet is used for them instead.
                isVisible = when (callType) {
                    CallMessage.CallType.CALL, CallMessage.CallType.ROOM -> true
                    CallMessage.CallType.VIDEO_CALL -> false
                    CallMessage.CallType.CONFERENCE -> !(message?.data?.canJoinToConference?:false)
                    CallMessage.CallType.VIDEO_CONFERENCE -> false
                }
            }
        }
    }


    /**
     * Returns the primary SIP id of the first call member when that member resolves to a roster
     * contact with a vcard, and an empty string in every other case.
     */
    private fun getRosterContactPrimarySip(): String {
        val account = message?.data?.members?.firstOrNull()?.let {
            aggregatedBook.findByAbonentId(it, message?.data?.contextId)
        }?.let {
            if (it.type == AggregatedContact.AggregatedType.ROSTER) {
                it.account
            } else {
                null
            }
        }
        return account?.let { vcardStorage.vcardOrNull(account) }?.primarySipId ?: ""
    }

    /**
     * Reloads only when call record or chat access has changed since the last check, then stores
     * the new values.
     */
    private fun checkUserPermissionsChanged() {
        if (canListenCallRecords == profile.permissions.callRecordsListen
            && hasChats == profile.permissions.chatAccess)
            return

        canListenCallRecords = profile.permissions.callRecordsListen
        hasChats = profile.permissions.chatAccess
        reloadData()
    }

    private fun updateMessage() {
        // Refetches the shown message from the repository by sid. Without a shown sid nothing
        // happens, and a null result closes the pane through updateMessage(call).
        callsRepository.getOne(message?.sid ?: return) { updateMessage(it?.message as? CallMessage) }
    }

    /**
     * Replaces the shown message and schedules a redraw. It does nothing while there is no view.
     */
    private fun updateMessage(call: CallMessage?) {
        val fragmentView = fragmentView ?: return
        // Checked before the assignment below, so it is true for the first message after creation
        // and also after a null message.
        val isFirst = message == null
        message = call
        if (call == null) {
            // Closing is posted to the list's queue, so it runs after the current callback instead
            // of inside it.
            fragmentView.list.post {
                (activity as? MasterDetailsActivity)?.closeDetails()
            }
            return
        }

        with(fragmentView) {
            // Later updates are debounced. For example, updates at 0, 100 and 200 ms each cancel
            // the pending reload and post a new one, so a single reload runs at about 500 ms.
            list.removeCallbacks(reloadTask)

            if (isFirst) {
                reloadTask.run()
            } else {
                list.postDelayed(reloadTask, 300)
            }
        }
    }

    /**
     * Renders the title, the menu and the sheets. It returns without rendering when there is no
     * message or the host isn't a MasterDetailsActivity with a details toolbar.
     */
    private fun reloadData() {
        val message = message ?: return
        val toolbar = (activity as? MasterDetailsActivity)?.detailsToolbar ?: return
        toolbar.setTitle(message.statusText())
        createDetailsMenu(toolbar)
        updateSheet(message)
    }

    private fun updateSheet(call: CallMessage) {
        when (call.data.callType) {
            // requireContext throws if the fragment is detached, so this must only run while the
            // fragment is attached.
            CallMessage.CallType.CALL, CallMessage.CallType.ROOM, CallMessage.CallType.VIDEO_CALL -> updateCallSheet(call, requireContext())
            CallMessage.CallType.CONFERENCE, CallMessage.CallType.VIDEO_CONFERENCE -> updateConferenceSheet(call, requireContext())
        }
    }

    /**
     * Builds the header row from the resolved contact: the number, the name and a description
     * line, with the description chosen by contact type.
     */
    private fun headerForCall(sheet: CardSheet, callData: CallMessage.CalculatedInfo, contact: AggregatedContact): HeaderItem {
        val number = callData.remoteNumberP2P?.asFormattedPhone ?: ""
        when (contact.type) {
            AggregatedContact.AggregatedType.UNKNOWN -> {
                // For an unresolved number the description names the kind of call. For example, a
                // CONFERENCE gives the conference string and a plain CALL gives "unknown number".
                val status = when (callData.callType) {
                    CallMessage.CallType.CONFERENCE -> getString(R.string.conference)
                    CallMessage.CallType.VIDEO_CONFERENCE -> getString(R.string.message_videocall)
                    else -> getString(R.string.unknown_number)
                }
                return HeaderItem(sheet, number, contact.name, status, AvatarType.CONTACT, contact.account,
                    contact.avatar, false)
            }

            AggregatedContact.AggregatedType.CLIR -> {
                // A hidden caller gets no number, no description and an empty avatar account, so a
                // long press can only copy an empty string.
                return HeaderItem(sheet, "", contact.name, null, AvatarType.CONTACT, "", contact.avatar, false)
            }

            AggregatedContact.AggregatedType.ROOM -> {
                val room = rooms.get(contact.account)
                // When the room isn't in storage, size and room are null, so the description falls
                // back to the formatted remote number.
                val size = room?.let { resources.getQuantityString(R.plurals.confroom_size, room.roomSize, room.roomSize) }
                val numberAndSize = room?.let { "${room.number}, $size" } ?: number
                // For a room missing from storage, the comparison becomes null != NONE, which is
                // true and shows the lock icon.
                val locked = room?.authStrategy != ConferenceRoom.AuthStrategy.NONE
                return HeaderItem(sheet, number, contact.name, numberAndSize, AvatarType.ROOM, contact.account, "", locked)
            }

            else -> {
                val contactNumber = contact.number.number
                // The contact's own number is stripped of its prefix and formatted, so that it can
                // be compared with the display name as text.
                val contactNumber2 = contactNumber.removePhonePrefix().asFormattedPhone
                val asCallStringId = when (callData.callType) {
                    CallMessage.CallType.VIDEO_CALL -> getString(R.string.videocall_label)
                    else -> getString(contact.number.type.stringId)
                }
                // The description appears only when the name differs from that formatted number. A
                // contact whose name is its own number gets no second line.
                return HeaderItem(sheet,  number, contact.name,
                    if (contact.name.toString() != contactNumber2 )
                        joinNonNull(", ",  contactNumber2, asCallStringId)
                    else null,
                    AvatarType.CONTACT, contact.account, contact.avatar, false)
            }
        }
    }

    /**
     * Resolves who the call was with. A hidden caller becomes the CLIR placeholder, and any other
     * call is looked up by its normalized number with a default built from the raw number.
     */
    private fun contactForCall(call: CallMessage): AggregatedContact {
        val data = call.data
        val remoteNumberP2P = data.remoteNumberP2P ?: ""
        val address = remoteNumberP2P.extractNormalizedPhoneOrSip()
        return when (data.clir) {
            CallMessage.Clir.REMOTE -> AggregatedContact.clirContact()
            else -> aggregatedBook.find(address, call.data.contextId, AggregatedContact.defaultBy(remoteNumberP2P),
                    false
            )
        }
    }

    /**
     * Header row data. Its id is -1, so clicks are recognised by type in onCardSheetItemClick, and
     * its layout is view_call_details_header.
     */
    private class HeaderItem(val sheet: CardSheet, val number: String, val contactName: FullName, val description: String?,
                     val avatarType: AvatarType, val avatarAccount: String, val avatarUri: String, val locked: Boolean
    ) : CardSheetItem {

        /**
         * Keeps the sheet, item and listener from the latest bind, so that the click handlers set
         * up once in init always act on the current item.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view), CardSheetItem.ViewHolder {

            override var sheet: CardSheet? = null
            private val avatar: ImageView = view.findViewById(R.id.item_avatar)
            private val lockedImage: ImageView = view.findViewById(R.id.locked_image)
            private val name: TextView = view.findViewById(R.id.name)
            private val companyName: TextView = view.findViewById(R.id.company_name)
            private val description: TextView = view.findViewById(R.id.description)

            private var item: HeaderItem? = null
            private var listener: CardSheetAdapter.Listener? = null
            /**
             * The handle returned by bindAvatarToView, or -1 when no avatar is bound.
             */
            private var avatarBinding: Long = -1L

            fun bind(sheet: CardSheet, item: HeaderItem, listener: CardSheetAdapter.Listener) {
                this.sheet = sheet
                this.item = item
                this.listener = listener
                name.text = item.contactName.toString()
                companyName.visibility = View.GONE
                description.visibility = if (item.description != null) View.VISIBLE else View.GONE
                description.text = item.description
                avatar.visibility = View.VISIBLE
                // The avatar is bound last, after name and description, and needs the sheet set
                // above to reach the adapter's avatars.
                bindAvatar()
            }

            init {
                view.apply {
                    // A long press opens a popup showing the number as a disabled title line in
                    // the accent colour and a Copy entry. Only Copy can be clicked, and it copies
                    // the number as both label and text.
                    setOnLongClickListener { clickedView ->
                        item?.let { item ->
                            val number = item.number
                            val popupMenu = PopupMenu(clickedView.context, clickedView)
                            popupMenu.menu.add(number.toColoredText(ContextCompat.getColor(clickedView.context, R.color.accent))).isEnabled = false
                            popupMenu.menu.add(R.string.btn_copy)
                            popupMenu.setOnMenuItemClickListener {
                                copyToClipboard(clickedView.context, number, number)
                                true
                            }
                            popupMenu.show()
                        }
                        true
                    }
                    // A plain click forwards the current item with action -1 to the adapter
                    // listener, which opens the caller's card.
                    setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Ignore repeated clicks within the click timeout
                            val identityHashCode = System.identityHashCode(v)
                            if (setOnClickOnceListener_lastView == identityHashCode
                                && SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                                return
                            }
                            setOnClickOnceListener_lastView = identityHashCode
                            setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                            item?.let { item ->
                                sheet?.let { sheet -> listener?.onCardSheetItemClick(sheet, item, -1, view) }
                            }
                        }
                    })
                }
            }

            /**
             * Releases the previous binding first, because recycled holders are bound to new
             * items. Nothing is bound while the sheet has no adapter.
             */
            private fun bindAvatar() {
                unbindAvatar()

                val item = item ?: return
                val avatars = sheet?.adapter?.avatars ?: return
                avatarBinding = avatars.bindAvatarToView(item.avatarAccount, item.avatarType, AvatarSize.GROUP_PROFILE_MEMBER,
                    avatar, item.avatarUri, item.contactName)
                // The lock icon is shown only for rooms whose authStrategy is not NONE.
                lockedImage.visibility = if (item.locked) View.VISIBLE else View.GONE
            }

            private fun unbindAvatar() {
                val avatars = sheet?.adapter?.avatars ?: return
                // Only a real handle is released, and it is reset so that a second unbind does
                // nothing.
                if (avatarBinding != -1L) {
                    avatars.unbindAvatar(avatarBinding)
                    avatarBinding = -1L
                }
            }
        }

        override var id: Int = -1

        override val viewHolder: Constructor<out RecyclerView.ViewHolder> get() {
            // Returns the nested ViewHolder's constructor that takes a View, through reflection.
            // This is the constructor the CardSheetItem contract exposes for creating holders.
            return ViewHolder::class.java.getDeclaredConstructor(View::class.java)
        }

        /**
         * Holders of another class are ignored by the safe cast.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener) {
            (holder as? ViewHolder)?.bind(sheet, this, listener)
        }

        override val itemViewType: Int get() = R.layout.view_call_details_header
    }

    /**
     * Join row of a conference that can still be joined. Its icon also tells openActiveConference
     * whether it is an audio or a video conference.
     */
    private class ConferenceItem(
        val sheet: CardSheet,
        val icon: Int,
        val youAreJoined: Boolean,
        val startAt: Long,
        val duration: String,
        val actionText: String
    ) : CardSheetItem {
        /**
         * Id -1 like the header, so the click is routed by type rather than by action id.
         */
        override val id: Int = -1
        override val viewHolder: Constructor<out RecyclerView.ViewHolder> get() {
            return ViewHolder::class.java.getDeclaredConstructor(View::class.java)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listener: CardSheetAdapter.Listener) {
            (holder as? ViewHolder)?.bind(this, listener)
        }

        override val itemViewType: Int get() = R.layout.view_call_details_active

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val icon: ImageView = view.findViewById(R.id.icon)
            private val startAt: TextView = view.findViewById(R.id.startAt)
            private val durationContainer: View = view.findViewById(R.id.durationContainer)
            private val duration: TextView = view.findViewById(R.id.duration)
            private val button: OperationButton = view.findViewById(R.id.button)

            private var item: ConferenceItem? = null
            private var listener: CardSheetAdapter.Listener? = null

            init {
                with(view) {
                    // The row itself takes no clicks and has no ripple background; only the button
                    // reacts.
                    setOnClickListener(null)
                    isClickable = false
                    background = null
                }
                button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Ignore repeated clicks within the click timeout
                        val identityHashCode = System.identityHashCode(v)
                        if (setOnClickOnceListener_lastView == identityHashCode
                            && SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT) {
                            return
                        }
                        setOnClickOnceListener_lastView = identityHashCode
                        setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                        // Forwards the item bound last, with the button as the clicked view.
                        this@ViewHolder.item?.let {
                            listener?.onCardSheetItemClick(it.sheet, it, -1, button)
                        }
                    }
                })
            }

            /**
             * Fills the row and styles the button by join state. Once joined, the button is grey
             * with the "joined" text and operationAllowed is off.
             */
            fun bind(item: ConferenceItem, listener: CardSheetAdapter.Listener) {
                val context = itemView.context
                this.item = item
                this.listener = listener
                this.icon.setImageResource(item.icon)
                this.startAt.text = context.getString(R.string.call_started_at, Clock.formatTime(item.startAt))
                this.duration.text = " ${item.duration} "
                // updateConferenceSheet passes an empty duration when the call lasted 0, which
                // hides the duration block.
                this.durationContainer.visibility = if (item.duration.isNotEmpty()) View.VISIBLE else View.GONE
                this.button.operationAllowed = !item.youAreJoined
                if (!item.youAreJoined) {
                    this.button.background = context.getDrawable(R.drawable.btn_accent)
                    this.button.setTextColor(ContextCompat.getColor(context, R.color.white))
                    this.button.text = item.actionText
                } else {
                    this.button.background = context.getDrawable(R.drawable.btn_gray)
                    this.button.setTextColor(ContextCompat.getColor(context, R.color.call_details_secondary))
                    this.button.setText(R.string.conference_joined)
                }
            }
        }
    }

    /**
     * Builds the four sheets of a one-to-one or room call. Every sheet uses the same pattern: a
     * row is replaced at its index if it exists, appended otherwise, and then trimItems(index)
     * drops whatever is left over from the previous render.
     */
    private fun updateCallSheet(call: CallMessage, context: Context) {
        val deviceId = profile.deviceId
        val hasChat = profile.permissions.chatAccess
        val data = call.data
        // The cast requires the view model built for a call message to be a SipCallModel.
        val items = CallItem.fromMessage(call).toViewModel(context, aggregatedBook, devices, deviceId) as SipCallModel
        // The normalized remote number, or an empty string when there is none, decides whether the
        // GSM and SMS actions are offered.
        val number = data.remoteNumberP2P?.extractNormalizedPhoneOrSip() ?: ""
        val contact = contactForCall(call)
        // Row 0 is the header and row 1 shows duration and start time. Then come an optional
        // recording row and an optional message row, each taking the next free index.
        val headerSheet = sheetAdapter.cardsheet(null, id = CallDetailsSheet.HEADER_SHEET).updateItems {
            if (it.items.size > 0)
                it.updateItem(0, headerForCall(it, data, contact))
            else
                it.addItem(headerForCall(it, data, contact))

            val startTime = items.detailsStartAt
            val duration = items.detailsDuration
            if (1 < it.items.size)
                it.updateItem(1, it.nameValueItem(duration, startTime))
            else
                it.addItem(it.nameValueItem(duration, startTime))

            var index = 2
            // The recording row needs a record type, the listen permission and a sid, since the
            // player works from the stored message.
            if (data.callRecord.type != null && canListenCallRecords && call.sid != null) {
                if (index < it.items.size)
                    it.updateItem(index, it.actionItem(
                        data.callRecord.type.toText(context), id = CallDetailsAction.LISTEN_RECORDING))
                else
                    it.addItem(it.actionItem(
                        data.callRecord.type.toText(context), id = CallDetailsAction.LISTEN_RECORDING))
                // For example, when the recording row is present the message row goes to index 3;
                // when it is not, the message row goes to index 2 and trimItems(3) drops any stale
                // row.
                index++
            }

            // Chat is offered only with chat access, for a roster contact other than the user's
            // own account.
            if (hasChat && contact.type == AggregatedContact.AggregatedType.ROSTER && contact.account != myAccount) {
                val rosterContact = roster.get(contact.account)
                // The roster entry must exist and have the FLAG_CANCHAT bit set in its flags.
                if (rosterContact != null && (rosterContact.flags and RosterContact.FLAG_CANCHAT) == RosterContact.FLAG_CANCHAT) {
                    if (index < it.items.size)
                        it.updateItem(index, it.actionItem(getString(R.string.call_message), id = CallDetailsAction.MESSAGE))
                    else
                        it.addItem(it.actionItem(getString(R.string.call_message), id = CallDetailsAction.MESSAGE))
                    index++
                }
            }

            it.trimItems(index)
        }
        // Each sheet is passed to addIfNewOrRemoveIfEmpty after it is rebuilt, including sheets
        // that trimItems has just emptied.
        sheetAdapter.addIfNewOrRemoveIfEmpty(headerSheet)

        val actionsSheet = sheetAdapter.cardsheet(null, id = CallDetailsSheet.ACTIONS_SHEET).updateItems {
            if (it.items.size > 0)
                // The callback row is always at index 0, so the optional rows below start at index
                // 1.
                it.updateItem(0, it.actionItem(R.drawable.numpad_icon_callback, getString(R.string.callback_order_menu), CallDetailsAction.CALLBACK))
            else
                it.addItem(it.actionItem(R.drawable.numpad_icon_callback, getString(R.string.callback_order_menu), CallDetailsAction.CALLBACK))

            var index = 1
            if (canCallGsm(number)) {
                if (index < it.items.size)
                    it.updateItem(index, it.actionItem(R.drawable.icon_gsm, getString(R.string.phone_menu_gsm_call), CallDetailsAction.CALL_GSM))
                else
                    it.addItem(it.actionItem(R.drawable.icon_gsm, getString(R.string.phone_menu_gsm_call), CallDetailsAction.CALL_GSM))
                index++
            }

            // SMS also depends on chat access, because it is sent through a chat opened by
            // openChatForSms.
            if (hasChat && number.isPhoneForSmsOrFax()) {
                if (index < it.items.size)
                    it.updateItem(index, it.actionItem(R.drawable.numpad_icon_sms, getString(R.string.phone_menu_send_sms), CallDetailsAction.SEND_SMS))
                else
                    it.addItem(it.actionItem(R.drawable.numpad_icon_sms, getString(R.string.phone_menu_send_sms), CallDetailsAction.SEND_SMS))
                index++
            }

            it.trimItems(index)
        }
        sheetAdapter.addIfNewOrRemoveIfEmpty(actionsSheet)

        val contactSheet = sheetAdapter.cardsheet(null, id = CallDetailsSheet.CONTACT_SHEET).updateItems {
            var index = 0
            // Contact actions appear only when the caller is hidden or unknown. For any other
            // caller index stays 0, and trimItems(0) empties the sheet.
            if (contact.type == AggregatedContact.AggregatedType.CLIR
                || contact.type == AggregatedContact.AggregatedType.UNKNOWN ) {

                val action = CallDetailsAction.NEW_CONTACT
                if (index < it.items.size)
                    it.updateItem(index, it.actionItem(R.drawable.toolbar_icon_person_add, getString(R.string.numpad_menu_create_contact), action))
                else
                    it.addItem(it.actionItem(R.drawable.toolbar_icon_person_add, getString(R.string.numpad_menu_create_contact), action))
                index++

                val action2 = CallDetailsAction.EXISTING_CONTACT
                if (index < it.items.size)
                    it.updateItem(index, it.actionItem(R.drawable.toolbar_icon_person, getString(R.string.numpad_menu_add_to_existing), action2))
                else
                    it.addItem(it.actionItem(R.drawable.toolbar_icon_person, getString(R.string.numpad_menu_add_to_existing), action2))
                index++
            }
            it.trimItems(index)
        }
        sheetAdapter.addIfNewOrRemoveIfEmpty(contactSheet)

        val issuesSheet = sheetAdapter.cardsheet(null, id = CallDetailsSheet.ISSUES_SHEET).updateItems {
            var index = 0
            // Technical info is listed only after the asynchronous check in onViewCreated has set
            // hasTechInfo. Report problem follows it and is always present.
            if (hasTechInfo) {
                if (index < it.items.size)
                    it.updateItem(index, it.actionItem(R.drawable.calls_list_icon_info, getString(R.string.call_info_technical_info), CallDetailsAction.TECHINFO))
                else
                    it.addItem(it.actionItem(R.drawable.calls_list_icon_info, getString(R.string.call_info_technical_info), CallDetailsAction.TECHINFO))
                index++
            }

            if (index < it.items.size)
                it.updateItem(index, it.actionItem(R.drawable.settings_icon_bug, getString(R.string.complain_title), CallDetailsAction.REPORT_PROBLEM))
            else
                it.addItem(it.actionItem(R.drawable.settings_icon_bug, getString(R.string.complain_title), CallDetailsAction.REPORT_PROBLEM))
            index++

            it.trimItems(index)
        }
        sheetAdapter.addIfNewOrRemoveIfEmpty(issuesSheet)
    }

    /**
     * Builds the sheets of a conference, with a placeholder contact whose name is the topic. The
     * member list is always built. While the conference can be joined, a join row replaces the
     * details rows.
     */
    private fun updateConferenceSheet(call: CallMessage, context: Context) {
        val deviceId = profile.deviceId
        val data = call.data
        val items = CallItem.fromMessage(call).toViewModel(context, aggregatedBook, devices, deviceId) as SipCallModel
        // Video conferences get the video call label, and every other type gets the conference
        // label.
        val status = when (items.callType) {
            CallMessage.CallType.CONFERENCE -> R.string.conference
            else -> R.string.message_videocall
        }
        // The placeholder has an empty account and an EMPTY number, so the header has nothing to
        // copy and the avatar is a group avatar.
        val contact = AggregatedContact(false, "", AggregatedContact.AggregatedType.UNKNOWN,
            FullName(items.topic), "", AggregatedContact.AggregatedNumber.EMPTY, null)

        val canJoinToRoom = data.canJoinToConference

        val headerSheet = sheetAdapter.cardsheet(null, id = CallDetailsSheet.HEADER_SHEET).updateItems {
            if (it.items.size > 0)
                it.updateItem(0, HeaderItem(it, contact.number.number, contact.name, getString(status),
                    AvatarType.GROUP, contact.account, contact.avatar, false))
            else
                it.addItem(HeaderItem(it, contact.number.number, contact.name, getString(status),
                    AvatarType.GROUP, contact.account, contact.avatar, false))
            var index = 1
            // Start, duration, who answered and recording are shown only for conferences that can
            // no longer be joined. Otherwise only the header row survives trimItems(1).
            if (!canJoinToRoom) {
                val startTime = items.detailsStartAt
                if (startTime != null) {
                    if (index < it.items.size)
                        it.updateItem(index, it.nameValueItem(context.getString(R.string.video_session_started_at),
                            startTime))
                    else
                        it.addItem(it.nameValueItem(context.getString(R.string.video_session_started_at),
                            startTime))
                    index++
                }

                items.detailsDuration?.let { duration ->
                    if (index < it.items.size)
                        it.updateItem(index, it.nameValueItem(context.getString(R.string.video_session_duration),
                            duration))
                    else
                        it.addItem(it.nameValueItem(context.getString(R.string.video_session_duration),
                            duration))
                    index++
                }

                // The answered line has no label and is added only when answeredInfo is not empty.
                items.answeredInfo.takeIfNotEmpty()?.let { answered ->
                    if (index < it.items.size)
                        it.updateItem(index, it.nameValueItem(null, answered))
                    else
                        it.addItem(it.nameValueItem(null, answered))
                    index++
                }

                if (data.callRecord.type != null && canListenCallRecords && call.sid != null) {
                    if (index < it.items.size)
                        it.updateItem(index, it.actionItem(data.callRecord.type.toText(context), id = CallDetailsAction.LISTEN_RECORDING))
                    else
                        it.addItem(it.actionItem(data.callRecord.type.toText(context), id = CallDetailsAction.LISTEN_RECORDING))
                    index++
                }
            }
            it.trimItems(index)
        }
        sheetAdapter.addIfNewOrRemoveIfEmpty(headerSheet)

        if (canJoinToRoom) {
            val actionsSheet = sheetAdapter.cardsheet(null, id = CallDetailsSheet.ACTIONS_SHEET).updateItems {
                // A zero duration becomes an empty string, which ConferenceItem uses to hide its
                // duration block.
                val duration = if (data.duration == 0L) "" else Clock.formatDuration(data.duration)
                val titleId =
                    if (items.callType == CallMessage.CallType.VIDEO_CONFERENCE) R.string.video_conferences_join else R.string.conferences_join
                val icon =
                    if (items.callType == CallMessage.CallType.VIDEO_CONFERENCE) R.drawable.settings_icon_videocalls else R.drawable.settings_icon_calls
                if (it.items.size > 0)
                    it.updateItem(0, ConferenceItem(it, icon, items.youAreJoined, data.startAt, duration,
                        getString(titleId)))
                else
                    it.addItem(ConferenceItem(it, icon, items.youAreJoined, data.startAt, duration,
                        getString(titleId)))
            }
            sheetAdapter.addIfNewOrRemoveIfEmpty(actionsSheet)
        } else {
            // When the conference can't be joined there is no join row, so the whole actions sheet
            // is dropped.
            sheetAdapter.removeSheet(CallDetailsSheet.ACTIONS_SHEET)
        }

        val membersSheet = sheetAdapter.cardsheet(null, id = CallDetailsSheet.MEMBERS_SHEET).updateItems { sheet ->
            var index = 0
            var externalIndex = 0
            // Each member becomes a description. The user's own abonent id becomes "you" with the
            // user's own account and avatar. Numbers containing "@trueconf" become external
            // entries with no account. Everyone else is resolved through the aggregated book.
            val descriptions = data.members.map { member ->
                if (member.abonentId != null && member.abonentId == myAccountAbonentId) {
                    CallMessage.ConferenceMemberDescription(
                        AggregatedContact.AggregatedType.PERSONAL,
                        FullName(context.getString(R.string.chat_list_you)),
                        myAccount,
                        vcardStorage.vcard(myAccount).avatarUri
                    )
                } else {
                    if (member.number.contains("@trueconf"))
                    CallMessage.ConferenceMemberDescription(
                        AggregatedContact.AggregatedType.PERSONAL,
                        FullName(member.displayName?.takeIfNotEmpty()
                            ?: context.getString(R.string.conference_external_member, externalIndex++)),
                        null,
                        null
                    ) else aggregatedBook.findByAbonentId(member, call.data.contextId) }
            }
            val sortByFirstName = settings.sortByFirstName
            // Rows are sorted by name, and settings.sortByFirstName chooses which part of the name
            // is compared first.
            val titles = descriptions.sortedWith { o1, o2 -> o1.name.compareTo(o2.name, sortByFirstName) }
            titles.forEach {
                // Only roster members get a presence text; all other members show no status.
                val status = if (it.type == AggregatedContact.AggregatedType.ROSTER)
                    it.account?.let { account -> statusStorage.get(account).toLocalizedString() }
                else null
                // A member without an account is looked up under an empty account to get its
                // avatar type.
                val avatarType = vcardStorage.vcard(it.account ?: "").type.asAvatarType
                if (index < sheet.items.size)
                    sheet.updateItem(index, ChatMemberCardSheetItem(sheet, it.account, true, it.name, status,
                        avatarType, it.avatarUri, null, null))
                else
                    sheet.addItem(ChatMemberCardSheetItem(sheet, it.account, true, it.name, status,
                        avatarType, it.avatarUri, null, null))
                index++
            }

            // The title counts all entries of data.members, which is the same as the number of
            // rows added here, since every member gets a row.
            sheet.name = if (index == 0)
                context.getString(R.string.conference_no_members)
            else context.resources.getQuantityString(R.plurals.chat_members_count, data.members.size, data.members.size)
            sheet.trimItems(index)
        }
        // Unlike the other sheets, this one is only added when new, so it stays on screen even
        // when it has no rows.
        sheetAdapter.addIfNew(membersSheet)
    }

     /**
      * Called after a choice in ContactBookPickDialog. Each of these three callbacks does nothing
      * when there is no remote number.
      */
     override fun onCreateVpbxContact(sourceId: AB.SourceId) {
        formattedNumber?.let { createVpbxContact(this, sourceId, it) }
    }

     override fun onCreateSharedContact() {
        formattedNumber?.let { createSharedContact(this, it) }
    }

     override fun onCreateDeviceContact() {
        formattedNumber?.let { createDeviceContact(this, it) }
    }

     override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        // Passes activity results on to ContactBookUtils, which handles the result of the contact
        // creation and existing-contact flows started from this screen.
        ContactBookUtils.handleActivityResult(requireActivity(), requestCode, resultCode, data)
    }

    override val contentLayoutId: Int get() = R.layout.fragment_contact_view

    companion object {
        /**
         * Bundle key under which newBundle stores the message JSON and onViewCreated reads it
         * back.
         */
        private const val INTENT_MESSAGE = "message"

        /**
         * Use together with newBundle. A bundle without the message key leads to a null message,
         * and the details pane then closes.
         */
        fun newInstance(bundle: Bundle?): CallDetailsFragment {
            val fragment = CallDetailsFragment()
            fragment.arguments = bundle
            return fragment
        }

        fun newBundle(message: CallMessage): Bundle = Bundle().apply {
            // The message is stored as JSON and parsed again in onViewCreated, so the fragment
            // gets its own copy rather than the caller's object.
            putString(INTENT_MESSAGE, message.toJson())
        }
    }
}
