/*
 * Shows the contacts of one or more address-book sources as a paged section of the contact list,
 * keeping only a sliding window of the loaded items. Pages of PAGE_SIZE are requested through a
 * contacts provider, which answers through onGotContacts or onError; a response is dropped unless
 * its request id matches the latest one. Only one page is in flight at a time. A page asked for
 * meanwhile, or while offline, is kept in nextFetchPage and requested when the current request
 * ends or connectivity returns. A filter query restarts loading from the first page, and clearing
 * it restores the total that was shown before the search.
 */
package com.pelmebex.talker.main.master.contacts

import com.pelmebex.talker.App
import ellevio.errors.NetworkException
import ellevio.http.QueueEndpoint
import ellevio.mango.AddressBook.AB
import ellevio.mango.AddressBook.ABEndpoints
import ellevio.mango.AddressBook.MangoAddressBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.ConnectivityMonitor
import ellevio.singletons.Log
import ellevio.utils.asNormalizedRussianPhoneCodeNoPrefix
import ellevio.utils.breakInDebug
import ellevio.utils.generateUniqueInt
import ellevio.utils.getCurrentStackTrace
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * sourceIds must not be empty, because its first element supplies the section type, icon and name.
 */
class AddressBookSection(
    adapter: ContactListAdapter,
    private val mangoAddressBook: MangoAddressBook,
    val sourceIds: List<AB.SourceId>
) : SectionAbs(
    sourceIds.first().type,
    getIconId(sourceIds.first()),
    0,
    adapter
), MangoAddressBook.Contacts.Listener {

    companion object {
        /**
         * Cap on cached items, equal to two pages; a third adjacent page makes the opposite end
         * get trimmed.
         */
        private const val ITEMS_MAX_COUNT = 400
        /**
         * Sentinel for fetchingPage and nextFetchPage meaning no page.
         */
        private const val NO_PAGE = -1
        private const val PAGE_SIZE = 200
    }

    /**
     * Unfiltered total saved when a search starts, so clearFilter can restore it.
     */
    private var totalBeforeSearch: Int = 0

    override val name: String get() =
        AB.getSourceName(resources = App.resources, sources = mangoAddressBook.availableSources, sourceId = sourceIds.first())

    private val contactsProvider = newAddressBookLiteContactsProvider(this)

    private val connectivityMonitor = Injekt.get<ConnectivityMonitor>()

    /**
     * Id of the latest request; fetchPage and clearFilter replace it, so any older response is
     * treated as obsolete.
     */
    private var requestId: Int = generateUniqueInt()
    /**
     * Page whose request is in flight, or NO_PAGE when idle; fetchPage starts nothing while it is
     * set.
     */
    private var fetchingPage: Int = NO_PAGE

    private var nextFetchPage: Int = NO_PAGE //page to fetch once the current request is done or connectivity is back

    private val connectivityMonitorListener = object : ConnectivityMonitor.Listener {
        override fun onConnectivityStateChanged(connected: Boolean) {
            // A deferred page is resumed on reconnect only when no request is in flight; otherwise
            // the completion handler resumes it.
            if (connected) {
                Log.d(TAG, "#connected $fetchingPage / $nextFetchPage")
                if (fetchingPage == NO_PAGE) {
                    checkFetchMore()
                }
            }
        }

    }

    override fun attach() {
        super.attach()
        connectivityMonitor.addListener(connectivityMonitorListener)
        // Replays a connected event so that a page deferred while detached or offline is requested
        // right away.
        if (connectivityMonitor.isConnected()) {
            connectivityMonitorListener.onConnectivityStateChanged(true)
        }
    }

    override fun detach() {
        super.detach()
        connectivityMonitor.removeListener(connectivityMonitorListener)
    }

    override fun onSectionEnabled() {
        hiddenUntilLoaded = false
        if (!collapsed) {
            onSectionOpened()
        }
    }

    override fun onSectionDisabled() {
        reset()
        hiddenUntilLoaded = false
    }

    override fun onSectionOpened() {
        // Loads only when nothing is loaded yet; refresh, reset and filter changes clear
        // initialized.
        if (!initialized) {
            fetchMore(0)
        }
    }

    override fun fetchMore(inPosition: Int) {
        // Maps an item position to a page, for example position 450 to page 2.
        fetchPage(inPosition / PAGE_SIZE)
    }

    override fun refresh() {
        if (updateItemsInProgress) {
            Log.wtf("assert", "updateItems could not be reentrant" + "\n" + getCurrentStackTrace())
            breakInDebug()
        }
        if (updateItemsInProgress) {
            adapter.notifyDataSetInBrokenState()
        }
        updateItemsInProgress = true

        val oldItemsCount = itemsCount
        // Without initialized, the next fetchPage starts over with getBySource; refresh itself
        // does not request anything.
        initialized = false //to fetch anew

        items.clear()
        itemsRangeStart = 0
        updateItemsInProgress = false
        notifySectionDataSetChanged(oldItemsCount)
    }

    private fun reset() {
        initialized = false
        collapsed = true
        itemsTotalCount = 0

        items.clear()
        itemsRangeStart = 0
        adapter.notifyDataSetChanged()
    }

    private fun fetchPage(page: Int) {
        if (hidden) {
            Log.d(TAG, "#fetch skipped - hidden")
            return
        }
        // While a request is in flight, a different page overrides any earlier deferred page, and
        // the same page is ignored.
        if (fetchingPage != NO_PAGE) {
            if (fetchingPage != page) {
                nextFetchPage = page
                Log.d(TAG, "#fetch skipped - pending, $fetchingPage / $nextFetchPage")
            }
            return
        }
        if (!connectivityMonitor.isConnected()) {
            Log.d(TAG, "#fetch skipped - no internet")
            nextFetchPage = page
            // The error is replaced only when it is not already the offline error, so repeated
            // attempts keep the same object.
            if (error !is NetworkException.InternetUnavailable) {
                error = NetworkException.InternetUnavailable()
            }
            return
        }

        Log.p(TAG, "#fetch $page / $nextFetchPage / $initialized / $filterQuery")

        // The loading indicator is shown only for the first load while no total is known.
        if (!initialized && itemsTotalCount == 0) {
            showLoadingIndicator = true
        }
        // The first fetch always loads the first page, so a later page requested before that is
        // deferred and is then fetched by cursor.
        if (!initialized && page != 0) {
            nextFetchPage = page
        }

        error = null
        fetchingPage = page
        requestId = generateUniqueInt()

        if (!initialized) {
            //first fetch
            contactsProvider.getBySource(requestId = requestId, sourceIds = sourceIds, limit = PAGE_SIZE, query = filterQuery?.asNormalizedRussianPhoneCodeNoPrefix)
        } else {
            // Cursor pages are one-based here, and onGotContacts converts them back with (page -
            // 1) * PAGE_SIZE.
            contactsProvider.getByCursor(requestId = requestId, requiredPage = page + 1)
        }
    }

    private fun checkFetchMore() {
        val page = nextFetchPage
        if (page != NO_PAGE) {
            Log.d(TAG, "#fetch proceeding to $nextFetchPage")
            // Cleared before the call so that fetchPage can defer the page again if it cannot
            // start.
            nextFetchPage = NO_PAGE
            fetchPage(page = page)
        }
    }

    /**
     * Merges a loaded page into the window: it is appended when it starts at the tail, prepended
     * when it ends at the head, and otherwise replaces the window.
     */
    private fun processContacts(offset: Int, contacts: List<ContactViewModel>) {
        val lastItem = offset + contacts.size
        // A page reaching past the known total extends it, for example offset 400 with 200
        // contacts gives a total of at least 600.
        if (lastItem > itemsTotalCount) {
            updateItemsTotalCount(lastItem)
        }

        val tailPosition = itemsRangeStart + items.size

        // For example, a window of 0..400 receiving the page at offset 400 grows to 600 items, and
        // trimItemsHead then keeps 200..600.
        if (offset == tailPosition) {
            Log.d(TAG, "#fetch append ${contacts.size}")
            //append
            items.addAll(contacts)
            adapter.notifySectionItemRangeChanged(this, tailPosition, contacts.size, false)

            trimItemsHead(ITEMS_MAX_COUNT)
        } else if (lastItem == itemsRangeStart) {
            Log.d(TAG, "#fetch prepend ${contacts.size}")
            //prepend
            items.addAll(0, contacts)
            // The window start moves back by the prepended count, for example from 400 to 200 for
            // one page.
            itemsRangeStart -= contacts.size
            adapter.notifySectionItemRangeChanged(this, itemsRangeStart, contacts.size, false)

            trimItemsTail(ITEMS_MAX_COUNT)
        } else {
            Log.d(TAG, "#fetch updated $itemsRangeStart/${contacts.size}")
            //update
            adapter.notifySectionItemRangeChanged(this, itemsRangeStart, items.size, false)
            items.clear()
            items.addAll(contacts)
            itemsRangeStart = offset
            adapter.notifySectionItemRangeChanged(this, itemsRangeStart, items.size, false)
        }
    }

    private fun trimItemsHead(count: Int) {
        if (items.size <= count) {
            return
        }

        val offsetStart = itemsRangeStart
        val offsetEnd = itemsRangeStart + items.size

        val trimCount = items.size - count

        Log.d(TAG, "#fetch trim head $trimCount of ${items.size}")

        items.subList(0, trimCount).clear()
        // The window end stays fixed, so the start moves forward by the trimmed count, for example
        // to 600 - 400 = 200.
        itemsRangeStart = offsetEnd - items.size
        adapter.notifySectionItemRangeChanged(this, offsetStart, trimCount, false)
    }

    private fun trimItemsTail(count: Int) {
        if (items.size <= count) {
            return
        }

        val trimCount = items.size - count

        Log.d(TAG, "#fetch trim tail $trimCount of ${items.size}")

        // Keeps the first count items, so itemsRangeStart is unchanged.
        items.subList(count, items.size).clear()
        adapter.notifySectionItemRangeChanged(this, itemsRangeStart + count, trimCount, false)
    }

    override fun setFilter(query: String?) {
        val normalizedQuery = query?.let { AggregatedContact.normalizeNumberForFilter(it) }
        // Queries are compared after normalization, so inputs that normalize to the same value
        // cause no refetch.
        if (filterQuery != normalizedQuery) {
            val hadFilter = filterQuery != null

            filterQuery = normalizedQuery

            // While hidden, only the query is stored; no fetch is started.
            if (hidden) {
                return
            }

            if (query != null) {
                Log.p(TAG, "#search $query")

                hiddenUntilLoaded = true
                initialized = false

                //cancel pending request
                fetchingPage = NO_PAGE
                nextFetchPage = NO_PAGE
                // The total is saved only when moving from no filter to a filter, so a sequence of
                // searches keeps the unfiltered total.
                if (!hadFilter) {
                    totalBeforeSearch = itemsTotalCount
                }
                itemsTotalCount = 0
                items.clear()
                adapter.notifyDataSetChanged()

                fetchMore(0)
            } else if (hadFilter) {
                clearFilter()
            }
        }
    }

    /**
     * Restores the unfiltered total and empties the window without fetching; loading resumes
     * through fetchMore.
     */
    private fun clearFilter() {
        Log.d(TAG, "#search cancelled")

        if (hiddenUntilLoaded) {
            hiddenUntilLoaded = false
        }

        initialized = false

        fetchingPage = NO_PAGE
        nextFetchPage = NO_PAGE
        requestId = generateUniqueInt()
        itemsTotalCount = 0
        itemsTotalCount = totalBeforeSearch

        items.clear()
        itemsRangeStart = 0
        adapter.notifyDataSetChanged()
    }


    private fun notifySectionLoaded() {
        if (hiddenUntilLoaded) {
            // The adapter is told only when the section was hidden while waiting for its first
            // results.
            adapter.notifySectionLoaded()
        }
    }

    private fun matchToRequest(endpoint: QueueEndpoint, requestId: Int): Boolean {
        // Only query and cursor endpoints carry a request id; any other endpoint is always
        // accepted.
        when (endpoint) {
            is ABEndpoints.ListByQuery -> return endpoint.requestId == requestId
            is ABEndpoints.ListByCursor -> return endpoint.requestId == requestId
            else -> return true
        }
    }

    private val TAG: String = javaClass.simpleName + "#ab#" + name

    override fun onError(action: QueueEndpoint, error: Throwable) {
        if (!matchToRequest(action, requestId)) {
            //obsolete response
            return
        }

        val parameters = action.parameters
        Log.p(TAG, "#got #error $error, $action $parameters, $initialized")

        // After an error, the section is still marked initialized, so later fetches go through the
        // cursor path.
        this.error = error
        showLoadingIndicator = false
        fetchingPage = NO_PAGE

        if (!initialized) {
            initialized = true
            notifySectionLoaded()
        }

        checkFetchMore()
    }

    override fun onGotContacts(action: QueueEndpoint, list: List<AB.Contact>, cursorInfo: ABEndpoints.CursorState.Info) {
        if (!matchToRequest(action, requestId)) {
            //obsolete response
            return
        }

        val count = list.size
        Log.p(TAG, "#got $count, $action, $initialized, $fetchingPage")

        error = null
        // The server-reported total overrides the local count, including a smaller one.
        updateItemsTotalCount(cursorInfo.total_rows)

        // The one-based cursor page gives the offset, for example page 3 gives 400.
        val offset = (cursorInfo.page - 1) * PAGE_SIZE
        // Contacts the model builder cannot convert are dropped, so the page may hold fewer items
        // than the list.
        val contacts = list.mapNotNull { adapter.options.modelBuilder.fromABContact(it) }

        processContacts(offset, contacts)

        showLoadingIndicator = false
        fetchingPage = NO_PAGE

        if (!initialized) {
            initialized = true
            notifySectionLoaded()
        }

        // A page deferred while this response was pending is requested now.
        checkFetchMore()
    }

    override fun onSectionClosed() {}

}
