package com.pelmebex.talker.login.fragments

/**
 * Runs [block] with the receiver only when it is not null (SecondFactor's binding callbacks).
 */
internal inline fun <T : Any> T?.notNull(block: (T) -> Unit) {
    if (this != null) block(this)
}
