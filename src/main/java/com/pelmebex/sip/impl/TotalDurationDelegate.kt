/*
 * Backs Call.totalDuration: each read with a native pointer fetches ICall_GetTotalDuration and
 * stores it, so a detached call returns the last value or the constructor default.
 */
package com.pelmebex.sip.impl

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class TotalDurationDelegate(private var value: Long) : ReadOnlyProperty<Reference, Long> {
    override fun getValue(thisRef: Reference, property: KProperty<*>): Long {
        val value = value

        val ptr = thisRef.ownRef()
        if (ptr == 0L) {
            return value
        }

        try {
            return ICall_GetTotalDuration(ptr).also { this.value = it }
        } finally {
            thisRef.unownRef(ptr)
        }
    }
}
