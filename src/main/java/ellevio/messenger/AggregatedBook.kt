/*
 * Declares a contact book keyed by phone number, with lookups by number, by abonent id and by
 * text, and listeners told of each changed number along with its contact, which is null when there
 * is none.
 */
package ellevio.messenger

interface AggregatedBook {

    fun interface Listener {
        fun onContactChanged(normalizedNumber: String, contact: AggregatedContact?)
    }

    fun findByAbonentId(abonentId: Long): CallMessage.ConferenceMemberDescription?
    fun findByAbonentId(member: CallMessage.ConferenceMember, callContextId: Long?): CallMessage.ConferenceMemberDescription

    fun findNumbersByText(query: String): List<String>

    fun find(number: String, default: AggregatedContact): AggregatedContact
    fun find(number: String, callContextId: Long?, default: AggregatedContact, sync: Boolean): AggregatedContact

    fun set(number: String, contact: AggregatedContact)

    fun resetAndClear()

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
}
