/*
 * Maps presence codes to states; null or unknown codes fall back to INACTIVE, not NONE.
 */
package ellevio.messenger

enum class ChatPresence(val value: Int) {
	INACTIVE(0), ACTIVE(1), KICKED(2), INVITED(4), NONE(-1);
	companion object {
		private val lookup = values().associateBy(ChatPresence::value)
		fun byOrdinal(value: Int?) = lookup[value ?: INACTIVE.value] ?: INACTIVE
	}
}
