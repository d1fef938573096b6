/*
 * Shows a chat's shared files and shared links as two tabs, each a RecyclerView whose adapter is
 * built lazily the first time its tab is selected and is kept in a per-tab TabInfo. Scroll
 * positions travel through the saved-instance Bundle: onViewCreated restores them into TabInfo,
 * configureTab hands them to each new adapter, and onSaveInstanceState saves them back from the
 * live list. Search callbacks from the host go to the selected tab's adapter. A shading overlay
 * covers the list until a non-blank query arrives.
 */
package com.pelmebex.talker.main.details.chat.media

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.NavigationHost
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.HistoryStore
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.ServerHistory
import ellevio.singletons.Metrica
import ellevio.ui.Searchable
import ellevio.ui.SearchableCancellation
import ellevio.ui.elements.BaseTabbedFragment
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.colorById
import ellevio.utils.saveScrollPosition
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ChatMediaFragment : BaseTabbedFragment(), Searchable {

    override val contentLayoutId: Int
        get() = R.layout.fragment_chat_media

    /**
     * Order matters: index 0 must be the files page and index 1 the links page, matching
     * TAB_FILES, TAB_LINKS and the two entries of tabs.
     */
    override val tabItems = listOf(
            Tab(R.string.chat_media_files, R.layout.view_chat_media_page),
            Tab(R.string.chat_media_links, R.layout.view_chat_links_page)
    )

    private val chatId: String
        get() {
            // Creates an empty arguments Bundle when none is set so the getter cannot fail on
            // null; a missing chat id then yields an empty string.
            if (arguments == null) {
                arguments = Bundle()
            }
            return arguments!!.getString(KEY_CHAT_ID) ?: ""
        }

    /**
     * Holds one TabInfo per entry in tabItems, indexed the same way; the list itself is fixed, and
     * only each entry's fields change.
     */
    private val tabs: List<TabInfo> = listOf(TabInfo(), TabInfo())

    /**
     * Looked up on every access and asserted non-null, so it may only be used while rootView
     * exists, between view creation and destruction.
     */
    private val blockingOverlay: View
        get() = rootView!!.findViewById(R.id.blockingOverlay)!!

    private fun showBlockingOverlay(show: Boolean) {
        if (show) {
            blockingOverlay.setBackgroundColor(blockingOverlay.colorById(R.color.listview_shading))
            blockingOverlay.visibility = View.VISIBLE
        } else {
            blockingOverlay.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keys are KEY_SCROLL_POSITION plus the tab index, e.g. "scroll_0" for files; the
        // positions are only stored in TabInfo here and reach the adapters when configureTab later
        // builds them.
        if (savedInstanceState != null) {
            for ((i, tabInfo) in tabs.withIndex()) {
                val key: String = KEY_SCROLL_POSITION + i
                // Below Android 13 only the untyped getParcelable exists; from 13 on, the
                // class-checked overload is used.
                tabInfo.position = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    @Suppress("DEPRECATION")
                    savedInstanceState.getParcelable(key)
                } else {
                    savedInstanceState.getParcelable(key, RecyclerViewScrollPosition::class.java)
                }
            }
        }

        // Tapping the overlay asks the activity to cancel search if it implements
        // SearchableCancellation; otherwise the tap does nothing.
        blockingOverlay.setOnClickListener {
            (activity as? SearchableCancellation)?.onSearchCancelled()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches adapters and drops list and adapter references when the view hierarchy goes
        // away. Because configureTab checks for a null adapter, each tab is rebuilt when it is
        // selected again.
        for (it in tabs) {
            it.list?.apply {
                adapter = null
            }
            it.list = null
            it.adapter = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        for ((i, tabInfo) in tabs.withIndex()) {
            // Prefers the live list's current position; if the tab view or its list is absent, the
            // previously restored position is saved again so it survives repeated recreations.
            val pos = getTabView(tabItems[i].layoutId)?.findViewById<RecyclerView>(R.id.list)
                    ?.let { saveScrollPosition(it) } ?: tabInfo.position
            outState.putParcelable(KEY_SCROLL_POSITION + i, pos)
        }
    }

    override fun configureToolbar(host: NavigationHost) {
        super.configureDetailsToolbar(host)
        host.detailsToolbar.setTitle(R.string.chat_media)
    }

    override fun onTabChanged() {
        super.onTabChanged()
        // Builds the tab on first selection before reporting; any index other than TAB_FILES is
        // reported as links.
        configureTab(selectedTabIndex)
        if (selectedTabIndex == TAB_FILES) {
            Metrica.reportEvent(Metrica.Events.SHARED_FILES)
        } else {
            Metrica.reportEvent(Metrica.Events.SHARED_LINKS)
        }
    }

    private fun configureTab(index: Int) {
        val tabInfo: TabInfo = tabs[index]
        // The null-adapter check makes setup run once per view lifetime; if the tab view or list
        // is not found, nothing is stored, and the next tab change tries again.
        if (tabInfo.adapter == null) {
            getTabView(tabItems[index].layoutId)?.let { view ->
                val list = view.findViewById<RecyclerView>(R.id.list)
                list?.apply {
                    setHasFixedSize(true)
                    isNestedScrollingEnabled = false

                    layoutManager = context.let { context ->
                        LinearLayoutManager(context).apply {
                            setRecycleChildrenOnDetach(true)
                        }
                    }

                    itemAnimator = null

                    // Both adapters receive the same chat id, store kind, injected history and
                    // connectivity services, the page's empty and not-found views, and the
                    // restored scroll position; an unknown index leaves the adapter null.
                    tabInfo.adapter = when (index) {
                        TAB_FILES -> ChatFilesAdapter(requireActivity(),
                                chatId,
                                HistoryStore.CHAT,
                                Injekt.get<ServerHistory>(),
                                Injekt.get<LocalHistoryStorage>(),
                                Injekt.get<ConnectivityMonitor>(),
                                view.findViewById(R.id.no_content_stub),
                                view.findViewById(R.id.not_found),
                                tabInfo.position)
                        TAB_LINKS -> ChatLinksAdapter(requireActivity(),
                                chatId,
                                HistoryStore.CHAT,
                                Injekt.get<ServerHistory>(),
                                Injekt.get<LocalHistoryStorage>(),
                                Injekt.get<ConnectivityMonitor>(),
                                view.findViewById(R.id.no_content_stub),
                                view.findViewById(R.id.not_found),
                                tabInfo.position)
                        else -> {
                            null
                        }
                    }

                    adapter = tabInfo.adapter
                    adjustSystemInsets(bottom = true)
                    // The list is recorded so that onDestroyView can detach its adapter.
                    tabInfo.list = this
                }
            }
        }
    }

    /**
     * Resolves to the selected tab's adapter, or to null if that tab has not been built, in which
     * case search calls are not forwarded.
     */
    private val currentSearchable: Searchable?
        get(): Searchable? = tabs[selectedTabIndex].adapter as Searchable?

    override fun onSearchOpen() {
        // Search callbacks are ignored while the fragment is not attached to an activity.
        val activity = activity
        if (activity != null) {
            showTabs(false)
            showBlockingOverlay(true)
            currentSearchable?.onSearchOpen()
        }
    }

    override fun onSearchClose() {
        val activity = activity
        if (activity != null) {
            showTabs(true)
            showBlockingOverlay(false)
            currentSearchable?.onSearchClose()
        }
    }

    override fun onSearchQueryChange(query: String) {
        val activity = activity
        if (activity != null) {
            // The overlay stays over the list while the query is blank, e.g. after the user clears
            // the text, and is removed as soon as any non-whitespace character is typed.
            if (query.isBlank()) {
                showBlockingOverlay(true)
            } else {
                showBlockingOverlay(false)
            }
            currentSearchable?.onSearchQueryChange(query)
        }
    }

    /**
     * Per-tab state: list and adapter belong to one view hierarchy, while position outlives view
     * destruction.
     */
    private class TabInfo(var list: RecyclerView? = null,
                          var adapter: TabAdapter? = null,
                          var position: RecyclerViewScrollPosition? = null)

    companion object {

        val TAG: String = "ChatMediaFragment"

        private const val KEY_CHAT_ID = "chatId"
        private const val KEY_SCROLL_POSITION = "scroll_"

        private const val TAB_FILES = 0
        private const val TAB_LINKS = 1

        /**
         * Stores the chat id under KEY_CHAT_ID, which the chatId getter reads back.
         */
        fun newInstance(chatId: String) = ChatMediaFragment().withArguments(retainInstance = true) {
            putString(KEY_CHAT_ID, chatId)
        }
    }
}
