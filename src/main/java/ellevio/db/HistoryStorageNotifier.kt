/*
 * Fans out history-storage events to listeners. Each notify method walks the inherited __listeners
 * collection and calls the matching HistoryStorage.Listener callback with its arguments passed
 * through unchanged. Nothing is filtered or stored here, so any rules about ordering or threads
 * come from the callers and from Listeners.
 */
package ellevio.db

import ellevio.classes.Listeners
import ellevio.messenger.DeletedMessage
import ellevio.messenger.HistoryStorage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind

class HistoryStorageNotifier: Listeners<HistoryStorage.Listener>() {
    fun notifyHistoryMessagesLoaded(chatId: String, added: List<Message>?,
            removed: List<DeletedMessage>?, sourceType: HistoryStorage.SourceType,
            forListenerId: Int?) {
        // The nullable added and removed lists and forListenerId reach every listener as given, so
        // each callback has to decide for itself whether a load is meant for it.
        for (listener in __listeners) listener.onHistoryMessagesLoaded(
            chatId, added, removed, sourceType, forListenerId)
    }

    fun notifyHistoryMessageAdded(message: Message, sourceType: HistoryStorage.SourceType) {
        for (listener in __listeners) listener.onHistoryMessageAdded(message, sourceType)
    }

    fun notifyHistoryMessageRemoved(chatId: String, sid: Long?, localId: String?,
            outgoing: Boolean?) {
        for (listener in __listeners) listener.onHistoryMessageRemoved(chatId, sid, localId, outgoing)
    }

    fun notifyHistoryMessagesRemoved(chatId: String?, kindFilter: MsgKind?,
            fromSid: Long, toSid: Long) {
        for (listener in __listeners) listener.onHistoryMessagesRemoved(chatId, kindFilter, fromSid, toSid)
    }

    fun notifyHistoryMessageUpdated(message: Message) {
        for (listener in __listeners) listener.onHistoryMessageUpdated(message)
    }

    fun notifyHistoryLastMessageChanged(chatId: String, lastMessage: Message?) {
        for (listener in __listeners) listener.onHistoryLastMessageChanged(chatId, lastMessage)
    }

    fun notifyHistoryUnreadChanged(chatId: String, info: HistoryStorage.UnreadInfo) {
        for (listener in __listeners) listener.onHistoryUnreadChanged(chatId, info)
    }
}
