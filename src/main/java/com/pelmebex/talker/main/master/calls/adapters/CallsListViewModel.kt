/*
 * Keeps a newest-first list of call view models for one call list type, pages older calls from a
 * calls repository and applies the repository's change callbacks to that list. Requests go out
 * through startRequest with the current filter. Results come back through repositoryListener,
 * which converts each CallItem with toViewModel, splices it into callsList and reports each splice
 * to the Delegate by index. viewRange tracks the oldest loaded msgId, and incoming calls older
 * than it are dropped. Loading state arrives via onRequestState and holds back count notifications
 * until the request ends, and onDestroy unregisters the listener from whichever repository the
 * constructor picked.
 */
package com.pelmebex.talker.main.master.calls.adapters

import android.util.Range
import com.pelmebex.talker.App
import com.pelmebex.talker.main.master.calls.CallViewModel
import com.pelmebex.talker.main.master.calls.toViewModel
import ellevio.classes.TaskState
import ellevio.messenger.AggregatedBook
import ellevio.messenger.CallItem
import ellevio.messenger.CallListType
import ellevio.messenger.CallsHistoryFilter
import ellevio.messenger.CallsRepository
import ellevio.messenger.CallsRepository.FilteredRepository
import ellevio.messenger.CallsRepository.MediatorRepository
import ellevio.messenger.CallsRepository.OnlineRepository
import ellevio.messenger.Profile
import ellevio.messenger.UserDeviceStorage
import ellevio.messenger.notEmptySortedListRange
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.getUiHandler
import ellevio.utils.postDebounced
import kotlin.math.min

