/*
 * Runs on the UI handler after FetchMessagesRunnable has read local history. It first reports
 * those messages to the notifier. It then uses srvcnt and srvreq, both computed under the database
 * lock, together with db.firstMessageSid to decide whether to ask for more history.
 */
package ellevio.db

import ellevio.messenger.HistoryStorage
import ellevio.messenger.HistoryStore
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.singletons.Log

internal class FetchMessagesCallback(
    private val srvcnt: Int,
    private val srvreq: Long?,
    private val db: HistoryDatabase,
    private val storage: HistoryStorageImpl,
    private val chatId: String,
    private val messages: List<Message>,
    private val listenerId: Int,
    private val isWebchat: Boolean,
    private val filter: List<MsgKind>?
    ) :
    () -> Unit {
    override fun invoke() {
        // Partial needs a requested count and a srvreq newer than the first stored sid. Example:
        // srvcnt 50, srvreq 120, firstMessageSid 100 is partial; srvreq 100 or srvcnt 0 is not. A
        // null srvreq counts as 1, so it passes only when firstMessageSid is null or below 1.
        val partial = srvcnt > 0 && (srvreq ?: 1L) > (db.firstMessageSid ?: 0L)

        val sourceType = if (partial) HistoryStorage.SourceType.FETCH_PARTIAL else HistoryStorage.SourceType.FETCH
        // Listeners always get the local messages first; FETCH_PARTIAL marks that a follow-up
        // request is made below.
        storage.notifier.notifyHistoryMessagesLoaded(chatId, messages, null, sourceType, listenerId)

        if (partial) {
            Log.v(HistoryStorageImpl.TAG, "#msgs #history #fetch srvreq $srvreq, $srvcnt, $chatId, $listenerId")
            if (srvreq == null) {
                // With no sid to page from, the latest 50 are requested instead.
                storage.fetchLatest(listenerId, chatId, isWebchat, filter, 50)
            } else {
                // Requests srvcnt + 1 entries before srvreq, e.g. 51 for srvcnt 50, with replies
                // going to remoteHistoryListener.
                storage.serverHistory.requestBeforeId(
                    listenerId,
                    if (isWebchat) HistoryStore.WEBCHAT else HistoryStore.CHAT,
                    chatId,
                    srvreq,
                    srvcnt + 1,
                    storage.remoteHistoryListener)
            }
        }
    }
}
