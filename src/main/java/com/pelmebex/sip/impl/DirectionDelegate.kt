/*
 * Backs Call.direction by mapping the native integer from ICall_GetDirection to a Direction by
 * ordinal, keeping the last result for reads once no native pointer exists.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.ICall.Direction
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class DirectionDelegate(private var value: Direction) : ReadOnlyProperty<Reference, Direction> {
    override fun getValue(thisRef: Reference, property: KProperty<*>): Direction {
        val value = value

        val ptr = thisRef.ownRef()
        if (ptr == 0L) {
            return value
        }

        try {
            return ICall_GetDirection(ptr).run {
                // An index outside Direction.values(), such as -1, becomes UNKNOWN instead of
                // throwing.
                Direction.values().getOrNull(this) ?: Direction.UNKNOWN
            }.also { this.value = it }
        } finally {
            thisRef.unownRef(ptr)
        }
    }
}
