/*
 * Shows the profile of one roster contact as card sheets built from its vcard, roster entry and
 * chat, and keeps them current while the fragment is resumed. Listeners for roster, chats, vcards,
 * permissions and outgoing-line saves are added in onResume and removed in onPause, and most of
 * them end in updateProfile, which rebuilds the sheets, the call-history adapter and the toolbar
 * menu. Taps on sheet items are routed to item actions, the media screen, a long-press call menu
 * or the outgoing-line picker. The delete-history confirmation is kept in fields and bundle state
 * so it can be shown again after recreation. If the profile was opened from a chat, the fragment
 * closes when that chat goes away or the contact leaves it.
 */
package com.pelmebex.talker.main.details.contact

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MasterDetailsActivity
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.details.ContactViewFragment
import com.pelmebex.talker.main.details.chat.media.ChatMediaActivity
import com.pelmebex.talker.main.master.calls.RecentCallMenu
import com.pelmebex.talker.main.master.calls.adapters.ContactCallsAdapter
import com.pelmebex.talker.settings.details.ActionCardSheetItem
import com.pelmebex.talker.settings.details.ButtonsCardSheetItem
import com.pelmebex.talker.settings.details.ChatMediaCardSheetItem
import com.pelmebex.talker.settings.details.ChatMuteCardSheetItem
import com.pelmebex.talker.settings.details.PhoneNumberCardSheetItem
import com.pelmebex.talker.settings.details.SipCallCardSheetItem
import com.pelmebex.talker.settings.details.editors.OutgoingLineActivity
import com.pelmebex.talker.settings.details.getChatIdByPhoneNumber
import com.pelmebex.talker.settings.details.setCardSheetAdapter
import com.pelmebex.talker.settings.details.updateRosterProfileSheets
import ellevio.config
import ellevio.api.myAccount
import ellevio.classes.ConnectionQuality
import ellevio.messenger.Chat
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.EndpointCallbacks
import ellevio.messenger.Profile
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage
import ellevio.messenger.UserProfile
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.messenger.asAvatarType
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.dialogs.SendReportActivity
import ellevio.ui.dialogs.getLogged
import ellevio.utils.TAG
import ellevio.utils.createThemedYesNo
import ellevio.utils.getAsNormalizedPhone
import ellevio.utils.showWhenResumed
import ellevio.utils.takeIfNotEmpty
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class RosterContactViewFragment : ContactViewFragment() {

    /**
     * Action id and chat id of a pending delete-history confirmation, saved in onSaveInstanceState
     * so onViewCreated can show the dialog again; 0 and null mean nothing is pending.
     */
    private var confirmAction: Int = 0
    private var confirmAccount: String? = null
    private var confirmDialog: AlertDialog? = null

    /**
     * Id returned by the latest saveOutgoingLine call, so only a failure for that request opens
     * the error dialog.
     */
    private var requestId = 0

    override val titleResId: Int
        get() = R.string.profile_coworker

    private var rosterContact: RosterContact? = null
    /**
     * Chat the profile was opened from, or null; when set, chat events for that chat decide
     * whether the fragment closes.
     */
    private var fromChatId: String? = null

    private val roster: RosterStorage = Injekt.get()
    private val chatting: Chatting = Injekt.get()
    private val callbacks: EndpointCallbacks = Injekt.get()
    private val profile: Profile = Injekt.get()
    private val userProfile: UserProfile = Injekt.get()
    private val chatsStorage: ChatStorage = Injekt.get()
    private val vcardStorage: VcardStorage = Injekt.get()
    private val quality: ConnectionQuality = Injekt.get()

    private val contactFlags: Int
        get() = rosterContact?.flags ?: 0

    /**
     * True for the hard-coded account also checked in updateProfile, or when the contact has the
     * FLAG_CANCHAT bit; together with chat access permission it decides whether the delete-history
     * menu entry is added.
     */
    private val hasHistory: Boolean
        get() = currentAccount == "mango@telecom.service" || contactFlags and RosterContact.FLAG_CANCHAT == RosterContact.FLAG_CANCHAT

    private val sheetAdapterListener = object : CardSheetAdapter.Listener {
        override fun onCardSheetLongItemClick(sheet: CardSheet, item: CardSheetItem): Boolean {

            when (item) {
                is SipCallCardSheetItem -> {
                    // Both the dialled and the displayed number passed to the menu are the same
                    // P2P display number.
                    val number = item.call.displayNumberP2P

                    val items = arrayListOf(
                        RecentCallMenu.MenuItemType.CALLBACK,
                        RecentCallMenu.MenuItemType.GSM_CALL,
                        RecentCallMenu.MenuItemType.COMPLAIN,
                        RecentCallMenu.MenuItemType.COPY,
                        RecentCallMenu.MenuItemType.DELETE
                    )

                    RecentCallMenu.newInstance(
                        item.call.msgId,
                        number,
                        number,
                        items,
                        SendReportActivity.prepareComplainInfo(item.call),
                        Metrica.MetricaEvent.CONTACT
                    ).let { showWhenResumed(it, lifecycle, childFragmentManager, it.javaClass.name) }
                    // Returning true marks the long press as handled, so the default handling
                    // below runs only for items other than SipCallCardSheetItem.
                    return true
                }
            }
            // Resolves to the Listener interface's own default for items this when does not
            // handle.
            return super.onCardSheetLongItemClick(sheet, item)
        }

        override fun onCardSheetItemClick(sheet: CardSheet, item: CardSheetItem, action: Int, view: View?) {
            // Clicks are ignored when the fragment is not attached to an AppCompatActivity.
            val activity = activity as? AppCompatActivity ?: return

            when (item) {
                is PhoneNumberCardSheetItem -> {
                    // sheet 3 holds the phone numbers; -1 is the main action
                    if (item.sheet.id != 3 ||
                        !selectOutgoingLine(item.phone.number) &&
                        action != -1
                    ) {
                        // Runs for any phone item outside sheet 3. On sheet 3, selectOutgoingLine
                        // is tried first: if it opens the picker the item action is skipped; if it
                        // does not, the item action runs only when action is not -1. Example: an
                        // admin tapping the main action opens the picker, and a non-admin tapping
                        // it gets nothing.
                        item.onItemAction(this@RosterContactViewFragment, action)
                    }
                    return
                }

                is ButtonsCardSheetItem -> {
                    // The lambda lets the item look up the chat id for a number through
                    // getSmsFaxChat.
                    item.onItemAction(this@RosterContactViewFragment, action, { number -> getSmsFaxChat(number) })
                    return
                }

                is ActionCardSheetItem -> {
                    item.onItemAction(this@RosterContactViewFragment, action)
                    return
                }

                is ChatMediaCardSheetItem -> {
                    ChatMediaActivity.show(activity, item.chatId)
                }
            }
        }

        override fun onCardSheetItemChecked(sheet: CardSheet, item: CardSheetItem, isChecked: Boolean) {
            // Checked toggles are handled as ChatMuteCardSheetItem.
            val chatMuteCardSheetItem = item as ChatMuteCardSheetItem
            // A checked switch means the chat is not muted, hence the inverted flag.
            chatting.muteChat(chatMuteCardSheetItem.chatId, false, !isChecked)
        }
    }

    /**
     * A contact with the FLAG_CANCHAT bit uses its own account as the chat id; otherwise,
     * including when no roster contact is loaded, the chat is looked up by phone number through
     * the roster and vcard storage.
     */
    override fun getSmsFaxChat(phone: String): String? =
            rosterContact?.let { if (it.flags and RosterContact.FLAG_CANCHAT != 0) currentAccount else null }
                    ?: this.getChatIdByPhoneNumber(phone, roster, vcardStorage)

    private val sheetAdapter = CardSheetAdapter(sheetAdapterListener)
    private val contactCallsHistoryAdapter = ContactCallsAdapter(sheetAdapter, 6)

    private val vcardStorageListener = object : VcardStorage.Listener {
        // Only changes to the displayed account's vcard rebuild the profile, and the new vcard is
        // used directly.
        override fun onVcardChanged(account: String, oldVcard: Vcard, newVcard: Vcard) {
            if (account == currentAccount) {
                updateProfile(newVcard)
            }
        }
    }

    private val profileListener = object : Profile.Listener {
        override fun onUserPermissionsChanged() {
            updateProfile()
        }

        override fun onTelephonySettingsChanged() {
            updateProfile()
        }
    }

    private val callbacksListener = object : EndpointCallbacks.Listener {
        override fun onSaveOutgoingLineFailed(requestId: Int, account: String, error: String) {
            // Failures for older or unrelated save requests are ignored.
            if (requestId != this@RosterContactViewFragment.requestId) return

            val fragment = ErrorDialog()
            fragment.arguments = Bundle().apply {
                putString("error", error)
            }
            // showWhenResumed defers the dialog until the fragment is resumed.
            fragment.let { showWhenResumed(it, lifecycle, childFragmentManager, it.javaClass.name) }
        }
    }

    private val rosterStorageListener = object : RosterStorage.Listener {
        override fun onRosterChanged(roster: Map<String, RosterContact>) {
            updateProfile()
        }

        override fun onRosterContactChanged(contact: RosterContact) {
            if (contact.account == currentAccount) {
                updateProfile()
            }
        }

        override fun onRosterContactRemoved(account: String) {
            if (account == currentAccount) {
                // Closes the profile once the contact is gone from the roster.
                finish()
            }
        }
    }

    private val chatsListener = object : ChatStorage.Listener {
        override fun onChatAdded(chat: Chat, localId: String?) {
            if (chat.chatId == currentAccount) {
                onChatMuteUpdated(chat)
            }
        }

        override fun onChatRemoved(chat: Chat, reason: Int) {
            if (chat.chatId == fromChatId) {
                // A removed source chat closes the profile; a removed chat of the contact itself
                // only refreshes it.
                finish()
            } else if (chat.chatId == currentAccount) {
                onChatMuteUpdated(chat)
            }
        }

        override fun onChatsChanged() {
            // Looks up the source chat if there is one, otherwise the contact's own chat. A
            // missing source chat closes the profile; a missing own chat is simply ignored.
            val chat = chatsStorage[fromChatId ?: currentAccount] ?: run {
                if (fromChatId != null) {
                    finish()
                }
                return
            }

            onChatUpdated(chat, chat)
        }

        override fun onChatUpdated(old: Chat, new: Chat) {
            // With a source chat only that chat's updates count; without one, only the contact's
            // own chat counts.
            if ((fromChatId?.let { new.chatId == it }) ?: (new.chatId == currentAccount)) {
                when (new.type) {
                    ChatType.PRIVATE_CHAT -> onChatMuteUpdated(new)
                    ChatType.GROUP_CHAT, ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> {
                        // For group chats and channels opened as the source, the profile closes
                        // when the contact is no longer among the members, and also when members
                        // is null.
                        if (fromChatId != null && new.members?.find { member -> member.account == currentAccount } == null) {
                            finish()
                        }
                    }
                    else -> {}
                }
            }
        }

        override fun onChatLastMessageUpdated(chat: Chat) {
            // Updates with no last message are skipped.
            if (chat.chatId == currentAccount && chat.lastMessage != null) {
                onChatMuteUpdated(chat)
            }
        }

        override fun onChatMuteUpdated(chat: Chat) {
            if (chat.chatId == currentAccount) {
                updateProfile()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        savedInstanceState?.let {
            confirmAction = it.getInt(STATE_CONFIRM_ACTION)
            confirmAccount = it.getString(STATE_CONFIRM_ACCOUNT)

            // Recreates the confirmation dialog only when an account was saved for it.
            confirmAccount?.let { confirmDialog(confirmAction, it) }
        }

        fromChatId = arguments?.getString(FROM_CHAT)
        // An empty chat id is treated the same as none.
        fromChatId = fromChatId?.takeIf { it.isNotEmpty() }

        userProfile.outgoingLines
    }

    override fun onDestroyView() {
        contactCallsHistoryAdapter.detach()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Listeners only live between onResume and onPause, so updateProfile below reloads
        // everything to pick up changes missed while paused.
        callbacks.addListener(callbacksListener)
        roster.addListener(rosterStorageListener)
        chatsStorage.addListener(chatsListener)
        vcardStorage.addListener(vcardStorageListener)
        profile.addListener(profileListener)

        // Ping measurement runs only when the server toggle is on; onPause stops it
        // unconditionally.
        if (config.serverToggles.showPingQuality) {
            quality.startPing(ConnectionQuality.Scope.PING_SCOPE_PROFILE)
        }

        updateProfile(vcardStorage.vcard(currentAccount))

        Log.d(TAG, currentAccount)
    }

    override fun onPause() {

        quality.stopPing(ConnectionQuality.Scope.PING_SCOPE_PROFILE)

        profile.removeListener(profileListener)
        vcardStorage.removeListener(vcardStorageListener)
        chatsStorage.removeListener(chatsListener)
        callbacks.removeListener(callbacksListener)
        roster.removeListener(rosterStorageListener)

        super.onPause()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // State is written before the dialog is dismissed, because the dismiss listener resets
        // confirmAction and confirmAccount.
        savedInstanceState.putString(STATE_CONFIRM_ACCOUNT, confirmAccount)
        savedInstanceState.putInt(STATE_CONFIRM_ACTION, confirmAction)

        if (confirmDialog != null) {
            confirmDialog!!.dismiss()
            confirmDialog = null
        }
    }

    private fun updateProfile() {
        updateProfile(vcardStorage.vcard(currentAccount))
    }

    private fun updateProfile(vcard: Vcard) {
        currentAvatar = vcard.avatarUri
        currentName = vcard.displayName
        currentAvatarType = vcard.type.asAvatarType

        // Refreshes the cached roster entry that contactFlags, hasHistory, togglePinned and
        // getSmsFaxChat read.
        rosterContact = roster.items()[currentAccount]

        // Picks which chat feeds the sheets: the hard-coded service account and the source chat
        // itself always use the stored chat; the favorite service account never gets one; any
        // other contact shows its chat only when it is pinned or has a last message, so an
        // unpinned chat with no messages gives null.
        val chat = when  {
            currentAccount == "mango@telecom.service" -> chatsStorage[currentAccount]
            currentAccount == "mango@telecom.favorite.service" -> null
            fromChatId == currentAccount -> chatsStorage[currentAccount]
            else -> chatsStorage[currentAccount]?.takeIf { it.pinned == true || it.lastMessage != null }
        }

        vcard.updateRosterProfileSheets(
            sheetAdapter,
            currentAccount,
            currentAvatarType,
            rosterContact?.flags?.and(RosterContact.FLAG_CANCHAT) == RosterContact.FLAG_CANCHAT || chatsStorage[currentAccount] != null,
            chat,
            userProfile.outgoingLines,
            profile
        )

        contactCallsHistoryAdapter.refreshSheet()
        fragmentView.list.setCardSheetAdapter(sheetAdapter, contactCallsHistoryAdapter)

        // Call history is matched against the numbers gathered from the vcard.
        contactCallsHistoryAdapter.configure(vcard.collectNumbers())

        invalidateOptionsMenu()
    }

    /**
     * Gathers the contact's numbers in insertion order without duplicates: SIP ids first, then the
     * extension, then normalized telephony numbers. The part after the first colon is kept, so an
     * id like "sip:1234" yields "1234"; a value with no colon is kept whole, and blank results are
     * dropped.
     */
    private fun Vcard.collectNumbers(): Set<String> {
        val result = linkedSetOf<String>()

        mangoInfo?.let {
            for (id in it.general.sipIds ?: emptyArray()) {
                id.substringAfter(":").takeIf(String::isNotBlank)?.let(result::add)
            }

            it.telephony?.extension?.takeIf(String::isNotBlank)?.let(result::add)
            it.telephony?.numbers?.forEach { phone ->
                phone.number?.substringAfter(":")?.let(String::getAsNormalizedPhone)?.takeIf(String::isNotBlank)?.let(result::add)
            }
        }

        return result
    }

    override fun configureToolbar(host: NavigationHost) {
        super.configureToolbar(host)
        invalidateOptionsMenu()
    }

    private fun invalidateOptionsMenu() {
        // Only a MasterDetailsActivity has the details toolbar, so the menu is not touched
        // otherwise.
        val activity = activity as? MasterDetailsActivity ?: return
        with(activity.detailsToolbar) {
            val permissions = profile.permissions.chatAccess

            setTitle(if (currentAccount == "mango@telecom.service") R.string.channel_profile_type else R.string.profile_coworker)

            with(menu) {
                // The menu is rebuilt from scratch on every call, so items reflect the latest
                // flags and permissions.
                clear()

                // The pin toggle is not offered for the hard-coded service account.
                if (currentAccount != "mango@telecom.service") {
                    add(0, R.id.action_pin, 100, "").run {
                        // flag 2 marks a pinned contact
                        setIcon(if (contactFlags and RosterContact.FLAG_PINNED == RosterContact.FLAG_PINNED) R.drawable.toolbar_icon_added_to_favorites else R.drawable.toolbar_icon_add_to_favorites)
                        setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                    }
                }

                if (hasHistory && permissions) {
                    add(0, R.id.action_delete_and_exit, 102, R.string.contact_profile_delete_history).run {
                        setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                    }
                }

                setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.action_pin -> togglePinned()
                        R.id.action_delete_and_exit -> confirmDialog(R.id.action_delete_and_exit, currentAccount)
                        // Every click is reported as handled, including ids not matched here.
                        android.R.id.home -> activity.closeDetails()
                    }
                    return@setOnMenuItemClickListener true
                }
            }
        }
    }

    /**
     * Flips the pinned bit with xor on a copy, stores it locally so the icon updates at once, and
     * sends the new pinned state to userProfile. Example: a contact with the bit set gets it
     * cleared and is sent false. Does nothing when no roster entry is loaded.
     */
    private fun togglePinned() {
        var item = rosterContact ?: return
        item = item.copy(flags = item.flags xor RosterContact.FLAG_PINNED)
        rosterContact = item
        userProfile.editRosterContact(item.account, item.flags and RosterContact.FLAG_PINNED == RosterContact.FLAG_PINNED)
        invalidateOptionsMenu()
    }

    private fun confirmDialog(action: Int, chatId: String) {
        val context = context ?: return

        // Stored before the dialog is built so onSaveInstanceState can persist a dialog that is on
        // screen.
        confirmAction = action
        confirmAccount = chatId

        confirmDialog = AlertDialog.Builder(context)
                .setMessage(R.string.contact_profile_delete_history_confirm)
                .setNegativeButton(R.string.btn_cancel) { dialog, which ->
                    dialog.dismiss()
                }
                .setPositiveButton(R.string.action_delete) { dialog, which ->
                    confirmAccount?.let { chatting.removeChat(it) }
                    confirmAction = 0
                    confirmAccount = null
                    dialog.dismiss()
                }
                .setOnDismissListener {
                    confirmAction = 0
                    confirmAccount = null
                }
                .createThemedYesNo()

        confirmDialog?.show()
    }

    /**
     * Opens the outgoing-line picker for the number and returns true only when the user's own
     * vcard is admin and takeIfNotEmpty yields a list of outgoing lines; otherwise it logs and
     * returns false so the caller can fall back to the item action.
     */
    private fun selectOutgoingLine(phoneNumber: String): Boolean {
        val items = userProfile.outgoingLines.items.takeIfNotEmpty()

        val profile = vcardStorage.vcardOrNull(myAccount)
        if (profile?.isAdmin == true && items != null) {
            val intent = OutgoingLineActivity.pickIntent(this, phoneNumber)
            startActivityForResult2(intent, EDIT_OUTGOING_LINE_REQUEST)
            return true
        } else {
            Log.d(TAG, "#outgoingNumber only 'admin' role have permission to change the number")
        }

        return false
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            EDIT_OUTGOING_LINE_REQUEST -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // A result without a "number" extra is saved as an empty string.
                    updateOutgoingLine(currentAccount, data.getStringExtra("number") ?: "")
                }
            }
        }
    }

    private fun updateOutgoingLine(account: String, number: String?) {
        // Keeps the request id so callbacksListener can match a failure to this save; the profile
        // is refreshed right away without waiting for the result.
        requestId = userProfile.saveOutgoingLine(account, number ?: "")
        updateProfile()
    }

    class ErrorDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            // An empty bundle makes the missing "error" value read as null, giving a dialog with
            // no message.
            if (arguments == null) {
                arguments = Bundle()
            }

            val context = requireContext()
            val error = arguments!!.getString("error")

            return AlertDialog.Builder(context)
                    .getLogged()
                    .setTitle(R.string.telephony_outgoing_number)
                    .setMessage(error)
                    .setPositiveButton(R.string.btn_ok) { dialog, which ->
                    }
                    .createThemedYesNo()
        }
    }

    companion object {

        private const val FROM_CHAT = "fromChatId"
        /**
         * Bundle keys for the pending confirmation, paired with confirmAccount and confirmAction.
         */
        private const val STATE_CONFIRM_ACCOUNT = "s1"
        private const val STATE_CONFIRM_ACTION = "i1"

        /**
         * Request code that onActivityResult2 matches for the outgoing-line picker result.
         */
        private const val EDIT_OUTGOING_LINE_REQUEST = 1

        fun newInstance(bundle: Bundle?): RosterContactViewFragment {
            val fragment = RosterContactViewFragment()
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Packs the contact account and the optional source chat id; onViewCreated reads the chat
         * id back under FROM_CHAT and treats null or empty as no source chat.
         */
        fun newBundle(account: String, chatId: String?): Bundle? {

            return Bundle().apply {
                putString("currentAccount", account)
                putString(FROM_CHAT, chatId)
            }
        }
    }
}
