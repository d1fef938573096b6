/*
 * Describes one row of the contacts list: its source kind, account, pin flag, display data and the
 * searchable entries that contact filtering matches against.
 */
package com.pelmebex.talker.main.master.contacts

import ellevio.mango.AddressBook.AB
import ellevio.messenger.FullName
import ellevio.messenger.Status

data class ContactViewModel(
    val type: Type,
    val account: String,
    val pinned: Boolean,
    val name: FullName,
    val avatar: String?,
    val status: Status? = null,
    val isRoomLocked: Boolean? = null,
    val abContact: AB.Contact? =null,
    val subtitle: String?,
    val searchableData: Map<String, SearchableData?>?
) {
    enum class Type {
        ROSTER, ROOM, AB, LOCAL, SHARED
    }
}
