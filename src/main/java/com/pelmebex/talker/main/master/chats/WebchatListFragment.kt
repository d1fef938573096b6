/*
 * Shows web chats in two tabs, an inbox and a "my" list, each backed by an inner WebchatList that
 * builds its RecyclerView and adapter only when attach is called for it. Tab changes attach the
 * newly visible list, and a chat storage listener moves the selection from the inbox to the "my"
 * tab when the selected inbox chat becomes active. Search calls go to the active tab's adapter,
 * while a blocking overlay shades the list until a non-blank query is typed. The query is kept
 * across recreation through saved state, and both lists are detached in onDestroyView because
 * their views go away with it.
 */
package com.pelmebex.talker.main.master.chats

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.NavigationHost

import ellevio.messenger.Chat
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.WebchatStorage
import ellevio.ui.Searchable
import ellevio.ui.SearchableCancellation
import ellevio.ui.elements.BaseTabbedFragment
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.SpacingItemDecoration
import ellevio.utils.colorById
import ellevio.utils.saveScrollPosition

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class WebchatListFragment : BaseTabbedFragment(), Searchable {
    interface Delegate {
        fun openWebchat(account: String)
        fun webchatTabChanged(tabIndex: Int)
    }

    override val contentLayoutId = R.layout.fragment_webchat_list

    override val tabItems: List<Tab> = listOf(
            Tab(R.string.webchats_list_inbox, R.layout.view_webchats_list),
            Tab(R.string.webchats_list_my, R.layout.view_webchats_list))

    /**
     * The second argument becomes the adapter's myChats flag: false for the inbox, true for the
     * "my" list.
     */
    private val inboxList = WebchatList(R.string.webchats_list_inbox, false, R.string.app_name)

    private val myList = WebchatList(R.string.webchats_list_my, true, R.string.app_name)

    private val chats: WebchatStorage = Injekt.get()

    private var currentSearchQuery: String? = null


    /**
     * Reads as null, and setting it does nothing, until the inbox adapter has been created by
     * attach.
     */
    var selectedInboxChat: String?
        get() = inboxList.adapter?.selectedChat
        set(value) {
            inboxList.adapter?.selectedChat = value
        }

    var selectedMyChat: String?
        get() = myList.adapter?.selectedChat
        set(value) {
            myList.adapter?.selectedChat = value
        }

    // When the chat selected in the inbox becomes active, move the selection to the "my" tab
    private
    val chatsListener =
            object : ChatStorage.Listener {
                override fun onChatUpdated(old: Chat, chat: Chat) {
                    if (chat.type == ChatType.WEB_CHAT && chat.presence == ChatPresence.ACTIVE && selectedInboxChat != null && selectedInboxChat == old.chatId) {
                        // Attaching first ensures the adapter exists, since otherwise the
                        // selectedMyChat setter below would do nothing.
                        myList.attach()
                        selectedMyChat = chat.chatId
                        selectedInboxChat = null
                        selectTab(getTabIndexByNameId(R.string.webchats_list_my), true)
                    }
                }
            }

    /**
     * Picks the list by the selected tab's name resource and returns null for any other tab.
     */
    private fun getActiveList(): WebchatList? {
        return when (selectedTabItem.nameId) {
            R.string.webchats_list_inbox -> inboxList
            R.string.webchats_list_my -> myList
            else -> null
        }
    }

    private fun getBlockingOverlay() = rootView!!.findViewById<View>(R.id.blockingOverlay)!!

    /**
     * Stores the selected tab index under the "opt1" key, creating the arguments bundle if the
     * base call left none.
     */
    private fun withArguments(usePrimaryColorTabs: Boolean, hasTabbarShadow: Boolean, selectedTab: Int): WebchatListFragment {
        super.withArguments(usePrimaryColorTabs, hasTabbarShadow)
        if (arguments == null)
            arguments = Bundle()
        arguments!!.putInt("opt1", selectedTab)
        return this
    }

    private fun showBlockingOverlay(color: Int) {
        rootView!!.findViewById<View>(R.id.blockingOverlay)!!.setBackgroundColor(rootView!!.findViewById<View>(R.id.blockingOverlay).colorById(color))
        rootView!!.findViewById<View>(R.id.blockingOverlay)!!.visibility = View.VISIBLE
    }

    private fun hideBlockingOverlay() {
        rootView!!.findViewById<View>(R.id.blockingOverlay)!!.visibility = View.GONE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the query text is restored here, not the search UI itself.
        if (savedInstanceState != null)
            currentSearchQuery = savedInstanceState.getString(KEY_SAVED_SEARCH)

        // Paired with removeListener in onDestroyView, so the listener is not left registered
        // after the views are gone.
        chats.addListener(chatsListener)
        // Tapping the shaded overlay asks the host context to cancel the search, but only if that
        // context implements SearchableCancellation.
        rootView!!.findViewById<View>(R.id.blockingOverlay)!!.setOnClickListener {
            (context as? SearchableCancellation)?.onSearchCancelled()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        chats.removeListener(chatsListener)

        // Detaching drops only the view reference and keeps the adapter, so selection survives and
        // the next attach binds the kept adapter to the new views.
        inboxList.detach()
        myList.detach()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves only a non-null, non-blank query. For example, the empty string set by
        // onSearchOpen is not saved, but "ab" is.
        if (!(currentSearchQuery?.isBlank() != false))
            outState.putString(KEY_SAVED_SEARCH, currentSearchQuery)
    }

    /**
     * The captured scroll positions are handed to an adapter only when attach creates one.
     */
    override fun onPause() {
        inboxList.saveState()
        myList.saveState()
        super.onPause()
    }

    override fun configureToolbar(host: NavigationHost) {
        super.configureMainToolbar(host)
        ViewCompat.setElevation(host.mainToolbar, 0f)
        host.mainToolbar.setTitle(R.string.navigation_webchats)
        host.mainToolbar.titleView()?.setOnClickListener(null)
    }

    /**
     * Tells the host the new tab index, then binds the visible list; attach returns at once if
     * that list is already bound.
     */
    override fun onTabChanged() {
        super.onTabChanged()
        val host = activity as? Delegate
        host?.webchatTabChanged(selectedTabIndex)

        getActiveList()?.attach()
    }

    /**
     * Null when there is no active list or its adapter has not been built yet; search calls then
     * only update the overlay.
     */
    private fun getCurrentSearchable() = getActiveList()?.adapter as Searchable?

    override fun onSearchOpen() {
        if (activity == null)
            return

        showTabs(false)
        rootView!!.findViewById<View>(R.id.blockingOverlay)!!.setBackgroundColor(rootView!!.findViewById<View>(R.id.blockingOverlay).colorById(R.color.listview_shading))
        rootView!!.findViewById<View>(R.id.blockingOverlay)!!.visibility = View.VISIBLE

        // An empty string marks search as open with no query typed yet, as opposed to null, which
        // means closed.
        currentSearchQuery = ""
        getCurrentSearchable()?.onSearchOpen()
    }

    override fun onSearchClose() {
        if (activity == null)
            return

        showTabs(true)
        rootView!!.findViewById<View>(R.id.blockingOverlay)!!.visibility = View.GONE

        currentSearchQuery = null
        getCurrentSearchable()?.onSearchClose()
    }

    override fun onSearchQueryChange(query: String) {
        if (activity == null)
            return

        // A blank query keeps the shading. For example, "  " shows the overlay, while "a" hides it
        // so the filtered results are visible.
        if (query.isBlank()) {
            rootView!!.findViewById<View>(R.id.blockingOverlay)!!.setBackgroundColor(rootView!!.findViewById<View>(R.id.blockingOverlay).colorById(R.color.listview_shading))
            rootView!!.findViewById<View>(R.id.blockingOverlay)!!.visibility = View.VISIBLE
        } else {
            rootView!!.findViewById<View>(R.id.blockingOverlay)!!.visibility = View.GONE
        }
        currentSearchQuery = query
        getCurrentSearchable()?.onSearchQueryChange(query)
    }

    /**
     * One instance per tab, holding that tab's adapter, bound view and scroll position, and
     * serving as the adapter's listener.
     */
    private inner class WebchatList(
        val nameId: Int,
        val myChats: Boolean,
        val noContentText: Int
    ) : WebchatListAdapter.Listener {

        var adapter: WebchatListAdapter? = null
            private set
        var recyclerView: RecyclerView? = null
            private set

        private var savedScrollPosition: RecyclerViewScrollPosition? = null

        fun saveState() {
            recyclerView?.let { savedScrollPosition = saveScrollPosition(it) }
        }

        fun attach() {
            // Returning early when already bound stops a second item decoration from being added.
            if (recyclerView != null)
                return

            // Returns silently if the tab view or its list is not available, leaving recyclerView
            // null so a later call can try again.
            val tabView = getTabViewByNameId(nameId) ?: return

            val list = tabView.findViewById<RecyclerView>(R.id.list) ?: return
            // The adapter is created once and reused whenever the views are recreated.
            if (adapter == null)
                adapter = WebchatListAdapter(requireContext(), this@WebchatList, myChats, savedScrollPosition)

            with(list) {
                setHasFixedSize(false)
                isNestedScrollingEnabled = false
                // With setRecycleChildrenOnDetach(true), child views are returned to the recycled
                // pool when the RecyclerView is detached from the window.
                layoutManager = LinearLayoutManager(this@WebchatListFragment.context).apply { setRecycleChildrenOnDetach(true) }
                addItemDecoration(SpacingItemDecoration(list.context))
                adapter = this@WebchatList.adapter
                // Setting the item animator to null turns off item change animations.
                itemAnimator = null
            }
            this@WebchatList.recyclerView = list

            tabView.findViewById<TextView>(R.id.no_content_text)?.run {
                text = context.getString(noContentText)
            }
        }

        fun detach() {
            // Clearing the adapter unhooks it from the old RecyclerView before the view reference
            // is dropped.
            recyclerView?.adapter = null
            recyclerView = null
        }

        override fun onListItemsCountChanged(itemsCount: Int, inSearch: Boolean) {
            getTabViewByNameId(nameId)?.apply {
                // The empty stub shows only outside search and "not found" only inside it; both
                // are hidden whenever items exist.
                findViewById<View>(R.id.no_content_stub)?.visibility = if (!inSearch && itemsCount == 0) View.VISIBLE else View.GONE
                findViewById<View>(R.id.not_found)?.visibility = if (inSearch && itemsCount == 0) View.VISIBLE else View.GONE
            }
        }

        override fun onListContentChanged() {
        }

        override fun onListItemClick(item: ChatListItemViewModel, view: View?) {
            val chatId = item.chatId

            // The selection is set on the list of the currently selected tab, found through
            // getActiveList, rather than through this list's own adapter.
            getActiveList()?.adapter?.selectedChat = chatId

            val host = activity as? Delegate
            host?.openWebchat(chatId)
        }
    }

    companion object {
        fun newInstance(usePrimaryColorTabs: Boolean, hasTabbarShadow: Boolean, selectedTab: Int) =
                WebchatListFragment().withArguments(usePrimaryColorTabs, hasTabbarShadow, selectedTab)

        const val KEY_SAVED_SEARCH = "searchQuery"
    }
}
