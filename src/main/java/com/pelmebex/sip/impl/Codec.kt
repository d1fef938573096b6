/*
 * Wraps a native codec object. Name, description and type are read through cached JNI delegates,
 * while priority, enabled state and parameters go straight to native calls. Every native call is
 * bracketed by ownRef and unownRef, and a zero pointer means there is no native object to act on.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.ICallManager
import com.pelmebex.sip.ICodec
import com.pelmebex.sip.OperationError

internal class Codec(ptr: Long) : Reference(ptr), ICodec {
    override val name: String by JniDelegate("") {
        MangoSIP.ICodec_GetName(it)
    }

    override val description: String by JniDelegate("") {
        MangoSIP.ICodec_GetDescription(it)
    }

    /**
     * The native int is used as an index into Type, so an index past the last entry falls back to
     * UNKNOWN instead of throwing.
     */
    override val type: ICodec.Type by JniDelegate(ICodec.Type.UNKNOWN) {
        ICodec.Type.values().getOrNull(MangoSIP.ICodec_GetType(it)) ?: ICodec.Type.UNKNOWN
    }

    override fun getParam(param: Int): Any? {
        throw OperationError(200003)
    }

    override fun setParam(param: Int, value: Any?) {
        val ptr = ownRef()
        if (ptr == 0L) throw OperationError(200008)
        try {
            // the only covered case: Opus settings
            if (param == 1) {
                // The cast throws if value is not OpusSettings, and a nonzero native result
                // becomes the OperationError code.
                val result = MangoSIP.ICodec_SetParam(
                    ptr, param, value as ICallManager.OpusSettings,
                )
                if (result != 0) throw OperationError(result)
            } else {
                throw OperationError(200003)
            }
        } finally {
            unownRef(ptr)
        }
    }

    override var priority: Int
        get() = withRef(0) { MangoSIP.ICodec_GetPriority(it) }
        set(value) {
            val ptr = ownRef()
            // Unlike setParam, this setter does nothing when no native object is held.
            if (ptr == 0L) return
            try {
                MangoSIP.ICodec_SetPriority(ptr, value)
            } finally {
                unownRef(ptr)
            }
        }

    override var isEnabled: Boolean
        get() = withRef(false) { MangoSIP.ICodec_IsEnabled(it) }
        set(value) {
            val ptr = ownRef()
            if (ptr == 0L) return
            try {
                if (value) {
                    MangoSIP.ICodec_Enable(ptr)
                } else {
                    MangoSIP.ICodec_Disable(ptr)
                }
            } finally {
                unownRef(ptr)
            }
        }
}
