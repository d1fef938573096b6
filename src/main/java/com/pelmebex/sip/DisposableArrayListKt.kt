/*
 * Builds a DisposableArrayList holding init(i) for each index from 0 until size, in order; a size
 * of 0 gives an empty list.
 */
@file:JvmName("DisposableArrayListKt")

package com.pelmebex.sip

fun <T : IReference> disposableArrayList(size: Int, init: (index: Int) -> T): DisposableArrayList<T> {
    return DisposableArrayList<T>(size).apply {
        for (i in 0 until size) {
            add(init(i))
        }
    }
}
