/*
 * Keeps an in-memory, newest-first cache of one chat's attachment messages and feeds it to a
 * single listener on the UI thread. Pages come from three places: server history answers through
 * remoteHistoryListener, local database reads through loadLocalHistory, and text search through
 * searchListener. Live changes arrive through onlineHistoryHandler once a listener is registered.
 * Every cache change runs through async on one background executor, and results are posted back to
 * the UI handler. fetch and fetchLatest first serve what is cached and then decide whether a
 * server, search or local request is needed; eraseAll drops all of this state.
 */
package ellevio.db

import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import ellevio.messenger.AttachmentHistoryStorage
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.DeletedMessage
import ellevio.messenger.HistoryStore
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.Message
import ellevio.messenger.MessageSearch
import ellevio.messenger.MessageSearchDataSource
import ellevio.messenger.MsgKind
import ellevio.messenger.MsgKindFilter
import ellevio.messenger.OnlineHistory
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.RemoteHistoryListener
import ellevio.messenger.RemovedMessage
import ellevio.messenger.ServerHistory
import ellevio.messenger.sortMessagesByTimeReversed
import ellevio.singletons.Log
import ellevio.ui.elements.MediaScrollListener
import ellevio.utils.async
import ellevio.utils.generateUniqueInt
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.shutdownAndAwaitTermination
import ellevio.utils.uiHandler
import ellevio.utils.uiThread
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Works on a single chatId: every callback compares the incoming chat with it and ignores other
 * chats, and filter decides which message kinds are kept.
 */
