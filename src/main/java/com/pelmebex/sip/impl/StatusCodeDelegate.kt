/*
 * Backs Call.statusCode with the native status code while a pointer exists, keeping the last value
 * for reads after detach.
 */
package com.pelmebex.sip.impl

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class StatusCodeDelegate(private var value: Int, private val call: Call) : ReadOnlyProperty<Reference, Int> {
    override fun getValue(thisRef: Reference, property: KProperty<*>): Int {
        val value = value

        val ptr = thisRef.ownRef()
        if (ptr == 0L) {
            return value
        }

        try {
            // Once the call's _isDropped is set, the user-drop code replaces the native code
            // without a native query and is what later detached reads return.
            this.value = if (call._isDropped) {
                Call.STATUS_CODE_DISCONNECTED_BY_USER
            } else {
                ICall_GetStatusCode(ptr)
            }
            return this.value
        } finally {
            thisRef.unownRef(ptr)
        }
    }
}
