/*
 * Backs Call.participantUuid: with a native pointer it returns ICall_GetParticipantUuid, or an
 * empty string without a native query when supportsVideo is false, storing either result for reads
 * after detach.
 */
package com.pelmebex.sip.impl

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class ParticipantUuidDelegate(private var value: String, private val call: Call) : ReadOnlyProperty<Reference, String> {
    override fun getValue(thisRef: Reference, property: KProperty<*>): String {
        val value = value

        val ptr = thisRef.ownRef()
        if (ptr == 0L) {
            return value
        }

        try {
            return (if (!call.supportsVideo) "" else ICall_GetParticipantUuid(ptr)).also { this.value = it }
        } finally {
            thisRef.unownRef(ptr)
        }
    }
}
