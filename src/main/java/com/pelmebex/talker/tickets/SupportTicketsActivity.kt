/*
 * Hosts the support-ticket screens as a master/detail activity: the ticket list always sits in the
 * main pane, and a ticket chat or an empty placeholder sits in the details pane. Every screen
 * change goes through the shared NavigationHost, which is configured once in onCreate before any
 * navigate call. Opening a ticket from an intent, from the list delegate, or from a new-ticket
 * request all end in a SupportTicketChatFragment in the details pane. Back presses go first to the
 * fragments, then close the details, then finish. The search view keeps its state in searchQuery,
 * where null means search is closed and a string, possibly empty, means it is open.
 */
package com.pelmebex.talker.tickets

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.text.InputFilter
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ActivityMasterDetailBinding
import com.pelmebex.talker.main.MasterDetailsActivity
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.details.EmptyFragment
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.Searchable
import ellevio.ui.elements.Toolbar
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.ui.helpers.setItemsVisibility
import ellevio.utils.OnBackPressedListener
import ellevio.utils.configureBackNavigation
import ellevio.utils.disableTintList
import ellevio.utils.enableBackAction
import ellevio.utils.hideKeyboard
import ellevio.utils.isTablet

/**
 * The list fragment calls back into this activity through the SupportTicketListFragment.Delegate
 * methods createTicket and openTicket.
 */
class SupportTicketsActivity: AppCompatActivity(), MasterDetailsActivity, SupportTicketListFragment.Delegate {
    private val TAG = "SupportTicketsActivity"

    companion object {
        private const val ARG_OPEN_TICKET_ID = "arg1"

        /**
         * Does nothing when the context is null.
         */
        fun show(context: Context?) = context?.startActivity(Intent(context, SupportTicketsActivity::class.java))

        /**
         * The returned intent carries the ticket id, and onNewIntent opens that ticket, both on
         * first launch and on later deliveries.
         */
        fun intentToTicket(context: Context, ticketId: String): Intent {
            return Intent(context, SupportTicketsActivity::class.java)
                .putExtra(ARG_OPEN_TICKET_ID, ticketId)
        }
    }

    private lateinit var views: ActivityMasterDetailBinding

    /**
     * True from the moment the search view is expanded, even before anything is typed, because the
     * click listener sets the query to "".
     */
    private val inSearch: Boolean
        get() = searchQuery != null

    private var searchItem: MenuItem? = null
    private var searchQuery: String? = null

    // Two panes only on a landscape tablet with a wide enough visible window
    private fun isTwoPane(): Boolean {
        // Both panes are shown only when all three checks pass: landscape orientation, a tablet
        // configuration, and a visible window more than 600 wide as measured by
        // getWindowVisibleDisplayFrame.
        val configuration = resources.configuration
        val windowRect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(windowRect)
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                configuration.isTablet() &&
                windowRect.width() > 600
    }

    override val mainToolbar: Toolbar
        get() = views.toolbarMain

    override val detailsToolbar: Toolbar
        get() = views.toolbarDetails

    override fun closeDetails() {
        views.root.hideKeyboard()
        // Keeps the current main fragment and puts the shared placeholder back in the details
        // pane; backPressed checks for that same instance to decide whether to finish.
        navigation.navigate(navigation.mainFragment, emptyDetailsFragment)
        (navigation.mainFragment as? SupportTicketListFragment)?.selectedTicketId = null
    }

    override var detailsToolbarVisible = false
        set(value) {
            field = value
            Log.d(TAG, "detailsToolbarVisible = $value")
        }

    private val navigation = NavigationHost()

    /**
     * One instance is kept for the activity's life, so backPressed can test the details pane by
     * identity.
     */
    private var emptyDetailsFragment = EmptyFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        views = ActivityMasterDetailBinding.inflate(layoutInflater)
        setContentView(views.root)

        adjustActivityInsets(StatusStyle.dark, topBound = views.toolbarMain, navigationBarStyle = NavigationStyle.light)
        views.toolbarDetails.adjustSystemInsets(top = true)

