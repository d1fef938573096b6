/*
 * Forwards a device-contacts change to each listener in the inherited __listeners by calling its
 * onDeviceContactsChanged.
 */
package ellevio.db

import ellevio.classes.Listeners
import ellevio.messenger.DeviceContactsStorage

class DeviceContactsStorageNotifier : Listeners<DeviceContactsStorage.Listener>() {

    // Listener
    fun onDeviceContactsChanged() {
        __listeners.forEach {
            it.onDeviceContactsChanged()
        }
    }
}
