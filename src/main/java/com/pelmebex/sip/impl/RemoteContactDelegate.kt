/*
 * Backs Call.remoteContact: each read with a native pointer fetches ICall_GetRemoteContact and
 * stores it, so a detached call returns the last fetched value or the constructor default.
 */
package com.pelmebex.sip.impl

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class RemoteContactDelegate(private var value: String) : ReadOnlyProperty<Reference, String> {
    override fun getValue(thisRef: Reference, property: KProperty<*>): String {
        val value = value

        val ptr = thisRef.ownRef()
        if (ptr == 0L) {
            return value
        }

        try {
            return ICall_GetRemoteContact(ptr).also { this.value = it }
        } finally {
            thisRef.unownRef(ptr)
        }
    }
}
