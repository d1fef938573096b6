/*
 * Lists chat kinds with integer codes, where channels use negative codes and isChannel covers
 * both; byOrdinal maps null or unknown codes to GROUP_CHAT, the same as DEFAULT.
 */
package ellevio.messenger

enum class ChatType(val value: Int) {
	GROUP_CHAT(1), PRIVATE_CHAT(2), EXTERNAL_CHAT(3), WEB_CHAT(4),
	THREAD(5), VKS_THREAD(6), SUPPORT_TICKET(7),
	OPEN_CHANNEL(-1), CLOSED_CHANNEL(-2);

	fun isChannel(): Boolean {
		return this == OPEN_CHANNEL || this == CLOSED_CHANNEL
	}

	fun isGroupChat(): Boolean {
		return this == GROUP_CHAT
	}

	companion object {
		private val lookup = values().associateBy(ChatType::value)
		/** The type a chat gets when none is given. */
		val DEFAULT = GROUP_CHAT
		fun byOrdinal(value: Int?) = lookup[value ?: GROUP_CHAT.value] ?: GROUP_CHAT
	}
}
