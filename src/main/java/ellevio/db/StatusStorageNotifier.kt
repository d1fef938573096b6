/*
 * Passes each status change to every registered StatusStorage listener in turn through
 * onStatusChanged.
 */
package ellevio.db

import ellevio.classes.Listeners
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage

class StatusStorageNotifier: Listeners<StatusStorage.Listener>() {
    fun notifyStatusChanged(account: String, status: Status) {
        __listeners.forEach {
            it.onStatusChanged(account, status)
        }
    }
}
