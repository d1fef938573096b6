/*
 * Adds a search filter on top of the online calls repository. getBefore forces the requested
 * filter onto this repository's list type, and when it differs from the stored one, cleanUp clears
 * remote and store data and tells the notifier that every sid from 0 to Long.MAX_VALUE is removed
 * before paging with the new filter. isValidCall checks calls through the validator against the
 * current filter. Store reads and cleanup run on the queue and report back on the UI thread.
 */
package ellevio.db2.calls

import ellevio.messenger.CallItem
import ellevio.messenger.CallListType
import ellevio.messenger.CallsHistoryFilter
import ellevio.messenger.CallsRepository
import ellevio.utils.async
import ellevio.utils.uiThread

class FilteredRepositoryImpl(
        type: CallListType,
        private val validator: CallsRepository.Validator,
        store: CallsRepository.MutableStorage,
        local: CallsRepository.Storage,
        remote: CallsRepository.Storage
) : OnlineRepositoryImpl(type, store, local, remote), CallsRepository.FilteredRepository {

    /**
     * Volatile so that a filter written by getBefore or cleanUp is seen by isValidCall on other
     * threads.
     */
    @Volatile
    private var currentFilter = CallsHistoryFilter(type, "", emptySet(), null)

    override fun isValidCall(call: CallItem): Boolean {
        return validator.isValid(call, currentFilter)
    }

    override fun cleanUp() {
        currentFilter = CallsHistoryFilter(type, "", emptySet(), null)
        async(queue) { remote.cleanUp(); store.cleanUp(); uiThread { notifier.onRemoved(0, Long.MAX_VALUE) } }
    }

    override fun get(sid: Long, callback: (CallItem?) -> Unit) {
        async(queue) {
            store.get(sid) { item ->
                uiThread {
                    callback(item)
                }
            }
        }
    }

    override fun getBefore(beforeId: Long, limit: Int, filter: CallsHistoryFilter?) {
        // A null filter becomes the empty filter for this type.
        val currentFilter = (filter?.copy(type = type) ?: CallsHistoryFilter.empty(type))
        if (currentFilter != this.currentFilter) cleanUp()
        // Set after cleanUp, which would otherwise leave the field reset to the empty filter.
        this.currentFilter = currentFilter
        super.getBefore(beforeId, limit, currentFilter)
    }

}
