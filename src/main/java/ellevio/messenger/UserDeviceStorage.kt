/*
 * Contract for a user's device list: add, replace, remove by id or bulk-set from JSON devices,
 * with listeners handed the device list on change.
 */
package ellevio.messenger

import ellevio.api.JsonUserDevice

interface UserDeviceStorage {

    fun interface Listener {
        fun onUserDeviceChanged(devices: List<UserDevice>)
    }

    fun devices(reorder: Boolean = false): List<UserDevice>

    fun addDevice(device: UserDevice)

    fun setDevice(device: UserDevice)

    fun removeDevice(deviceId: String)

    fun setDevices(items: Array<JsonUserDevice>)

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)
}
