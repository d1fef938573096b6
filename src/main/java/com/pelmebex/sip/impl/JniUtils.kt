/*
 * Helpers that wrap native access in ownRef and unownRef pairs, and in ReferenceScope release.
 */
package com.pelmebex.sip.impl

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

// Caches the last value read from native code and returns it while the reference is null
internal inline fun <T : Reference, reified R> JniDelegate(
    initial: R,
    crossinline get: (Long) -> R,
): ReadOnlyProperty<T, R> = object : ReadOnlyProperty<T, R> {

    // Each delegated property instance gets its own cache, which holds initial until the first
    // successful native read.
    private var value: R = initial

    override fun getValue(thisRef: T, property: KProperty<*>): R {
        val result = value
        val ptr = thisRef.ownRef()
        if (ptr == 0L) return result
        try {
            value = get(ptr)
            return value
        } finally {
            thisRef.unownRef(ptr)
        }
    }
}

/**
 * Runs block against a fresh ReferenceScope, releases that scope even if block throws, and returns
 * block's result.
 */
internal inline fun <R> releaseScope(block: ReferenceScope.() -> R) =
    ReferenceScope().run {
        try {
            block()
        } finally {
            release()
        }
    }
