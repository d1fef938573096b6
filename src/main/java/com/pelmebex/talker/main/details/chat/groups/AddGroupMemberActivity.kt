/*
 * Shows the contact roster, minus accounts already in the chat, so the user can pick one contact
 * to invite into a group or channel. Tapping a contact opens ConfirmDialog. Confirming calls
 * onConfirmed, which starts the invite through Chatting and switches to a waiting state that hides
 * search and shows a blocking overlay. While started, the activity listens to ChatStorage and
 * re-runs checkMemberAdded on each change and on resume. It finishes once the invitee shows up in
 * the members, or the chat is gone, or the user may no longer add people. The pending account,
 * operation id, search query and scroll position are saved, so a recreated screen resumes waiting.
 */
package com.pelmebex.talker.main.details.chat.groups

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.contacts.RosterAdapter

import ellevio.messenger.Chat
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.ui.SearchableCancellation
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.ui.helpers.setItemsVisibility
import ellevio.ui.helpers.StatusStyle
import ellevio.utils.configureBackNavigation
import ellevio.utils.createThemedYesNo
import ellevio.utils.isInternetAvailable
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.saveScrollPosition
import ellevio.utils.showToast

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * ConfirmDialog reaches this activity by casting its host to ConfirmDialogListener, so that
 * interface is the dialog's only way back.
 */
class AddGroupMemberActivity : AppCompatActivity(), SearchableCancellation, ConfirmDialogListener {

    companion object {
        /**
         * Intent extra for the target chat; the chatId getter throws IllegalStateException when it
         * is absent.
         */
        const val ARG_CHAT_ID = "arg1"

        /**
         * Bundle keys written in onSaveInstanceState and read back in onCreate.
         */
        const val STATE_SEARCH_QUERY = "state1"
        const val STATE_ROSTER_SCROLL = "state2"
        const val STATE_SELECTED = "state3"
        const val STATE_OPERATION = "state4"

        /**
         * Builds the launch intent carrying the chat id that every chatStorage lookup here depends
         * on.
         */
        fun intent(context: Context, chatId: String) = Intent(context, AddGroupMemberActivity::class.java).putExtra(ARG_CHAT_ID, chatId)
    }

    private lateinit var toolbar: Toolbar

    private var rosterList: RecyclerView? = null
    private var rosterAdapter: RosterAdapter? = null
    /**
     * Read only once, when configureContactList builds the adapter after a restore.
     */
    private var savedRosterScrollPosition: RecyclerViewScrollPosition? = null

    /**
     * Visible while waiting, or while search is open with a blank query (see
     * configureBlockingOverlay).
     */
    private lateinit var blockingOverlay: View

    /**
     * Three states: null means search is closed, an empty string means it is open with no text,
     * and anything else is the typed query.
     */
    private var searchQuery: String? = null
    private var searchItem: MenuItem? = null

    /**
     * Non-null while an invite is pending; checkMemberAdded finishes once this account appears
     * among the chat members.
     */
    private var selectedMember: String? = null

    /**
     * Blocks a second onConfirmed and makes onCreateOptionsMenu swap the search item for the wait
     * indicator.
     */
    private var isWaiting = false

    private val rosterListener = object : RosterAdapter.Listener {
        override fun onListItemClick(item: RosterAdapter.RosterContactViewModel?, view: View?) {
            if (item == null) return
            // If the chat is no longer in storage, no dialog is shown.
            chatStorage.get(chatId)?.let { chat ->
                val title = when (chat.type) {
                    ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> R.string.channel_add_confirm
                    else -> R.string.add_group_confirm
                }

                // The dialog is a tagged fragment, so FragmentManager restores it on recreation;
                // its result comes back through onConfirmed, not a captured callback.
                ConfirmDialog.newInstance(item.account, title, item.name.toString()).show(supportFragmentManager, "confirmFragment")
            }
        }

        override fun onListItemLongClick(item: RosterAdapter.RosterContactViewModel?, view: View?): Boolean {
            // Long clicks are not consumed.
            return false
        }
    }

    private val chatting: Chatting = Injekt.get()
    private val chatStorage: ChatStorage = Injekt.get()

    private val chatId: String get() = checkNotNull(intent.getStringExtra(ARG_CHAT_ID))

    /**
     * Empty when no invite is in flight; onChatActionFailed compares it with the failing action's
     * local id.
     */
    private var operationId: String = ""

    // Chat listener
    private val chatsListener = object : ChatStorage.Listener {
        override fun onChatRemoved(chat: Chat, reason: Int) {
            if (chat.chatId == chatId) {
                checkMemberAdded()
            }
        }

        override fun onChatUpdated(old: Chat, new: Chat) {
            if (new.chatId == chatId) {
                checkMemberAdded()
            }
        }

        override fun onChatsChanged() {
            // A bulk change does not say which chat changed, so the check always runs.
            checkMemberAdded()
        }

        override fun onChatActionFailed(localId: String, error: Throwable) {
            if (localId != operationId) return
            showToast(error.toString())
            // Clears the pending account and operation so the user can choose again.
            switchToNormal()
        }
    }

