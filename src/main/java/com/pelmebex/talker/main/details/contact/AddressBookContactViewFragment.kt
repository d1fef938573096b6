/*
 * Shows one address-book contact in a details pane: the contact arrives as JSON in the fragment
 * arguments, is parsed in onCreateView, and is requested again from the address book on every
 * resume. Listeners for the address book and the profile are added in onResume and removed in
 * onPause. Each relevant event goes through updateContactInfo, which rebuilds the toolbar, the
 * header and the card sheets. Once the contact becomes null, whether from a failed parse, a failed
 * fetch or a removal, updateContactInfo closes the view. One CardSheetAdapter renders the cards,
 * and a calls-history adapter adds recent calls for the contact's normalized numbers.
 */
package com.pelmebex.talker.main.details.contact

import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MasterDetailsActivity
import com.pelmebex.talker.main.details.ContactViewFragment
import com.pelmebex.talker.main.details.contact.editors.AddressBookContactEditActivity
import com.pelmebex.talker.main.master.calls.RecentCallMenu
import com.pelmebex.talker.main.master.calls.adapters.ContactCallsAdapter
import com.pelmebex.talker.settings.details.ActionCardSheetItem
import com.pelmebex.talker.settings.details.ButtonsCardSheetItem
import com.pelmebex.talker.settings.details.PhoneNumberCardSheetItem
import com.pelmebex.talker.settings.details.SipCallCardSheetItem
import com.pelmebex.talker.settings.details.setCardSheetAdapter
import com.pelmebex.talker.settings.details.updateProfileSheets
import kotlinx.serialization.encodeToString
import ellevio.classes.ConnectionQuality
import ellevio.config
import ellevio.errors.ApiException
import ellevio.http.QueueEndpoint
import ellevio.mango.AddressBook.AB
import ellevio.mango.AddressBook.ABEndpoints
import ellevio.mango.AddressBook.JsonAB
import ellevio.mango.AddressBook.MangoAddressBook
import ellevio.messenger.FullName
import ellevio.messenger.Profile
import ellevio.serialization.json
import ellevio.serialization.parseOrNull
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.dialogs.CallOptionsDialog
import ellevio.ui.dialogs.SendReportActivity
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.utils.TAG
import ellevio.utils.asNormalizedPhone
import ellevio.utils.copyToClipboard
import ellevio.ui.helpers.setOnMenuItemOnceClickListener
import ellevio.utils.showWithClassTag
import ellevio.utils.toColoredText
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Argument key under which newBundle stores the JSON form of the contact and onCreateView reads it
 * back.
 */
private const val CURRENT_CONTACT = "contact"

class AddressBookContactViewFragment : ContactViewFragment() {
    companion object {
        /**
         * Puts the display fields (account, first and last name, avatar) and the whole contact as
         * JSON into the bundle; of these, this class's own code reads back only the JSON entry.
         */
        fun newBundle(contact: AB.Contact): Bundle {
            return Bundle().apply {
                putString("currentAccount", contact.account)
                FullName.fromStringBySpace(contact.name).also {
                    putString("currentFirstName", it.firstName)
                    putString("currentLastName", it.lastName)
                }
                putString("currentAvatar", contact.avatar)
                putString(CURRENT_CONTACT, json.encodeToString(contact.toJsonAB()))
            }
        }

        /**
         * The show event is reported when an instance is created, before the fragment is attached
         * or displayed.
         */
        fun newInstance(bundle: Bundle?) = AddressBookContactViewFragment().apply {
            arguments = bundle
            Metrica.reportEvent(Metrica.Events.AK_SHOW)
        }
    }

