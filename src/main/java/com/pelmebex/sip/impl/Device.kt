/*
 * Wraps a native device. Each property asks native code on every read and returns a fixed fallback
 * when no native object is held, such as -1 for id or AUDIO for type. setDefault is the one member
 * that throws OperationError instead.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.IDevice
import com.pelmebex.sip.OperationError

internal open class Device(ptr: Long) : Reference(ptr), IDevice {
    override val id: Int get() = withRef(-1) { MangoSIP.IDevice_GetId(it) }

    override val name: String get() = withRef("") { MangoSIP.IDevice_GetName(it) }

    override val type: IDevice.Type
        get() = withRef(IDevice.Type.AUDIO) {
            // A native value outside the enum's range also maps to AUDIO.
            val value = MangoSIP.IDevice_GetType(it)
            IDevice.Type.values().getOrNull(value) ?: IDevice.Type.AUDIO
        }

    override val driverName: String get() = withRef("") { MangoSIP.IDevice_GetDriverName(it) }

    override val isCapture: Boolean get() = withRef(false) { MangoSIP.IDevice_IsCapture(it) }

    override val isRender: Boolean get() = withRef(false) { MangoSIP.IDevice_IsRender(it) }

    override val isDefault: Boolean get() = withRef(false) { MangoSIP.IDevice_IsDefault(it) }

    override fun setDefault() {
        val ptr = ownRef()
        if (ptr == 0L) throw OperationError(200008)
        try {
            val result = MangoSIP.IDevice_SetDefault(ptr)
            if (result != 0) throw OperationError(result)
        } finally {
            unownRef(ptr)
        }
    }

    override val isRemoved: Boolean get() = withRef(false) { MangoSIP.IDevice_IsRemoved(it) }
}
