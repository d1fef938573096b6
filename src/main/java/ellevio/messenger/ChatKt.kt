@file:JvmName("ChatKt")

package ellevio.messenger

const val ACCOUNT_ALL = "all"

val Chat.isReadonlyChannel get() =
    memberMe?.let {
        it.chatRole == ChatMemberRole.MEMBER
    } ?: true

fun formatUnreadCount(unread: Int) =
    when {
        unread > 99 -> "99+"
        else -> unread.toString()
    }
