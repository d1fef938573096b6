/*
 * Contract for a store of conference rooms keyed by account and also searchable by number, with a
 * listener interface for single-room changes, bulk changes and deletions.
 */
package ellevio.messenger

interface ConferenceRoomStorage {
    fun remove(account:String)
    operator fun get(account:String): ConferenceRoom?
    fun getByNumber(number: String): ConferenceRoom?
    fun items(): Map<String,ConferenceRoom>

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    fun set(room: ConferenceRoom)
    fun set(rooms: List<ConferenceRoom>)

    interface Listener {
        fun onConferenceRoomChanged(room: ConferenceRoom)
        fun onConferenceRoomsChanged()
        fun onConferenceRoomDeleted(account: String)
    }
}
