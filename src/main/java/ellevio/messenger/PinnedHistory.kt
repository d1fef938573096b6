package ellevio.messenger

/**
 * Закреплённые сообщения чата на сервере: запрос истории закреплённых начиная с указанного sid.
 */
interface PinnedHistory : ListenerOnRequest<RemoteHistoryListener> {
    fun requestSinceId(chatId: String, sinceId: Long, callbackListener: RemoteHistoryListener)
}
