/*
 * Merges contacts from the personal storage (SHARED) and the device phone book (LOCAL) into one
 * sorted list of view models, then tells listeners. Each source is converted on its own path:
 * device contacts on a dedicated single-thread executor, stored contacts in the storage's
 * completion callback. Each result is kept in its own field, and updateContacts rebuilds and sorts
 * the combined list on a second executor and publishes it on the UI thread. The first added
 * listener subscribes to both storages and to settings and starts a full fetch; removing the last
 * listener unsubscribes.
 */
package ellevio.db

import android.content.Context

import java.util.Collections
import java.util.concurrent.Executors

import ellevio.classes.Listeners
import ellevio.messenger.AppSettings
import ellevio.messenger.DeviceContactsStorage
import ellevio.messenger.PersonalContactViewModel
import ellevio.messenger.PersonalContactsProvider
import ellevio.messenger.PersonalContactsStorage
import ellevio.settings
import ellevio.singletons.Log
import ellevio.utils.addPhone
import ellevio.utils.async
import ellevio.utils.uiThread

/**
 * Only when distinctPinned is true can SHARED contacts come out pinned; LOCAL contacts are never
 * pinned.
 */
class PersonalContactsProviderImpl(private val context: Context, private val distinctPinned: Boolean, private val personal: PersonalContactsStorage, private val devicePhoneBook: DeviceContactsStorage) : PersonalContactsProvider {
    companion object {
        private val TAG = PersonalContactsProvider::class.java.name
    }

    private val _listeners: Listeners<PersonalContactsProvider.Listener> = Listeners()
    /**
     * One object serves both storages: a personal-storage change re-reads only the SHARED list,
     * and a device change re-reads only the LOCAL list.
     */
    private val storageListener = object : PersonalContactsStorage.Listener, DeviceContactsStorage.Listener {
        override fun onPersonalContactsChanged() = retrieveRemote()
        override fun onDeviceContactsChanged() = retrieveLocal()
    }

    private val appSettingsListener = object : AppSettings.Listener {
        // A settings change re-sorts the lists already held without fetching, so a new sort order
        // shows at once.
        override fun onChanged(settings: AppSettings) = updateContacts()
    }

    /**
     * Single-thread executor, so merge passes run one at a time in submission order.
     */
    private val queue = Executors.newSingleThreadExecutor()
    private var contactList: List<PersonalContactViewModel> = emptyList()
    override val contacts: List<PersonalContactViewModel> get() = contactList
    /**
     * A null field means that source has not arrived yet; a loaded but empty list still counts as
     * arrived.
     */
    override val complete: Boolean get() = shared != null && locals != null
    override val hasAnything: Boolean get() = shared != null || locals != null

    /**
     * Each fetch replaces its whole list rather than merging into it.
     */
    private var shared: ArrayList<PersonalContactViewModel>? = null
    private var locals: ArrayList<PersonalContactViewModel>? = null

    override fun retrieveContacts() {
        retrieveLocal()
        retrieveRemote()
    }

    override fun addListener(listener: PersonalContactsProvider.Listener) {
        // Checked before adding, so the subscriptions and the initial fetch happen only for the
        // first listener.
        if (_listeners.__listeners.isEmpty()) {
            personal.addListener(storageListener)
            devicePhoneBook.addListener(storageListener)
            settings.notifier.addListener(appSettingsListener)
            retrieveContacts()
        }
        _listeners.addListener(listener)
    }

    override fun removeListener(listener: PersonalContactsProvider.Listener) {
        // Removed first, so the emptiness check sees only the remaining listeners; the cached
        // lists are kept after unsubscribing.
        _listeners.removeListener(listener)
        if (_listeners.__listeners.isEmpty()) {
            settings.notifier.removeListener(appSettingsListener)
            personal.removeListener(storageListener)
            devicePhoneBook.removeListener(storageListener)
        }
    }

