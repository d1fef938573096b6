/*
 * Shows the chat list as six filter tabs (all, unread, pinned, roster, groups, channels), each
 * served by a ChatList holder that binds a ChatListAdapter to that tab's RecyclerView. The
 * fragment's selectedChat and selectedMsg setters push selection into every live adapter, while
 * search is routed only to the ANY tab's adapter. A tab switch attaches its list lazily, onPause
 * stores scroll positions that a later attach hands to a new adapter, and onDestroyView detaches
 * all. Deletion goes through a confirmation dialog whose pending chat id survives recreation, and
 * tapping the toolbar title opens PickFilterDialog, which starts MainActivity with the chosen
 * filter.
 */
package com.pelmebex.talker.main.master.chats

import android.app.Dialog
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cocosw.bottomsheet.BottomSheet
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.ChatlistTypeDialogBinding
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.MasterDetailsActivity
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.NavigationItem
import com.pelmebex.talker.main.details.EmptyFragment
import com.pelmebex.talker.main.master.chats.ChatListAdapter.ChatListType

import ellevio.messenger.Chat
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.Message
import ellevio.singletons.Metrica
import ellevio.ui.Searchable
import ellevio.ui.SearchableCancellation
import ellevio.ui.elements.BaseTabbedFragment
import ellevio.ui.elements.BaseTabbedFragment.Tab
import ellevio.ui.elements.Toolbar
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.appendImageSpan
import ellevio.utils.createThemedYesNo
import ellevio.utils.saveScrollPosition
import ellevio.utils.setOnClickOnceListener_lastClicked
import ellevio.utils.setOnClickOnceListener_lastView
import ellevio.utils.showWhenResumed
import ellevio.utils.ONCE_CLICK_TIMEOUT

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ChatListFragment : BaseTabbedFragment(), Searchable {

    /**
     * Looked up once in onViewCreated; loadingIndicator is shared by all tabs, so whichever
     * adapter last reported its item count decides its visibility.
     */
    private var loadingIndicator: View? = null
    private var fab: FloatingActionButton? = null
    private var blockingOverlay: View? = null

    /**
     * Both dialogs are dismissed and cleared in onSaveInstanceState; the delete dialog is rebuilt
     * from deletingAccount after recreation.
     */
    private var deleteDialog: AlertDialog? = null
    /**
     * Chat id waiting for delete confirmation; written by deleteChat, cleared by the dialog's
     * dismiss listener and saved under STATE_DELETING_ACCOUNT.
     */
    private var deletingAccount: String? = null
    private var sheetDialog: BottomSheet? = null
    private var currentSearchQuery: String? = null
    /**
     * Starts at -1, meaning no target yet; the delayed runnable in onSearchOpen reads this at run
     * time, so a later close or typed query overrides it.
     */
    private var blockingOverlayTargetVisibility = -1

    /**
     * Adapters that do not exist yet skip this; attach copies the current value into any adapter
     * it builds.
     */
    var selectedChat: String? = null
        set(value) {
            field = value
            tabLists.values.forEach { it.adapter?.selectedChat = value }
        }
    var selectedMsg: Long? = null
        set(value) {
            field = value
            tabLists.values.forEach { it.adapter?.selectedMsg = value }
        }

    private val chatting: Chatting = Injekt.get()
    private val chats: ChatStorage = Injekt.get()
    /**
     * The order here fixes tab indices 0..5, which configureToolbar and selectTab hard-code, so
     * both must change with it.
     */
    override val tabItems: List<Tab> = listOf(
        Tab(ChatListType.ANY.textResId, R.layout.view_chat_list_tab),
        Tab(ChatListType.UNREAD.textResId, R.layout.view_chat_list_tab),
        Tab(ChatListType.PINNED.textResId, R.layout.view_chat_list_tab),
        Tab(ChatListType.ROSTER.textResId, R.layout.view_chat_list_tab),
        Tab(ChatListType.GROUPS.textResId, R.layout.view_chat_list_tab),
        Tab(ChatListType.CHANNELS.textResId, R.layout.view_chat_list_tab)
    )
    /**
     * One holder per tab type, created with the fragment and kept across view recreation; FORWARD
     * has no entry of its own.
     */
    private val tabLists: Map<ChatListType, ChatList> = mapOf(
        ChatListType.ANY to ChatList(ChatListType.ANY),
        ChatListType.UNREAD to ChatList(ChatListType.UNREAD),
        ChatListType.PINNED to ChatList(ChatListType.PINNED),
        ChatListType.ROSTER to ChatList(ChatListType.ROSTER),
        ChatListType.GROUPS to ChatList(ChatListType.GROUPS),
        ChatListType.CHANNELS to ChatList(ChatListType.CHANNELS)
    )

    override val contentLayoutId: Int
        get() = R.layout.fragment_chat_list

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (savedInstanceState != null) {
            deletingAccount = savedInstanceState.getString(STATE_DELETING_ACCOUNT)
        }

        // The asserts require fragment_chat_list to contain fab, blocking_overlay and
        // loading_indicator.
        fab = rootView!!.findViewById<FloatingActionButton>(R.id.fab)!!
        blockingOverlay = rootView!!.findViewById<View>(R.id.blocking_overlay)!!
        // Tapping the overlay while search is open and empty cancels the search through the host
        // context.
        blockingOverlay?.setOnClickListener {
            (context as? SearchableCancellation)?.onSearchCancelled()
        }
        loadingIndicator = rootView!!.findViewById<View>(R.id.loading_indicator)!!
        fab!!.setOnClickListener {
            (activity as? Delegate)?.showChatCreationDialog()
        }

        // deleteChat sets deletingAccount again, so the restored id stays pending until the new
        // dialog is dismissed.
        deletingAccount?.also(::deleteChat)
    }

    override fun onDestroyView() {
        // Dropping every adapter here means the next attach builds new ones, fed with the scroll
        // positions saved in onPause.
        tabLists.values.forEach { it.detach() }
        super.onDestroyView()
    }

    override fun onPause() {
        tabLists.values.forEach { it.saveState() }
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved before the dialog is dismissed below, because its dismiss listener clears
        // deletingAccount.
        outState.putString(STATE_DELETING_ACCOUNT, deletingAccount)

        sheetDialog?.dismiss()
        sheetDialog = null
        deleteDialog?.dismiss()
        deleteDialog = null
    }

    override fun configureToolbar(host: NavigationHost) {
        // With an empty details pane the main toolbar setup runs; otherwise only the options menu
        // is rebuilt.
        if (host.detailsFragment is EmptyFragment) {
            super.configureMainToolbar(host)
        } else {
            host.activity.invalidateOptionsMenu()
        }
        ViewCompat.setElevation(host.mainToolbar, host.toolbarElevation)

        updateTitle(host.mainToolbar)
        host.mainToolbar.setOnClickListener {
            // Maps the tab index to its filter type, e.g. index 4 gives GROUPS; any other index
            // ignores the tap.
            when (selectedTabIndex) {
                0 -> ChatListType.ANY
                1 -> ChatListType.UNREAD
                2 -> ChatListType.PINNED
                3 -> ChatListType.ROSTER
                4 -> ChatListType.GROUPS
                5 -> ChatListType.CHANNELS
                else -> return@setOnClickListener
            }.also {
                val dialog = PickFilterDialog.new_(it)
                val hostActivity = host.activity
                // Passes the activity's lifecycle and fragment manager, with the dialog class name
                // as the tag.
                dialog.showWhenResumed(
                    hostActivity.lifecycle,
                    hostActivity.supportFragmentManager,
                    dialog.javaClass.name
                )
            }
        }
    }

    private fun updateTitle(mainToolbar: Toolbar) {
        // Builds "<tab name> " followed by a baseline-aligned drop-down arrow image, marking the
        // title as the way to open the filter picker.
        SpannableStringBuilder(mainToolbar.context.getString(selectedTabItem.nameId))
            .append(" ")
            .appendImageSpan(
                ImageSpan(
                    mainToolbar.context,
                    R.drawable.drop_down_arrow,
                    ImageSpan.ALIGN_BASELINE
                )
            ).also {
                mainToolbar.title = it
            }
    }

    fun selectTab(selected: ChatListType) {
        // FORWARD shares the ANY tab, so both give index 0; types without a tab return without
        // changing anything.
        when (selected) {
            ChatListType.ANY, ChatListType.FORWARD -> 0
            ChatListType.UNREAD -> 1
            ChatListType.PINNED -> 2
            ChatListType.ROSTER -> 3
            ChatListType.GROUPS -> 4
            ChatListType.CHANNELS -> 5
            else -> return
        }.also {
            selectTab(it, true)
        }
    }

    //region Search Implementation
    override fun onSearchOpen() {
        // Search results are shown only in the ANY tab, so the user is moved there first.
        if (currentChatList.type != ChatListType.ANY) {
            selectTab(ChatListType.ANY)
        }

        tabLists[ChatListType.ANY]?.adapter?.onSearchOpen()

        // An empty string means search is open with no query, while null means search is closed;
        // onTabChanged and the adapter listener rely on this difference.
        currentSearchQuery = ""
        blockingOverlayTargetVisibility = View.VISIBLE
        // The overlay appears after 100 ms, using the target read at that moment; if onSearchClose
        // or a non-blank query comes first, the target is GONE and the overlay stays hidden.
        blockingOverlay?.postDelayed({
            blockingOverlay?.visibility = blockingOverlayTargetVisibility
        }, 100)
        fab?.hide()
    }

    override fun onSearchClose() {
        currentSearchQuery = null
        blockingOverlayTargetVisibility = View.GONE
        blockingOverlay?.visibility = View.GONE
        fab?.show()

        tabLists[ChatListType.ANY]?.adapter?.onSearchClose()
    }

    override fun onSearchQueryChange(query: String) {
        currentSearchQuery = query

        // A blank query keeps the overlay up, while typed text removes it so results show: "  "
        // gives VISIBLE, "ab" gives GONE; the view is only touched when the target changes.
        val targetBlockingOverlayVisibility = if (query.isBlank()) View.VISIBLE else View.GONE
        if (targetBlockingOverlayVisibility != blockingOverlayTargetVisibility) {
            blockingOverlayTargetVisibility = targetBlockingOverlayVisibility
            blockingOverlay?.visibility = targetBlockingOverlayVisibility
        }

        tabLists[ChatListType.ANY]?.adapter?.onSearchQueryChange(query)
    }
    //endregion

    fun deleteChat(chatId: String) {
        // Unknown chat ids and a detached fragment are ignored; channels get their own
        // confirmation text.
        val chat = chats.get(chatId) ?: return
        val ctx = context ?: return

        @StringRes val textId = when (chat.type) {
            ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> R.string.channel_delete_confirm
            else -> R.string.chat_list_delete_confirm
        }
        // Set before the dialog is built so a state save during the dialog can restore it.
        deletingAccount = chatId
        deleteDialog = AlertDialog.Builder(ctx)
            .setMessage(textId)
            .setNegativeButton(R.string.btn_cancel) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .setPositiveButton(R.string.btn_delete) { dialogInterface, _ ->
                deletingAccount?.also {
                    // Reads deletingAccount at click time rather than the chatId parameter.
                    chatting.removeChat(it)
                }
                dialogInterface.dismiss()
            }
            .setOnDismissListener {
                // Runs on every dismiss, whether cancelled, confirmed or dismissed by
                // onSaveInstanceState.
                deletingAccount = null
            }
            .createThemedYesNo()
            .also {
                it?.show()
            }
    }

    //region ChatList and Tab management
    private val currentChatList: ChatList
        get() = ChatListType.values().find {
            // Finds the first type whose text resource matches the selected tab's name; with no
            // match ANY is used, and since ANY is always in tabLists the !! holds.
            it.textResId == selectedTabItem.nameId
        }.let {
            tabLists[it ?: ChatListType.ANY]
        }!!

    override fun onTabChanged() {
        super.onTabChanged()

        // Binds the new tab's list right away; title and search handling below are posted to run
        // later on the main thread.
        currentChatList.attach()

        tabLayout.post {
            (activity as? MasterDetailsActivity)?.also {
                // Without a MasterDetailsActivity host the rest of the posted block is skipped.
                updateTitle(it.mainToolbar)
            } ?: return@post

            // Coming back to ANY reapplies the open query, and any other tab cancels search.
            if (currentChatList.type == ChatListType.ANY) {
                currentSearchQuery?.also(::onSearchQueryChange)
            } else {
                (context as? SearchableCancellation)?.onSearchCancelled()
            }
        }
    }

    /**
     * Binds one tab's views and adapter; the adapter and scroll position outlive the views between
     * detach and attach.
     */
    inner class ChatList(val type: ChatListType) {
        var noItemsStub: View? = null
        var notFoundStub: View? = null
        var recyclerView: RecyclerView? = null
        var adapter: ChatListAdapter? = null
            private set
        private var savedScrollPosition: RecyclerViewScrollPosition? = null

        fun attach() {
            // Returns early when the tab view or its chat_list is not present yet.
            val tabView = getTabViewByNameId(type.textResId) ?: return
            val list = tabView.findViewById<RecyclerView>(R.id.chat_list) ?: return
            noItemsStub = tabView.findViewById(R.id.no_content_stub)
            notFoundStub = tabView.findViewById(R.id.not_found)
            val ctx = requireContext()
            recyclerView = list

            val adapterListener = object : ChatListAdapter.Listener {
                // Handles three states: search closed (query null), a non-blank query, and search
                // open but blank. Example, with search closed and 0 items: before storage is
                // initialized the loading indicator shows and the empty stub is hidden; once
                // initialized the stub shows instead.
                override fun onListItemsCountChanged(itemsCount: Int) {
                    adapter?.also {
                        val isInitialized = chats.getInitialized()

                        if (it.searchQuery == null) {
                            notFoundStub?.visibility = View.GONE
                            noItemsStub?.visibility = when (itemsCount) {
                                0 -> if (isInitialized) View.VISIBLE else View.GONE
                                else -> View.GONE
                            }
                            loadingIndicator?.visibility =
                                if (itemsCount == 0 && !isInitialized) View.VISIBLE else View.GONE
                        } else if (!it.searchQuery.isNullOrBlank()) {
                            // While a real query runs, only "not found" matters; the loading
                            // indicator is left as it was.
                            notFoundStub?.visibility = if (itemsCount == 0) View.VISIBLE else View.GONE
                            noItemsStub?.visibility = View.GONE
                        } else {
                            noItemsStub?.visibility = when (itemsCount) {
                                0 -> View.VISIBLE
                                else -> View.GONE
                            }
                            notFoundStub?.visibility = View.GONE
                            loadingIndicator?.visibility =
                                if (itemsCount == 0 && !isInitialized) View.VISIBLE else View.GONE
                        }
                    }
                }

                override fun onListItemClick(item: ChatListItemViewModel, view: View?) {
                    (activity as? Delegate)?.openChat(item.chatId, null)
                }

                override fun onListItemLongClick(item: ChatListItemViewModel, view: View?): Boolean {
                    // The long press counts as handled even when there is no host activity.
                    val hostActivity = activity ?: return true

                    // Chats missing from storage get neither pin nor delete.
                    val chat: Chat? = chats.get(item.chatId)
                    sheetDialog = BottomSheet.Builder(hostActivity, R.style.BottomSheet_StyleDialog)
                        .title(item.displayName.toString())
                        .sheet(R.menu.menu_chat_list)
                        .listener { _, i ->
                            when (i) {
                                R.id.item_pin -> {
                                    chatting.pinChat(item.chatId, true)
                                    // Only pinning is reported to Metrica; unpinning is not.
                                    Metrica.reportEvent(Metrica.Events.CHAT_PINNED)
                                }
                                R.id.item_unpin -> {
                                    chatting.pinChat(item.chatId, false)
                                }
                                R.id.item_delete -> {
                                    // Goes through the same confirmation dialog as the other
                                    // delete paths.
                                    deleteChat(item.chatId)
                                }
                            }
                        }
                        .build()
                    sheetDialog?.also { sheet ->
                        sheet.menu.apply {
                            // Pin is offered only for a stored chat that is neither pinned nor
                            // flagged isEmptyNotPinned.
                            findItem(R.id.item_pin).isVisible =
                                chat != null && !item.pinned && !item.isEmptyNotPinned
                            findItem(R.id.item_unpin).isVisible = item.pinned
                            // For channels, delete is hidden when storage marks the user as the
                            // last admin.
                            findItem(R.id.item_delete).isVisible = chat != null && when (item.type) {
                                ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL ->
                                    chats.get(item.chatId)?.meIsLastAdmin != true
                                else -> true
                            }
                        }
                        // Nothing to offer: drop the sheet instead of showing it empty
                        if (!sheet.menu.findItem(R.id.item_pin).isVisible &&
                            !sheet.menu.findItem(R.id.item_unpin).isVisible &&
                            !sheet.menu.findItem(R.id.item_delete).isVisible
                        ) {
                            // Cleared without show, so onSaveInstanceState has nothing to dismiss.
                            sheetDialog = null
                        } else {
                            sheet.show()
                        }
                    }
                    return true
                }

                override fun onListFoundItemClick(item: Message, view: View?) {
                    // Focus moves to the list before the chat opens at the found message's sid.
                    recyclerView?.requestFocus()
                    (activity as? Delegate)?.openChat(item.chatId, item.sid)
                }

                override fun onListContentChanged(list: ChatListAdapter) {
                }
            }

            // An adapter kept from an earlier attach is reused; a new one gets the saved scroll
            // position and the fragment's current selection.
            adapter = adapter ?: ChatListAdapter(
                ctx, adapterListener,
                ChatListAdapter.Configuration(type.folder.id, false, true, true, true, true),
                savedScrollPosition
            ).apply {
                selectedChat = this@ChatListFragment.selectedChat
                selectedMsg = this@ChatListFragment.selectedMsg
            }
            list.apply {
                // The layout manager and adapter are set only when this RecyclerView has none yet,
                // so later attaches to the same view change nothing here.
                if (layoutManager == null) {
                    layoutManager = LinearLayoutManager(ctx).apply {
                        // Views are returned to the recycled pool when the RecyclerView is
                        // detached from its window.
                        recycleChildrenOnDetach = true
                    }
                    // Removing the item animator turns off change animations for list updates.
                    itemAnimator = null
                    adapter = this@ChatList.adapter
                }
            }
        }

        fun detach() {
            // Unbinds the adapter from the view so the view can be released with the tab.
            recyclerView?.adapter = null
            recyclerView = null
            adapter = null
        }

        fun saveState() {
            // Only a list that is still attached is recorded.
            recyclerView?.also {
                savedScrollPosition = it.saveScrollPosition()
            }
        }
    }
    //endregion

    class PickFilterDialog : BottomSheetDialogFragment() {

        override fun getTheme() = R.style.AppLongBottomSheet

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)
            val contentView = ChatlistTypeDialogBinding.inflate(layoutInflater)

            // Same guard on each row: it shares the global lastView and lastClicked with the
            // setOnClickOnceListener helpers, so a second tap on the same view within
            // ONCE_CLICK_TIMEOUT is dropped, while a tap on another view passes at once.
            contentView.all.setOnClickListener { view ->
                val identityHashCode = System.identityHashCode(view)
                if (setOnClickOnceListener_lastView == identityHashCode &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
                ) {
                    return@setOnClickListener
                }
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                onClick(ChatListType.ANY)
            }
            contentView.unread.setOnClickListener { view ->
                val identityHashCode = System.identityHashCode(view)
                if (setOnClickOnceListener_lastView == identityHashCode &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
                ) {
                    return@setOnClickListener
                }
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                onClick(ChatListType.UNREAD)
            }
            contentView.pinned.setOnClickListener { view ->
                val identityHashCode = System.identityHashCode(view)
                if (setOnClickOnceListener_lastView == identityHashCode &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
                ) {
                    return@setOnClickListener
                }
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                onClick(ChatListType.PINNED)
            }
            contentView.roster.setOnClickListener { view ->
                val identityHashCode = System.identityHashCode(view)
                if (setOnClickOnceListener_lastView == identityHashCode &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
                ) {
                    return@setOnClickListener
                }
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                onClick(ChatListType.ROSTER)
            }
            contentView.groups.setOnClickListener { view ->
                val identityHashCode = System.identityHashCode(view)
                if (setOnClickOnceListener_lastView == identityHashCode &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
                ) {
                    return@setOnClickListener
                }
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                onClick(ChatListType.GROUPS)
            }
            contentView.channels.setOnClickListener { view ->
                val identityHashCode = System.identityHashCode(view)
                if (setOnClickOnceListener_lastView == identityHashCode &&
                    SystemClock.elapsedRealtime() - setOnClickOnceListener_lastClicked < ONCE_CLICK_TIMEOUT
                ) {
                    return@setOnClickListener
                }
                setOnClickOnceListener_lastView = identityHashCode
                setOnClickOnceListener_lastClicked = SystemClock.elapsedRealtime()
                onClick(ChatListType.CHANNELS)
            }

            // getInt returns 0 for a missing key, so this is null only when no arguments were set
            // at all.
            val selected: Int? = arguments?.getInt(ARG_SELECTED)
            ChatListType.values().forEach { type ->
                if (selected == null || type.textResId != selected) {
                    return@forEach
                }
                val typeView: LinearLayout = when (type) {
                    ChatListType.ANY, ChatListType.FORWARD -> contentView.all
                    ChatListType.UNREAD -> contentView.unread
                    ChatListType.PINNED -> contentView.pinned
                    ChatListType.ROSTER -> contentView.roster
                    ChatListType.GROUPS -> contentView.groups
                    ChatListType.CHANNELS -> contentView.channels
                }
                // Highlights the chosen row by giving its TextViews the accent colour and showing
                // its ImageViews.
                typeView.children.forEach { view ->
                    if (view is TextView) {
                        view.setTextColor(ContextCompat.getColor(view.context, R.color.accent))
                    } else if (view is ImageView) {
                        view.visibility = View.VISIBLE
                    }
                }
            }

            dialog.apply {
                setContentView(contentView.root)
                setOnShowListener {
                    // Clear the background of the enclosing bottom sheet container
                    var parent: ViewParent? = contentView.root.parent
                    // Walks up the parents until it reaches design_bottom_sheet; if none matches,
                    // parent ends null and the cast below does nothing.
                    while (parent != null) {
                        if ((parent as? View)?.id == R.id.design_bottom_sheet) {
                            break
                        }
                        parent = parent.parent
                    }
                    (parent as? FrameLayout)?.background = null
                }
            }

            return dialog
        }

        private fun onClick(selected: ChatListType) {
            // Opens the chats screen with the picked filter's text resource id, then closes the
            // sheet.
            startActivity(
                MainActivity.intent(requireContext(), NavigationItem.NAVIGATION_CHATS, selected.textResId)
            )
            dismiss()
        }

        companion object {
            private const val ARG_SELECTED = "arg1"

            fun new_(selected: ChatListType): PickFilterDialog {
                return PickFilterDialog().apply {
                    arguments = Bundle().also {
                        // The filter is stored as its text resource id, which onCreateDialog
                        // matches against each ChatListType.
                        it.putInt(ARG_SELECTED, selected.textResId)
                    }
                }
            }
        }
    }

    /**
     * Implemented by the host activity; an activity without it makes the FAB and item clicks do
     * nothing.
     */
    interface Delegate {
        fun openChat(account: String, anchorMsg: Long?)

        fun showChatCreationDialog()
    }

    companion object {
        private const val STATE_DELETING_ACCOUNT = "s1"

        fun newInstance(selectedTab: Int): ChatListFragment {
            val fragment = ChatListFragment()
            // Makes sure a bundle exists before the selected tab index is stored under "opt1".
            fragment.withArguments(true, true)
            if (fragment.arguments == null) {
                fragment.arguments = Bundle()
            }
            fragment.arguments!!.putInt("opt1", selectedTab)
            return fragment
        }
    }
}
