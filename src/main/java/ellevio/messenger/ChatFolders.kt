package ellevio.messenger

/**
 * Папки чатов на сервере: создание, изменение, удаление, порядок и синхронизация.
 */
interface ChatFolders {
    suspend fun createChatFolder(name: String?, chats: Set<String>?): String
    suspend fun createPredefinedChatFolder(predefinedId: String?)
    fun updateChatFolder(id: String, name: String?, chats: Collection<String>?)
    fun deleteChatFolder(id: String)
    fun syncChatFolders()
    fun reorderChatFolders(ids: List<String>)
}
