/*
 * An internal device-list callback whose sender is a Long rather than an IDeviceManager.
 */
package com.pelmebex.sip

internal interface IPlugAndPlayEventHandler {
    fun onDeviceListChanged(sender: Long)
}
