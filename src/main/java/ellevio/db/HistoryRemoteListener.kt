package ellevio.db

import ellevio.messenger.DeletedMessage
import ellevio.messenger.HistoryStore
import ellevio.messenger.Message
import ellevio.messenger.RemoteHistoryListener

/**
 * Writes history pages that arrive from the server into the local history, with the chat's own
 * read mark so unread counts follow.
 */
internal class HistoryRemoteListener(private val storage: HistoryStorageImpl) : RemoteHistoryListener {
    override fun notifyUpdate(store: HistoryStore, requestId: Int?, chatId: String?, added: List<Message>?, deleted: List<DeletedMessage>?) {
        if (chatId == null) return
        val chats = if (store == HistoryStore.WEBCHAT) storage.webchatStorage else storage.chatStorage
        storage.update(chatId, added, deleted, requestId, chats.get(chatId)?.lastMyRead ?: 0L)
    }

    override fun notifyNoMoreItems(store: HistoryStore, requestId: Int?, chatId: String?, firstMessageSid: Long) {
        if (chatId == null) return
        storage.updateNoMessages(chatId, requestId, firstMessageSid)
    }
}
