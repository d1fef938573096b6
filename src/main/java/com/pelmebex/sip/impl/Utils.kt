package com.pelmebex.sip.impl

import android.content.Context
import android.os.PowerManager
import android.util.LongSparseArray

/**
 * Copies the values in index order into a new array. T is reified so the array can be created.
 */
inline fun <reified T> LongSparseArray<T>.values() = Array(size()) { valueAt(it) }

/**
 * True if any element matches. An empty collection gives false.
 */
fun <T: Any> Iterable<T>.contains(predicate: (T) -> Boolean): Boolean
    = find { predicate(it) } != null

fun <T: Any> Array<T>.contains(predicate: (T) -> Boolean): Boolean
    = find { predicate(it) } != null

/**
 * Out-of-range ordinals such as -1 or the enum size give null instead of throwing.
 */
inline fun <reified E: Enum<E>> enumByOrdinal(value: Int) = enumValues<E>().getOrNull(value)
inline fun <reified E: Enum<E>> Int.toEnum() = enumByOrdinal<E>(this)

/**
 * Return true if the screen is on or we don't know.
 *
 * @return True if the screen is on, false if it is off or we can't tell.
 */
fun Context.isScreenInteractive() =
    (getSystemService(Context.POWER_SERVICE) as? PowerManager)?.run { isInteractive }?: true
