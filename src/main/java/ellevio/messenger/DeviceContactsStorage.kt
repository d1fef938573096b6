/*
 * Interface for a device contact list that can be refreshed and reports changes to registered
 * listeners.
 */
package ellevio.messenger

interface DeviceContactsStorage {
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    fun contacts(): List<DeviceContact>
    fun update()
    fun beginUpdate()
    fun endUpdate()

    interface Listener {
        fun onDeviceContactsChanged()
    }
}
