/*
 * Forwards native plug-and-play notifications to registered callbacks. Each callback is posted
 * through the Android Handler created when it was registered, so it runs on the registering
 * thread's looper. One native listener is installed at construction, and the DeviceManager's own
 * monitor guards the callback map.
 */
package com.pelmebex.sip.impl

import android.os.Handler
import com.pelmebex.sip.IDeviceManager
import com.pelmebex.sip.IPlugAndPlayEventHandler
import com.pelmebex.sip.OperationError

internal class DeviceManager(ptr: Long) : Reference(ptr), IDeviceManager {

    /**
     * Registering the same callback again replaces its Handler, so it is still notified only once
     * per event.
     */
    private val mPlugAndPlayHandlers = HashMap<IDeviceManager.IPlugAndPlayHandler, Handler>()

    private val mPlugAndPlayEventHandler = object : IPlugAndPlayEventHandler {
        override fun onDeviceListChanged(sender: Long) {
            // Locks the outer DeviceManager, not this anonymous object, so it shares the monitor
            // with the @Synchronized methods.
            synchronized(this@DeviceManager) {
                mPlugAndPlayHandlers.forEach { (cb, handler) ->
                    handler.post { cb.onDeviceListChanged(this@DeviceManager) }
                }
            }
        }
    }

    /**
     * This must stay below mPlugAndPlayEventHandler, since properties initialize in order and
     * moving it up would pass null.
     */
    init {
        setPlugAndPlayHandler(mPlugAndPlayEventHandler)
    }

    @Synchronized
    override fun registerPlugAndPlayHandler(handler: IDeviceManager.IPlugAndPlayHandler) {
        // Handler() binds to the calling thread's Looper, so that thread must have one.
        mPlugAndPlayHandlers[handler] = Handler()
    }

    @Synchronized
    override fun unregisterPlugAndPlayHandler(handler: IDeviceManager.IPlugAndPlayHandler) {
        mPlugAndPlayHandlers.removeHandler(handler)
    }

    override fun refresh() {
        val ptr = ownRef()
        if (ptr == 0L) throw OperationError(200008)
        try {
            MangoSIP.IDeviceManager_Refresh(ptr)
        } finally {
            unownRef(ptr)
        }
    }

    private fun setPlugAndPlayHandler(handler: IPlugAndPlayEventHandler) {
        val ptr = ownRef()
        if (ptr == 0L) return
        try {
            MangoSIP.IDeviceManager_SetPlugAndPlayHandler(ptr, handler)
        } finally {
            unownRef(ptr)
        }
    }

    // drops the handler and any callbacks still queued on it
    @Suppress("UNCHECKED_CAST")
    private fun Map<*, Handler>.removeHandler(handler: Any) {
        (this as MutableMap<Any?, Handler>).remove(handler)?.removeCallbacksAndMessages(null)
    }
}
