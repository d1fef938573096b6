/*
 * Shows a paged call-history list held by CallsListViewModel as a RecyclerView list, with one
 * extra footer row after the calls that shows the loading state. The model reports its changes
 * through the delegate, which turns them into adapter notifications and count reports to the
 * Listener. Attaching to a RecyclerView registers the scroll, book and profile listeners and
 * restores a saved scroll position. Detaching saves that position and removes the same listeners,
 * so they are active only while attached. onDestroy forwards to the model.
 */
package com.pelmebex.talker.main.master.calls.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.main.master.calls.CallViewModel
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.CallsHistoryFilter
import ellevio.messenger.CallsRepository
import ellevio.messenger.Profile
import ellevio.messenger.UserDeviceStorage
import ellevio.singletons.Log
import ellevio.ui.elements.EndlessOnScrollListener
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.postDebounced
import ellevio.utils.saveScrollPosition
import ellevio.utils.scrollToPosition
import ellevio.utils.showToastInDebug

class CallsListAdapter(
        filter: CallsHistoryFilter,
        val listener: Listener,
        val aggregatedBook: AggregatedBook,
        private val profile: Profile,
        deviceStorage: UserDeviceStorage,
        callsHistory: CallsRepository.MediatorRepository,
        persistent: Boolean,
      ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TAG = "CallsListAdapter[${filter.type}]"

    private val modelDelegate = object : CallsListViewModel.Delegate {
        override fun onNewFilter(newFilter: CallsHistoryFilter) {
            // Goes through the selectedCall setter, so the previously selected row is repainted
            // without its selection.
            selectedCall = null
        }

        override fun onLoadingIndicator(loading: Boolean) {
            // The footer sits at index callsList.size, so this redraws the footer with the new
            // loading state.
            notifyItemChanged(model.callsList.size)
            onCallsCountChanged()
        }

        override fun onScrollToMostRecent() {
            recyclerView?.scrollToPosition(0)
        }

        override fun onCallsCountChanged() {
            if (recyclerView == null) return
            // The footer counts only while loading: 5 calls while loading gives 6, and 5 calls
            // when idle gives 5. Nothing is reported while detached.
            val count = model.callsList.size + (if (model.isLoading) 1 else 0)
            listener.onCallsCountChanged(count)
        }

        override fun onError(error: String) {
            showToastInDebug(error)
        }

        override fun onItemInserted(index: Int, item: CallViewModel) {
            notifyItemInserted(index)
        }

        override fun onItemChanged(index: Int, item: CallViewModel) {
            notifyItemChanged(index)
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            notifyItemRangeRemoved(positionStart, itemCount)
        }

        override fun onItemRangeInserted(from: Int, list: List<CallViewModel>) {
            // Refreshes the whole list instead of notifying only the inserted range.
            notifyDataSetChanged()
        }

        // The adapter never blocks the model from starting a request.
        override fun onCanStartRequest() = true
    }

    private val model: CallsListViewModel = CallsListViewModel(
            filter.type,
            persistent,
            modelDelegate,
            callsHistory,
            profile,
            aggregatedBook,
            deviceStorage
    ).apply {
        // The model starts with EMPTY_ANY, which the plain ANY filter equals, so the setter would
        // not load; the first page is then asked for here.
        if (this.filter == filter) reloadData() else this.filter = filter
    }

    var filter: CallsHistoryFilter
        get() = model.filter
        set(value) {
            model.filter = value
        }

    val isLoading get() = model.isLoading

    fun reloadData() = model.reloadData()

    /**
     * Holds the msgId of the selected call. Setting the same value does nothing. Otherwise the old
     * and new rows are found by msgId and repainted, and any id not in the list (index -1) is
     * skipped.
     */
    var selectedCall: Long? = null
        set(value) {
            if (field == value) return
            val old = field
            field = value
            val oldIndex = model.callsList.indexOfFirst { it.msgId == old }
            if (oldIndex != -1) notifyItemChanged(oldIndex)
            val newIndex = model.callsList.indexOfFirst { it.msgId == value }
            if (newIndex != -1) notifyItemChanged(newIndex)
        }

    interface Listener {
        fun onCallsCountChanged(count: Int)
        fun onCallLongClick(call: CallViewModel, name: String)
        fun onCallClick   (call: CallViewModel, name: String)
        fun onCallDetailsClick(call: CallViewModel, name: String)
    }

    // - - - Adapter - - -
    private val endlessScroll = object : EndlessOnScrollListener(false, 0) {
        var isScrolling = false
        var savedScrollPosition: RecyclerViewScrollPosition? = null
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // True while the list is dragging or settling, false once it is idle.
            isScrolling = newState != RecyclerView.SCROLL_STATE_IDLE
        }
        override fun onNeedMoreUp()   {}
        // Only scrolling toward the end asks the model for another page. Upward paging and
        // reaching the bottom do nothing.
        override fun onNeedMoreDown() { model.loadMoreDown() }
        override fun onScrolledToBottom() {}
    }

    /**
     * Cached so that a permission change repaints rows only when this status actually differs.
     */
    var canSeeCallRecords = profile.permissions.callRecordsStatus
        private set
    private val profileListener = object : Profile.Listener {
        override fun onUserPermissionsChanged() {
            if (canSeeCallRecords == profile.permissions.callRecordsStatus) return
            canSeeCallRecords = profile.permissions.callRecordsStatus
            notifyItemRangeChanged(0, itemCount)
        }
    }
    private var recyclerView: RecyclerView? = null

    /**
     * Positions 0 to size-1 are calls and position size is the footer. With 3 calls, position 3 is
     * the footer.
     */
    override fun getItemViewType(position: Int) = if (position < model.callsList.size) ITEM_NORMAL else ITEM_FOOTER
    /**
     * The footer row is always counted, even when the list is empty and nothing is loading.
     */
    override fun getItemCount(): Int = model.callsList.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_NORMAL) CallsHistoryItemView(parent, this) else CallsHistoryFooterView(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CallsHistoryItemView   -> holder.bind(model.callsList[position])
            is CallsHistoryFooterView -> holder.bind(model.isLoading)
             else -> {}
        }
    }

    private val updateDataset = Runnable {
        notifyDataSetChanged()
    }

    /**
     * Book changes post updateDataset through postDebounced with 200 ms. While detached,
     * recyclerView is null and nothing is posted.
     */
    private val aggregatedBookListener = AggregatedBook.Listener { _, _ ->
        recyclerView?.postDebounced(updateDataset, 200L)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        Log.d(TAG, "attached #calls count: ${model.callsList.size}")
        this.recyclerView = recyclerView
        recyclerView.addOnScrollListener(endlessScroll)
        aggregatedBook.addListener(aggregatedBookListener)
        profile.addListener(profileListener)

        // Re-read on attach, because permission changes made while detached were not heard.
        canSeeCallRecords = profile.permissions.callRecordsStatus
        // A full refresh and scroll restore are needed only when calls are already loaded, for
        // example when the adapter is reattached.
        if (model.callsList.isNotEmpty()) {
            updateDataset.run()
            endlessScroll.savedScrollPosition?.let {
                // Posted so that the scroll runs on a later pass of the message loop, after the
                // refresh above.
                recyclerView.post { recyclerView.scrollToPosition(it) }
            }
        }
        AggregatedContact.resetDefaults()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Falls back to -1 when the layout manager is not a LinearLayoutManager.
        val currentPosition = recyclerView.layoutManager.let { it as? LinearLayoutManager }?.findFirstCompletelyVisibleItemPosition() ?: -1
        // When the first item is fully visible, no position is saved, so a reattach stays at the
        // top.
        endlessScroll.savedScrollPosition = if (currentPosition == 0) null else recyclerView.saveScrollPosition()
        this.recyclerView = null
        recyclerView.removeOnScrollListener(endlessScroll)
        profile.removeListener(profileListener)
        aggregatedBook.removeListener(aggregatedBookListener)
    }
    /**
     * Lets callers ask for the current count to be reported again through the Listener.
     */
    fun notifyCallsCountChanged() = modelDelegate.onCallsCountChanged()
    fun onDestroy() = model.onDestroy()

    companion object {
        private const val ITEM_NORMAL = 0
        private const val ITEM_FOOTER = 1
    }
}
