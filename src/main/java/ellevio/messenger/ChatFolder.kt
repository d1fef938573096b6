package ellevio.messenger

import kotlinx.serialization.Serializable

/**
 * Папка чатов: пользовательская или одна из предопределённых (её id — id из [PredefinedFolder]).
 */
@Serializable
data class ChatFolder(
    val folderId: String,
    val name: String?,
    val chats: Set<String>?
) {
    val predefinedType: PredefinedFolder? get() = PredefinedFolder.byId(folderId)

    /**
     * A predefined folder shows its own localized name; a user folder shows its name.
     */
    val displayName: String get() = predefinedType?.displayName ?: name.orEmpty()

    /**
     * A predefined folder holds the chats of its kind; a user folder holds the chats it lists.
     */
    fun canContainChat(chatId: String, type: ChatType, pinned: Boolean, unreadCount: Int): Boolean =
        when (predefinedType) {
            PredefinedFolder.ALL -> true
            PredefinedFolder.UNREAD -> unreadCount > 0
            PredefinedFolder.PINNED -> pinned
            PredefinedFolder.ROSTER -> type == ChatType.PRIVATE_CHAT
            PredefinedFolder.GROUPS -> type == ChatType.GROUP_CHAT
            PredefinedFolder.CHANNELS -> type.isChannel()
            PredefinedFolder.THREADS -> type == ChatType.THREAD || type == ChatType.VKS_THREAD
            null -> chats?.contains(chatId) == true
        }

    companion object {
        fun isPredefined(folderId: String?): Boolean = folderId != null && PredefinedFolder.byId(folderId) != null
    }
}
