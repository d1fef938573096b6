/*
 * Serves call-history pages and single items from the Room DAO for one list type, converting
 * CallMessageEntity rows to CallItem and back. getBefore picks one of three DAO queries depending
 * on whether a text query, a number set or neither is given. Write methods turn the DAO's row
 * results into booleans.
 */
package ellevio.db2.calls

import java.util.Locale
import ellevio.db.escapeForSqlLike
import ellevio.messenger.CallItem
import ellevio.messenger.CallListType
import ellevio.messenger.CallsHistoryFilter
import ellevio.messenger.CallsRepository

class LocalStorageImpl(
        private val type: CallListType,
        private val dao: CallsHistoryDao
) : CallsRepository.Storage, CallsRepository.MutableStorage {
    override fun getBefore(
            beforeId: Long,
            limit: Int,
            filter: CallsHistoryFilter,
            callback: CallsRepository.Storage.Listener
    ) {
        // The filter must be for this storage's type, otherwise require throws
        // IllegalArgumentException.
        require(type == filter.type)
        if (filter.period != null) {
            // Period filters are not answered here: the callback gets a null list and both flags
            // false.
            callback.callback(beforeId, null, false, false)
            return
        }
        // Lowercased with the default locale and with LIKE wildcards escaped using '#'; for query
        // "79161" phoneQuery below becomes "89161", other queries pass unchanged.
        val query = filter.query.lowercase(Locale.getDefault()).escapeForSqlLike('#')
        // Also match numbers written with the other leading digit (7 <-> 8)
        val phoneQuery = if (!query.startsWith("79") && !query.startsWith("89")) {
            query
        } else if (query.startsWith("79")) {
            "8" + query.substring(1)
        } else {
            "7" + query.substring(1)
        }
        // Kotlin lowercase() is locale-independent, unlike the query above.
        val numbers = filter.numbers.map { it.lowercase() }
        val calls: List<CallItem>
        if (query.isEmpty() && numbers.isEmpty()) {
            calls = dao.getBefore(beforeId, limit).map { it.toCallItem() }
        } else if (numbers.isEmpty()) {
            // Text matches anywhere through %query%, while the phone variant matches only as a
            // prefix.
            calls = dao.findBefore(beforeId, "%$query%", "$phoneQuery%", limit)
                    .map { it.toCallItem() }
        } else {
            calls = dao.findBefore(beforeId, "%$query%", "$phoneQuery%", numbers, limit)
                    .map { it.toCallItem() }
        }
        // Last flag is true on a full page, for example 20 rows for limit 20.
        callback.callback(beforeId, calls, false, calls.size == limit)
    }

    override fun get(sid: Long, callback: (CallItem?) -> Unit) {
        dao.get(sid)?.let { callback(it.toCallItem()) } ?: callback(null)
    }

    override fun get(vksChatAccount: String, callback: (CallItem?) -> Unit) {
        dao.get(vksChatAccount)?.let { callback(it.toCallItem()) } ?: callback(null)
    }

    override fun getBetween(minSid: Long, maxSid: Long): List<CallItem> {
        return dao.getBetween(minSid, maxSid).map { it.toCallItem() }
    }

    override fun getMin(): Long? {
        // Sid of the single row getAfter returns from 0, or null when none comes back.
        return dao.getAfter(0L, 1).firstOrNull()?.sid
    }

    override fun getMax(): Long? {
        // Sid of the single row getBefore returns below Long.MAX_VALUE, or null when none comes
        // back.
        return dao.getBefore(Long.MAX_VALUE, 1).firstOrNull()?.sid
    }

    override fun insertOrUpdate(call: CallItem): Boolean {
        // Room returns -1 from an insert when no row was written.
        return dao.insertOrUpdate(call.toEntity()) != -1L
    }

    override fun insertOrUpdate(calls: List<CallItem>) {
        dao.insertOrUpdate(calls.map { it.toEntity() })
    }

    override fun updateIfExists(call: CallItem): Boolean {
        // True only when exactly one existing row was updated.
        return dao.updateIfExists(call.toEntity()) == 1
    }

    override fun removePeriod(minSid: Long, maxSid: Long): Boolean {
        return dao.removePeriod(minSid, maxSid) > 0
    }

    override fun cleanUp() {
        dao.cleanUp()
    }
}
