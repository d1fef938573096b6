/*
 * Keeps a contact-list section filled with the conference rooms held by the injected
 * ConferenceRoomStorage, turned into view models, sorted by name and passed through the section
 * filter. While attached, every storage event triggers the same full rebuild. Attaching also
 * rebuilds at once, and changing the filter stores the query and then rebuilds.
 */
package com.pelmebex.talker.main.master.contacts

import ellevio.messenger.ConferenceRoom
import ellevio.messenger.ConferenceRoomStorage
import ellevio.settings
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ConferenceRoomsSection(icon: Int, name: Int, adapter: ContactListAdapter)
    : SectionAbs("_conferenceRoomsSectionId", icon, name, adapter) {

    override fun fetchMore(inPosition: Int) {
        // Rebuilds only while the section is not initialized, because one rebuild already holds
        // every room and further paging has nothing to add.
        when (initialized) {
            false -> onConferenceRoomsChanged()
            true -> {}
        }
    }

    override fun setFilter(query: String?) {
        // The query is stored before the rebuild so that the new list is built with it.
        filterQuery = query
        onConferenceRoomsChanged()
    }

    override fun attach() {
        super.attach()
        conferenceRoomStorage.addListener(conferenceRoomsListener)
        // Rebuilds right away so that changes made while detached appear without waiting for the
        // next storage event.
        conferenceRoomsListener.onConferenceRoomsChanged()
    }

    override fun detach() {
        super.detach()
        // If the listener were not removed, the storage would keep notifying this section after it
        // is detached.
        conferenceRoomStorage.removeListener(conferenceRoomsListener)
    }

    //region Conference rooms
    private val conferenceRoomStorage = Injekt.get<ConferenceRoomStorage>()

    /**
     * All three events map to the same full rebuild, so the changed room or the deleted account
     * passed in is never used.
     */
    private val conferenceRoomsListener = object : ConferenceRoomStorage.Listener {
        override fun onConferenceRoomsChanged() {
            this@ConferenceRoomsSection.onConferenceRoomsChanged()
        }

        override fun onConferenceRoomChanged(room: ConferenceRoom) {
            this@ConferenceRoomsSection.onConferenceRoomsChanged()
        }

        override fun onConferenceRoomDeleted(account: String) {
            this@ConferenceRoomsSection.onConferenceRoomsChanged()
        }
    }

    private fun onConferenceRoomsChanged() {
        setItemsWithFilter(toViewModel(conferenceRoomStorage.items()))
    }

    private fun toViewModel(rooms: Map<String, ConferenceRoom>): List<ContactViewModel> {
        val list = mutableListOf<ContactViewModel>()
        for (room in rooms.values) {
            // Rooms for which the builder returns null are left out of the list.
            adapter.options.modelBuilder.fromRoomContact(room)?.let { list.add(it) }
        }

        // Read once for each rebuild, so a changed setting takes effect on the next storage event
        // or filter change.
        val sortByFirstName = settings.sortByFirstName
        list.sortWith { lhs, rhs ->
            lhs.name.compareTo(rhs.name, sortByFirstName)
        }
        return list
    }
    //endregion

}
