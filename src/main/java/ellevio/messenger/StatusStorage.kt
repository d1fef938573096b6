/*
 * Declares a per-account status store with indexed get/set, bulk update, an online toggle and
 * listeners told of each account's change.
 */
package ellevio.messenger

interface StatusStorage {
    operator fun get(account: String): Status
    operator fun set(account: String, status: Status)
    fun update(statuses: Map<String, Status>)
    fun setOnline(online: Boolean)
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun notifyUserStatusChange()

    interface Listener {
        fun onStatusChanged(account: String, status: Status)
    }
}
