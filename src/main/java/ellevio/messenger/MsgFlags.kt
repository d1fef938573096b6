/*
 * Keeps a message's flags as Boolean properties; intValue packs them into an Int bitmask on read
 * and overwrites all of them from a mask on write, so edits to single properties appear in the
 * next read.
 */
package ellevio.messenger

class MsgFlags (initialValue: Int = 0) {
    companion object {
        const val OUTGOING = 2
        const val EDITED   = 4
        const val FAILED   = 64
        const val PENDING  = 8
        const val MISSED   = 128
        const val FILE_STOPPED  = 256
        const val MENTION = 512
        const val LINK = 1024
        const val PINNED = 2048
    }

    var outgoing : Boolean = false

    var edited : Boolean = false
    var failed : Boolean = false
    var pending : Boolean = false
    var stopped  : Boolean = false
    var mention : Boolean = false
    var link : Boolean = false
    var pinned : Boolean = false

    var intValue: Int
    set(intValue) {
        // For example, a mask of 6 sets outgoing and edited and clears every other property.
        outgoing = intValue and OUTGOING == OUTGOING

        edited = intValue and EDITED == EDITED
        failed = intValue and FAILED == FAILED
        pending = intValue and PENDING == PENDING
        stopped = intValue and FILE_STOPPED == FILE_STOPPED
        mention = intValue and MENTION == MENTION
        link = intValue and LINK == LINK
        pinned = intValue and PINNED == PINNED
    }

    get() {
        // Each constant is a distinct power of two, so the sum equals a bitwise OR; outgoing plus
        // edited gives 2 + 4 = 6.
        return listOf(
            (1 * if (outgoing) OUTGOING else 0),
            (1 * if (edited) EDITED else 0),
            (1 * if (failed) FAILED else 0),
            (1 * if (pending) PENDING else 0),
            (1 * if (stopped) FILE_STOPPED else 0),
            (1 * if (mention) MENTION else 0),
            (1 * if (link) LINK else 0),
            (1 * if (pinned) PINNED else 0)
        ).sum()

    }

    /**
     * This runs after the property initializers, so the setter replaces their false defaults; the
     * default of 0 leaves all flags clear.
     */
    init {
        intValue = initialValue
    }
}
