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

    companion object {
        fun isPredefined(folderId: String?): Boolean = folderId != null && PredefinedFolder.byId(folderId) != null
    }
}