        views.toolbarMain.configureBackNavigation(this, object: OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backPressed()
            }
        })
        // This must run before the first navigate, and the pane layout is fixed from the
        // configuration at creation time.
        navigation.configure(this, views.masterPane, views.detailsPane, isTwoPane())

        navigation.navigate(SupportTicketListFragment.newInstance(), emptyDetailsFragment)

        // Portrait tablets show the action mode without overlaying the toolbars
        val actionModeOverlay = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || !isTablet()
        navigation.mainToolbar.hasActionModeOverlay = actionModeOverlay
        navigation.detailsToolbar.hasActionModeOverlay = actionModeOverlay

        // Routes the launch intent through the same ticket-opening path as later intents.
        onNewIntent(intent)
    }

    override fun finish() {
        views.root.hideKeyboard()
        super.finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val ticketId = intent.getStringExtra(ARG_OPEN_TICKET_ID)
        if (ticketId != null)
            openTicket(ticketId)
    }

    fun backPressed() {
        val detailsFragment = navigation.detailsFragment

        // The details fragment wins when it implements the listener; the main fragment is asked
        // only when the details fragment does not.
        val listener = detailsFragment as? OnBackPressedListener
            ?: navigation.mainFragment as? OnBackPressedListener

        // A consumed press stops here. If neither fragment consumed it, an empty details pane
        // finishes the activity and any other details fragment is closed.
        if (listener?.onBackPressed(false) == true)
            return

        if (navigation.detailsFragment == emptyDetailsFragment)
            finish()
        else
            closeDetails()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        navigation.mainFragment.onCreateOptionsMenu(menu, menuInflater)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The search item is consumed here because the action view itself handles expanding.
            R.id.action_search ->
                return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun createTicket() {
        Metrica.reportEvent(Metrica.Events.BPM_NEW_TICKET)
        navigation.navigate(navigation.mainFragment, SupportTicketChatFragment.newInstance())
    }

    override fun openTicket(ticketId: String) {
        val detailsFragment = navigation.detailsFragment
        // An existing chat is reused and switched to the new ticket instead of replacing the
        // fragment.
        if (detailsFragment is SupportTicketChatFragment) {
            detailsFragment.open(ticketId)
        }
        else {
            navigation.navigate(navigation.mainFragment, SupportTicketChatFragment.newInstance(ticketId))
        }
    }

    private fun inflateSearchToMenu(menu: Menu) {
        menuInflater.inflate(R.menu.menu_search, menu)

        searchItem = menu.findItem(R.id.action_search)
        // The item is hidden unless the current main fragment can be searched.
        searchItem?.isVisible = navigation.mainFragment is Searchable

        (searchItem?.actionView as? SearchView?)?.apply {
            queryHint = searchItem?.title
            configureMainSearch(menu, this)
        }
    }

    private fun configureMainSearch(menu: Menu, searchView: SearchView) {
        val closeButton = searchView.findViewById<ImageView>(R.id.search_close_btn)

        searchView.maxWidth = Integer.MAX_VALUE
        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        closeButton.disableTintList()

        val searchText = searchView.findViewById<EditText>(R.id.search_src_text)
        searchText?.let {
            searchText.setTextColor(ContextCompat.getColor(this, R.color.white))
            searchText.setHintTextColor(ContextCompat.getColor(this, R.color.white))
            // Any old length filter is removed before the fragment's limit is added, so
            // configuring again does not stack limits.
            searchText.filters = searchText.filters.filter { it !is InputFilter.LengthFilter }.toTypedArray()

            (navigation.mainFragment as? Searchable)?.run {
                this.queryMaxLength()?.let { maxLength ->
                    if (maxLength > 0)
                        searchText.filters += InputFilter.LengthFilter(maxLength)
                }
            }
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?) = true

            override fun onQueryTextChange(newText: String?): Boolean {
                val searchable = navigation.mainFragment as? Searchable
                // The text is trimmed, then cut to the fragment's positive limit when one is
                // given. For example, "  hello world " with limit 5 becomes "hello"; with no
                // Searchable, or a null or non-positive limit, the full trimmed text is kept.
                val query = (newText?.trim() ?: "").let {
                    searchable?.run {
                        queryMaxLength()?.takeIf { it > 0 }?.let {
                            maxLength -> it.take(maxLength)
                        }
                    } ?: it
                }

                searchQuery = query
                searchable?.onSearchQueryChange(query)
                // Redraws the close button for the new query.
                closeButton.postInvalidate()
                return true
            }
        })

        searchView.setOnSearchClickListener {
            // An empty string marks search as open, so a query that is already in progress is
            // kept.
            if (searchQuery == null)
                searchQuery = ""

            navigation.mainToolbar.showSearch(true)
            navigation.mainToolbar.title = null
            navigation.mainToolbar.enableBackAction(false)
            menu.setItemsVisibility(R.id.action_search, false)
            searchView.requestFocus()

            (navigation.mainFragment as? Searchable)?.run {
                onSearchOpen()
                onSearchQueryChange(searchQuery ?: "")
            }
        }

        searchView.setOnCloseListener {
            if (searchQuery == null)
                // Search is already closed, so only the default close behaviour runs.
                return@setOnCloseListener false

            searchQuery = null
            // Lets the main fragment restore its own toolbar title and actions before the search
            // UI is taken down.
            navigation.mainFragment.configureToolbar(navigation)

            if (mainToolbar.inSearch)
                mainToolbar.showSearch(false)

            menu.setItemsVisibility(R.id.action_search, true)
            (navigation.mainFragment as? Searchable)?.run {
                onSearchClose()
            }
            // Returning false lets the SearchView run its default clear-and-collapse behaviour as
            // well.
            return@setOnCloseListener false
        }

        val openedWithSearchQuery = inSearch
        // Restores an open search when the menu is rebuilt: the view is expanded and the saved
        // query is put back without submitting it.
        if (openedWithSearchQuery) {
            if (searchView.isIconified)
                searchView.isIconified = false
            searchView.setQuery(searchQuery, false)
        }
    }
}
