/*
 * Runs on the UI handler after a local latest-history query: it reports the loaded messages to
 * listeners and, when that page may be incomplete, asks the server for the latest messages too.
 * The local result is always delivered first, tagged as partial or complete, so listeners can show
 * it before any remote reply arrives.
 */
package ellevio.db

import ellevio.messenger.HistoryStorage
import ellevio.messenger.HistoryStore
import ellevio.messenger.Message

internal class FetchLatestNotification(private val messages: List<Message>?,
                                       private val limit: Int,
                                       private val db: HistoryDatabase,
                                       private val owner: HistoryStorageImpl,
                                       private val chatId: String,
                                       private val listenerId: Int,
                                       private val isWebchat: Boolean
): () -> Unit {
    override fun invoke() {
        val count = messages?.size ?: 0
        val minSid = messages?.minOfOrNull { it.sid ?: Long.MAX_VALUE } ?: Long.MAX_VALUE
        // A fetch is needed only when fewer than limit messages came back and either none carries
        // a server id or the smallest sid is above db.firstMessageSid (0 if null). For example,
        // limit 20, 5 messages, min sid 120 and first sid 100 gives true. Null messages count as 0
        // and also give true.
        var needFetch = if (count < limit) {
            if (minSid != Long.MAX_VALUE) minSid > db.firstMessageSid ?: 0L
            else true
        } else false
        val sourceType = if (needFetch) HistoryStorage.SourceType.FETCH_PARTIAL
                         else HistoryStorage.SourceType.FETCH

        owner.notifier.notifyHistoryMessagesLoaded(chatId, messages, null, sourceType, listenerId)

        if (needFetch) {
            owner.serverHistory.requestLatest(
                listenerId,
                if (isWebchat) HistoryStore.WEBCHAT else HistoryStore.CHAT,
                chatId,
                limit,
                owner.remoteHistoryListener
            )
        }
    }
}
