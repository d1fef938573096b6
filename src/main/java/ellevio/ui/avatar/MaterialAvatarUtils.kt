package ellevio.ui.avatar

/**
 * This uses the same rotate-and-add hash as MaterialAvatar, returned unreduced and never negative.
 */
private fun colorHashForAccount(account: String): Long {
    var hash = 537926017L

    // rotates the 32-bit hash left by 3 bits and adds the next character
    for (element in account) {
        hash = (hash ushr 29 and 0xffffffffL or (hash shl 3 and 0xffffffffL)) + element.toLong()
    }
    
    return hash
}
