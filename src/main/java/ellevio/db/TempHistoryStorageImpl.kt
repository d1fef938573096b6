/*
 * Keeps an in-memory copy of one chat's history fetched from the server and reports changes
 * through the notifier inherited from Storage. fetchMessages and fetchLatest start one
 * out-of-history server request and remember its listener id and request id. The reply comes back
 * through remoteHistoryListener, which sends CHAT and WEBCHAT results to update or
 * updateNoMessages. Those accept only the reply whose id matches the pending request, clear that
 * id so a new fetch can start, cache the added messages and notify with SourceType.FETCH and the
 * remembered listener id. Edits and removals touch only messages already cached for this chatId,
 * and outgoing, flag, reaction and send-state writes do nothing.
 */
package ellevio.db

import ellevio.classes.Storage
import ellevio.messenger.DeletedMessage
import ellevio.messenger.HistoryStorage
import ellevio.messenger.HistoryStore
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.OnlineHistory
import ellevio.messenger.RemoteHistoryListener
import ellevio.messenger.RemoteHistoryStorage
import ellevio.messenger.ServerHistory
import ellevio.messenger.sortMessagesByTime
import ellevio.singletons.Log
import ellevio.utils.generateUniqueInt
import ellevio.utils.getCurrentStackTrace

/*
    Временное хранение истории чата, полученной с сервера.
 */