    override val titleResId = R.string.contact_list_addressbook_vpbx
    /**
     * Null means the contact could not be parsed, failed to load or was removed; updateContactInfo
     * then finishes the view.
     */
    private var contact: AB.Contact? = null
    private val ab: MangoAddressBook = Injekt.get()
    private val profile: Profile = Injekt.get()
    private val quality: ConnectionQuality = Injekt.get()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val result = super.onCreateView(inflater, container, savedInstanceState)
        // Any exception from parsing or converting is logged and turns into a null contact, so bad
        // arguments close the view instead of crashing it.
        contact = try {
            arguments?.getString(CURRENT_CONTACT)
                ?.parseOrNull<JsonAB.Contact>()
                ?.toAB(null)
        } catch (e: Exception) {
            Log.w(AB.Contact::class.java.name, e)
            null
        }
        return result
    }

    override fun onDestroyView() {
        // The history adapter is detached before the view goes away.
        contactCallsHistoryAdapter.detach()
        super.onDestroyView()
    }

    /**
     * Undoes onResume: the ping stops and both listeners are removed, so no callback reaches a
     * paused fragment.
     */
    override fun onPause() {
        quality.stopPing(ConnectionQuality.Scope.PING_SCOPE_PROFILE)
        profile.removeListener(profileListener)
        ab.removeListener(abListener)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        ab.addListener(abListener)
        profile.addListener(profileListener)

        if (config.serverToggles.showPingQuality) {
            quality.startPing(ConnectionQuality.Scope.PING_SCOPE_PROFILE)
        }

        // Only a contact with a non-empty id is requested again; the answer arrives later through
        // onGotContact or onError, while updateContactInfo below renders the copy already held.
        contact?.let { info ->
            if (info.id.isNotEmpty()) {
                ab.getContact(info.sourceId, info.id)
            }
        }
        updateContactInfo()
    }

    /**
     * Sets primary on every phone equal to number and clears it on the rest: with phones A
     * (primary) and B, choosing B gives A false and B true. The local copy is not changed here; it
     * changes when the address book reports the contact back.
     */
    override fun onChangePrimary(number: String) {
        contact?.apply {
            val phones = phones.map { it.copy(primary = (it.phone == number)) }
            ab.updateContact(copy(phones = phones))

            // отчёт в Метрику
            Metrica.reportEvent(Metrica.Events.AK_UPDATE)
        }
    }

    private val profileListener = object : Profile.Listener {
        override fun onUserPermissionsChanged() {
            updateContactInfo()
        }
    }

    private val abListener = object : MangoAddressBook.Listener {
        override fun onError(action: QueueEndpoint, error: Throwable) {
            // Without a context the fragment is detached, so errors are ignored.
            val context = context ?: return
            // A failed fetch of the shown contact (same source id and contact id) is treated as a
            // removal, which clears the contact and closes the view.
            if(action is ABEndpoints.ContactGet && contact?.sourceId?.id == action.sourceId.id && contact?.id == action.contactId) {
                onContactRemoved(action.sourceId, action.contactId)
                return
            }
            // A failed update of the shown contact shows an alert with the API code, or 0 when the
            // error is not an ApiException.
            if(action is ABEndpoints.ContactUpd && contact?.sourceId?.id == action.contact.sourceId.id && contact?.id == action.contact.id) {
                val msg = getString(R.string.login_api_error, (error as? ApiException)?.apiCode ?: 0)
                ServiceAlertDialog.show(context, msg)
            }
        }

        override fun onGotContact(contact: AB.Contact) {
            // The incoming contact is matched by account, not by source and id as in onError and
            // onContactRemoved.
            if(this@AddressBookContactViewFragment.contact?.account == contact.account) {
                this@AddressBookContactViewFragment.contact = contact
                updateContactInfo()
            }
        }

        // An update is handled exactly like a freshly fetched contact.
        override fun onContactUpdated(contact: AB.Contact) = onGotContact(contact)

        // Only a removal of the shown contact clears it; updateContactInfo then finishes the view.
        override fun onContactRemoved(sourceId: AB.SourceId, contactId: String) {
            if(this@AddressBookContactViewFragment.contact?.sourceId?.id == sourceId.id &&
                this@AddressBookContactViewFragment.contact?.id == contactId) {
                this@AddressBookContactViewFragment.contact = null
                updateContactInfo()
            }
        }
    }

    private val sheetAdapterListener = object : CardSheetAdapter.Listener {
        // Toggles the sheet, mirrors its state into expanded, and redraws everything.
        override fun onCardSheetCollapserClick(sheet: CardSheet) {
            sheet.collapsed = !sheet.collapsed
            expanded = !sheet.collapsed
            updateContactInfo()
        }

        override fun onCardSheetItemChecked(sheet: CardSheet, item: CardSheetItem, isChecked: Boolean) {
            // ничего
        }

        override fun onCardSheetItemClick(sheet: CardSheet, item: CardSheetItem, action: Int, view: View?) {
            // Items of other types are ignored.
            when (item) {
                is PhoneNumberCardSheetItem -> item.onItemAction(this@AddressBookContactViewFragment, action, Metrica.Events.AK_CALL)
                is ButtonsCardSheetItem -> item.onItemAction(this@AddressBookContactViewFragment, action, this@AddressBookContactViewFragment::getSmsFaxChat, Metrica.Events.AK_CALL)
                is ActionCardSheetItem -> item.onItemAction(this@AddressBookContactViewFragment, action)
            }
        }

        // A long press on a call-history item opens the recent-call menu with the call's P2P
        // display number passed twice; any other item falls back to the default handling.
        override fun onCardSheetLongItemClick(sheet: CardSheet, item: CardSheetItem): Boolean {
            if (item is SipCallCardSheetItem) {
                val mN = item.call.displayNumberP2P
                val menuItems = arrayListOf<RecentCallMenu.MenuItemType>().apply {
                    add(RecentCallMenu.MenuItemType.CALLBACK)
                    add(RecentCallMenu.MenuItemType.GSM_CALL)
                    add(RecentCallMenu.MenuItemType.COMPLAIN)
                    add(RecentCallMenu.MenuItemType.COPY)
                    add(RecentCallMenu.MenuItemType.DELETE)
                }
                RecentCallMenu.newInstance(
                    item.call.msgId,
                    mN,
                    mN,
                    menuItems,
                    SendReportActivity.prepareComplainInfo(item.call),
                    Metrica.MetricaEvent.CONTACT
                ).showWithClassTag(this@AddressBookContactViewFragment)
                return true
            }
            return super.onCardSheetLongItemClick(sheet, item)
        }

        // Only phone-number items get a context menu; returning true tells the adapter the menu
        // was filled.
        override fun onCardSheetGetContextMenu(sheet: CardSheet, item: CardSheetItem, menu: ContextMenu): Boolean {
            if (item is PhoneNumberCardSheetItem) {
                context?.let { c ->
                    val title = item.title ?: ""
                    menu.setHeaderTitle(title.toColoredText(ContextCompat.getColor(c, R.color.accent)))
                    // The call uses the normalized number, while the header and the copy action
                    // use the item's title, or an empty string when it has none.
                    menu.add(Menu.NONE, 0, 0, R.string.chat_make_call).setOnMenuItemClickListener {
                        CallOptionsDialog.call(this@AddressBookContactViewFragment, item.phone.number.asNormalizedPhone, Metrica.MetricaEvent.CONTACT)
                        Metrica.reportEvent(Metrica.Events.AK_CALL)
                        true
                    }
                    menu.add(Menu.NONE, 1, 1, R.string.btn_copy).setOnMenuItemClickListener {
                        c.copyToClipboard(title, title)
                        true
                    }
                }
                return true
            }
            return false
        }
    }

    /**
     * The single adapter is shared by the contact cards and the calls history;
     * sheetAdapterListener is declared above because property initializers run in declaration
     * order.
     */
    private val sheetAdapter = CardSheetAdapter(sheetAdapterListener)
    private val contactCallsHistoryAdapter = ContactCallsAdapter(sheetAdapter, 4)

    /**
     * Does nothing unless the host is an AppCompatActivity; a missing contact finishes the view
     * even while paused, and otherwise a paused fragment skips rendering, which the next onResume
     * repeats.
     */
    private fun updateContactInfo() {
        (activity as? AppCompatActivity)?.let { activity ->
            val info = contact ?: run {
                Log.w(TAG, "AB.Contact.$currentAccount is not found, closing contact view")
                finish()
                return
            }

            if (isPaused) return@let

            (activity as? MasterDetailsActivity)?.detailsToolbar?.apply {
                title = AB.getContactBookName(this@AddressBookContactViewFragment.resources, ab.availableSources, info.sourceId)
                // The menu is cleared on every call, so repeated updates do not stack edit items.
                menu.clear()
                val editItem = menu.add(Menu.NONE, R.id.action_edit, 100, R.string.action_edit).apply {
                    setIcon(R.drawable.profile_icon_edit)
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }

                // Reads contact at click time rather than the captured info, so the editor gets
                // the latest copy and nothing opens if the contact is gone by then.
                editItem.setOnMenuItemOnceClickListener {
                    this@AddressBookContactViewFragment.context?.let { ctx ->
                        contact?.let { startActivity(AddressBookContactEditActivity.editIntent(ctx, it)) }
                    }
                    true
                }

            }

            currentAvatar = info.avatar
            currentName = FullName.fromStringBySpace(info.name)

            // обновить все карточки в списке
            info.updateProfileSheets(sheetAdapter, profile)

            // обновить и показать список
            contactCallsHistoryAdapter.run {
                // The history sheet is refreshed, the list is bound to both adapters, and then the
                // history is set up for the contact's current numbers.
                refreshSheet()
                fragmentView.list.setCardSheetAdapter(sheetAdapter, this)
                configure(info.collectNumbers())
            }
        }
    }

    /**
     * Собрать номера из телефонов контакта
     */
    private fun AB.Contact?.collectNumbers() = this?.phones?.mapNotNull {
        it.phone.asNormalizedPhone.takeIf { n -> n.isNotBlank() }
    }?.toSet() ?: emptySet()
}