    private fun updateContacts() {
        async(queue) {
            val list = ArrayList<PersonalContactViewModel>()
            // A source that has not arrived adds nothing, so a partial list can be published
            // before both are loaded.
            list.addAll(shared ?: emptyList())
            list.addAll(locals ?: emptyList())

            val usingFirstName = settings.sortByFirstName
            // pinned contacts first, then by name
            val comparator = Comparator<PersonalContactViewModel> { first, second ->
                if (first.pinned == second.pinned)
                    // The sortByFirstName setting is passed as the second argument; names are
                    // compared only within the same pinned state, so a pinned "Zoe" still sorts
                    // before an unpinned "Adam".
                    first.name.compareTo(second.name, usingFirstName)
                else
                    if (first.pinned) -1 else 1
            }
            // Collections.sort is stable, so contacts whose pinned state and name compare equal
            // keep their merge order, SHARED before LOCAL.
            Collections.sort(list, comparator)

            uiThread {
                // The list is swapped on the UI thread before listeners are notified, so they read
                // the new contacts.
                contactList = list
                _listeners.notify {
                    onPersonalContactsChanged()
                }
            }
        }
    }

    private val retrieveLocalQueue = Executors.newSingleThreadExecutor()
    private fun retrieveLocal() {
        async(retrieveLocalQueue) {
            val list = ArrayList<PersonalContactViewModel>()
            for (contact in devicePhoneBook.contacts()) {
                val identities = ArrayList<String>()
                contact.phones?.forEach {
                    val phoneNumber = it.value
                    // Phones go through addPhone instead of a plain add.
                    identities.addPhone(phoneNumber)
                }
                contact.sipIds?.forEach {
                    identities.add(it.value)
                }
                contact.emails?.forEach {
                    identities.add(it.value)
                }
                // Only empty strings are skipped; a field holding just spaces is still added.
                if (contact.company.name.length > 0)
                    identities.add(contact.company.name)
                if (contact.company.department.length > 0)
                    identities.add(contact.company.department)
                if (contact.company.position.length > 0)
                    identities.add(contact.company.position)
                if (contact.url.length > 0)
                    identities.add(contact.url)
                if (contact.note.length > 0)
                    identities.add(contact.note)

                list.add(PersonalContactViewModel(
                        PersonalContactViewModel.Type.LOCAL,
                        contact.account,
                        contact.name,
                        contact.avatar,
                        if (identities.isEmpty()) null else identities.distinct(),
                        false
                ))
            }
            uiThread {
                // Stored on the UI thread, then a merge is queued with the new local list.
                locals = list
                updateContacts()
            }
        }
    }

    private fun retrieveRemote() {
        // Identities are gathered here with company fields first, unlike the local path, which
        // starts with phones.
        personal.getContacts { contacts ->
            val list = ArrayList<PersonalContactViewModel>()
            // shared is replaced by list after the loop, so the earlier list is dropped even if every
            // contact fails.
            for (contact in contacts) {
                // Each contact has its own try, so a record that throws is logged and skipped
                // while the rest are kept.
                try {
                    val identities = ArrayList<String>()

                    if (contact.company.name.length > 0)
                        identities.add(contact.company.name)
                    if (contact.company.position.length > 0)
                        identities.add(contact.company.position)
                    if (contact.company.department.length > 0)
                        identities.add(contact.company.department)

                    contact.phones?.forEach {
                        val phoneNumber = it.value
                        identities.addPhone(phoneNumber)
                    }

                    contact.emails?.forEach {
                        identities.add(it.value)
                    }

                    contact.sipIds?.forEach {
                        identities.add(it.value)
                    }

                    if (contact.url.length > 0)
                        identities.add(contact.url)

                    if (contact.note.length > 0)
                        identities.add(contact.note)

                    // With distinctPinned true, flags 3 gives 3 and 1 = 1, so pinned; flags 2
                    // gives 0, so not pinned.
                    list.add(PersonalContactViewModel(
                            PersonalContactViewModel.Type.SHARED,
                            contact.account,
                            contact.name,
                            contact.avatarUri,
                            if (identities.isEmpty()) null else identities.distinct(),
                            // lowest flag bit marks a pinned contact
                            distinctPinned && (contact.flags and 1) == 1
                    ))
                } catch (e: Exception) {
                    Log.e(TAG, "#retrieveRemote exception: $e, $contact")
                }
            }
            shared = list
            updateContacts()
        }
    }
}
