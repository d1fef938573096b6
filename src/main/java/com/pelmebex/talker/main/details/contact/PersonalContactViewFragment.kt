/*
 * Shows one contact, either from the personal contacts storage or the device phone book, as card
 * sheets followed by a list of recent calls to that contact's numbers, with toolbar actions to pin
 * and edit it. While resumed it listens to both storages, and every reload goes through
 * onPersonalContactsChanged, which stores the fetched contact and calls updateContactInfo. That
 * method rebuilds the sheets, points the call history at the contact's numbers and rebuilds the
 * toolbar menu. Device phone book lookups run in async blocks, and their results are applied
 * inside uiThread.
 */
package com.pelmebex.talker.main.details.contact

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.pelmebex.talker.R
import com.pelmebex.talker.main.MasterDetailsActivity
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.details.ContactViewFragment
import com.pelmebex.talker.main.details.contact.editors.PersonalContactEditActivity
import com.pelmebex.talker.main.master.calls.RecentCallMenu
import com.pelmebex.talker.main.master.calls.adapters.ContactCallsAdapter
import com.pelmebex.talker.settings.details.ActionCardSheetItem
import com.pelmebex.talker.settings.details.ButtonsCardSheetItem
import com.pelmebex.talker.settings.details.PhoneNumberCardSheetItem
import com.pelmebex.talker.settings.details.SipCallCardSheetItem
import com.pelmebex.talker.settings.details.setCardSheetAdapter
import com.pelmebex.talker.settings.details.updateProfileSheets
import ellevio.classes.ConnectionQuality
import ellevio.config
import ellevio.messenger.BaseContact
import ellevio.messenger.ContactType
import ellevio.messenger.DeviceContactsStorage
import ellevio.messenger.FullName
import ellevio.messenger.PersonalContact
import ellevio.messenger.PersonalContactsStorage
import ellevio.messenger.Profile
import ellevio.messenger.UserProfile
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.adapters.CardSheet
import ellevio.ui.adapters.CardSheetAdapter
import ellevio.ui.adapters.CardSheetItem
import ellevio.ui.dialogs.SendReportActivity
import ellevio.utils.asNormalizedPhone
import ellevio.utils.TAG
import ellevio.utils.async
import ellevio.utils.postDebounced
import ellevio.utils.showWhenResumed
import ellevio.utils.uiThread
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class PersonalContactViewFragment : ContactViewFragment(),
    PersonalContactsStorage.Listener {

  override val titleResId = R.string.profile_personal_contact
  /**
   * Null until the first load finishes. A load that yields null makes updateContactInfo close the
   * view.
   */
  private var contact : BaseContact? = null
  private val devicePhoneBook = Injekt.get<DeviceContactsStorage>()
  private val personal = Injekt.get<PersonalContactsStorage>()
  private val profile = Injekt.get<Profile>()
  private val userProfile = Injekt.get<UserProfile>()
  private val quality = Injekt.get<ConnectionQuality>()
  /**
   * Blocks a second edit tap while the device contact lookup is running. It is cleared on the UI
   * thread when the lookup ends, whether or not a contact was found.
   */
  private var isEditContactOpening = false

  private val storageListener = object : DeviceContactsStorage.Listener {
    override fun onDeviceContactsChanged() {
      // The reload is not run directly inside the storage callback. It is routed through
      // postDebounced on the list view with a 500 ms delay.
      fragmentView.list.postDebounced({ onPersonalContactsChanged() }, 500)
    }
  }

  private val sheetAdapterListener = object : CardSheetAdapter.Listener {
    override fun onCardSheetCollapserClick(sheet: CardSheet) {
      sheet.collapsed = !sheet.collapsed
      // Expanded is kept as the opposite of the toggled sheet's collapsed state, and then the
      // whole contact view is rebuilt.
      this@PersonalContactViewFragment.expanded = !sheet.collapsed
      this@PersonalContactViewFragment.updateContactInfo()
    }

    override fun onCardSheetItemClick(sheet: CardSheet, item: CardSheetItem, action: Int, view: View?) {
      // Items of any other type are ignored. Only the buttons item also receives getSmsFaxChat.
      when (item) {
        is PhoneNumberCardSheetItem -> item.onItemAction(this@PersonalContactViewFragment, action)
        is ButtonsCardSheetItem -> item.onItemAction(this@PersonalContactViewFragment, action,
            this@PersonalContactViewFragment::getSmsFaxChat)
        is ActionCardSheetItem -> item.onItemAction(this@PersonalContactViewFragment, action)
      }
    }

    override fun onCardSheetLongItemClick(sheet: CardSheet, item: CardSheetItem): Boolean {
      // Show the call's context menu
      if (item is SipCallCardSheetItem) {
        // The same display number is passed to the menu twice, once as its title and once as the
        // following argument.
        val title = item.call.displayNumberP2P
        val allowedFeature = listOf(
          RecentCallMenu.MenuItemType.CALLBACK,
          RecentCallMenu.MenuItemType.GSM_CALL,
          RecentCallMenu.MenuItemType.COMPLAIN,
          RecentCallMenu.MenuItemType.COPY,
          RecentCallMenu.MenuItemType.DELETE)
        RecentCallMenu.newInstance(
          item.call.msgId, title, title, allowedFeature,
          SendReportActivity.prepareComplainInfo(item.call), Metrica.MetricaEvent.CONTACT).let {
          it.showWhenResumed(lifecycle, childFragmentManager, it.javaClass.name)
        }
        return true
      }
      // Items that are not SIP calls fall back to the default long-click handling.
      return super.onCardSheetLongItemClick(sheet, item)
    }

    override fun onCardSheetItemChecked(sheet: CardSheet, item: CardSheetItem, isChecked: Boolean) {
    }

    override fun onCardSheetGetContextMenu(sheet: CardSheet, item: CardSheetItem,
                                           menu: ContextMenu): Boolean {
      // Returning false means no sheet item offers a context menu here.
      return false
    }
  }

  private val sheetAdapter = CardSheetAdapter(sheetAdapterListener)
  /**
   * Call history rows are fed into sheetAdapter. The numbers they match are set later, in
   * updateContactInfo.
   */
  private val contactCallsHistoryAdapter = ContactCallsAdapter(sheetAdapter, 5)

  override fun onResume() {
    super.onResume()
    devicePhoneBook.addListener(storageListener)
    personal.addListener(this)
    // Pinging starts only when the server toggle is on, but onPause stops it in every case.
    if (config.serverToggles.showPingQuality) {
      quality.startPing(ConnectionQuality.Scope.PING_SCOPE_PROFILE)
    }
    // Reloads immediately, because changes made while paused reached no listener.
    onPersonalContactsChanged()
  }

  override fun onPause() {
    devicePhoneBook.removeListener(storageListener)
    personal.removeListener(this)
    quality.stopPing(ConnectionQuality.Scope.PING_SCOPE_PROFILE)
    super.onPause()
  }

  override fun onDestroyView() {
    // Detaches the history adapter before the base class tears down the view.
    contactCallsHistoryAdapter.detach()
    super.onDestroyView()
  }

  override fun configureToolbar(host: NavigationHost) {
    super.configureToolbar(host)
    // Does nothing until a contact has loaded. updateContactInfo calls it again once one has.
    invalidateOptionsMenu()
  }

  private fun invalidateOptionsMenu() {
    val c = contact ?: return
    val detailsActivity = activity as? MasterDetailsActivity ?: return
    val toolbar = detailsActivity.detailsToolbar

    // Only PERSONAL contacts get the formatted per-type title. Every other type gets the generic
    // personal contact title.
    val title = when(c.type){
      ContactType.PERSONAL -> resources.getString(R.string.profile_contact_x,
          resources.getString(R.string.profile_contact_type_mtalker))
      else -> resources.getString(R.string.profile_personal_contact)
    }

    toolbar.setTitle(title)

    val menu = toolbar.menu
    // Clearing first keeps repeated calls from adding duplicate pin and edit items.
    menu.clear()
    (c as? PersonalContact)?.let {
      if (it.type == ContactType.PERSONAL) {
        menu.add(Menu.NONE, R.id.action_pin, 100, "").run {
          setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
          // Bit 1 of the flags marks the contact as pinned
          setIcon(if ((it.flags and PersonalContact.FLAG_PINNED) == PersonalContact.FLAG_PINNED) {
            R.drawable.toolbar_icon_added_to_favorites
          } else {
            R.drawable.toolbar_icon_add_to_favorites
          })
        }
      }
    }
    // Order values 100 and 101 keep the pin item ahead of edit.
    menu.add(Menu.NONE, R.id.action_edit, 101, R.string.action_edit).run {
      setIcon(R.drawable.profile_icon_edit)
      setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    // Each call replaces the previous click listener, so it always captures the current
    // detailsActivity.
    toolbar.setOnMenuItemClickListener {
      // Returns false, meaning the click is not handled, when the fragment has no context.
      val context = context ?: return@setOnMenuItemClickListener false
      when (it.itemId) {
        android.R.id.home -> detailsActivity.closeDetails()
        R.id.action_edit -> {
          // Device phone book contacts are edited in the system contacts editor. All other
          // contacts are edited in PersonalContactEditActivity.
          if (BaseContact.isDeviceContactAccount(currentAccount)) {
            if (isEditContactOpening) return@setOnMenuItemClickListener true
            isEditContactOpening = true
            // Open native contact editor
            async {
              // Takes the first device contact whose account matches. If none matches, the flag is
              // reset and nothing opens.
              val contact = this@PersonalContactViewFragment.devicePhoneBook.contacts().find {
                it.account == currentAccount
              }
              uiThread {
                isEditContactOpening = false
                if (contact != null) {
                  // Prepare native edit action
                  ContactsContract.Contacts.getLookupUri(contact.contactId, contact.lookupKey)?.let {
                    Log.d(TAG, "edit local contact: $it")
                    val intent = Intent(Intent.ACTION_EDIT)
                    intent.data = it
                    // This extra asks the system contacts editor to close after saving instead of
                    // staying open.
                    intent.putExtra("finishActivityOnSaveCompleted", true)
                    startActivity(intent)
                  }
                }
              }
            }
          } else {
            startActivity(PersonalContactEditActivity.editIntent(context, currentAccount))
          }
        }
        R.id.action_pin -> {
          togglePinned()
        }
      }
      // Every item id, including unknown ones, is reported as handled.
      true
    }
  }

  private fun updateContactInfo() {
    // Without a context the fragment is detached, so nothing is rebuilt.
    context ?: return
    val contact = contact ?: run {
      Log.wP(TAG, "PersonalContact. $currentAccount is not found, closing contact view")
      finish()
      return
    }

    currentAvatar = contact.avatarUri
    currentName = contact.name
    // Sheets are rebuilt and the history sheet is refreshed before both adapters are attached to
    // the list.
    contact.updateProfileSheets(sheetAdapter, null, profile)
    contactCallsHistoryAdapter.refreshSheet()
    fragmentView.list.setCardSheetAdapter(sheetAdapter, contactCallsHistoryAdapter)

    // The number set is recomputed on every update, so edits to the contact's phones change which
    // calls are listed.
    val phonesSet = collectNumbers(contact)
    contactCallsHistoryAdapter.configure(phonesSet)
    invalidateOptionsMenu()
  }

  /**
   * Phones come first, then SIP ids, with text up to the first colon dropped. For example,
   * "sip:alice" becomes "alice" and "alice" stays "alice". The LinkedHashSet drops duplicates and
   * keeps first-seen order. Blank results are skipped, and a null contact gives an empty set.
   */
  private fun collectNumbers(contact: BaseContact?): Set<String> {
    contact ?: return emptySet()
    val tmp = LinkedHashSet<String>()
    contact.phones?.forEach {
      val normalizedPhone = it.value.substringAfter(":").asNormalizedPhone
      if (normalizedPhone.isNotBlank()) tmp.add(normalizedPhone)
    }
    contact.sipIds?.forEach {
      val sipId = it.value.substringAfter(":")
      if (sipId.isNotBlank()) tmp.add(sipId)
    }
    return tmp
  }

  private fun togglePinned() {
    (contact as? PersonalContact)?.let {
      // XOR with FLAG_PINNED flips only the low bit and keeps every other flag. For example, 6 becomes 7 and
      // 7 becomes 6.
      val updated = it.copy(newFlags = it.flags xor PersonalContact.FLAG_PINNED)
      // The local copy changes at once, so the pin icon flips without waiting for the save. The
      // save is passed a null second argument.
      contact = updated
      userProfile.savePersonalContact(updated, null)
      invalidateOptionsMenu()
    }
  }

  /**
   * The storage is chosen from the contact type derived from the account string. For other types
   * nothing loads and the view is not updated.
   */
  override fun onPersonalContactsChanged() {
    when (BaseContact.contactTypeFromAccount(currentAccount)) {
      ContactType.PERSONAL -> {
        // A null result is stored too, and updateContactInfo then closes the view.
        personal.getContact(currentAccount) {
          contact = it
          updateContactInfo()
        }
      }
      ContactType.DEVICE -> {
        async {
          // The device phone book is scanned on a background thread. The contact field is written
          // only inside uiThread.
          val contact = this@PersonalContactViewFragment.devicePhoneBook.contacts()
            .find { contact -> contact.account == currentAccount }
          uiThread {
            this@PersonalContactViewFragment.contact = contact
            updateContactInfo()
          }
        }
      }
      else -> {
      }
    }
  }

  companion object {
    fun newInstance(args: Bundle?) = PersonalContactViewFragment().also { it.arguments = args }
    /**
     * Packs the account and both name parts under string keys, for use as the arguments given to
     * newInstance.
     */
    fun newBundle(account: String, name: FullName) = Bundle().apply {
      putString("currentAccount", account)
      putString("currentFirstName", name.firstName)
      putString("currentLastName", name.lastName)
    }
  }

}