    // Life cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_group_member)

        toolbar = findViewById(R.id.toolbar)
        blockingOverlay = findViewById(R.id.blocking_overlay)

        val rosterView = findViewById<RecyclerView>(R.id.rosterList)
        adjustActivityInsets(StatusStyle.dark, rosterView, findViewById<View>(R.id.toolbar), rosterView)
        toolbar.configureBackNavigation(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                backPressed()
            }
        })
        val searchTitle = resources.getString(R.string.action_add)
        supportActionBar?.title = searchTitle

        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString(STATE_SEARCH_QUERY)
            // Android 13 added the typed getParcelable overload; older versions only have the
            // untyped, now deprecated, one.
            savedRosterScrollPosition = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                savedInstanceState.getParcelable(STATE_ROSTER_SCROLL)
            } else {
                savedInstanceState.getParcelable(STATE_ROSTER_SCROLL, RecyclerViewScrollPosition::class.java)
            }
            selectedMember = savedInstanceState.getString(STATE_SELECTED)
            // A missing value becomes the empty "no operation" marker.
            operationId = savedInstanceState.getString(STATE_OPERATION) ?: ""
        }

        // Runs after the restore so the saved scroll position reaches the adapter.
        configureContactList()

        // A pending invite survives recreation, so the screen re-enters waiting instead of letting
        // the user pick again.
        if (selectedMember != null) {
            switchToWaiting()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // If the list was never built, null is stored and the restore gets null back.
        outState.putParcelable(STATE_ROSTER_SCROLL, rosterList?.saveScrollPosition())
        outState.putString(STATE_SEARCH_QUERY, searchQuery)
        outState.putString(STATE_SELECTED, selectedMember)
        outState.putString(STATE_OPERATION, operationId)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // The listener exists only between onStart and onStop; changes missed while stopped are
        // caught by the checkMemberAdded call in onResume.
        chatStorage.addListener(chatsListener)
    }

    override fun onStop() {
        chatStorage.removeListener(chatsListener)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        checkMemberAdded()
    }

    // List's
    private fun configureContactList() {
        // Current members are excluded from the roster; if the chat or its member list is null,
        // the method returns and rosterList stays null.
        val excludes: Set<String> = chatStorage.get(chatId)?.members?.map { it.account }?.toHashSet() ?: return
        rosterList = findViewById<RecyclerView>(R.id.rosterList)?.apply {
            this@AddGroupMemberActivity.findViewById<TextView>(R.id.no_content_text).setText(R.string.no_participants_found)

            setHasFixedSize(true)
            isNestedScrollingEnabled = false

            layoutManager = LinearLayoutManager(context).apply {
                recycleChildrenOnDetach = true
            }

            // No item animator, so the list changes without animations while filtering.
            itemAnimator = null

            rosterAdapter = RosterAdapter(
                    context,
                    rosterListener,
                    this@AddGroupMemberActivity.findViewById(R.id.no_content_stub),
                    this@AddGroupMemberActivity.findViewById(R.id.not_found),
                    canChatOnly = true,
                    savedScrollPosition = savedRosterScrollPosition,
                    excludeAccounts = excludes
            ).also { adapter = it }
        }
    }

    // Actions
    override fun onConfirmed(account: String) {
        if (isWaiting) return
        // Checked before any state changes, so an early return leaves nothing to undo.
        if (!isInternetAvailable()) {
            showToast(getString(R.string.error_no_internet_connection))
            return
        }

        selectedMember = account
        switchToWaiting()
        // The returned local id is kept so only failures of this invite reset the screen.
        operationId = chatting.inviteToChat(chatId, account)
    }

    // Operation
    private fun switchToWaiting() {
        isWaiting = true
        // Rebuilds the menu so onCreateOptionsMenu reflects the new isWaiting value.
        invalidateOptionsMenu()
        configureBlockingOverlay()
    }

    private fun switchToNormal() {
        isWaiting = false
        operationId = ""
        selectedMember = null
        invalidateOptionsMenu()
        configureBlockingOverlay()
    }

    private fun checkMemberAdded() {
        val chat = chatStorage.get(chatId)

        // A deleted chat or a kicked user closes the screen outright.
        if (chat == null || chat.presence == ChatPresence.KICKED) {
            finish()
            return
        }

        // In a closed channel, the screen closes when the user's own membership is missing or its
        // role is plain MEMBER.
        if (chat.type == ChatType.CLOSED_CHANNEL) {
            val memberMe = chat.memberMe
            if (memberMe == null || memberMe.chatRole == ChatMemberRole.MEMBER) {
                finish()
                return
            }
        }

        // For example, with selectedMember "a" and members [a, b], a match is found and the
        // activity finishes; with no pending account nothing happens.
        selectedMember?.let { member ->
            if (chat.members?.firstOrNull { it.account == member } != null) {
                finish()
            }
        }
    }

    // Search
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add_group_member, menu)

        searchItem = menu.findItem(R.id.action_search)

        if (isWaiting) {
            searchItem?.isVisible = false
            // Untitled item that only hosts the wait indicator, pinned in the toolbar.
            menu.add("").apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                setActionView(R.layout.view_toolbar_wait_indicator)
            }
        }

        (searchItem?.actionView as? SearchView)?.apply {
            queryHint = searchItem?.title
            configureSearch(menu, this)
        }

        return true
    }

    private fun configureBlockingOverlay() {
        // The elvis applies only to the query, so this is isWaiting || (blank query). Query "" or
        // "  " gives true, "bob" gives false, and null (search closed) gives false.
        val show = isWaiting || searchQuery?.isBlank() ?: false
        blockingOverlay.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun configureSearch(menu: Menu, searchView: SearchView) {
        val closeButton = searchView.findViewById<View>(R.id.search_close_btn)

        // Setup start options for search field
        searchView.apply {
            // Lets the expanded search view take the full toolbar width.
            maxWidth = Int.MAX_VALUE
            // Stops the keyboard from opening its full-screen editor in landscape.
            imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        }

        // Setup text color.
        searchView.findViewById<EditText>(R.id.search_src_text)?.apply {
            setTextColor(ContextCompat.getColor(this@AddGroupMemberActivity, R.color.white))
            setHintTextColor(ContextCompat.getColor(this@AddGroupMemberActivity, R.color.white))
        }

        // Setup query listener
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(text: String?): Boolean {
                // The raw text is kept for saving; the adapter receives it trimmed, so "  bob "
                // filters as "bob".
                searchQuery = text ?: ""
                configureBlockingOverlay()
                rosterAdapter?.onSearchQueryChange(searchQuery?.trim() ?: "")
                return true
            }

            override fun onQueryTextChange(text: String?): Boolean {
                // Redraws the close button for the new text, then runs the same handling as a
                // submit.
                closeButton?.postInvalidate()
                return onQueryTextSubmit(text)
            }
        })

        // Setup open and close listeners
        searchView.setOnSearchClickListener {
            // Moves from closed (null) to open-and-empty, so the overlay shows and backPressed
            // cancels search.
            if (searchQuery == null) searchQuery = ""
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayShowHomeEnabled(false)
            menu.setItemsVisibility(R.id.action_search, false)
            configureBlockingOverlay()
            rosterAdapter?.onSearchOpen()
        }

        searchView.setOnCloseListener {
            searchQuery = null
            supportActionBar?.setDisplayShowTitleEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            menu.setItemsVisibility(R.id.action_search, true)
            configureBlockingOverlay()
            rosterAdapter?.onSearchClose()
            // Returning false lets SearchView go on with its own collapse.
            false
        }

        // Setup initial query
        searchQuery?.also {
            searchView.isIconified = false
            searchView.setQuery(it, false)
        }
    }

    private fun cancelSearch() {
        // Does nothing when the menu has no search view yet.
        val searchView = searchItem?.actionView as? SearchView ?: return
        // Clears the text first, so collapsing the view runs the close listener, which resets
        // searchQuery to null.
        searchView.setQuery(null, false)
        searchView.isIconified = true
    }

    override fun onSearchCancelled() {
        cancelSearch()
    }

    private fun backPressed() {
        // Back closes an open search first; only a second back leaves the screen.
        if (searchQuery != null) {
            cancelSearch()
            return
        }

        finish()
    }

    // Dialogs
    class ConfirmDialog : DialogFragment() {
        companion object {

            private const val ARG_ACCOUNT = "account"
            private const val ARG_TITLE_FMT = "title"
            private const val ARG_NAME = "name"

            /**
             * The values go into the fragment arguments, so they survive when FragmentManager
             * recreates the dialog.
             */
            fun newInstance(account: String, titleFmt: Int, name: String): ConfirmDialog {
                return ConfirmDialog().apply {
                    arguments = Bundle().apply {
                        putString(ARG_ACCOUNT, account)
                        putInt(ARG_TITLE_FMT, titleFmt)
                        putString(ARG_NAME, name)
                    }
                }
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // With missing arguments, the account becomes "" and the name null instead of
            // crashing.
            if (arguments == null) arguments = Bundle()

            val account = requireArguments().getString(ARG_ACCOUNT) ?: ""
            val title = requireArguments().getInt(ARG_TITLE_FMT)
            val name = requireArguments().getString(ARG_NAME)

            val builder = AlertDialog.Builder(requireContext())
                    .setMessage(getString(title, name))
                    .setNegativeButton(R.string.btn_cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .setPositiveButton(R.string.action_add) { dialog, _ ->
                        dialog.dismiss()
                        (activity as? ConfirmDialogListener)?.onConfirmed(account)
                    }

            return builder.createThemedYesNo()
        }
    }
}
