/*
 * Shows a contact card that was received inside a chat message. It offers three toolbar actions:
 * create a new contact, add the data to an existing one, or forward the message. fetchAccount
 * decodes the message JSON from the fragment arguments into message and contact, and every later
 * step reads these two fields. onResume renders contact into a card sheet list, and closes the
 * view when there is none. The create callbacks from ContactBookPickDialog, and the picker result
 * handled in onActivityResult2, both pass contact to editors or creation helpers.
 * Connection-quality pinging runs only between onResume and onPause.
 */
package com.pelmebex.talker.main.details.contact

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MasterDetailsActivity
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.details.ContactViewFragment
import com.pelmebex.talker.main.details.contact.editors.PersonalContactEditActivity
import com.pelmebex.talker.main.master.contacts.device.createDeviceContact
import com.pelmebex.talker.main.master.contacts.device.createSharedContact
import com.pelmebex.talker.main.master.contacts.device.createVpbxContact
import com.pelmebex.talker.main.master.contacts.device.putExtraForContactEditor
import com.pelmebex.talker.pick.ContactBookPickDialog
import com.pelmebex.talker.pick.ForwardingActivity
import com.pelmebex.talker.pick.PickContactActivity
import com.pelmebex.talker.settings.details.ActionCardSheetItem
import com.pelmebex.talker.settings.details.ButtonsCardSheetItem
import com.pelmebex.talker.settings.details.PhoneNumberCardSheetItem
import com.pelmebex.talker.settings.details.updateProfileSheets
import ellevio.api.JsonDraft
import ellevio.classes.ConnectionQuality
import ellevio.config
import ellevio.mango.AddressBook.AB
import ellevio.messenger.BaseContact
import ellevio.messenger.ContactMessage
import ellevio.messenger.DeviceContactsStorage
import ellevio.messenger.Message
import ellevio.messenger.MessageContact
import ellevio.messenger.Profile
import ellevio.singletons.Log
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.adapters.setCardSheetAdapter
import ellevio.utils.TAG
import ellevio.utils.async
import ellevio.utils.randomCleanUUID
import ellevio.utils.uiThread
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class MessageContactViewFragment : ContactViewFragment(), ContactBookPickDialog.Listener {
    override val titleResId: Int
        get() = R.string.message_contact

    private val devicePhoneBook: DeviceContactsStorage = Injekt.get()
    private val quality: ConnectionQuality = Injekt.get()
    private val profile: Profile = Injekt.get()
    private var contact: MessageContact? = null
    /**
     * Set while the background device-book lookup runs, so repeated picks cannot start parallel
     * lookups and editors. It is cleared on the UI thread before the result is checked, so a
     * failed lookup never leaves it stuck.
     */
    private var isEditContactOpening: Boolean = false

    override fun configureToolbar(host: NavigationHost) {
        super.configureToolbar(host)

        host.detailsToolbar.run {
            // The menu is cleared first so that configuring the toolbar again does not add
            // duplicate items. The orders 100, 200 and 300 fix the display sequence.
            menu.clear()
            menu.add(0, R.id.action_create_contact, 100, R.string.numpad_menu_create_contact)
            menu.add(0, R.id.action_add_to_existing, 200, R.string.numpad_menu_add_to_existing)
            menu.add(0, R.id.action_forward, 300, R.string.action_forward)
            setOnMenuItemClickListener {
                when (it.itemId) {
                    android.R.id.home -> (activity as? MasterDetailsActivity)?.closeDetails()
                    R.id.action_add_to_existing -> {
                        PickContactActivity.pickForAddingWithResult(this@MessageContactViewFragment, REQUEST_PICK_CONTACT_TO_MODIFY)
                    }
                    R.id.action_create_contact -> ContactBookPickDialog.show(this@MessageContactViewFragment)
                    // Forwarding is a no-op when no ContactMessage was parsed. The listener
                    // returns true for every item, including ids it does not handle.
                    R.id.action_forward -> message?.let { ForwardingActivity.show(host.activity, JsonDraft.ForwardList.fromMessage(it)) }
                }
                true
            }
        }
    }

    /**
     * This and the next two callbacks come from ContactBookPickDialog, and each does nothing while
     * contact is null.
     */
    override fun onCreateVpbxContact(sourceId: AB.SourceId) {
        contact?.let {
            createVpbxContact(this, sourceId, it)
        }
    }

    override fun onCreateDeviceContact() {
        contact?.let {
            createDeviceContact(this, it)
        }
    }

    override fun onCreateSharedContact() {
        contact?.let {
            createSharedContact(this, it)
        }
    }

    /**
     * Returns the decoded contact's account, or an empty string if the arguments lack the JSON or
     * it is not a ContactMessage. The value from super is discarded.
     */
    override fun fetchAccount(savedInstanceState: Bundle?): String {
        super.fetchAccount(savedInstanceState)
        val messageJson = arguments?.getString(CURRENT_DATA)
        if (messageJson != null) {
            val message = Message.fromJson(messageJson)
            if (message is ContactMessage) {
                this.message = message
                contact = message.data.toContact()
            }
        }
        return contact?.account.orEmpty()
    }

    private var message: ContactMessage? = null

    /**
     * Must stay declared above sheetAdapter, because Kotlin runs property initializers in order
     * and the adapter captures this listener when it is built.
     */
    private val sheetAdapterListener = object : CardSheetAdapter.Listener {
        override fun onCardSheetCollapserClick(sheet: CardSheet) {
            sheet.collapsed = !sheet.collapsed
            // The new collapsed state is mirrored into expanded, and then the whole list is
            // rebuilt.
            expanded = !sheet.collapsed
            updateContactInfo()
        }

        override fun onCardSheetItemClick(sheet: CardSheet, item: CardSheetItem, action: Int, view: View?) {
            when (item) {
                is PhoneNumberCardSheetItem -> item.onItemAction(this@MessageContactViewFragment, action)
                is ButtonsCardSheetItem -> item.onItemAction(this@MessageContactViewFragment, action, { getSmsFaxChat(it) })
                is ActionCardSheetItem -> item.onItemAction(this@MessageContactViewFragment, action)
            }
        }
    }

    /**
     * With a contact, the let block runs and the also block returns early. With a null contact,
     * let yields null, also is skipped, and the fragment finishes.
     */
    private fun updateContactInfo() {
        contact?.let { contact ->
            currentAvatar = contact.avatar
            currentName = contact.name
            contact.updateProfileSheets(sheetAdapter, null, profile)
            fragmentView.list.setCardSheetAdapter(sheetAdapter)
        }?.also {
            return
        }

        // No contact to show: close the view
        Log.w(TAG, "MessageContact. $currentAccount is not found, closing contact view")
        finish()
    }

    private val sheetAdapter = CardSheetAdapter(sheetAdapterListener)

    /**
     * Searches the device phone book off the main thread for an entry whose account matches. It
     * then opens the system editor on that entry's lookup URI, with extras taken from the message
     * contact. If there is no match or no URI, nothing happens.
     */
    private fun modifyDeviceContact(account: String, contact: MessageContact) {
        if (isEditContactOpening) return
        isEditContactOpening = true

        async {
            val deviceContact = devicePhoneBook.contacts().find { it.account == account }
            uiThread {
                isEditContactOpening = false
                deviceContact ?: return@uiThread
                val contactUri = ContactsContract.Contacts.getLookupUri(deviceContact.contactId, deviceContact.lookupKey)
                    ?: return@uiThread
                val intent = Intent(Intent.ACTION_EDIT).setData(contactUri)
                startActivity(intent.putExtraForContactEditor(contact, false))
            }
        }
    }

    private fun modifyPersonalContact(account: String, contact: MessageContact) {
        context?.also {
            startActivity(PersonalContactEditActivity.newOrEditIntent(it, account, contact))
        }
    }

    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful pick for REQUEST_PICK_CONTACT_TO_MODIFY that carries data is handled.
        if (requestCode != REQUEST_PICK_CONTACT_TO_MODIFY || resultCode != Activity.RESULT_OK || data == null)
            return
        contact?.let {
            // A missing pickedAccount extra makes checkNotNull throw IllegalStateException.
            val account = checkNotNull(data.getStringExtra("pickedAccount"))
            when {
                // Device-book accounts go to the system contact editor. All other accounts go to
                // the in-app personal contact editor.
                BaseContact.isDeviceContactAccount(account) -> modifyDeviceContact(account, it)
                else -> modifyPersonalContact(account, it)
            }
            return
        }
    }

    override fun onResume() {
        super.onResume()

        // Pinging starts only when the server toggle is on, but onPause stops it unconditionally.
        if (config.serverToggles.showPingQuality)
            quality.startPing(ConnectionQuality.Scope.PING_SCOPE_PROFILE)

        // Re-rendered on every resume so the card reflects the current contact, or closes when
        // there is none.
        updateContactInfo()
    }

    override fun onPause() {
        quality.stopPing(ConnectionQuality.Scope.PING_SCOPE_PROFILE)
        super.onPause()
    }

    companion object {
        private const val CURRENT_DATA = "currentData"

        fun newBundle(message: ContactMessage): Bundle {
            return Bundle().apply {
                // The account falls back from the server sid to the localId and then to a random
                // UUID, so the key is never null.
                putString("currentAccount", message.sid?.toString() ?: message.localId ?: randomCleanUUID())
                putString("currentFirstName", message.data.firstName)
                putString("currentLastName", message.data.lastName)
                // The full message JSON is what fetchAccount later decodes. The name extras above
                // are stored separately.
                putString(CURRENT_DATA, message.toJson())
            }
        }

        fun newInstance(bundle: Bundle?): MessageContactViewFragment {
            return MessageContactViewFragment().apply {
                arguments = bundle
            }
        }

        /**
         * Request code matched in onActivityResult2 for the add-to-existing picker.
         */
        private const val REQUEST_PICK_CONTACT_TO_MODIFY = 3
    }
}
