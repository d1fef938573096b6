package ellevio.messenger

/**
 * Непрочитанное в папке чатов: число чатов с непрочитанными и число непрочитанных сообщений.
 */
data class ChatFolderUnreads(val chats: Int, val messages: Int)
