/*
 * Shows a two-tab picker, with a staff roster and a chat list, from which the user chooses a
 * target for forwarding or sharing, and reports the choice to the hosting activity through
 * Listener. Each tab's RecyclerView and adapter are built on first use when onTabChanged selects
 * that tab. onDestroyView drops them, so a new view builds them again. Scroll positions go into
 * the saved state and are restored in onViewCreated, then passed to each adapter when it is
 * created. Search calls go to the adapter of the selected tab, while an overlay shades the list
 * until a non-blank query is typed. When sharing, the choice passes through ConfirmDialog before
 * the Listener is called.
 */
package com.pelmebex.talker.pick

import android.app.Dialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.master.chats.ChatListAdapter
import com.pelmebex.talker.main.master.chats.ChatListItemViewModel
import com.pelmebex.talker.main.master.contacts.RosterAdapter
import ellevio.messenger.Message
import ellevio.messenger.VcardStorage
import ellevio.ui.Searchable
import ellevio.ui.SearchableCancellation
import ellevio.ui.elements.BaseTabbedFragment
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.colorById
import ellevio.utils.createThemedYesNo
import ellevio.utils.saveScrollPosition
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

/**
 * Tabbed fragment with a list of contacts and chats for forwarding.
 */
 class ForwardingFragment : BaseTabbedFragment(), Searchable {
    /**
     * Besides holding the adapter, a non-null value marks the chat tab as configured:
     * configureChatListTab returns early while it is set, and onDestroyView clears it.
     */
    private var chatListAdapter: ChatListAdapter? = null
    private var rosterAdapter: RosterAdapter? = null
    /**
     * Restored in onViewCreated and handed to the adapters at creation. onSaveInstanceState falls
     * back to these when the live list position cannot be read.
     */
    private var savedChatListScrollPosition: RecyclerViewScrollPosition? = null
    private var savedRosterScrollPosition: RecyclerViewScrollPosition? = null
    /**
     * Kept only so onDestroyView can detach the adapters from these lists.
     */
    private var chatList: RecyclerView? = null
    private var rosterList: RecyclerView? = null

    /**
     * Looked up again on each access. It throws if rootView is null, so it can only be used while
     * the fragment has a view.
     */
    private val blockingOverlay: View
        get() = rootView!!.findViewById(R.id.blockingOverlay)

    override val contentLayoutId: Int
        get() = R.layout.fragment_forwarding

    /**
     * The list order sets the tab indexes: 0 is the staff roster and 1 is the chat list, which
     * newInstance relies on.
     */
    override val tabItems: List<Tab> = listOf(
            Tab(R.string.contact_list_staff, R.layout.view_contact_list_staff),
            Tab(R.string.chat_list, R.layout.view_chat_list_forwarding)
        )

    private var vcards: VcardStorage = injekt.get()

    /**
     * Adds additional arguments to the fragment.
     * @param selectedTab zero-based index for the tab which should initially be visible
     */
    fun withArguments(usePrimaryColorTabs: Boolean, hasTabbarShadow: Boolean, isSharing: Boolean, allowChannels: Boolean, allowMedia: Boolean, selectedTab: Int): ForwardingFragment {
        // The base call runs first, and a new Bundle is made only when none exists, so values it
        // stored in arguments are kept alongside the ones added here.
        super.withArguments(usePrimaryColorTabs, hasTabbarShadow)
        if (arguments == null) {
            arguments = Bundle()
        }
        arguments!!.apply {
            putInt("opt1", selectedTab)
            putBoolean(ARG_IS_SHARING, isSharing)
            putBoolean(ARG_ALLOW_CHANNELS, allowChannels)
            putBoolean(ARG_ALLOW_MEDIA, allowMedia)
        }
        return this
    }

    private fun showBlockingOverlay(color: Int) {
        // The argument is a color resource id, resolved through the overlay view.
        blockingOverlay.setBackgroundColor(blockingOverlay.colorById(color))
        blockingOverlay.visibility = View.VISIBLE
    }

    private fun hideBlockingOverlay() {
        blockingOverlay.visibility = View.GONE
    }

    /**
     * Returns the current scroll position of the specified list, or null if the list
     * isn't available.
     *
     * @param inTab the ID of the layout containing the list
     * @param inList the ID of the list whose position should be returned
     */
    fun getScrollPosition(inTab: Int, inList: Int): RecyclerViewScrollPosition? {
        // Each lookup returns null early, so a missing tab or list yields null instead of
        // throwing.
        val tab: View? = getTabView(inTab) ?: return null
        val list: RecyclerView? = tab!!.findViewById(inList) ?: return null
        return list!!.saveScrollPosition()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The live position is preferred. If the roster list cannot be found, the previously
        // restored value is saved again, so a position survives repeated recreation while that tab
        // stays unbuilt.
        outState.putParcelable(KEY_SAVED_ROSTER_SCROLL, getScrollPosition(R.layout.view_contact_list_staff, R.id.rosterList) ?: savedRosterScrollPosition)
        outState.putParcelable(KEY_SAVED_CHATLIST_SCROLL, getScrollPosition(R.layout.view_chat_list_forwarding, R.id.chat_list) ?: savedChatListScrollPosition)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (savedInstanceState != null) {
            // The typed getParcelable overload exists only from API 33 (TIRAMISU), so older
            // devices use the untyped form.
            savedRosterScrollPosition = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                savedInstanceState.getParcelable(KEY_SAVED_ROSTER_SCROLL)
            else
                savedInstanceState.getParcelable(KEY_SAVED_ROSTER_SCROLL, RecyclerViewScrollPosition::class.java)


            savedChatListScrollPosition = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                savedInstanceState.getParcelable(KEY_SAVED_CHATLIST_SCROLL)
            else
                savedInstanceState.getParcelable(KEY_SAVED_CHATLIST_SCROLL, RecyclerViewScrollPosition::class.java)
        }

        // Tapping the shading cancels the search, but only if the context implements
        // SearchableCancellation; otherwise the tap does nothing.
        blockingOverlay.setOnClickListener { (context as? SearchableCancellation)?.onSearchCancelled() }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Detaching the adapters and nulling both references lets the configure methods pass their
        // null guards and build fresh adapters for the next view.
        rosterList?.let { it.adapter = null }
        chatList?.let { it.adapter = null }
        rosterAdapter = null
        chatListAdapter = null
    }

    override fun configureToolbar(host: NavigationHost) {
        // Uses the base details-toolbar setup, then sets the title to share or forward from the
        // stored flag.
        super.configureDetailsToolbar(host)

        if (arguments == null) {
            arguments = Bundle()
        }
        arguments!!.apply {

            val isSharing = getBoolean(ARG_IS_SHARING)
            host.detailsToolbar.setTitle(if (isSharing) R.string.action_share else R.string.action_forward)
        }
    }

    override fun onTabChanged() {
        super.onTabChanged()

        // Tabs are configured lazily on selection, and any other layout id is ignored.
        when (selectedTabItem.layoutId) {
            R.layout.view_contact_list_staff -> configureStaffTab()
            R.layout.view_chat_list_forwarding -> configureChatListTab()
        }
    }

    /**
     * Handles the user's selection of a target.
     */
    private fun onTargetSelected(account: String) {
        if (arguments == null) {
            arguments = Bundle()
        }
        // A flag that was never stored reads as false through getBoolean's default.
        val isSharing = arguments!!.getBoolean(ARG_IS_SHARING)

        if (arguments == null) {
            arguments = Bundle()
        }
        val allowMedia = arguments!!.getBoolean(ARG_ALLOW_MEDIA)

        // Only sharing asks for confirmation. Forwarding reports the target straight away with
        // asMedia false.
        if (isSharing) {
            // The dialog shows the display name found in the vcard storage for this id.
            val dialog = ConfirmDialog.newInstance(account, vcards.vcard(account).displayName.toString(), isSharing, allowMedia)
            dialog.show(parentFragmentManager, "confirmFragment")
        } else {
            (activity as? Listener)?.onForwardingSelected(account, false)
        }
    }

    private fun configureStaffTab() {
        // Runs once per view lifetime, because the adapter stays set until onDestroyView.
        if (rosterAdapter != null) return

        val tab = getTabView(R.layout.view_contact_list_staff) ?: return
        // If the list is missing, rosterAdapter stays null and setup is tried again on the next
        // tab change.
        tab.findViewById<RecyclerView>(R.id.rosterList)
            ?.apply {
                val listener = object : RosterAdapter.Listener {
                    override fun onListItemClick(item: RosterAdapter.RosterContactViewModel?, rowView: View?) {
                        // A click without an item is ignored.
                        item?.let {
                            onTargetSelected(it.account)
                        }
                    }
                }
                setHasFixedSize(true)
                isNestedScrollingEnabled = false

                layoutManager = LinearLayoutManager(context).apply {
                    // With this set, child views go back to the recycled pool when the
                    // RecyclerView is detached from its window.
                    recycleChildrenOnDetach = true
                }
                itemAnimator = null
                // The position restored in onViewCreated is handed to the adapter here. The
                // adapter also receives this tab's no-content and not-found views.
                rosterAdapter = RosterAdapter(context!!,
                        listener,
                        tab.findViewById(R.id.no_content_stub),
                        tab.findViewById(R.id.not_found),
                        canChatOnly = true,
                        savedScrollPosition = savedRosterScrollPosition).also {
                    adapter = it
                }
                adjustSystemInsets(bottom = true)
                // Stored only so onDestroyView can detach the adapter.
                rosterList = this
            }
    }

    private fun configureChatListTab() {
        // Same once-per-view guard as the staff tab.
        if (chatListAdapter != null) return

        getTabView(R.layout.view_chat_list_forwarding)
            ?.findViewById<RecyclerView>(R.id.chat_list)
            ?.apply {
                val listener = object : ChatListAdapter.Listener {
                    // The chat id is used as the target account, so the sharing dialog looks up
                    // its display name by chat id.
                    override fun onListItemClick(item: ChatListItemViewModel, rowView: View?) {
                        onTargetSelected(item.chatId)
                    }

                    // Long clicks answer true without taking any action.
                    override fun onListItemLongClick(item: ChatListItemViewModel, rowView: View?) = true
                    override fun onListContentChanged(list: ChatListAdapter) { }
                    override fun onListFoundItemClick(item: Message, rowView: View?) { }
                    override fun onListItemsCountChanged(itemsCount: Int) {
                        // The adapter is assigned only after the ChatListAdapter constructor returns, so a
                        // count reported before then is ignored.
                        val adapter = chatListAdapter ?: return
                        // For example, a count of 0 with no query shows the no-content stub and
                        // hides not-found. A count of 0 with query "ab" shows not-found and hides
                        // the stub. A count of 5 hides both.
                        val visibility = if (itemsCount == 0) View.VISIBLE else View.GONE
                        val tab = getTabView(R.layout.view_chat_list_forwarding)!!
                        val contentPlaceholder = tab.findViewById<View>(R.id.no_content_stub)!!
                        val notFoundView = tab.findViewById<View>(R.id.not_found)!!
                        if (adapter.searchQuery.isNullOrBlank()) {
                            notFoundView.visibility = View.GONE
                            contentPlaceholder.visibility = visibility
                        } else {
                            notFoundView.visibility = visibility
                            contentPlaceholder.visibility = View.GONE
                        }
                    }
                }
                if (arguments == null) {
                    arguments = Bundle()
                }
                // Of the Configuration values, only allowChannels comes from the arguments; the
                // rest are fixed.
                val allowChannels = arguments!!.getBoolean(ARG_ALLOW_CHANNELS)
                chatListAdapter = ChatListAdapter(
                        requireContext(),
                        listener,
                        ChatListAdapter.Configuration(
                                null,
                                true,
                                allowChannels,
                                false,
                                false,
                                false
                        ),
                        savedScrollPosition = savedChatListScrollPosition)

                // The fragment's context is used, because inside apply, context would refer to the
                // RecyclerView's context.
                layoutManager = LinearLayoutManager(this@ForwardingFragment.context).apply {
                    recycleChildrenOnDetach = true
                }
                itemAnimator = null
                // Set after the layout manager and item animator are in place.
                adapter = chatListAdapter
                adjustSystemInsets(bottom = true)
                chatList = this
            }
    }

    /**
     * Picks the adapter that matches the visible tab. It is null while that adapter has not been
     * built, so search calls are then skipped.
     */
    private val currentSearchable: Searchable? get() = when (selectedTabItem.layoutId) {
        R.layout.view_chat_list_forwarding -> chatListAdapter as Searchable?
        R.layout.view_contact_list_staff -> rosterAdapter as Searchable?
        else -> null
    }

    override fun onSearchOpen() {
        // Search callbacks can arrive while the fragment is detached, and these are ignored.
        if (activity == null) return

        // Tabs are hidden during search and the list is shaded until a query is typed.
        showTabs(false)
        showBlockingOverlay(R.color.listview_shading)
        currentSearchable?.onSearchOpen()
    }

    override fun onSearchClose() {
        if (activity == null) return

        showTabs(true)
        hideBlockingOverlay()
        currentSearchable?.onSearchClose()
    }

    override fun onSearchQueryChange(query: String) {
        if (activity == null) return

        // Clearing the query brings the shading back. For example, typing "a" hides the overlay,
        // and deleting it shows the overlay again.
        if (query.isBlank())
            showBlockingOverlay(R.color.listview_shading)
        else
            hideBlockingOverlay()
        currentSearchable?.onSearchQueryChange(query)
    }

    /**
     * Interface for activities that wish to be notified when the fragment has forwarding selections.
     */
    interface Listener {
        /**
         * asMedia is true from the dialog's positive button, and false from its file button and
         * from direct forwarding.
         */
        fun onForwardingSelected(account: String, asMedia: Boolean)
    }

    /**
     * Confirmation dialog for forwarding.
     */
    class ConfirmDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .apply {
            if (arguments == null) {
                arguments = Bundle()
            }
            arguments!!.apply {
                // A missing account reads as an empty string.
                val account = getString(ARG_ACCOUNT, "")
                var is_share = getBoolean(ARG_IS_SHARE)
                var allow_media = getBoolean(ARG_ALLOW_MEDIA)
                // The chosen text is formatted with the stored display name.
                setMessage(getString(if (is_share) (R.string.sharing_confirm) else (R.string.forwarding_confirm), getString(ARG_NAME)))
                // When media is allowed, the dialog has three buttons: send as media, send as
                // file, and cancel. Otherwise it has only send and cancel.
                if(allow_media) {
                    setPositiveButton(if (is_share) R.string.action_share else R.string.action_send) { d: DialogInterface, _: Int ->
                        d.dismiss()
                        (activity as? Listener)?.onForwardingSelected(account!!, true)
                    }
                    setNegativeButton(if (is_share) R.string.action_share_file else R.string.action_send_file) { d: DialogInterface, _: Int ->
                        d.dismiss()
                        (activity as? Listener)?.onForwardingSelected(account!!, false)
                    }
                    setNeutralButton(R.string.btn_cancel) { d: DialogInterface, _: Int -> d.dismiss() }
                } else {
                    setPositiveButton(if (is_share) R.string.action_share else R.string.action_send) { d: DialogInterface, _: Int ->
                        d.dismiss()
                        (activity as? Listener)?.onForwardingSelected(account!!, true)
                    }
                    setNegativeButton(R.string.btn_cancel) { d: DialogInterface, _: Int -> d.dismiss() }
                }
            }
        }
        .createThemedYesNo()

        companion object {
            // These keys are private to the dialog and are separate from the fragment's own
            // argument keys.
            private const val ARG_ACCOUNT = "arg1"
            private const val ARG_NAME = "arg2"
            private const val ARG_IS_SHARE = "arg3"
            private const val ARG_ALLOW_MEDIA = "arg4"

            /**
             * Creates a new instance of the dialog.
             */
            fun newInstance(account: String, name: String, isSharing: Boolean, allowMedia: Boolean) = ConfirmDialog().apply {
                arguments = Bundle().apply {
                    putString(ARG_ACCOUNT, account)
                    putString(ARG_NAME, name)
                    putBoolean(ARG_IS_SHARE, isSharing)
                    putBoolean(ARG_ALLOW_MEDIA, allowMedia)
                }
            }
        }
    }

    companion object {
        /**
         * These keys are used for the saved-instance-state bundle, not for the arguments.
         */
        const val KEY_SAVED_ROSTER_SCROLL = "rosterScroll"
        const val KEY_SAVED_CHATLIST_SCROLL = "chatsScroll"

        private const val ARG_IS_SHARING = "arg10"
        private const val ARG_ALLOW_CHANNELS = "arg11"
        private const val ARG_ALLOW_MEDIA = "arg12"

        /**
         * Creates a new instance of the fragment.
         */
        fun newInstance(usePrimaryColorTabs: Boolean, hasTabbarShadow: Boolean, isSharing: Boolean, allowChannels: Boolean, allowMedia: Boolean) = ForwardingFragment()
            .withArguments(usePrimaryColorTabs, hasTabbarShadow, isSharing, allowChannels, allowMedia, 1) // start with the chat tab
    }
}
