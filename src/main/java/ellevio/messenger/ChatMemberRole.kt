/*
 * Maps role strings to roles; null or unknown strings fall back to MEMBER.
 */
package ellevio.messenger

enum class ChatMemberRole(val value: String) {
	MEMBER("member"), MODERATOR("moderator"), ADMIN("admin"), OWNER("owner");
	companion object {
		private val lookup = values().associateBy(ChatMemberRole::value)
		fun byOrdinal(value: String?) = lookup[value ?: MEMBER.value] ?: MEMBER
	}
}
