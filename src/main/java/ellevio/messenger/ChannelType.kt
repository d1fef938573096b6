/*
 * Maps channel type strings to enum constants.
 */
package ellevio.messenger

enum class ChannelType(val value: String) {
    OPEN("open"),
    CLOSED("closed");

    companion object {
        private val lookup = entries.associateBy { it.value }

        /**
         * Matches on the value strings: null gives null and any unknown string gives OPEN.
         */
        fun byOrdinal(value: String?) : ChannelType? {
            if (value == null) return null
            return lookup[value] ?: OPEN
        }
    }
}
