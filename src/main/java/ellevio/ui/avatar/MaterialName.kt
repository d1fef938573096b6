/*
 * Maps an account string to a color from a fixed thirteen-entry palette. Both public functions
 * hash the string, take the hash modulo the length of an index table, and use that table entry as
 * the palette index.
 */
package ellevio.ui.avatar

object MaterialName {
    val colorForMe = 0xff494949.toInt()

    private val colors = longArrayOf(
            0xff44a381,
            0xff58a6c4,
            0xffb54f8c,
            0xffa1b33d,
            0xff4e85ca,
            0xffc6a625,
            0xff7667bb,
            0xff9856a9,
            0xff649d6b,
            0xffa85445,
            0xff5f72b1,
            0xffdd8d46,
            0xffc9575a)

    private val avatarColorToNameColor = longArrayOf(
            0x2, 0x8, 0x5, 0x7, 0x1, 0x0, 0x6, 0x3,
            0x5, 0x1, 0x7, 0x4, 0x4, 0xa, 0x9, 0x0,
            0xb, 0x0, 0x9, 0x7, 0xa, 0x0, 0x6, 0x1,
            0x3, 0x2, 0x8, 0x8, 0x3, 0x3, 0xb, 0x7,
            0x5, 0x4, 0xc)

    fun colorForAccount(account: String): Int {
        val hash = typicalHashFunction(account)
        // Example: "a" hashes to 8440938, which is 23 modulo 35; entry 23 is 1, giving colors[1].
        return colors[avatarColorToNameColor[(hash % avatarColorToNameColor.size).toInt()].toInt()].toInt()
    }

    private val avatarAnonymColorToNameColor = longArrayOf(
            0x0, 0x2, 0x4, 0x7, 0x8, 0x9, 0xa, 0xb,
            0xc)

    fun colorForAnonymAccount(account: String): Int {
        val hash = typicalHashFunction(account)
        // For the same "a", 8440938 modulo 9 is 0, giving colors[0].
        return colors[avatarAnonymColorToNameColor[(hash % avatarAnonymColorToNameColor.size).toInt()].toInt()].toInt()
    }

    // Rotates the 32-bit hash left by 3 bits and adds each character
    private inline fun typicalHashFunction(string: String): Long {
        var hash = 537926017L
        for (c in string) {
            // Masks drop bits past 32 before each add, so the hash stays non-negative and the
            // index never goes negative.
            hash = (((hash ushr 29) and 0xffffffffL) or ((hash shl 3) and 0xffffffffL)) + c.code
        }
        return hash
    }
}
