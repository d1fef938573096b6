/*
 * Pairs a status type with optional text, last-seen and device fields.
 */
package ellevio.messenger

data class Status(val type: StatusType, val text: String? = null, val lastSeen: Long = 0, val deviceType: Int = 0) {
    /**
     * Yields just the numeric code, e.g. "3" for ONLINE.
     */
    override fun toString(): String {
        return type.value.toString()
    }

    companion object {
        val EMPTY = Status(StatusType.OFFLINE)
        val NO_STATUS = Status(StatusType.OFFLINE, null, 0, 0)
    }
}
