/*
 * Declares message search: createDataSource builds a data source over a HistoryStore for one chat
 * and kind filter, searchMessages runs one query and reports to a Listener through onMessages, and
 * cancelSearches stops searches on a store.
 */
package ellevio.messenger

interface MessageSearch : ListenerOnRequest<MessageSearch.Listener> {
    interface Listener : RemoteHistoryListener {
        fun onMessages(requestId: Int, messages: List<Message>?, totalCount: Int?)
    }

    fun createDataSource(listener: MessageSearchDataSource.Listener, store: HistoryStore,
                         chatId: ChatLocalId?, filter: List<MsgKind>?, countTotal: Boolean) : MessageSearchDataSource

    fun searchMessages(requestId: Int, chat: MessageChatId?, filter: List<MsgKind>?, text: String,
                       toId: MessageId?, limit: Int, countTotal: Boolean, callbackListener: Listener)
    fun cancelSearches(store: HistoryStore, listener: Listener?)
}
