/*
 * Shows roster contacts as a list section by building sorted view models off the UI thread, and
 * patches single rows in place when a vcard or status changes. A roster or settings change
 * schedules updateRosterTask, which reads the storage, builds the lists on queue and applies them
 * on the UI thread. Vcard and status events add UpdateInfo entries, and updateTask applies them in
 * one batch. rosterItemsVersion and detachGeneration are read before a build and checked after it,
 * so a stale result is rebuilt or dropped. Listeners stay registered only from attach until
 * detach.
 */
package com.pelmebex.talker.main.master.contacts

import java.util.concurrent.Executors
import ellevio.messenger.AppSettings
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.settings
import ellevio.ui.helpers.toLocalizedString
import ellevio.utils.async
import ellevio.utils.postDebounced
import ellevio.utils.uiHandler
import ellevio.utils.uiThread
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class RosterSection(
        icon: Int,
        name: Int,
        adapter: ContactListAdapter)
    : SectionAbs("_rosterSectionId", icon, name, adapter),
        FavoritesSection.Source,
        RosterStorage.Listener,
        VcardStorage.Listener,
        StatusStorage.Listener,
        AppSettings.Listener {

    private val rosterStorage: RosterStorage = injekt.get()
    private val vcards: VcardStorage = injekt.get()
    private val statuses: StatusStorage = injekt.get()

    override fun fetchMore(inPosition: Int) {
        // The build sets initialized as it starts, so only the first fetchMore schedules a build
        // and later calls do nothing.
        if (initialized) return
        onRosterChanged()
    }

    override fun setFilter(query: String?) {
        filterQuery = query
        // The new query is applied to the full unfiltered list, not to the list already shown.
        setItemsWithFilter(allItems)
    }

    override fun attach() {
        super.attach()
        vcards.addListener(this)
        statuses.addListener(this)
        settings.notifier.addListener(this)
        rosterStorage.addListener(this)
        // The task runs directly instead of being posted, so the first build is queued without the
        // 100 ms delay.
        updateRosterTask.run()
    }

    override fun detach() {
        super.detach()
        allItems = mutableListOf()
        items = allItems.toMutableList()
        itemsTotalCount = 0
        adapter.notifyDataSetChanged()
        settings.notifier.removeListener(this)
        statuses.removeListener(this)
        vcards.removeListener(this)
        rosterStorage.removeListener(this)
        // Removing the posted tasks stops a rebuild or update batch from running after detach.
        uiHandler.removeCallbacks(updateRosterTask)
        uiHandler.removeCallbacks(updateTask)
        updates.clear()
        // A build still running on queue sees the new generation when it returns to the UI thread
        // and discards its result.
        detachGeneration++
    }

    private fun onRosterChanged(): Boolean {
        // Every roster, settings and favorites trigger goes through here, which posts
        // updateRosterTask on the UI handler with a 100 ms delay through postDebounced.
        return uiHandler.postDebounced(updateRosterTask, 100L)
    }

    private val updateRosterTask = Runnable {
        onRosterChanged(rosterStorage.items())
    }

    override fun onRosterChanged(roster: Map<String, RosterContact>) {
        initialized = true
        // The version, generation and favorites flag are captured on the calling thread. The
        // worker builds from these snapshots, and the UI thread compares them afterwards.
        val rosterItemsVersion = this.rosterItemsVersion
        val detachGeneration = this.detachGeneration
        val favoritesEnabled = this.favoritesEnabled
        async(this, queue) {
            // With favorites enabled, pinned contacts are left out of allItems and built into
            // favorites instead. With favorites disabled, every contact goes into allItems and
            // favorites stays empty.
            val allItems = toViewModel(roster, chatOnly = false, distinctPinned = favoritesEnabled, pinned = false)
            val favorites = if (!favoritesEnabled) {
                listOf()
            } else {
                toViewModel(roster, chatOnly = false, distinctPinned = favoritesEnabled, pinned = true)
            }
            uiThread(this) {
                if (detachGeneration != this@RosterSection.detachGeneration) {
                    // The section was detached during the build, so the result is dropped.
                } else if (rosterItemsVersion != this@RosterSection.rosterItemsVersion) {
                    // Items were updated in place while building the lists, so rebuild them again
                    // Applying this result would overwrite in-place vcard or status updates made
                    // during the build, so rebuild from fresh storage data.
                    onRosterChanged()
                } else {
                    initialized = true
                    this@RosterSection.allItems = allItems
                    setItemsWithFilter(allItems)
                    this@RosterSection.favorites = favorites
                    updateFavorites()
                }
            }
        }
    }

    override fun onRosterContactChanged(contact: RosterContact) {
        onRosterChanged()
    }

    override fun onRosterContactRemoved(account: String) {
        onRosterChanged()
    }

    override fun onVcardChanged(account: String, oldVcard: Vcard, newVcard: Vcard) {
        updates.add(UpdateInfo(account, searchAffected = true) {
            adapter.options.modelBuilder.updateRosterContact(it, oldVcard, newVcard)
        })
        uiHandler.postDebounced(updateTask, 500L)
    }

    override fun onStatusChanged(account: String, status: Status) {
        updates.add(UpdateInfo(account, searchAffected = false) {
            if (status != it.status)
                it.copy(status = status, subtitle = status.toLocalizedString())
            else
                it
        })
        uiHandler.postDebounced(updateTask, 500L)
    }

    override fun onChanged(new: AppSettings) {
        // A rebuild happens only when the sort order or the name order changes. Other settings
        // changes return here.
        if (sortByFirstName == settings.sortByFirstName && showFirstNameThenLastName == settings.showFirstNameThenLastName) return
        sortByFirstName = settings.sortByFirstName
        showFirstNameThenLastName = settings.showFirstNameThenLastName
        onRosterChanged()
    }

    private class UpdateInfo(
            val account: String,
            val searchAffected: Boolean,
            val updateItem: (ContactViewModel) -> ContactViewModel
    )

    private val updateTask = Runnable {
        /**
         * The pending list is copied and cleared before it is applied, which fixes the contents of
         * this batch.
         */
        val updates = updates.toList()
        this.updates.clear()
        updateRosterItems(updates)
    }

    /**
     * This is a single worker thread, so tasks submitted to it run one at a time in the order they
     * were submitted.
     */
    private val queue = Executors.newSingleThreadExecutor()

    private val updates = mutableListOf<UpdateInfo>()

    private fun updateRosterItems(updates: List<UpdateInfo>) {
        var hasSearchChanges = false
        var hasFavoriteChanges = false
        val newFavorites = favorites.toMutableList()
        for (update in updates) {
            val allIndex = allItems.indexOfFirst { it.account == update.account }
            if (allIndex != -1) {
                val oldItem = allItems[allIndex]
                val item = update.updateItem(oldItem)
                // An item that comes back unchanged skips the rest of this update, including the
                // favorites lookup below.
                if (item == oldItem) continue
                // Each real change bumps the version, so a build that started before it is redone
                // instead of overwriting this row.
                rosterItemsVersion++
                (allItems as MutableList)[allIndex] = item
                if (filterQuery == null) {
                    items = allItems.toMutableList()
                    adapter.notifySectionItemRangeChanged(this, allIndex, 1, includeHeader = false)
                } else {
                    // A vcard change can change which rows match the query, so the filtered list
                    // is rebuilt once after the loop. A status change only replaces its visible
                    // row.
                    if (update.searchAffected) {
                        hasSearchChanges = true
                    } else {
                        (items as MutableList).run {
                            val index = indexOfFirst { it.account == update.account }
                            if (index != -1) {
                                set(index, item)
                                adapter.notifySectionItemRangeChanged(this@RosterSection, index, 1, includeHeader = false)
                            }
                        }
                    }
                }
            }
            val favIndex = favorites.indexOfFirst { it.account == update.account }
            if (favIndex != -1) {
                // Favorites are patched in a copy and published once after the loop. Any match
                // counts as a change, even when the item comes back equal.
                newFavorites[favIndex] = update.updateItem(newFavorites[favIndex])
                rosterItemsVersion++
                hasFavoriteChanges = true
            }
        }
        if (hasSearchChanges) setItemsWithFilter(allItems)
        if (hasFavoriteChanges) {
            favorites = newFavorites
            updateFavorites()
        }
    }

    override var favorites: List<ContactViewModel> = listOf()
        private set

    override var favoritesEnabled: Boolean = true
        set(value) {
            // Setting the same value does nothing. A new value triggers a rebuild, because it
            // decides whether pinned contacts are split out.
            if (field == value) return
            field = value
            onRosterChanged()
        }

    private fun updateFavorites() {
        adapter.notifyFavoritesChange(this)
    }

    private fun toViewModel(roster: Map<String, RosterContact>,
                            chatOnly: Boolean,
                            distinctPinned: Boolean,
                            pinned: Boolean): List<ContactViewModel> {
        val rosterItems = mutableListOf<ContactViewModel>()
        for (rosterContact in roster.values) {
            // Flag bit 1: contact can chat, flag bit 2: contact is pinned
            if (chatOnly && rosterContact.flags and RosterContact.FLAG_CANCHAT != RosterContact.FLAG_CANCHAT) continue
            // For example, with distinctPinned true and pinned false, a contact whose flags
            // include FLAG_PINNED is skipped here and appears only in the pinned pass.
            if (distinctPinned && (rosterContact.flags and RosterContact.FLAG_PINNED == RosterContact.FLAG_PINNED) != pinned) continue
            val rosterItem = adapter.options.modelBuilder.fromRosterContact(rosterContact)
            // Contacts for which the model builder returns null are left out.
            if (rosterItem != null) rosterItems.add(rosterItem)
        }
        // The setting is read when the build runs, not taken from the cached field.
        val sortByFirstName = settings.sortByFirstName
        rosterItems.sortWith(Comparator { model1, model2 -> model1.name.compareTo(model2.name, sortByFirstName) })
        return rosterItems
    }

    private var allItems: List<ContactViewModel> = mutableListOf()
    /**
     * Bumped by every in-place row change. A build compares it with its snapshot to decide whether
     * its result is stale.
     */
    private var rosterItemsVersion = 0L

    /**
     * Only detach bumps this value.
     */
    private var detachGeneration = 0L

    /**
     * These cached values let onChanged tell whether a settings change affects sorting or name
     * order.
     */
    private var sortByFirstName = settings.sortByFirstName
    private var showFirstNameThenLastName = settings.showFirstNameThenLastName
}
