/*
 * Holds the paged results of one message search, optionally limited to a chat and message kinds,
 * and reports changes to a UI listener. startSearch resets any previous search and asks the server
 * for the first page; fetchMore asks for the next page, starting from the sid of the last found
 * item. Each request gets a new currentRequestId, and onMessages ignores any reply whose id does
 * not match, so replies to cancelled or superseded requests are dropped. The working flag prevents
 * overlapping requests, and an empty page sets noMoreItems.
 */
package ellevio.api.history

import ellevio.messenger.DeletedMessage
import ellevio.messenger.HistoryStore
import ellevio.messenger.Message
import ellevio.messenger.MessageSearch
import ellevio.messenger.MessageSearchDataSource
import ellevio.messenger.MsgKind
import ellevio.messenger.Statistics
import ellevio.messenger.TransientMetric
import ellevio.messenger.sortMessagesByTimeReversed
import ellevio.singletons.Log
import ellevio.utils.generateUniqueInt

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class MessageSearchDataSourceImpl(
        private val server: MessageSearch,
        private val listener: MessageSearchDataSource.Listener,
        private val chatId: String?,
        private val filter: List<MsgKind>?,
        private val countTotal: Boolean
) : MessageSearchDataSource {

    /**
     * Pages are appended in arrival order; each page is sorted by sortMessagesByTimeReversed
     * first, but pages are never re-sorted against each other.
     */
    override val foundItems = ArrayList<Message>()
    override var totalFound: Int? = 0
        private set
    override var working = false
        private set
    override var noMoreItems = false
        private set
    override var currentSearchText: String? = null
        private set

    /**
     * -1 means no request is pending, so no reply can match it.
     */
    private var currentRequestId = -1
    private val stats: Statistics = Injekt.get<Statistics>()

    private var searchRequestStartTimestamp: Long? = null
    /**
     * Clearing MESSAGES_NETWORK_DELAY at each set ensures any delay read in onMessages was
     * recorded after this request started.
     */
    private fun setSearchRequestStartTimestamp(value: Long?) {
        searchRequestStartTimestamp = value
        stats.putTransientMetric(TransientMetric.MESSAGES_NETWORK_DELAY, null)
    }

    override fun startSearch(text: String) {
        // Empty text acts as a clear request rather than a search.
        if (text == "") {
            cancel()
            return
        }

        // I hope this will not cause concurrency problems:
        if (working || !foundItems.isEmpty()) cancel()

        working = true
        currentSearchText = text
        // A fresh id makes any late reply to the previous request fail the check in onMessages.
        currentRequestId = generateUniqueInt()
        setSearchRequestStartTimestamp(System.currentTimeMillis())

        Log.p(TAG, "#searchapi start `$text`, $currentRequestId")
        // The first page sends no toId and is the only request that may ask for a total count.
        server.searchMessages(currentRequestId, chatId, filter, text, null, INITIAL_PAGE_SIZE, countTotal = countTotal, callbackListener = internalListener)
    }

    override fun fetchMore() {
        // Because working is true until a reply arrives, repeated scroll triggers send at most one
        // request.
        if (working || noMoreItems) return

        currentSearchText?.let { searchText ->
            working = true
            currentRequestId = generateUniqueInt()

            // Only the first page is timed, since fetchMore never sets the start timestamp. With
            // an empty list, toSid is null.
            val toSid = foundItems.lastOrNull()?.sid
            Log.p(TAG, "#searchapi fetch moar for `$searchText` to $toSid, $currentRequestId")

            listener.onSearchResultStateChanged()
            server.searchMessages(currentRequestId, chatId, filter, searchText, toSid, NEXT_PAGE_SIZE, countTotal = false, callbackListener = internalListener)
        }
    }

    override fun cancel() {
        Log.d(TAG, "#searchapi cancel, pending $currentRequestId")
        // Resetting currentRequestId to -1 also drops any reply that arrives after the listener is
        // released.
        server.releaseListener(internalListener)

        foundItems.clear()
        totalFound = 0
        noMoreItems = false
        currentRequestId = -1
        working = false
        currentSearchText = null

        listener.onSearchResultCleared()
    }

    private val internalListener = object : MessageSearch.Listener {

        // This data source only handles onMessages; these history callbacks throw if called.
        override fun notifyUpdate(store: HistoryStore, requestId: Int?, chatId: String?, added: List<Message>?, deleted: List<DeletedMessage>?): Nothing {
            throw NotImplementedError("do not call MessageSearchDataSource.notifyUpdate")
        }

        override fun notifyNoMoreItems(store: HistoryStore, requestId: Int?, chatId: String?, firstMessageSid: Long): Nothing {
            throw NotImplementedError("do not call MessageSearchDataSource.notifyNoMoreItems")
        }

        override fun onMessages(requestId: Int, messages: List<Message>?, totalCount: Int?) {
            // For example, a reply for id 7 that arrives after startSearch issued id 9 is ignored.
            if (currentRequestId != requestId) return
            currentRequestId = -1
            working = false

            searchRequestStartTimestamp?.let { startTimestamp ->
                val elapsed = System.currentTimeMillis() - startTimestamp
                val delay = stats.getTransientMetric(TransientMetric.MESSAGES_NETWORK_DELAY) as? Long
                setSearchRequestStartTimestamp(null)
                stats.reportSearch(Statistics.SearchType.MESSAGES, elapsed, delay)
            }

            // A null or empty page sets noMoreItems, even on the first page, so zero results ends
            // paging; a short page does not.
            if (messages != null && messages.isNotEmpty()) {
                val oldFoundSize = foundItems.size
                val addedSize = messages.size

                // For example, with 50 items already found and a 50-item page, the listener gets
                // onSearchResultRangeInserted(50, 50).
                foundItems += messages.toTypedArray().apply { sortWith(sortMessagesByTimeReversed) }
                totalCount?.let {
                    // A totalCount of 0, which replies without a total report, keeps the previous
                    // totalFound.
                    if (it != 0) totalFound = it
                }
                Log.d(TAG, "#searchapi found added $oldFoundSize, $addedSize, $requestId")

                listener.onSearchResultRangeInserted(oldFoundSize, addedSize)
            } else {
                Log.d(TAG, "#searchapi no more items, $requestId")

                noMoreItems = true
                listener.onSearchResultStateChanged()
            }
        }
    }

    companion object {

        private val TAG = "MessageSearchDataSourceImpl"

        /**
         * Both page sizes are 50.
         */
        private const val INITIAL_PAGE_SIZE = 50
        private const val NEXT_PAGE_SIZE = 50
    }
}
