/*
 * Keeps a mutable store of calls of one list type in step with a local source, a remote source and
 * live sync events, and reports changes through the notifier on the UI thread. A paging request
 * reads local first, saves what it gets, then asks remote for the rest of the page. Live syncs,
 * updates and removals run as tasks on one single-thread queue, and changes to calls below the
 * oldest stored sid are mostly skipped. Only the newest paging request acts on its callbacks.
 */
package ellevio.db2.calls

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ellevio.classes.Storage
import ellevio.classes.TaskState
import ellevio.messenger.CallItem
import ellevio.messenger.CallListType
import ellevio.messenger.CallsHistoryFilter
import ellevio.messenger.CallsRepository
import ellevio.messenger.DeletedMessage
import ellevio.messenger.Message
import ellevio.messenger.UpdateMessage
import ellevio.messenger.minSid
import ellevio.messenger.notEmptySortedListRange
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.generateUniqueInt
import ellevio.utils.uiHandler
import ellevio.utils.uiThread

abstract class OnlineRepositoryImpl(
        protected val type: CallListType,
        protected val store: CallsRepository.MutableStorage,
        protected val local: CallsRepository.Storage,
        protected val remote: CallsRepository.Storage
) : Storage<CallsRepository.OnlineRepository.UIListener, OnlineManagerNotifier>(OnlineManagerNotifier()),
        CallsRepository.OnlineRepository {

    protected val TAG = "${javaClass.simpleName}[$type]"
    /**
     * Tasks given to async(queue) run one at a time in submission order, so the store changes they
     * make never interleave.
     */
    protected val queue: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Volatile because each getBefore call replaces it and callbacks that may run on other threads
     * read it.
     */
    @Volatile private var requestId = generateUniqueInt()

    /**
     * On any throw, logs it and posts an error plus DONE so listeners leave the pending or running
     * state.
     */
    private inline fun withErrorHandler(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            Log.e(TAG, "${e.javaClass.simpleName}: ${e.message}")
            uiHandler.post {
                notifier.onError(e.message ?: e.javaClass.simpleName)
                notifier.onRequestState(TaskState.DONE)
            }
        }
    }

    /**
     * handleSync and handleUpdate delete calls this rejects from store rather than storing them.
     */
    abstract fun isValidCall(call: CallItem): Boolean
    abstract override fun cleanUp()

    /**
     * Deletes every stored call between the lowest and highest sid of calls, then inserts them, so
     * stored calls absent from the page inside that span are dropped; an empty list throws.
     */
    protected open fun onSaveToStore(calls: List<CallItem>, remote: Boolean) {
        require(calls.isNotEmpty())
        val (min, max) = calls.notEmptySortedListRange()
        store.removePeriod(min, max)
        store.insertOrUpdate(calls)
    }

    abstract override fun get(sid: Long, callback: ((CallItem?) -> Unit))

    override fun getBefore(beforeId: Long, limit: Int, filter: CallsHistoryFilter?) {
        // A fresh token makes earlier requests stale; their callbacks compare against it and
        // return at once.
        this.requestId = generateUniqueInt()
        val requestId = this.requestId
        notifier.onRequestState(TaskState.PENDING)
        val filter = filter?.copy(type = type) ?: CallsHistoryFilter.empty(type)
        async(queue) {
            local.getBefore(beforeId, limit, filter) { _, calls, theOldest, done ->
                if (requestId != this@OnlineRepositoryImpl.requestId) return@getBefore
                withErrorHandler {
                    var before = beforeId
                    // Logs and breaks in debug when a local page claims to be the oldest without
                    // being done, then carries on.
                    if (theOldest == true && !done) {
                        Log.wtf("assert", "\u0435\u0441\u043b\u0438 localOldest==true \u0442\u043e \u044d\u0442\u043e \u0434\u043e\u043b\u0436\u043d\u0430 \u0431\u044b\u0442\u044c \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u0447\u0430\u0441\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0445\n$currentStackTrace")
                        breakInDebug()
                    }
                    // With a null list or null theOldest, nothing is saved and remote starts from
                    // beforeId.
                    if (calls != null && theOldest != null) {
                        if (calls.isNotEmpty()) {
                            onSaveToStore(calls, false)
                            uiThread {
                                val (min, max) = calls.notEmptySortedListRange()
                                notifier.onChangedByRequest(min, max, calls)
                            }
                        }
                        // A short page that is not the oldest continues on remote from its lowest
                        // sid; a full page or the oldest one ends the request with before 0.
                        // Example: limit 50 and 20 local calls with lowest sid 700 give before
                        // 700.
                        if (!theOldest && calls.size < limit) {
                            before = calls.minSid() ?: before // next portion
                        } else {
                            before = 0 // end
                        }
                    }
                    if (!done && before > 0) {
                        uiThread { notifier.onRequestState(TaskState.RUNNING) }
                        // Remote fills only the remainder: in that example 50 - 20 = 30 calls.
                        val remoteLimit = if (calls != null) limit - calls.size else limit
                        remote.getBefore(before, remoteLimit, filter) { serverBeforeId, serverCalls, serverTheOldest, serverDone ->
                            if (requestId != this@OnlineRepositoryImpl.requestId) return@getBefore
                            // Handled as a new queue task so its store write is ordered with other
                            // queued work.
                            async(queue) {
                                try {
                                    Log.d(TAG, "#handleServerHistory: beforeId: $serverBeforeId, calls: ${serverCalls?.size}, theOldest: $serverTheOldest, done: $serverDone")
                                    if (serverTheOldest == true && !serverDone) {
                                        Log.wtf("assert", "\u0435\u0441\u043b\u0438 theOldest==true \u0442\u043e \u044d\u0442\u043e \u0434\u043e\u043b\u0436\u043d\u0430 \u0431\u044b\u0442\u044c \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u0447\u0430\u0441\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0445\n$currentStackTrace")
                                        breakInDebug()
                                    }
                                    if (serverCalls != null && serverTheOldest != null) {
                                        // An empty page just ends the request; a null reply is
                                        // reported as an error.
                                        if (serverCalls.isEmpty()) {
                                            uiThread { notifier.onRequestState(TaskState.DONE) }
                                        } else {
                                            onSaveToStore(serverCalls, true)
                                            uiThread {
                                                val (min, max) = serverCalls.notEmptySortedListRange()
                                                notifier.onChangedByRequest(min, max, serverCalls)
                                                notifier.onRequestState(TaskState.DONE)
                                            }
                                        }
                                    } else {
                                        uiThread {
                                            notifier.onError("[$type].getBefore error")
                                            notifier.onRequestState(TaskState.DONE)
                                        }
                                    }
                                } catch (e: Throwable) {
                                    Log.e(TAG, "${e.javaClass.simpleName}: ${e.message}")
                                    uiHandler.post {
                                        notifier.onError(e.message ?: e.javaClass.simpleName)
                                        notifier.onRequestState(TaskState.DONE)
                                    }
                                }
                            }
                        }
                    } else uiThread { notifier.onRequestState(TaskState.DONE) }
                }
            }
        }
    }

    /**
     * Applies a batch of live changes, then reloads the whole sid span they touched and sends it
     * in one onChangedByOnline call.
     */
    override fun handleSync(updatedOrAdded: List<Message>?, removed: List<DeletedMessage>?) {
        async(queue) {
            var storeMinSid: Long? = null
            // Calls below storeMinSid lie outside what store holds, so their updates and
            // invalid-call removals are skipped, while new messages are always inserted and lower
            // the minimum. A null minimum compares as 0.
            store.getMin().let { min ->
                storeMinSid = min
                fun Long.update() = storeMinSid.let { storeMinSid = if (it != null) this.coerceAtMost(it) else this }
                val updatedCount = updatedOrAdded?.size
                val removedCount = removed?.size
                Log.d(TAG, "#handleSync: $updatedCount / $removedCount, storeMinSid: $min")
                updatedOrAdded?.forEach { message ->
                    val updated = message is UpdateMessage
                    val call = if (updated) CallItem.fromMessage((message as UpdateMessage).data) else CallItem.fromMessage(message)
                    val sid = call?.message?.sid
                    if (call != null && sid != null) {
                        if (!isValidCall(call)) {
                            if (sid >= (storeMinSid ?: 0L)) store.removePeriod(sid, sid)
                        } else if (updated) {
                            if (sid >= (storeMinSid ?: 0L)) { sid.update(); store.insertOrUpdate(call) }
                        } else {
                            sid.update(); store.insertOrUpdate(call)
                        }
                    }
                }
                // Removed ranges are deleted regardless of the store minimum.
                removed?.forEach { message -> store.removePeriod(message.sidFrom, message.sidTo) }
            }
            // The span runs from the lowest parsed sid or sidFrom to the highest sid or sidTo:
            // updates at 5 and 9 plus a removal of 3 to 4 give 3 to 9. With no sids, minSid stays
            // Long.MAX_VALUE and maxSid 0, so nothing is sent.
            val minSidList = updatedOrAdded?.mapNotNull { (if (it is UpdateMessage) CallItem.fromMessage(it.data) else CallItem.fromMessage(it))?.message?.sid }
            val minSid = (minSidList?.minOrNull() ?: Long.MAX_VALUE).coerceAtMost(removed?.minOfOrNull { it.sidFrom } ?: Long.MAX_VALUE)
            val maxSidList = updatedOrAdded?.mapNotNull { (if (it is UpdateMessage) CallItem.fromMessage(it.data) else CallItem.fromMessage(it))?.message?.sid }
            val maxSid = (maxSidList?.maxOrNull() ?: 0L).coerceAtLeast(removed?.maxOfOrNull { it.sidTo } ?: 0L)
            Log.d(TAG, "#handleSync: minSid: $minSid, maxSid: $maxSid")
            if (maxSid >= minSid) {
                val calls = store.getBetween(minSid, maxSid)
                uiThread { notifier.onChangedByOnline(minSid, maxSid, calls) }
            }
        }

    }

    /**
     * A null sid throws at once; the rest of the work runs on queue.
     */
    override fun handleUpdate(call: CallItem) {
        async(queue) {
            val sid = call.message.sid!!
            Log.d(TAG, "#handleUpdate: $sid")
            if (!isValidCall(call)) {
                if (store.removePeriod(sid, sid)) uiThread { notifier.onRemoved(sid, sid) }
            } else {
                var updated = false
                val added: Boolean
                // An empty store takes the call; at or above the minimum it is updated in place or
                // else inserted, and the insert result decides whether anything is announced;
                // below the minimum it is ignored.
                store.getMin().let { min ->
                    if (min == null) {
                        store.insertOrUpdate(call)
                        added = true
                    } else if (sid >= min) {
                        updated = store.updateIfExists(call)
                        added = if (!updated) store.insertOrUpdate(call) else true
                    } else {
                        added = false
                    }
                }
                if (added) uiThread {
                    if (updated) notifier.onUpdated(call)
                    else notifier.onAdded(call)
                }
            }
        }
    }

    override fun handleRemove(minSid: Long, maxSid: Long) {
        // Flags a minSid of Long.MAX_VALUE but still queues the removal.
        if (!(minSid < Long.MAX_VALUE)) {
            Log.wtf("assert", "\n$currentStackTrace")
            breakInDebug()
        }
        async(queue) {
            Log.d(TAG, "#handleRemove: $minSid - $maxSid")
            // onRemoved fires only when removePeriod reports a deletion.
            if (store.removePeriod(minSid, maxSid)) uiThread { notifier.onRemoved(minSid, maxSid) }
        }
    }

    /**
     * Erasing everything is left to the subclass cleanUp.
     */
    override fun eraseAll() = cleanUp()
}
