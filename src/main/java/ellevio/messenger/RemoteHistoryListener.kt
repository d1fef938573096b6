/*
 * Callbacks from a HistoryStore: one delivers added and deleted messages, the other passes
 * firstMessageSid when there are no more items.
 */
package ellevio.messenger

interface RemoteHistoryListener {
    fun notifyUpdate(
        store: HistoryStore,
        requestId: Int?,
        chatId: String?,
        added: List<Message>?,
        deleted: List<DeletedMessage>?,
    )

    fun notifyNoMoreItems(
        store: HistoryStore,
        requestId: Int?,
        chatId: String?,
        firstMessageSid: Long,
    )
}
