/*
 * Shows the user's support tickets in a RecyclerView, hands ticket selection and new-ticket
 * requests to the hosting activity, and picks which of the empty, not-found, failure and loading
 * views to show. The injected SupportTickets source is refreshed when the view is created, on a
 * retry click, and on resume after a failure. Its tickets flow is collected while the view is
 * started: each emission stores any failure and pushes the list, or an empty one, into the
 * adapter. The adapter reports count changes back through adapterListener, which reads that
 * failure and the adapter's search query to choose a view. Search callbacks toggle a blocking
 * overlay, hide the bottom panel and pass on to the adapter.
 */
package com.pelmebex.talker.tickets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentSupportTicketListBinding
import com.pelmebex.talker.main.NavigationFragment
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.details.EmptyFragment
import kotlinx.coroutines.launch
import ellevio.api.tickets.SupportTickets
import ellevio.errors.NetworkException
import ellevio.ui.Searchable
import ellevio.ui.SearchableCancellation
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.setOnClickOnceListener
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class SupportTicketListFragment : NavigationFragment(), Searchable {

    /**
     * Implemented by the hosting activity; every call is a safe cast, so if the activity does not
     * implement it, clicks do nothing.
     */
    interface Delegate {
        /**
         * Called when a Ticket gets selected in the list
         */
        fun openTicket(ticketId: String)
        /**
         * Called when a user clicks on the button for creating a new Support
         * Ticket
         */
        fun createTicket()
    }

    private val tickets: SupportTickets = injekt.get()
    /**
     * Holds the failure from the latest flow emission, or null after a success or a null emission;
     * onResume uses it to decide whether to retry, and adapterListener uses it to show the failure
     * view.
     */
    private var failure: Throwable? = null
    /**
     * Not cleared in onDestroyView, so a recreated view reuses the same adapter.
     */
    private var listAdapter: SupportTicketListAdapter? = null
    override val contentLayoutId: Int get() = R.layout.fragment_support_ticket_list
    private var views: FragmentSupportTicketListBinding? = null

    /**
     * Setting a non-null id both highlights it in the adapter and asks the activity to open it,
     * while null only clears the highlight; before the adapter exists, the value is dropped.
     */
    var selectedTicketId: String?
        get() = listAdapter?.selectedTicketId
        set(value) {
            listAdapter?.selectedTicketId = value
            if (value != null)
                (activity as? Delegate)?.openTicket(value)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val views = FragmentSupportTicketListBinding.inflate(inflater, container, false)
        this.views = views
        rootView = views.root
        return views.root
    }

    override fun onDestroyView() {
        // Detaches the adapter, which outlives the view, from the destroyed list.
        views?.list?.adapter = null
        views = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val views = this.views ?: return

        views.bottomPanel.adjustSystemInsets(bottom = true)
        views.createNew.setOnClickOnceListener {
            (activity as? Delegate)?.createTicket()
        }

        views.blockingOverlay.setOnClickListener {
            (context as? SearchableCancellation)?.onSearchCancelled()
        }

        listAdapter = listAdapter ?:
                SupportTicketListAdapter(requireContext(), adapterListener)
        views.list.also { list ->
            val manager = LinearLayoutManager(context)
            manager.recycleChildrenOnDetach = true
            list.layoutManager = manager
            list.itemAnimator = null
            list.adapter = listAdapter
        }

        views.retryList.setOnClickOnceListener {
            tickets.refreshTickets()
        }

        // Results come back through the collector below, not as a return value.
        tickets.refreshTickets()
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view stops and starts again on the next start, so
            // updates are not applied while the view is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                tickets.tickets.collect {
                    failure = it?.failureOrNull()
                    // A null emission and a failure both give an empty list; the adapter's count
                    // callback then chooses a view using the failure stored just above.
                    listAdapter?.updateList(it?.valueIfSuccess() ?: listOf())
                }
            }
        }
    }

    override fun configureToolbar(host: NavigationHost) {
        // When the details pane is an EmptyFragment, the main toolbar is fully configured;
        // otherwise only the options menu is rebuilt.
        if (host.detailsFragment is EmptyFragment) {
            super.configureMainToolbar(host)
        } else {
            host.activity.invalidateOptionsMenu()
        }
        host.activity.setTitle(R.string.navigation_support_tickets)

        val mainToolbar = host.mainToolbar
        mainToolbar.setOnClickListener(null)
        mainToolbar.avatarView()?.let { avatar ->
            avatar.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // If we failed the last time, retry
        if (failure != null) {
            tickets.refreshTickets()
        }
    }

    override fun onSearchOpen() {
        val views = this.views ?: return

        hasBlockingOverlay = true
        // The overlay appears after 100 ms only if hasBlockingOverlay is still true then; a close
        // or a typed query within that window makes this post hide it instead.
        views.blockingOverlay.postDelayed({
            views.blockingOverlay.visibility = if (hasBlockingOverlay) View.VISIBLE else View.GONE
        }, 100L)

        views.bottomPanel.visibility = View.GONE
        views.bottomPanelShadow.visibility = views.bottomPanel.visibility

        listAdapter?.onSearchOpen()
    }
    override fun onSearchClose() {
        val views = this.views ?: return

        hasBlockingOverlay = false
        views.blockingOverlay.visibility = if (hasBlockingOverlay) View.VISIBLE else View.GONE

        views.bottomPanel.visibility = View.VISIBLE
        views.bottomPanelShadow.visibility = views.bottomPanel.visibility

        listAdapter?.onSearchClose()
    }

    private var hasBlockingOverlay: Boolean = false
    override fun onSearchQueryChange(query: String) {
        val views = this.views ?: return

        // A blank query shows the overlay and a non-blank one hides it, so results can be tapped;
        // for example, typing "a" hides it and clearing back to "" shows it again.
        query.isBlank().let { newHasBlockingOverlay ->
            if (newHasBlockingOverlay != hasBlockingOverlay) {
                hasBlockingOverlay = newHasBlockingOverlay
                views.blockingOverlay.visibility = if (hasBlockingOverlay) View.VISIBLE else View.GONE
            }
        }

        listAdapter?.onSearchQueryChange(query)
    }

    private val adapterListener = object : SupportTicketListAdapter.Listener {
        override fun onListItemsCountChanged(itemsCount: Int) {
            val views = views ?: return
            val listAdapter = listAdapter ?: return

            // Checks run in order: failure, then no search, then a blank search, then a real
            // query; for example, the query "xyz" with 0 items shows notFoundStub, while no search
            // with 0 items shows emptyListStub only once tickets.initialized.
            if (failure != null) {
                views.failedListStub.visibility = View.VISIBLE
                views.notFoundStub.visibility = View.GONE
                views.emptyListStub.visibility = View.GONE
                // A cancelled request still shows the failure view, but without the unavailable
                // alert.
                views.failedUnavailableAlert.visibility =
                    when (failure) {
                        is NetworkException.Cancelled -> View.GONE
                        else -> View.VISIBLE
                    }

            } else if (listAdapter.searchQuery == null) {
                views.failedListStub.visibility = View.GONE
                views.notFoundStub.visibility = View.GONE
                views.emptyListStub.visibility = if (itemsCount == 0 && tickets.initialized) View.VISIBLE else View.GONE

            } else if (listAdapter.searchQuery?.isBlank() == true) {
                views.failedListStub.visibility = View.GONE
                views.notFoundStub.visibility = View.GONE
                views.emptyListStub.visibility = if (itemsCount == 0) View.VISIBLE else View.GONE

            } else {
                views.failedListStub.visibility = View.GONE
                views.notFoundStub.visibility = if (itemsCount == 0) View.VISIBLE else View.GONE
                views.emptyListStub.visibility = View.GONE
            }

            // Shows the spinner only while there is no failure, nothing is listed and the source
            // is not yet initialized.
            views.loadingIndicator.visibility =
                    if (failure == null && itemsCount == 0 && !tickets.initialized)
                        View.VISIBLE
                    else
                        View.GONE
        }

        override fun onListItemClick(item: SupportTicketViewModel) {
            selectedTicketId = item.ticketId
        }

        override fun onListItemLongClick(item: SupportTicketViewModel): Boolean {
            // Long presses are consumed without any action.
            return true
        }
    }

    companion object {
        fun newInstance(): SupportTicketListFragment = SupportTicketListFragment()
    }
}
