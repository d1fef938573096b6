/*
 * Backs Call.isVideoConf: false without a native query when supportsVideo is false, otherwise
 * ICall_IsVideoConf; the result is kept and returned after detach.
 */
package com.pelmebex.sip.impl

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class IsVideoConfDelegate(private var value: Boolean, private val call: Call) : ReadOnlyProperty<Reference, Boolean> {
    override fun getValue(thisRef: Reference, property: KProperty<*>): Boolean {
        val value = value

        val ptr = thisRef.ownRef()
        if (ptr == 0L) {
            return value
        }

        try {
            return (if (!call.supportsVideo) false else ICall_IsVideoConf(ptr)).also { this.value = it }
        } finally {
            thisRef.unownRef(ptr)
        }
    }
}
