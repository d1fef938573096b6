package ellevio.messenger

/**
 * A null or empty array returns null without running block. Otherwise block runs with the array as
 * its argument.
 */
inline fun <R> Array<ValueWithKind>?.transformNotEmpty(block: (Array<ValueWithKind>) -> R): R? {
    return if(this?.isNotEmpty() == true) {
        block(this)
    } else {
        null
    }
}
