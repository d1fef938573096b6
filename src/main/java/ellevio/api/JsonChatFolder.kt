/*
 * Serializable form of a chat folder, converted both ways: fromFolder copies the id, name and
 * chats out of a ChatFolder, and toFolder builds one again.
 */
package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.config.BuildType
import ellevio.messenger.ChatFolder
import ellevio.singletons.Log

@Serializable
class JsonChatFolder(
    val id: String,
    val name: String?,
    val chats: Set<String>?
) {
    /**
     * If the ChatFolder constructor throws, the exception is logged and null is returned.
     */
    fun toFolder(): ChatFolder? =
        try {
            ChatFolder(id, name, chats)
        } catch (e: Exception) {
            Log.w(ChatFolder::class.java.name, e)
            if (BuildType.devFeatures.logs.showValidationExceptions)
                null
            else
                null
        }

    companion object {
        fun fromFolder(folder: ChatFolder) = JsonChatFolder(folder.folderId, folder.name, folder.chats)
    }
}
