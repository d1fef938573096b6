/*
 * Extends the HTTP queue session listener with callbacks for sync completion, delivery marking,
 * deletions and chat existence.
 */
package ellevio.messenger

import ellevio.api.EllevioApiHttpQueue

interface ServerHistoryDelegate: EllevioApiHttpQueue.SessionListener {
    fun onCheckSyncAllDone()
    fun markDelivered(sids: Map<ClientMsgId, MsgId>, store: HistoryStore)
    fun processDeletion(deletion: DeletedMessage, store: HistoryStore)
    fun onEnsureChatExists(chatId: ChatId)
}
