/*
 * Merges contacts from personal storage and the device phone book into one alphabetically sorted
 * list for this section, keeping pinned contacts apart as favorites while favorites are enabled.
 * Storage and settings listeners start reloads. retrieveLocal and retrieveRemote convert raw
 * entries into view models on a single-thread executor and store them on the UI thread.
 * updateContacts then rebuilds both lists in the background and publishes them through onChanged
 * on the UI thread. attach registers the listeners and starts loading, and detach unregisters
 * them.
 */
package com.pelmebex.talker.main.master.contacts

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import ellevio.messenger.AppSettings
import ellevio.messenger.DeviceContactsStorage
import ellevio.messenger.PersonalContactsStorage
import ellevio.settings
import ellevio.utils.async
import ellevio.utils.uiThread

import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

/**
 * Контакты выводятся совместно
 */
class PersonalContactsSection(icon: Int, name: Int,
                              adapter:ContactListAdapter
)
    : SectionAbs("_personalContactsSectionId", icon, name, adapter)
    , FavoritesSection.Source {

    companion object {
        private val TAG = PersonalContactsSection::class.java.name
    }

    /**
     * Null means that source has not delivered yet; updateContacts does nothing until both shared
     * and locals are set.
     */
    private var shared: ArrayList<ContactViewModel>? = null
    private var locals: ArrayList<ContactViewModel>? = null
    /**
     * One worker thread runs the conversion and sorting jobs one after another, in the order they
     * are submitted.
     */
    private val queue: ExecutorService = Executors.newSingleThreadExecutor()
    private val personal: PersonalContactsStorage = injekt.get<PersonalContactsStorage>()
    private val devicePhoneBook: DeviceContactsStorage = injekt.get<DeviceContactsStorage>()
    /**
     * Holds the latest published non-pinned list (every contact when favorites are off), while
     * pinned holds the favorites.
     */
    private var contacts: List<ContactViewModel> = listOf()
    private var pinned: List<ContactViewModel> = listOf()

    override val favorites get() = pinned

    /**
     * Assigning the current value returns early, so no rebuild runs; a real change rebuilds both
     * lists.
     */
    override var favoritesEnabled: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            updateContacts()
        }


    private inner class StorageListener: PersonalContactsStorage.Listener, DeviceContactsStorage.Listener {

        override fun onDeviceContactsChanged() {
            retrieveLocal()
        }

        override fun onPersonalContactsChanged() {
            retrieveRemote()
        }

    }

    private val storageListener = StorageListener()
    private var sortByFirstName = settings.sortByFirstName
    private var showFirstNameThenLastName = settings.showFirstNameThenLastName

    private val appSettingsListener = object : AppSettings.Listener {
        override fun onChanged(new: AppSettings) {
            // Re-sorts only when a name setting differs from the value last seen by this section.
            if (sortByFirstName != settings.sortByFirstName ||
                showFirstNameThenLastName != settings.showFirstNameThenLastName
            ) {
                sortByFirstName = settings.sortByFirstName
                showFirstNameThenLastName = settings.showFirstNameThenLastName
                updateContacts()
            }
        }
    }

    /**
     * Only triggers the first publication; later updates arrive through the listeners.
     */
    override fun fetchMore(inPosition: Int) {
        if (!initialized) {
            onChanged()
        }
    }

    override fun setFilter(query: String?) {
        filterQuery = query
        onChanged()
    }

    override fun attach() {
        super.attach()
        personal.addListener(storageListener)
        devicePhoneBook.addListener(storageListener)
        settings.notifier.addListener(appSettingsListener)
        retrieveContacts()
        // On a later attach, the cached lists are shown at once instead of waiting for the reload.
        if (initialized) {
            onChanged()
        }
    }

    override fun detach() {
        super.detach()
        settings.notifier.removeListener(appSettingsListener)
        devicePhoneBook.removeListener(storageListener)
        personal.removeListener(storageListener)
    }

    /**
     * The adapter is told about favorites only after items are set, so it can read the new pinned
     * list.
     */
    private fun onChanged() {
        setItemsWithFilter(contacts)
        initialized = true
        adapter.notifyFavoritesChange(this)
    }

    private fun updateContacts() {
        // Fields are copied to locals so the background job works on the references seen at call
        // time, even if a retrieve replaces them meanwhile.
        val shared = this.shared
        val locals = this.locals
        val favoritesEnabled = this.favoritesEnabled
        if (shared == null || locals == null) return
        val section = this
        async(section, queue) {
            val sorted = mutableListOf<ContactViewModel>()
            val pinned = mutableListOf<ContactViewModel>()
            // Example: shared [A pinned, B] and locals [C] give pinned [A] and sorted [B, C]; with
            // favorites off, sorted is [A, B, C] and pinned is empty.
            if (favoritesEnabled) {
                shared.forEach {
                    if (it.pinned) pinned.add(it)
                    else sorted.add(it)
                }
                locals.forEach {
                    if (it.pinned) pinned.add(it)
                    else sorted.add(it)
                }
            } else {
                sorted.addAll(shared)
                sorted.addAll(locals)
            }

            // Read at run time, not snapshotted, so a job queued before a settings change still
            // sorts by the newer value.
            val sortByFirstName = settings.sortByFirstName
            sorted.sortWith(Comparator { a, b -> a.name.compareTo(b.name, sortByFirstName) })
            pinned.sortWith(Comparator { a, b -> a.name.compareTo(b.name, sortByFirstName) })

            // Fields are assigned only on the UI thread, where onChanged and the adapter use them.
            uiThread {
                section.contacts = sorted
                section.pinned = pinned
                section.onChanged()
            }
        }
    }

    private fun retrieveLocal() {
        val section = this
        async(section, queue) {
            // Device entries that the model builder cannot convert are dropped.
            val contacts = section.devicePhoneBook.contacts()
                .mapNotNull {
                    section.adapter.options.modelBuilder.fromDeviceContact(it)
                }
            uiThread {
                section.locals = ArrayList(contacts)
                section.updateContacts()
            }
        }

    }

    private fun retrieveRemote() {
        val section = this
        // The response arrives by callback, and its conversion is handed to the same queue as the
        // device load.
        section.personal.getContacts { response ->
                async(section, section.queue) {
                    val contacts =  response.map {
                        section.adapter.options.modelBuilder.fromPersonalContact(it)
                    }.filterNotNull()
                    uiThread {
                        section.shared = ArrayList(contacts)
                        section.updateContacts()
                    }
                }

            }
    }

    /**
     * Either source may finish first; only the second to arrive makes updateContacts build the
     * lists.
     */
    private fun retrieveContacts() {
        retrieveLocal()
        retrieveRemote()
    }


}