class TempHistoryStorageImpl(val chatId: String,
                             private val historyStorage: HistoryStorage,
                             private val serverHistory: ServerHistory) : Storage<HistoryStorage.Listener, HistoryStorageNotifier>(
    HistoryStorageNotifier()), RemoteHistoryStorage, OnlineHistory {

    /**
     * Listener given to the latest fetch; it is not cleared when the reply arrives and is passed
     * along with the loaded notification.
     */
    private var fetchListenerId: Int? = null
    /**
     * Non-null while a request is pending; it both blocks new fetches and filters replies.
     */
    private var fetchRequestId: Int? = null

    private val remoteHistoryListener: RemoteHistoryListener = object : RemoteHistoryListener {
        override fun notifyUpdate(
            store: HistoryStore,
            requestId: Int?,
            chatId: String?,
            added: List<Message>?,
            deleted: List<DeletedMessage>?,
        ) {
            // нарушение условия только логируется
            if (!(store != HistoryStore.CALLS && chatId != null)) {
                // Only logs, so a non-null chatId still falls through to the store branch below.
                Log.wtf("check", "invalid param chatId = $chatId" + "\n" + getCurrentStackTrace())
            }
            if (chatId == null) return;
            when (store) {
                HistoryStore.CHAT, HistoryStore.WEBCHAT -> {
                    // requestId is passed on so update can drop replies that do not belong to the
                    // pending fetch.
                    update(chatId, added, deleted, requestId)
                }
                HistoryStore.CALLS -> {
                    TODO()
                }
            }
        }

        override fun notifyNoMoreItems(
            store: HistoryStore, requestId: Int?, chatId: String?, firstMessageSid: Long,
        ) {
            if (!(store != HistoryStore.CALLS && chatId != null)) {
                Log.wtf("check", "invalid param chatId = $chatId" + "\n" + getCurrentStackTrace())
            }
            if (chatId == null) return;
            when (store) {
                HistoryStore.CHAT, HistoryStore.WEBCHAT -> {
                    updateNoMessages(chatId, requestId)
                }
                HistoryStore.CALLS -> {
                    TODO()
                }
            }
        }

    }

    override fun fetchMessages(
        listenerId: Int,
        chatId: String,
        isWebchat: Boolean,
        filter: List<MsgKind>?,
        anchorSid: Long?,
        anchorLocalId: String?,
        limitBefore: Int,
        limitAfter: Int,
    ) {
        // With no anchor sid nothing is requested; anchorLocalId is never read.
        if (anchorSid == null) return
        if (chatId != this.chatId) return
        // одновременно выполняется только один запрос
        if (fetchRequestId != null) return;
        // Both ids are set before the request is sent, so any reply is matched against this
        // request.
        val requestId = generateUniqueInt()
        this.fetchListenerId = listenerId;
        this.fetchRequestId = requestId;
        serverHistory.requestOutOfHistory(
            requestId,
            if (isWebchat) HistoryStore.WEBCHAT else HistoryStore.CHAT,
            filter,
            chatId,
            anchorSid,
            limitBefore,
            limitAfter,
            remoteHistoryListener
        )
    }

    override fun fetchLatest(
        listenerId: Int,
        chatId: String,
        isWebchat: Boolean,
        filter: List<MsgKind>?,
        limit: Int,
    ) {
        // An anchor of Long.MAX_VALUE with limitAfter 0 asks only for up to limit messages before
        // the largest possible sid.
        fetchMessages(listenerId, chatId, isWebchat, filter, anchorSid = Long.MAX_VALUE, anchorLocalId = null, limitBefore = limit, limitAfter = 0)
    }

    private fun updateNoMessages(chatId: String, requestId: Int?) {
        // For example, with fetchRequestId 7 a reply carrying 5 is ignored; a null requestId
        // passes when no fetch is pending.
        if (requestId != fetchRequestId) return;
        // Clearing the id lets fetchMessages accept the next request.
        fetchRequestId = null;
        notifier.notifyHistoryMessagesLoaded(
            chatId, null, null, HistoryStorage.SourceType.FETCH, fetchListenerId
        )
    }

    private fun update(
        chatId: String, added: List<Message>?, removed: List<DeletedMessage>?, requestId: Int?,
    ) {
        if (requestId != fetchRequestId) return;
        fetchRequestId = null;
        // The notification gets a time-sorted copy, while the cache receives the messages in
        // server order, appended after earlier fetches.
        val addedSorted = added?.sortedWith(sortMessagesByTime) ?: emptyList()
        (added)?.let { messages.addAll(it) }
        notifier.notifyHistoryMessagesLoaded(
            chatId, addedSorted, removed, HistoryStorage.SourceType.FETCH, fetchListenerId
        )
    }

    /**
     * Cache of fetched messages; it is only read inside method calls, so its position after the
     * listener object is harmless.
     */
    private val messages = mutableListOf<Message>()

    override fun update(message: Message, lastMyRead: Long) {
        if (message.chatId != chatId) return

        val msgSid = message.sid
        val msgLocalId = message.localId

        // A message matches on an equal non-null sid or an equal non-null localId, and only the
        // first match is replaced.
        val index = messages.indexOfFirst {
            (it.sid != null && it.sid == msgSid) || (it.localId != null && it.localId == msgLocalId)
        }
        // Messages that were never fetched are ignored and produce no notification.
        if (index == -1) return

        messages[index] = message

        notifier.notifyHistoryMessageUpdated(message)
    }

    override fun remove(chatId: String, sid: Long?, localId: String?) {
        if (chatId != this.chatId) return
        // можем удалить и по sid, и по localId
        if (sid != null) {
            // Both criteria apply when both are given, and the notification below is sent even if
            // nothing matched.
            messages.removeAll { it.sid != null && it.sid == sid }
        }
        if (localId != null) {
            messages.removeAll { it.localId != null && it.localId == localId }
        }

        notifier.notifyHistoryMessageRemoved(
            chatId, sid, localId, outgoing = null
        )
    }

    override fun removeAll(chatId: String) {
        if (chatId != this.chatId) return
        messages.clear()
        // A null filter with the range 0 to Long.MAX_VALUE reports the whole chat as cleared.
        notifier.notifyHistoryMessagesRemoved(
            chatId, null, 0, Long.MAX_VALUE
        )
    }

    override fun removeAll(
        chatId: String,
        kindFilter: MsgKind?,
        fromSid: Long,
        toSid: Long,
        lastMyRead: Long,
    ) {
        if (chatId != this.chatId) return

        // The sid range is inclusive at both ends, and messages without a sid are kept.
        messages.removeAll {
            it.sid != null && (kindFilter == null || it.kind == kindFilter) && it.sid!! >= fromSid && it.sid!! <= toSid
        }

        notifier.notifyHistoryMessagesRemoved(
            chatId, kindFilter, fromSid, toSid
        )
    }

    override fun getOne(
        chatId: String, sid: Long, callback: (Message?) -> Unit
    ) {
        // The cache lookup ignores chatId; on a miss the same callback goes to historyStorage.
        val cachedMessage = messages.firstOrNull { it.sid == sid }

        if (cachedMessage != null) {
            callback(cachedMessage)
            return
        }

        historyStorage.getOne(chatId, sid, callback)
    }

    override fun resetAndClear() {
        // Clears the cache without sending any notification.
        eraseAll()
    }

    override fun eraseAll() {
        messages.clear()
    }

    /**
     * The write operations below are no-ops here because this storage holds only fetched history.
     */
    override fun addOutgoingMessage(message: Message) {}
    override fun addPollMessage(message: Message) {}
    override fun addOutgoingMessages(messages: List<Message>) {}
    override fun updateMessageFlag(
        chatId: String, sid: Long?, localId: String?, flagsToClear: Int, flagsToSet: Int
    ) {}

    override fun setReaction(
        chatId: String, sid: Long, reaction: String, isMyReaction: Boolean
    ) {}

    override fun markMessageSent(
        chatId: String, localId: String, sid: Long, stime: Long
    ) {}

    override fun markMessageFailed(
        chatId: String, localId: String, failed: Boolean
    ) {}
}
