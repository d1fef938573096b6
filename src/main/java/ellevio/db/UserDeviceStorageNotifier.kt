/*
 * Passes a device-list change to every listener in _listeners, handing each one the same mutable
 * list.
 */
package ellevio.db

import ellevio.classes.Listeners
import ellevio.messenger.UserDevice
import ellevio.messenger.UserDeviceStorage

class UserDeviceStorageNotifier : Listeners<UserDeviceStorage.Listener>() {
    fun notifyUserDeviceChanged(devices: MutableList<UserDevice>) {
        for (listener in _listeners) {
            listener.onUserDeviceChanged(devices)
        }
    }
}
