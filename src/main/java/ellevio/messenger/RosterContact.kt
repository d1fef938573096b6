/*
 * A roster entry that pairs an account with an Int bit set; FLAG_CANCHAT is bit 0 and FLAG_PINNED
 * is bit 1.
 */
package ellevio.messenger

data class RosterContact(val account: String, val flags: Int = FLAG_NONE) {
    companion object {
        const val FLAG_NONE = 0
        const val FLAG_CANCHAT = 1 shl 0
        const val FLAG_PINNED = 1 shl 1

        val EMPTY = RosterContact("")
    }
}