class CallsListViewModel(
    private val type: CallListType,
    private val persistent: Boolean,
    private val delegate: Delegate,
    private val callsHistory: MediatorRepository,
    private val profile: Profile,
    private val aggregatedBook: AggregatedBook,
    private val deviceStorage: UserDeviceStorage,
) {
    private val TAG = "${this::class.java.simpleName}[${type}]"

    /**
     * Ordered by msgId from newest to oldest, because every insertion looks for the first item
     * whose msgId is not greater than the new one. The Delegate's index-based callbacks refer to
     * positions in this list, so it must only change together with those callbacks.
     */
    val callsList = mutableListOf<CallViewModel>()

    /** Видимый диапазон [CallViewModel.msgId]. */
    private var viewRange: Range<Long> = Range(0L, Long.MAX_VALUE)

    /**
     * Текущий фильтр.
     * @throws IllegalArgumentException [CallsHistoryFilter.type] != [type].
     */
    var filter: CallsHistoryFilter = CallsHistoryFilter.EMPTY_ANY
        set(newFilter) {
            require(newFilter.type == type)
            // Assigning an equal filter does nothing; any other filter discards the loaded list
            // and requests the first page again.
            if (field == newFilter) return
            field = newFilter
            reloadData()
        }

    var isLoading = false
        /**
         * Turning loading on posts notifyLoadingTask to the UI handler through postDebounced with
         * zero delay. Turning it off cancels any pending post and runs the task at once, so the
         * hidden indicator and the held-back count change are delivered synchronously.
         */
        private set(loading) {
            if (loading == field) return
            field = loading

            if (loading) {
                getUiHandler().postDebounced(
                    notifyLoadingTask,
                    0
                )
            } else {
                getUiHandler().removeCallbacks(notifyLoadingTask)
                notifyLoadingTask.run()
            }
        }
    /**
     * Reads isLoading when it runs, not when it was posted; while loading is on, its count
     * notification is skipped by notifyCallsCountChanged.
     */
    private val notifyLoadingTask: Runnable = Runnable {
        delegate.onLoadingIndicator(isLoading)
        notifyCallsCountChanged()
    }

    /**
     * Gives the beforeId for the next older page. lower stays 0 until the first item arrives, so
     * until then this returns upper, which is never changed from Long.MAX_VALUE, and the request
     * starts from the newest call. After that it returns the oldest loaded msgId.
     */
    private fun getOldest(range: Range<Long>): Long = when (range.lower) {
        0L -> range.upper//при этом значении все сообщения в истории без сдвига влево
        else -> range.lower
    }

    /**
     * Count changes are withheld during loading; the switch of isLoading to false sends one when
     * the request finishes.
     */
    private fun notifyCallsCountChanged() {
        if (isLoading) return
        delegate.onCallsCountChanged()
    }

    interface Delegate {
        fun onItemRangeRemoved(positionStart: Int, itemCount: Int)
        fun onItemRangeInserted(positionStart: Int, items: List<CallViewModel>)
        fun onScrollToMostRecent()
        fun onCanStartRequest(): Boolean
        fun onItemChanged(index: Int, model: CallViewModel)
        fun onItemInserted(index: Int, model: CallViewModel)
        fun onLoadingIndicator(show: Boolean)
        fun onCallsCountChanged()
        fun onNewFilter(newFilter: CallsHistoryFilter)
        fun onError(error: String)
    }

    /**
     * Declared before repository, so it is already initialized when the repository initializer
     * registers it.
     */
    private val repositoryListener = object : CallsRepository.OnlineRepository.UIListener {

        override fun onError(error: String) {
            delegate.onError(error)
        }

        override fun onAdded(call: CallItem) {
            val sid = call.message.sid ?: return

            // With msgIds [30, 20, 10] and sid 25 the index is 1; with sid 5 no item matches, so
            // the call goes at the end.
            var index = callsList.indexOfFirst { it.msgId <= sid }
            if (index == -1) index = callsList.size

            val newModel = call.toViewModel(
                context = App.instance,
                aggregatedBook = aggregatedBook,
                deviceStorage = deviceStorage,
                thisDeviceId = profile.deviceId,
            )
            // An item with the same msgId at that position is a known call, so it is replaced in
            // place. Otherwise the new call is inserted and the list scrolls to its newest end.
            val existingModel = callsList.getOrNull(index)?.takeIf { it.msgId == sid }
            if (existingModel != null) {
                callsList[index] = newModel
                delegate.onItemChanged(index = index, model = newModel)
            } else {
                callsList.add(index, newModel)
                initRange()
                delegate.onItemInserted(index = index, model = newModel)
                notifyCallsCountChanged()
                delegate.onScrollToMostRecent()
            }
        }

        override fun onUpdated(call: CallItem) {
            val sid = call.message.sid
            // Calls that are not in the loaded list are ignored.
            val index = callsList.indexOfFirst { it.msgId == sid }
            if(index > -1){
                val model = call.toViewModel(
                    context = App.instance,
                    aggregatedBook = aggregatedBook,
                    deviceStorage = deviceStorage,
                    thisDeviceId = profile.deviceId,
                )
                callsList[index] = model
                delegate.onItemChanged(index = index, model = model)
            }
        }

        override fun onRemoved(minSid: Long, maxSid: Long) {
            if (callsList.isEmpty()) return

            // In the newest-first list, firstIndex is the newest item with msgId in [minSid,
            // maxSid] and lastIndex the oldest. With [30, 20, 10] and range 15..25 both are 1, so
            // one item is removed.
            val firstIndex = callsList.indexOfFirst { it.msgId <= maxSid }
            if (firstIndex == -1) return

            val lastIndex = callsList.indexOfLast { it.msgId >= minSid }
            if (lastIndex == -1) return

            // Crossed indices mean no item lies in the range. For example, [30, 10] with range
            // 15..25 gives firstIndex 1 and lastIndex 0; this case is logged and nothing is
            // removed.
            if (lastIndex < firstIndex) {
                Log.wtf("assert", "\n" + getCurrentStackTrace())
                breakInDebug()
            }
            if (lastIndex < firstIndex) return

            callsList.subList(firstIndex, lastIndex + 1).clear()
            delegate.onItemRangeRemoved(
                positionStart = firstIndex,
                itemCount = (lastIndex + 1) - firstIndex
            )
            notifyCallsCountChanged()
        }

        override fun onChangedByOnline(minSid: Long, maxSid: Long, calls: List<CallItem>) {
            // Online changes replace the whole sid range: the old items go first, then the new
            // calls are inserted, subject to viewRange.
            onRemoved(minSid, maxSid)
            if (calls.isNotEmpty()) insertCalls(calls)
        }

        private fun initRange() {
            // Runs only once the list has items and lower is still 0; lower then becomes the
            // oldest loaded msgId, and getOldest pages from it afterwards.
            if (viewRange.lower == 0L && callsList.isNotEmpty()) {
                viewRange = Range(
                    callsList.lastOrNull()?.msgId ?: 0L,
                    viewRange.upper
                )
            }
        }

        override fun onChangedByRequest(minSid: Long, maxSid: Long, calls: List<CallItem>) {
            var start = minSid
            val last = callsList.lastOrNull()
            // Removes the range only when maxSid reaches the oldest loaded item or beyond. With an
            // empty list the comparison is against Long.MAX_VALUE, so removal then needs maxSid
            // equal to Long.MAX_VALUE.
            if (maxSid >= (last?.msgId ?: Long.MAX_VALUE)) {
                onRemoved(minSid, maxSid)
            }
            if (calls.isNotEmpty()) {
                // Widens lower to cover the page so its calls pass the filter in insertCalls:
                // lower 100 and minSid 60 give 60. While lower is still 0, it becomes minSid.
                if (viewRange.lower > 0L) {
                    start = min(start, viewRange.lower)
                }
                viewRange = Range(
                    start,
                    viewRange.upper
                )
                insertCalls(calls)
            }
        }

        override fun onRequestState(state: TaskState) {
            // Any state other than DONE counts as loading.
            isLoading = state != TaskState.DONE
        }

        // Every call passed here must have a non-null sid. Calls outside viewRange are dropped,
        // and the rest are inserted as one block, in the order inRange has, before the first item
        // not newer than the block's upper bound.
        private fun insertCalls(calls: List<CallItem>) {
            if (calls.isEmpty()) return
            //retain in view range
            val inRange = calls.filter { viewRange.contains(it.message.sid!!) }
            if (inRange.isEmpty()) return

            val (_, upper) = inRange.notEmptySortedListRange()
            var index = callsList.indexOfFirst { it.msgId <= upper }
            if (index == -1) index = callsList.size

            val models = inRange.map {
                it.toViewModel(
                    context = App.instance,
                    aggregatedBook = aggregatedBook,
                    deviceStorage = deviceStorage,
                    thisDeviceId = profile.deviceId,
                )
            }
            callsList.addAll(index, models)
            initRange()
            delegate.onItemRangeInserted(
                index,
                models,
            )
            notifyCallsCountChanged()
        }
    }

    /**
     * A persistent list shares the repository returned by getPersistent and only adds its
     * listener; otherwise a filtered repository of its own is created with the listener. onDestroy
     * undoes whichever path was taken.
     */
    private val repository: OnlineRepository = if (persistent) {
        val repo = callsHistory.getPersistent(type)
        repo.addListener(repositoryListener); repo
    } else {
        callsHistory.newFiltered(type, repositoryListener)
                as OnlineRepository
    }

    /**
     * isLoading is cleared so that a request still in flight does not block the new one.
     * lastBeforeId is reset so that the request for Long.MAX_VALUE is not taken for a repeat.
     */
    fun reloadData() {
        val removedCount = callsList.size
        callsList.clear()
        if (removedCount > 0) {
            delegate.onItemRangeRemoved(positionStart = 0, itemCount = removedCount)
        }
        viewRange = Range(0L, Long.MAX_VALUE)
        lastBeforeId = -1L
        isLoading = false
        delegate.onNewFilter(filter)
        startRequest(beforeId = viewRange.upper)
    }

    private var lastBeforeId = -1L
    /**
     * Three guards in turn: a request already loading, the same beforeId as the last request sent,
     * and the delegate's veto. lastBeforeId is stored only when the request goes out, and
     * isLoading is set later by onRequestState, not here.
     */
    private fun startRequest(beforeId: Long) {
        if (isLoading) {
            Log.i(TAG, "#startRequest $beforeId ignored by isLoading")
            return
        }
        if (beforeId == lastBeforeId) {
            Log.i(TAG, "#startRequest $beforeId ignored by lastBeforeId")
            return
        }
        if (!delegate.onCanStartRequest()) return
        Log.d(TAG, "#startRequest $beforeId")
        lastBeforeId = beforeId
        repository.getBefore(
            beforeId = beforeId,
            limit = COUNT_PAGING,
            filter = filter
        )
    }

    fun loadMoreDown() {
        // Repeated calls before any older items arrive produce the same beforeId and are dropped
        // by the lastBeforeId guard.
        startRequest(beforeId = getOldest(viewRange))
    }

    fun onDestroy() {
        if (persistent) {
            repository.removeListener(repositoryListener)
        } else {
            callsHistory.removeFiltered(repository as FilteredRepository, repositoryListener)
        }
    }

    companion object {
        /**
         * Page size passed as the limit to getBefore.
         */
        private const val COUNT_PAGING = 20
    }
}
