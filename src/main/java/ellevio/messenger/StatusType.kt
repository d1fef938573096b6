/*
 * Maps numeric presence codes to status types.
 */
package ellevio.messenger

enum class StatusType constructor(val value: Int) {
    OFFLINE(1),
    AWAY(7),
    OCCUPIED(8),
    ONLINE(3);

    companion object {

        private val lookup = values().associateBy(StatusType::value)

        /**
         * Null or unmatched codes, e.g. 2, both resolve to ONLINE; the lookup is by code, not
         * ordinal.
         */
        fun byOrdinal(value: Int?): StatusType {
            val effectiveValue = value ?: ONLINE.value
            return lookup[effectiveValue] ?: ONLINE
        }
    }
}
