package com.pelmebex.sip

interface IDeviceManager : IReference {
    @Throws(OperationError::class)
    fun refresh()

    /**
     * Both register and unregister accept a null handler.
     */
    fun registerPlugAndPlayHandler(handler: IPlugAndPlayHandler?)

    fun unregisterPlugAndPlayHandler(handler: IPlugAndPlayHandler?)

    interface IPlugAndPlayHandler {
        fun onDeviceListChanged(sender: IDeviceManager?)
    }
}
