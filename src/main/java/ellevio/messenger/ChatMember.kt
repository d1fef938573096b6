package ellevio.messenger

data class ChatMember(
    val account: String,
    val chatRole: ChatMemberRole,
    val lastRead: Long,
    val lastDelivered: Long,
    val notInChat: Boolean) {

    /**
     * Any role other than MEMBER counts, the same test Chat.meIsLastAdmin uses.
     */
    val isAdmin: Boolean get() = chatRole != ChatMemberRole.MEMBER

    companion object {

        val EMPTY = ChatMember(
            account = "",
            chatRole = ChatMemberRole.MEMBER,
            lastRead = 0L,
            lastDelivered = 0L,
            notInChat = false
        )

    }

}