class AttachmentHistoryStorageImpl(
    override val chatId: String,
    override val filter: MsgKindFilter,
    private val store: HistoryStore,
    private val endlessScroll: MediaScrollListener?,
    private val messageSearchProvider: MessageSearch,
    private val serverHistory: ServerHistory,
    private val localHistory: LocalHistoryStorage,
    private val connectivityMonitor: ConnectivityMonitor
) : AttachmentHistoryStorage {
    /**
     * Created by the first search request and reused for later pages of the same search until
     * eraseAll cancels it.
     */
    private var searchDataSource: MessageSearchDataSource? = null

    /**
     * Setting it through setListener also registers or unregisters onlineHistoryHandler, so live
     * updates flow only while a listener exists.
     */
    private var listener: AttachmentHistoryStorage.Listener? = null
    /**
     * Sid that the server reported as the oldest in the chat; once that message is in the cache,
     * fetch and fetchLatest ask for nothing older.
     */
    override var firstServerSid: Long? = null
        private set
    /**
     * Ordered newest first, by stime and then by sid, which is the order load relies on; it is
     * read and changed only inside async tasks, apart from the clear in eraseAll.
     */
    private val messages: MutableList<Message> = mutableListOf()

    /**
     * Receives server pages; the request id tells which scroll direction the page answered, so
     * only that loader is switched.
     */
    private val remoteHistoryListener = object : RemoteHistoryListener {
        override fun notifyUpdate(
            store: HistoryStore,
            requestId: Int?,
            chatId: String?,
            added: List<Message>?,
            deleted: List<DeletedMessage>?
        ) {
            // Invalid arguments and unexpected deletions are only logged; the chat check below is
            // what actually filters calls.
            val valid = store != HistoryStore.CALLS && chatId != null

            if (deleted != null) {
                Log.wtf("check", "запрос не подразумевает наличие DeletedMessage" + "\n" + getCurrentStackTrace())
            }
            if (!valid) {
                Log.wtf("check", "invalid param chatId = $chatId" + "\n" + getCurrentStackTrace())
            }
            // Responses for another chat are dropped here, including those with a null chatId.
            if (chatId != this@AttachmentHistoryStorageImpl.chatId) return
            when (store) {
                HistoryStore.CHAT, HistoryStore.WEBCHAT -> {
                    // A response to requestIdAfter (newer messages) re-enables the upward loader,
                    // and one to requestIdBefore (older messages) re-enables the downward loader;
                    // any other id only merges the messages.
                    load(added) {
                        when (requestId) {
                            requestIdAfter -> endlessScroll?.enableUp = MediaScrollListener.LoaderState.ENABLED
                            requestIdBefore -> endlessScroll?.enableDown = MediaScrollListener.LoaderState.ENABLED
                        }
                    }
                }
                HistoryStore.CALLS -> throw NotImplementedError()
            }
        }

        // Called when the server has nothing further in the requested direction; it records the
        // oldest sid and disables the matching loader.
        override fun notifyNoMoreItems(store: HistoryStore, requestId: Int?, chatId: String?, firstMessageSid: Long) {
            if (!(store != HistoryStore.CALLS && chatId != null)) {
                Log.wtf("check", "invalid param chatId = $chatId" + "\n" + getCurrentStackTrace())
            }
            if (chatId != this@AttachmentHistoryStorageImpl.chatId) return
            when (store) {
                HistoryStore.CHAT, HistoryStore.WEBCHAT -> {
                    // firstServerSid is written inside async so that it is ordered after any merge
                    // still queued for the same response.
                    async {
                        firstServerSid = firstMessageSid
                        loadNoMoreItems {
                            when (requestId) {
                                requestIdAfter -> endlessScroll?.enableUp = MediaScrollListener.LoaderState.DISABLED
                                requestIdBefore -> endlessScroll?.enableDown = MediaScrollListener.LoaderState.DISABLED
                            }
                        }
                    }
                }
                HistoryStore.CALLS -> throw NotImplementedError()
            }
        }
    }

    /**
     * Turns search result pages into cache merges and keeps the downward loader in step with
     * whether the search can return more.
     */
    private val searchListener = object : MessageSearchDataSource.Listener {
        // A cleared result stops further paging down until a new search page arrives.
        override fun onSearchResultCleared() {
            endlessScroll?.enableDown = MediaScrollListener.LoaderState.DISABLED
        }

        override fun onSearchResultRangeInserted(positionStart: Int, itemCount: Int) {
            // The inserted range runs from positionStart for itemCount items; for example,
            // positionStart 20 and itemCount 10 take foundItems 20 through 29.
            searchDataSource?.let { dataSource ->
                load(dataSource.foundItems.subList(positionStart, itemCount + positionStart)) {
                    endlessScroll?.enableDown = (if (dataSource.noMoreItems)
                        MediaScrollListener.LoaderState.DISABLED else
                        MediaScrollListener.LoaderState.ENABLED)
                }
                // When the search reports its end, the listener is also told the attachments are
                // complete.
                if (dataSource.noMoreItems) {
                    loadNoMoreItems {
                        endlessScroll?.enableDown = (if (dataSource.noMoreItems)
                            MediaScrollListener.LoaderState.DISABLED else
                            MediaScrollListener.LoaderState.ENABLED)
                    }
                }
            }
        }

        // A state change without new items only matters when the search has just run out.
        override fun onSearchResultStateChanged() {
            searchDataSource?.let { dataSource ->
                if (dataSource.noMoreItems) {
                    loadNoMoreItems {
                        endlessScroll?.enableDown = MediaScrollListener.LoaderState.DISABLED
                    }
                }
            }
        }
    }

    /**
     * Callback for local database reads. An empty answer to the first latest-page read calls
     * fetchLatest again; requestIdLocal is already set by then, so that second pass goes to the
     * server when connected.
     */
    private val loadLocalHistory: (anchorSid: Long, limit: Int, res: List<Message>) -> Unit =
    { anchorSid, limit, res ->
        if (res.isEmpty() && anchorSid == Long.MAX_VALUE)
            fetchLatest(limit, "") else
            load(res) {
                // An empty local page means nothing older exists locally, so the downward loader
                // is disabled.
                endlessScroll?.enableDown = (if (res.isEmpty())
                    MediaScrollListener.LoaderState.DISABLED else
                    MediaScrollListener.LoaderState.ENABLED)
            }

    }

    /**
     * Request ids are -1 when no request of that direction is pending; the remote listener matches
     * responses against them.
     */
    private var requestIdBefore = -1
    private var requestIdAfter = -1
    /**
     * Apart from -1, its value is never compared; it only marks that the first latest-page request
     * has already been sent to local history.
     */
    private var requestIdLocal = -1

    /**
     * Bridges live chat events into the cache. Outgoing messages, failure and sent marks, flags
     * and reactions are accepted but ignored here.
     */
    private val onlineHistoryHandler = object : OnlineHistory {
        // Polled messages without a sid are skipped because load and the removal matching key on
        // sid.
        override fun addPollMessage(message: Message) {
            if (message.chatId != chatId || message.sid == null) return
            if (message is RemovedMessage) {
                remove(message.chatId, message.sid, message.localId)
            } else if (filter.contains(message)) {
                load(listOf(message)) {}
            }
        }
        override fun resetAndClear() {
            this@AttachmentHistoryStorageImpl.resetAndClear()
        }

        override fun addOutgoingMessage(message: Message) {}

        override fun addOutgoingMessages(messages: List<Message>) {}

        override fun markMessageFailed(chatId: String, localId: String, failed: Boolean) {}

        override fun markMessageSent(chatId: String, localId: String, sid: Long, stime: Long) {}

        // Replaces an already cached message matched by sid or by localId; a message that is not
        // cached is not inserted.
        override fun update(message: Message, lastMyRead: Long) {
            if (message.chatId != chatId)
                return
            if (message is RemovedMessage) {
                remove(message.chatId, message.sid, message.localId)
            } else {
                val sid = message.sid
                val localId = message.localId
                async {
                    val i = messages.indexOfFirst {
                        (it.sid != null && it.sid == sid)||(it.localId != null && it.localId == localId) }
                    if (i != -1) {
                        messages[i] = message
                        uiThread {
                            listener?.onAttachmentUpdated(message)
                        }
                    }
                }
            }
        }

        // Deletes every cached entry whose sid or localId matches; a null key never matches.
        override fun remove(chatId: String, sid: Long?, localId: String?) {
            if (chatId != this@AttachmentHistoryStorageImpl.chatId)
                return
            async {
                messages.removeAll { (sid != null && it.sid == sid)||(localId != null && it.localId == localId) }
                uiThread {
                    listener?.onAttachmentRemoved(chatId, sid, localId)
                }
            }
        }

        // Clears exactly the cached sid span: the last entry holds the oldest sid and the first
        // the newest, and an empty cache becomes 0 to Long.MAX_VALUE.
        override fun removeAll(chatId: String) {
            async {
                // This nested call schedules a second async task, so the removal happens after
                // this one ends.
                val fromSid = messages.lastOrNull()?.sid ?: 0L
                val toSid = messages.firstOrNull()?.sid ?: Long.MAX_VALUE
                removeAll(chatId, null, fromSid, toSid, 0)
            }
        }

        // A kind outside filter cannot be cached, so such calls return without queuing work.
        override fun removeAll(chatId: String, kindFilter: MsgKind?, fromSid: Long, toSid: Long, lastMyRead: Long) {
            if (chatId != this@AttachmentHistoryStorageImpl.chatId || (kindFilter != null && !filter.containsKind(kindFilter)))
                return
            async {
                // Both sid bounds are inclusive; fromSid 5 and toSid 9 remove sids 5 through 9 of
                // the matching kind.
                messages.removeAll { it.sid != null && (kindFilter == null || it.kind == kindFilter) && it.sid!! >= fromSid && it.sid!! <= toSid }
                uiThread {
                    listener?.onAttachmentsRemoved(chatId, kindFilter, fromSid, toSid)
                }
            }
        }

        override fun updateMessageFlag(chatId: String, sid: Long?, localId: String?, flagsToClear: Int, flagsToSet: Int) {}

        override fun setReaction(chatId: String, sid: Long, reaction: String, isMyReaction: Boolean) {}
    }

    /**
     * A fair lock shared by every task, so a task still finishing on an executor replaced by
     * eraseAll cannot run alongside tasks on the new one.
     */
    private val mutex = ReentrantLock(true)
    /**
     * Single thread, so queued cache changes run in submission order.
     */
    private var executor : ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Merges a batch into the cache and then, on the UI thread, reports the accepted messages and
     * runs callback, even when the batch was empty.
     */
    private fun load(added: List<Message>?, callback: () -> Unit) {
        async {
            // Messages without a sid or outside filter are discarded before the merge.
            val list = added?.filter { it.sid != null && filter.contains(it) }?.
                sortedWith(sortMessagesByTimeReversed)?: listOf()
            // i is not reset between items; because both lists are newest first, one forward pass
            // finds every insertion point.
            var i = 0
            for (item in list) {
                // Stops at the first cached message that is not newer than the item; with cached
                // stimes 50, 30, 10, an item at 40 stops at index 1 and is inserted there.
                while (i < messages.size) {
                    val t = messages[i]
                    if (item.stime > t.stime ||
                        (item.stime == t.stime && (item.sid != null && t.sid != null && item.sid!! >= t.sid!!))) {
                        break
                    }
                    ++i
                }
                if (i < messages.size) {
                    val t = messages[i]
                    // A matching sid or localId at the insertion point means the message is
                    // already cached, so it is replaced rather than duplicated.
                    if ((item.sid != null && t.sid == item.sid) ||
                        (t.localId != null && t.localId == item.localId)) {
                        messages[i] = item
                        continue
                    } else {
                        messages.add(i, item)
                    }
                } else {
                    // Older than everything cached, so it goes at the end.
                    messages.add(item)
                }
            }
            // Posted after the merge, so listener callbacks see the merged cache.
            uiHandler.post {
                if (list.isNotEmpty())
                    listener?.onAttachmentsLoaded(chatId, list)
                callback()
            }
        }
    }

    /**
     * Posted straight to the UI handler without async, unlike load.
     */
    private fun loadNoMoreItems(callback: () -> Unit) {
        uiHandler.post {
            listener?.onAttachmentsLoadedCompletely(chatId)
            callback()
        }
    }

    /**
     * Chooses the source for a page: search when text is given, the server when connected,
     * otherwise the local database. It also records which direction the request id belongs to.
     */
    private fun fetchBeforeFromServer(
        anchorSid: Long,
        backward:Int,
        forward:Int,
        searchText: String) {

        // Example: the first fetchLatest with no search text reads local history even when online;
        // only later requests, or a repeat after an empty local result, reach the server.
        val requestId = generateUniqueInt()
        // Without search text, fall back to local history when offline or on the first latest-page request
        if (searchText.isNotEmpty() ||
            (connectivityMonitor.isConnected() &&
            !(requestIdLocal == -1 && anchorSid == Long.MAX_VALUE && forward == 0))) {
            // A request asking both ways gets neither id, so its answer re-enables no loader.
            if (backward > 0 && forward == 0)
                requestIdBefore = requestId
            if (backward == 0 && forward > 0)
                requestIdAfter = requestId
            Log.d(TAG, "#doNextRequest loading older $anchorSid")
            // Search paging ignores anchorSid and the counts; it only asks the existing data
            // source for its next page.
            if (searchText.isNotEmpty()) {
                    // The run block creates the data source and starts the search when none exists
                    // yet.
                    searchDataSource?.fetchMore() ?: run {
                        searchDataSource = messageSearchProvider.createDataSource(
                            searchListener,
                            store,
                            chatId,
                            filter.toList(),
                            true)
                        searchDataSource!!.startSearch(searchText)
                    }
            } else {
                // The server request always names HistoryStore.CHAT, whatever store this instance
                // was given.
                serverHistory.requestOutOfHistory(
                    requestId,
                    HistoryStore.CHAT,
                    filter.toList(),
                    chatId,
                    anchorSid,
                    backward,
                    forward,
                    remoteHistoryListener)
            }
        } else {
            // The offline latest page always reads 100 local messages, whatever backward asks for.
            if (anchorSid == Long.MAX_VALUE && forward == 0) {
                requestIdLocal = requestId
                localHistory.getLatest(chatId, filter.toList(), 100, loadLocalHistory)
            } else {
                // An offline request that asks both ways reads nothing locally.
                if (backward > 0 && forward == 0)
                    localHistory.getBeforeId(chatId, filter.toList(), anchorSid, backward, loadLocalHistory)
                else
                if (backward == 0 && forward > 0)
                    localHistory.getAfterId(chatId, filter.toList(), anchorSid, forward, loadLocalHistory)
            }
        }
    }

    /**
     * Returns the cached window around anchorSid and, when that window is short on either side or
     * the anchor is not cached, asks another source for the rest.
     */
    override fun fetch(anchorSid: Long, backward:Int, forward:Int, searchText: String?) {
        async {
            var fetchingFromServer = true
            // Indices below i are newer (the forward side) and indices above i are older (the
            // backward side).
            var i = messages.indexOfFirst { it.sid == anchorSid }
            // Once the server's oldest message is cached, nothing older is requested, so the
            // backward count drops to 0.
            var limitBefore = if (firstServerSid?.let {
                    messages.firstOrNull { message -> message.sid == firstServerSid }} == null) backward else 0
            val list = mutableListOf<Message>()
            if (i > -1) {
                // Example: 10 cached, i = 3, forward 5, backward 4 gives s = 0 and e = 7; only 3
                // newer messages exist, so the server is asked.
                val s = Math.max(0, i - forward)
                val e = Math.min(messages.size-1, i + limitBefore)
                if (i - s < forward || e - i < limitBefore) {
                    fetchingFromServer = true
                } else {
                    fetchingFromServer = false
                }
                // An anchor that is not cached leaves list empty and fetchingFromServer true.
                list.addAll(messages.subList(s, e + 1))
            }
            // The cached slice is delivered even when a request is also sent; later pages arrive
            // through load.
            uiHandler.post {
                Log.d(TAG, "#fetch ${list.size} from $anchorSid, $backward, $forward")
                if (fetchingFromServer) {
                    fetchBeforeFromServer(anchorSid, limitBefore, forward, searchText.orEmpty())
                } else {
                    Log.d(TAG, "#fetch loaded completely")
                }
                listener?.onAttachmentsLoaded(chatId, list)
            }
        }
    }

    /**
     * Serves up to limit of the newest cached messages and asks for a latest page with
     * Long.MAX_VALUE as the anchor when the cache holds fewer.
     */
    override fun fetchLatest(limit: Int, searchText: String?) {
        async {
            // Uses the same oldest-sid rule as fetch: when that message is cached, limitBefore is
            // 0 and no request is made.
            var limitBefore = if (firstServerSid?.let {
                    messages.firstOrNull { message -> message.sid == firstServerSid }} == null) limit else 0
            val list = mutableListOf<Message>()
            // For example, limit 30 with 12 cached delivers 12 and requests more.
            val e = Math.min(limitBefore, messages.size)
            if (e > 0) {
                list.addAll(messages.subList(0, e))
            }
            uiHandler.post {
                Log.d(TAG, "#fetchLatest ${list.size}")
                if (list.size < limitBefore) {
                    fetchBeforeFromServer(Long.MAX_VALUE, limitBefore, 0, searchText.orEmpty())
                } else {
                    Log.d(TAG, "#fetch loaded completely")
                }
                listener?.onAttachmentsLoaded(chatId, list)
            }
        }
    }

    /**
     * Passing the current listener again does nothing, so the controller is not registered twice.
     */
    override fun setListener(l: AttachmentHistoryStorage.Listener?) {
        if (listener == l)
            return
        listener = l
        // The controller is looked up through Injekt on every change rather than injected.
        val onlineHistoryController = Injekt.get<OnlineHistoryController>()
        if (l != null) {
            onlineHistoryController.registerStorage(onlineHistoryHandler)
        } else {
            onlineHistoryController.unregisterStorage(onlineHistoryHandler)
            // Removing the listener also drops the cache and any pending work.
            eraseAll()
        }
    }

    /**
     * Reached through onlineHistoryHandler when the controller resets all history.
     */
    override fun resetAndClear() {
            eraseAll()
    }

    /**
     * Returns the object to its freshly built state and must be called on the main thread; a call
     * from another thread is only logged.
     */
    fun eraseAll() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.wtf("assert", "invalid thread for chat list action" + "\n" + getCurrentStackTrace())
        }
        searchDataSource?.cancel()
        searchDataSource = null
        // The old executor is shut down and replaced, so work queued before the reset is not run
        // against the new state.
        executor.shutdownAndAwaitTermination(0, 2000)
        executor = Executors.newSingleThreadExecutor()
        // Releasing the remote listener detaches it from server responses that are still pending.
        serverHistory.releaseListener(remoteHistoryListener)

        firstServerSid = null
        // Resetting the ids keeps late responses from switching loaders for requests made before
        // the reset.
        requestIdBefore = -1
        requestIdAfter = -1
        requestIdLocal = -1
        messages.clear()
    }

    /**
     * All cache work goes through here, so it holds the fair lock on the current executor's
     * thread.
     */
    private fun async(task: () -> Unit) {
        executor.submit {
            mutex.lock()
            try {
                task()
            } finally {
                mutex.unlock()
            }
        }
    }

    /**
     * Only posts task to the UI handler, so it runs later even when called on the main thread.
     */
    private fun uiThread(task: () -> Unit) {
        uiHandler.post { task() }
    }

    companion object {
        /**
         * Log tag for the fetch traces.
         */
        private const val TAG = "AttachmentHistoryStorageImpl"
    }
}
