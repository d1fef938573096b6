/*
 * Fetches call history from the server page by page and remembers where that history ends.
 * getBefore registers each page request under a generated int id in requests and passes the id to
 * ServerCallsHistory with internalListener. The listener looks the id up again, turns messages
 * into CallItems off the UI thread and answers on the UI thread. runtimeOldestSid holds the known
 * end of the history for the current filter, so pages at or below it are answered without a
 * request. A filter change or cleanUp aborts pending requests and forgets that end.
 */
package ellevio.db2.calls

import ellevio.errors.uiString
import ellevio.messenger.CallItem
import ellevio.messenger.CallsHistoryFilter
import ellevio.messenger.CallsRepository
import ellevio.messenger.Message
import ellevio.messenger.ServerCallsHistory
import ellevio.messenger.sortCallsBySidReversed
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.generateUniqueInt
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.uiThread

/**
 * Серверное хранилище истории звонков.
 * Запрашивает звонки через ServerCallsHistory и запоминает границу самых старых звонков на сервере.
 */
class RemoteStorageImpl(
    private val validator: CallsRepository.Validator,
    private val serverCallsHistory: ServerCallsHistory
) : CallsRepository.Storage {

    /**
     * Everything a pending request needs for its reply; requests with outOfBounds set survive a
     * filter change and never move runtimeOldestSid.
     */
    class RequestData(val outOfBounds: Boolean, val id: Int, val beforeId: Long, val filter: CallsHistoryFilter, val callback: CallsRepository.Storage.Listener)

    private val TAG = "RemoteStorageImpl"
    /**
     * An entry is removed as soon as its reply arrives or it is aborted, so a late reply for an
     * aborted id finds nothing and is ignored.
     */
    private val requests = mutableMapOf<Int, RequestData>()
    /** Не сохраняется в базе данных и сбрасывается при смене фильтра */
    private var runtimeOldestSid: Long? = null
    private var lastFilter: CallsHistoryFilter = CallsHistoryFilter.EMPTY_ANY

    private val internalListener = object : ServerCallsHistory.Listener {
        override fun success(requestId: Int, calls: List<Message>, theOldest: Boolean) {
            // Removing the entry first means each request is answered at most once.
            val data = unregisterRequest(requestId) ?: return // недопустимый идентификатор запроса

            async {
                // Only messages that do not convert to a CallItem are dropped; items that fail
                // validation are logged but still returned.
                val items = calls.mapIndexedNotNull { i: Int, message: Message ->
                    val item = CallItem.fromMessage(message)
                    // проверяем корректность очередной записи
                    if (item == null || !validator.isValid(item, data.filter)) {
                        Log.wtf(TAG, "не валидный звонок в ответе сервера [${data.filter.type}]: index: $i sid: ${message.sid}")
                    }
                    item
                }.sortedWith(sortCallsBySidReversed)

                uiThread {
                    if (items.isEmpty()) {
                        if (!theOldest && calls.isEmpty()) {
                            Log.wtf("check", "пустой ответ сервера должен содержать partial == 0" + "\n" + getCurrentStackTrace())
                        }

                        if (theOldest && !data.outOfBounds) {
                            // An empty oldest page makes beforeId the boundary, e.g. beforeId 500
                            // gives 500; for the newest page, Long.MAX_VALUE, it becomes 0,
                            // meaning the server history is empty.
                            runtimeOldestSid = data.beforeId.takeIf { it < Long.MAX_VALUE } ?: 0L
                        }
                    } else if (theOldest && !data.outOfBounds) {
                        // Items are sorted by sid descending, so the last one is the smallest;
                        // sids 900, 850, 812 give a boundary of 812.
                        runtimeOldestSid = items.last().message.sid!!
                    }

                    data.callback.callback(data.beforeId, items, theOldest, true)

                }
            }
        }

        override fun fail(requestId: Int) {
            val data = unregisterRequest(requestId) ?: return // недопустимый идентификатор запроса
            // Null items and a null oldest flag tell the listener the request failed.
            data.callback.callback(data.beforeId, null, null, true)
        }
    }
    
    private fun registerRequest(outOfBounds: Boolean, beforeId: Long, filter: CallsHistoryFilter, callback: CallsRepository.Storage.Listener): Int {
        val data = RequestData(outOfBounds, generateUniqueInt(), beforeId, filter, callback)
        // Throws if generateUniqueInt returns an id that is still pending.
        require(!requests.containsKey(data.id))
        requests[data.id] = data
        return data.id
    }

    private fun unregisterRequest(id: Int): RequestData? {
        return requests.remove(id)
    }

    override fun getBefore(beforeId: Long, limit: Int, filter: CallsHistoryFilter, callback: CallsRepository.Storage.Listener) {
        // при смене фильтра отменяем все запросы в пределах границ и сбрасываем известную границу
        if (filter != lastFilter) {
            // Only in-bounds requests depend on the old filter's boundary, so only they are
            // aborted.
            requests.values.filter { !it.outOfBounds } // in-bounds
                    .forEach {
                        unregisterRequest(it.id)
                        serverCallsHistory.abortRequest(it.id)
                    }
            runtimeOldestSid = null
        }

        lastFilter = filter
        val oldestLocalNotEmpty = runtimeOldestSid

        // известен самый старый звонок на сервере, а запрошены звонки не новее него
        if (oldestLocalNotEmpty != null && beforeId <= oldestLocalNotEmpty) {
            // No call is older than the known boundary, so the page ends at once with an empty,
            // final result.
            callback.callback(beforeId, emptyList(), true, true)
            return
        }

        if (oldestLocalNotEmpty != null) {
            // A boundary of 0 with a request for the newest page means the server holds no calls
            // for this filter.
            if (oldestLocalNotEmpty == 0L && beforeId == Long.MAX_VALUE) {
                // история звонков на сервере пуста
                callback.callback(beforeId, emptyList(), true, true)
                return
            }
        }


        val requestId = registerRequest(false, beforeId, filter, callback)
        serverCallsHistory.requestBeforeId(requestId, beforeId, limit, filter, internalListener)
    }

    override fun get(sid: Long, callback: (CallItem?) -> Unit) {
        serverCallsHistory.requestBySid(listOf(sid)) { sids, messages, error ->
            if (error != null) {
                Log.e(TAG, "#get by sid $sid: ${error.uiString()}", error)
            }

            // Errors are only logged; the reply is searched for the requested sid rather than
            // trusting its order.
            val message = messages?.find { it.sid == sid }

            callback(CallItem.fromMessage(message))
        }

    }

    override fun get(vksChatAccount: String, callback: (CallItem?) -> Unit) {
        callback(null)
    }

    override fun cleanUp() {
        // The keys are copied first because unregisterRequest removes entries from the map while
        // it is being walked.
        requests.keys.toList().forEach {
            unregisterRequest(it)
            serverCallsHistory.abortRequest(it)
        }

        runtimeOldestSid = null
    }

}
