/*
 * Declares server history fetches for a chat: before a message id, the latest messages, around an
 * anchor with separate before and after limits, and full history from a sid. Three of them take a
 * request id and report to the given RemoteHistoryListener.
 */
package ellevio.messenger

import ellevio.http.QueueEndpoint

interface ServerHistory: ListenerOnRequest<RemoteHistoryListener> {
    fun requestBeforeId(requestId: Int, store: HistoryStore, chatId: ChatId, beforeId: MsgId, limit: Int, callbackListener: RemoteHistoryListener)
    fun requestLatest(requestId: Int, store: HistoryStore, chat: ChatId, limit: Int, callbackListener: RemoteHistoryListener)
    fun requestOutOfHistory(requestId: Int, store: HistoryStore, filter: List<MsgKind>?, chatId: ChatId, anchorId: MsgId, limitBefore: Int, limitAfter: Int, callbackListener: RemoteHistoryListener)
    fun requestChatHistory(store: HistoryStore, chatId: ChatId, fromSid: MsgId, taskId: Int)

    fun requestWebchatHistory(chatId: ChatId)

    fun abortRequest(requestId: Int)

    fun abortRequest(filter: (QueueEndpoint) -> Boolean)
}
