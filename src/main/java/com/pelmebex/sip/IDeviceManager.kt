/*
 * A device manager reference that refreshes its list and registers handlers whose
 * onDeviceListChanged receives a nullable sender.
 */
package com.pelmebex.sip

interface IDeviceManager : IReference {
    @Throws(OperationError::class)
    fun refresh()

    fun registerPlugAndPlayHandler(handler: IPlugAndPlayHandler)

    fun unregisterPlugAndPlayHandler(handler: IPlugAndPlayHandler)

    interface IPlugAndPlayHandler {
        fun onDeviceListChanged(sender: IDeviceManager?)
    }
}
