/*
 * Holds calls in memory keyed by sid, in a TreeMap with reversed order so the first entry is the
 * highest sid and the last entry the lowest. Queries filter the map directly, and getBefore also
 * runs each entry through the validator.
 */
package ellevio.db2.calls

import java.util.Collections
import java.util.TreeMap
import ellevio.messenger.CallItem
import ellevio.messenger.CallsHistoryFilter
import ellevio.messenger.CallsRepository.MutableStorage
import ellevio.messenger.CallsRepository.Storage
import ellevio.messenger.CallsRepository.Validator
import ellevio.messenger.sortCallsBySidReversed
import ellevio.messenger.VideoSessionMessage

internal class MemoryStorageImpl(
    private val validator: Validator,
) : Storage, MutableStorage {

    private val cache = TreeMap<Long, CallItem>(Collections.reverseOrder())

    override fun getBefore(
        beforeId: Long,
        limit: Int,
        filter: CallsHistoryFilter,
        callback: Storage.Listener,
    ) {
        // With 5 matches and limit 3, the 3 highest sids are returned with done true, while 2
        // matches gives done false. theOldest is always false.
        val list = cache.filterKeys { it < beforeId }.filterValues { validator.isValid(it, filter) }.values.toList()
        callback.callback(
            beforeId = beforeId,
            calls = list.sortedWith(sortCallsBySidReversed).take(limit),
            theOldest = false,
            done = list.size >= limit,
        )
    }

    /**
     * Both bounds are inclusive.
     */
    override fun getBetween(minSid: Long, maxSid: Long): List<CallItem> =
        cache.filterKeys { it in minSid .. maxSid }.values.toList().sortedWith(sortCallsBySidReversed)

    override fun get(sid: Long, callback: (call: CallItem?) -> Unit) {
        callback(cache[sid])
    }

    override fun get(vksChatAccount: String, callback: (call: CallItem?) -> Unit) {
        callback(
            cache.values.firstOrNull { (it.message as? VideoSessionMessage)?.data?.chatAccount == vksChatAccount }
        )
    }

    /**
     * Both bounds are null while the cache is empty.
     */
    override fun getMin(): Long? = cache.lastEntry()?.key

    override fun getMax(): Long? = cache.firstEntry()?.key

    override fun insertOrUpdate(call: CallItem): Boolean {
        // A null sid throws here, so only items with a sid may be stored.
        val sid = call.message.sid!!
        cache[sid] = call
        return true
    }

    override fun insertOrUpdate(calls: List<CallItem>) {
        calls.forEach {
            val sid = it.message.sid!!
            cache[sid] = it
        }
    }

    /**
     * Unlike insertOrUpdate, this never adds a new sid.
     */
    override fun updateIfExists(call: CallItem): Boolean {
        val sid = call.message.sid!!
        if (!cache.containsKey(sid)) {
            return false
        }
        cache[sid] = call
        return true
    }

    /**
     * Keys are copied to a set first, so removal does not modify the key view while it is being
     * iterated. The result is true when at least one entry was removed.
     */
    override fun removePeriod(minSid: Long, maxSid: Long): Boolean {
        val forRemove = cache.keys.filter { it in minSid .. maxSid }.toSet()
        forRemove.forEach { cache.remove(it) }
        return forRemove.isNotEmpty()
    }

    override fun cleanUp() {
        cache.clear()
    }
}
