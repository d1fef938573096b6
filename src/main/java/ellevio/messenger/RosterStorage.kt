/*
 * Contract for a roster keyed by account, whose listeners are told about whole-roster replacement,
 * single-contact changes and removals.
 */
package ellevio.messenger

import ellevio.api.JsonRosterContact

interface RosterStorage {
    interface Listener {
        fun onRosterChanged(roster: Map<String, RosterContact>)
        fun onRosterContactChanged(contact: RosterContact)
        fun onRosterContactRemoved(account: String)
    }

    fun items(): Map<String, RosterContact>
    fun setItems(items: Array<JsonRosterContact>)

    /**
     * Returns null for an account that is not in the roster.
     */
    operator fun get(account: String): RosterContact?
    fun addOrUpdate(contact: RosterContact)
    fun remove(account: String)
    /**
     * Takes an Int bit set of the same form as RosterContact.flags; for example, FLAG_CANCHAT or
     * FLAG_PINNED gives 3.
     */
    fun updateFlags(account: String, flags: Int)

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
}
