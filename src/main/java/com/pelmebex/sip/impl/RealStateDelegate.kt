/*
 * Backs Call.realState by mapping the native integer from ICall_GetState to a State by ordinal,
 * keeping the last result for reads once no native pointer exists.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.ICall.State
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class RealStateDelegate(private var value: State) : ReadOnlyProperty<Reference, State> {
    override fun getValue(thisRef: Reference, property: KProperty<*>): State {
        val value = this.value

        val ptr = thisRef.ownRef()
        if (ptr == 0L) {
            return value
        }

        try {
            return ICall_GetState(ptr).run {
                // An index outside State.values() becomes UNKNOWN, so reordering State changes
                // which native value maps to which constant.
                State.values().getOrNull(this) ?: State.UNKNOWN
            }.also { this.value = it }
        } finally {
            thisRef.unownRef(ptr)
        }
    }
}
