/*
 * Shows a webchat contact's details as a list of card sheets, built from the chat stored under
 * currentAccount. Listeners on chat storage and on the profile are added in onResume and removed
 * in onPause. Every change they report ends in updateContactInfo, which re-reads the chat,
 * rebuilds the contact and the sheets, or closes the screen when the chat or the webchat operator
 * permission is gone. Clicks on sheet items are dispatched by item type, and a toggled switch
 * becomes a mute call.
 */
package com.pelmebex.talker.main.details.contact

import android.os.Bundle
import android.view.View

import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.ContactViewFragment
import com.pelmebex.talker.main.master.contacts.device.createDeviceContact
import com.pelmebex.talker.main.master.contacts.device.createSharedContact
import com.pelmebex.talker.main.master.contacts.device.createVpbxContact
import com.pelmebex.talker.pick.ContactBookPickDialog
import com.pelmebex.talker.settings.details.ActionCardSheetItem
import com.pelmebex.talker.settings.details.ButtonsCardSheetItem
import com.pelmebex.talker.settings.details.ChatMuteCardSheetItem
import com.pelmebex.talker.settings.details.PhoneNumberCardSheetItem
import com.pelmebex.talker.settings.details.updateProfileSheets

import ellevio.config
import ellevio.classes.ConnectionQuality
import ellevio.mango.AddressBook.AB
import ellevio.messenger.AvatarType
import ellevio.messenger.Chat
import ellevio.messenger.ChatStorage
import ellevio.messenger.Chatting
import ellevio.messenger.ContactType
import ellevio.messenger.FullName
import ellevio.messenger.Profile
import ellevio.messenger.WebChatContact
import ellevio.messenger.WebchatStorage
import ellevio.messenger.isBlank
import ellevio.singletons.Log
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.adapters.setCardSheetAdapter
import ellevio.utils.TAG
import ellevio.utils.webchatDisplayName

import uy.kohesive.injekt.injekt
import uy.kohesive.injekt.api.get

class WebchatContactViewFragment : ContactViewFragment(), ContactBookPickDialog.Listener {

    override val titleResId: Int = R.string.message_contact

    /**
     * Replaced on every updateContactInfo call. It is null until an update finds the chat, and the
     * create callbacks below assert it is non-null.
     */
    private var contact: WebChatContact? = null
    private val chatStorage: WebchatStorage = injekt.get()
    private val profile: Profile = injekt.get()
    private val chatting: Chatting = injekt.get()
    private val quality: ConnectionQuality = injekt.get()

    /**
     * Added, removed and mute events all go through onChatUpdated, so events for chats other than
     * currentAccount cause no refresh.
     */
    private val chatStorageListener = object : ChatStorage.Listener {

        override fun onChatsChanged() {
            updateContactInfo()
        }
        override fun onChatAdded(chat: Chat, localId: String?) {
            onChatUpdated(chat, chat)
        }
        override fun onChatRemoved(chat: Chat, reason: Int) {
            onChatUpdated(chat, chat)
        }
        override fun onChatUpdated(old: Chat, chat: Chat) {
            if (chat.chatId == currentAccount) {
                updateContactInfo()
            }
        }
        override fun onChatMuteUpdated(chat: Chat) {
            onChatUpdated(chat, chat)
        }
    }

    private val profileListener = object : Profile.Listener {
        override fun onUserPermissionsChanged() {
            updateContactInfo()
        }
    }

