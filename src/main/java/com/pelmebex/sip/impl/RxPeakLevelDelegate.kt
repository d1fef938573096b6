/*
 * Backs Call.rxPeakLevel: each read with a native pointer fetches ICall_GetRxPeakLevel and stores
 * it, so a detached call returns the last level or the constructor default.
 */
package com.pelmebex.sip.impl

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class RxPeakLevelDelegate(private var value: Int) : ReadOnlyProperty<Reference, Int> {
    override fun getValue(thisRef: Reference, property: KProperty<*>): Int {
        val value = value

        val ptr = thisRef.ownRef()
        if (ptr == 0L) {
            return value
        }

        try {
            return ICall_GetRxPeakLevel(ptr).also { this.value = it }
        } finally {
            thisRef.unownRef(ptr)
        }
    }
}
