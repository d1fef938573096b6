/*
 * Turns message-search requests into queued HTTP endpoints and passes the responses to per-request
 * listeners. searchMessages chooses the endpoint class from countTotal, registers the listener for
 * that endpoint, then enqueues it. handleMessageSearch later looks up the listener for the action,
 * unwraps either a FoundWithTotal or a plain array, converts the JsonMessage items and calls
 * onMessages. createDataSource builds paging data sources for the CHAT store only, and
 * cancelSearches drops a listener together with queued chat searches.
 */
package ellevio.api.history

import ellevio.api.JsonMessage
import ellevio.api.Responses
import ellevio.http.HttpQueue
import ellevio.http.QueueEndpoint
import ellevio.messenger.HistoryStore
import ellevio.messenger.MessageSearch
import ellevio.messenger.MessageSearchDataSource
import ellevio.messenger.MsgKind
import ellevio.messenger.ServerHistoryDelegate
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace

class MessageSearchImpl(
        delegate: ServerHistoryDelegate,
        private val queue: HttpQueue
) : HistoryOnRequest<MessageSearch.Listener>(delegate), MessageSearch {

    override fun searchMessages(
            requestId: Int,
            chat: String?,
            filter: List<MsgKind>?,
            text: String,
            toId: Long?,
            limit: Int,
            countTotal: Boolean,
            callbackListener: MessageSearch.Listener
    ) {
        val endpoint: QueueEndpoint = if (countTotal) {
            HistoryApi.SearchHistory.MessageSearchWithTotalCount(
                    requestId = requestId,
                    account = chat,
                    filter = filter,
                    text = text,
                    toId = toId,
                    limit = limit
            )
        } else {
            HistoryApi.SearchHistory.MessageSearch(
                    requestId = requestId,
                    account = chat,
                    filter = filter,
                    text = text,
                    toId = toId,
                    limit = limit
            )
        }
        // The listener is registered before enqueueing, so it is already in place when the
        // endpoint's response reaches handleMessageSearch.
        addListener(endpoint, callbackListener)
        queue.enqueueAction(endpoint)
    }

    override fun createDataSource(
            listener: MessageSearchDataSource.Listener,
            store: HistoryStore,
            chatId: String?,
            filter: List<MsgKind>?,
            countTotal: Boolean
    ): MessageSearchDataSource = when (store) {
        // Only CHAT is supported; any other store throws NotImplementedError, so callers must pass
        // CHAT.
        HistoryStore.CHAT -> {
            MessageSearchDataSourceImpl(
                    server = this,
                    listener = listener,
                    chatId = chatId,
                    filter = filter,
                    countTotal = countTotal
            )
        }
        else -> throw NotImplementedError("$store DataSource not implemented")
    }

    override fun cancelSearches(store: HistoryStore, listener: MessageSearch.Listener?) {
        listener?.let { releaseListener(it) }
        // For WEBCHAT and CALLS, releasing the listener is the only effect.
        when (store) {
            HistoryStore.CHAT -> {
                // This removes every queued chat search of either kind, including ones that belong
                // to other listeners.
                queue.removeObsoleteActionsByEndpoint { endpoint ->
                    endpoint is HistoryApi.SearchHistory.MessageSearchWithTotalCount || endpoint is HistoryApi.SearchHistory.MessageSearch
                }
            }
            HistoryStore.WEBCHAT,
            HistoryStore.CALLS -> Unit
        }
    }

    override fun handleNextAction(
            action: HistoryApi.MessageHistory,
            newestPerChat: Map<String, Long>,
            oldestPerChat: Map<String, Long>,
            itemsCount: Int
    ) {
        // Search has no next-action step, so reaching this logs an assertion with the stack trace,
        // breaks in debug builds and notifies no one.
        val error = "Undefined next action code for ${action::class.java.simpleName}"
        Log.wtf("assert", "$error\n${currentStackTrace}")
        breakInDebug()
        return
    }

    fun handleMessageSearch(action: HistoryApi.SearchHistory.MessageSearch, value: Any?) {
        // If no listener is found, the response is dropped silently.
        val listener = getListener(action) ?: return

        // A FoundWithTotal carries its own count. A plain array reports 0, which
        // MessageSearchDataSourceImpl ignores when updating totalFound.
        val isWithTotal = value is Responses.FoundWithTotal
        val totalCount: Int
        val itemsToSearch: List<Any?>?

        if (isWithTotal) {
            val messagesWithTotal = value as Responses.FoundWithTotal
            totalCount = messagesWithTotal.totalCount
            itemsToSearch = messagesWithTotal.messages
        } else {
            // A value that is neither FoundWithTotal nor an array leaves itemsToSearch null, so
            // the listener receives null messages and stops paging.
            itemsToSearch = (value as? Array<Any?>)?.toList()
            totalCount = 0
        }

        Log.d(TAG, "#handleMessageSearch #${action::class.java.simpleName}: items.count = ${itemsToSearch?.size}")

        // Items that are not JsonMessage, or whose conversion yields null, are dropped, so the
        // page can shrink.
        listener.onMessages(
                requestId = action.requestId,
                messages = itemsToSearch?.mapNotNull { (it as? JsonMessage)?.toMessage() },
                totalCount = totalCount
        )
    }
}