    private val sheetAdapterListener: CardSheetAdapter.Listener = object : CardSheetAdapter.Listener {

        override fun onCardSheetCollapserClick(sheet: CardSheet) {
            // Expanded mirrors the new collapsed state so the rebuild below keeps it.
            sheet.collapsed = !sheet.collapsed
            expanded = !sheet.collapsed
            updateContactInfo()
        }

        override fun onCardSheetItemClick(sheet: CardSheet, item: CardSheetItem, action: Int, view: View?) {
            when (item) {
                is PhoneNumberCardSheetItem -> {
                    item.onItemAction(this@WebchatContactViewFragment, action)
                }
                is ButtonsCardSheetItem -> {
                    // Besides the fragment, this item also gets getSmsFaxChat as a lookup function
                    // for its action.
                    item.onItemAction(this@WebchatContactViewFragment, action, { getSmsFaxChat(it) })
                }
                is ActionCardSheetItem -> {
                    item.onItemAction(this@WebchatContactViewFragment, action)
                }
            }
        }

        override fun onCardSheetItemChecked(sheet: CardSheet, item: CardSheetItem, isChecked: Boolean) {
            // Only ChatMuteCardSheetItem items are cast here. The last argument is the negated
            // switch state, so checking passes false and unchecking passes true.
            chatting.muteChat((item as ChatMuteCardSheetItem).chatId, true, !isChecked)
        }
    }

    private val sheetAdapter = CardSheetAdapter(sheetAdapterListener)

    override fun onResume() {
        super.onResume()
        // Listeners are added before the first refresh. onPause removes them in reverse order.
        chatStorage.addListener(chatStorageListener)
        profile.addListener(profileListener)
        // Pinging starts only when the server toggle allows it, but onPause stops the
        // profile-scope ping regardless.
        if (config.serverToggles.showPingQuality) {
            quality.startPing(ConnectionQuality.Scope.PING_SCOPE_PROFILE)
        }
        updateContactInfo()
    }

    override fun onPause() {
        quality.stopPing(ConnectionQuality.Scope.PING_SCOPE_PROFILE)
        profile.removeListener(profileListener)
        chatStorage.removeListener(chatStorageListener)
        super.onPause()
    }

    override fun onCreateVpbxContact(sourceId: AB.SourceId) {
        createVpbxContact(this, sourceId, contact!!)
    }

    override fun onCreateSharedContact() {
        createSharedContact(this, contact!!)
    }

    override fun onCreateDeviceContact() {
        createDeviceContact(this, contact!!)
    }

    private fun updateContactInfo() {
        // dismiss ContactView if the operator was deprived of webchats permission
        if (!profile.permissions.webchatOperatorActions) {
            Log.w(TAG, "webchats permission revoked, dismissing")
            finish()
            return
        }

        // Update current contact data
        val chat = chatStorage[currentAccount]
        val name = chat?.anonymousInfo?.name
        // The copy takes the chat id as its id. A null name, or one that isBlank reports as blank,
        // becomes WebChatContact.NONAME.
        contact = chat?.anonymousInfo?.copy(
            newId = chat.chatId,
            newName = if (name == null || name.isBlank()) WebChatContact.NONAME else name
        )

        // check if chat is found, if not - dismiss
        if (contact == null) {
            Log.w(TAG, "WebchatContact $currentAccount is not found, closing contact view")
            finish()
            return
        }

        currentAvatar = contact!!.avatarUri
        currentAvatarType = AvatarType.WEBCHAT
        currentName = contact!!.name.webchatDisplayName()
        // Once true, expanded stays true. A WEBCHAT-type contact forces it on, while other types
        // keep whatever the collapser last set.
        expanded = expanded || contact!!.type == ContactType.WEBCHAT

        // The same adapter instance is refilled on each update and then attached to the list
        // again.
        contact!!.updateProfileSheets(sheetAdapter, chat, profile)

        fragmentView.list.setCardSheetAdapter(sheetAdapter)
    }

    companion object {
        /**
         * Stores the account and both name parts under string keys. The resulting bundle is meant
         * for newInstance, which sets it as the fragment's arguments unchanged.
         */
        fun newBundle(account: String, name: FullName) = Bundle().apply {
            putString("currentAccount", account)
            putString("currentFirstName", name.firstName)
            putString("currentLastName", name.lastName)
        }

        fun newInstance(bundle: Bundle?): WebchatContactViewFragment {
            val fragment = WebchatContactViewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
