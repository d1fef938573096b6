package com.pelmebex.talker.main

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.common.GoogleApiAvailability
import com.pelmebex.talker.LaunchActivity
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.EmptyFragment
import com.pelmebex.talker.main.details.call.CallDetailsFragment
import com.pelmebex.talker.main.details.chat.ChatFragment
import com.pelmebex.talker.main.details.chat.newchat.NewChatFragment
import com.pelmebex.talker.main.details.conference.EnableRoomsFragment
import com.pelmebex.talker.main.details.conference.RoomViewFragment
import com.pelmebex.talker.main.details.contact.AddressBookContactViewFragment
import com.pelmebex.talker.main.details.contact.PersonalContactViewFragment
import com.pelmebex.talker.main.details.contact.RosterContactViewFragment
import com.pelmebex.talker.main.details.session.VideoSessionDetailsFragment
import com.pelmebex.talker.main.details.videocalls.UseLinkDialog
import com.pelmebex.talker.main.details.videocalls.VideoCallFeedback
import com.pelmebex.talker.main.master.calls.CallListFragment
import com.pelmebex.talker.main.master.calls.DialpadFragment
import com.pelmebex.talker.main.master.chats.ChatListFragment
import com.pelmebex.talker.main.master.chats.WebchatListFragment
import com.pelmebex.talker.main.master.conferences.ConferencesFragment
import com.pelmebex.talker.main.master.contacts.ContactListFragment
import com.pelmebex.talker.main.master.contacts.ContactViewModel
import ellevio.api.JsonDraft
import ellevio.mango.vkcalls.VksCallId
import ellevio.messenger.AuthStorage
import ellevio.messenger.CallItem
import ellevio.messenger.CallListType
import ellevio.messenger.CallMessage
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.MsgKind
import ellevio.messenger.VideoSessionMessage
import ellevio.serialization.serializer
import ellevio.ui.SearchHelper
import ellevio.ui.Searchable
import ellevio.ui.SearchableCancellation
import ellevio.ui.elements.BaseTabbedFragment
import ellevio.ui.elements.BottomNavigationView
import ellevio.ui.elements.Toolbar
import ellevio.ui.helpers.NavigationStyle
import ellevio.ui.helpers.StatusStyle
import ellevio.ui.helpers.adjustActivityInsets
import ellevio.utils.showWhenResumed
import ellevio.utils.OnBackPressedListener
import ellevio.utils.addOnBackPressed
import ellevio.utils.hideKeyboard
import ellevio.utils.isTablet
import kotlinx.serialization.encodeToString
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt
import java.lang.ref.WeakReference

/**
 * The main screen: the bottom tabs (calls, dialpad, contacts, chats, webchats, conferences) in the
 * main pane, and the chat, contact, room or call details they open in the details pane.
 */
class MainActivity : AppCompatActivity(), MasterDetailsActivity,
    CallListFragment.Delegate, ChatListFragment.Delegate, WebchatListFragment.Delegate,
    ContactListFragment.Delegate, ConferencesFragment.Delegate, SearchableCancellation {

    private val navigation = NavigationHost()
    private val emptyFragment = EmptyFragment()
    private val authStorage: AuthStorage = injekt.get()
    private val chatStorage: ChatStorage = injekt.get()
    private lateinit var bottomNavigation: BottomNavigationView

    /** The tab of the page that the next bottom tab selection opens, as its name resource. */
    private var pendingPageTab: Int? = null

    /** The toolbar's search of the shown page, when that page searches. */
    private var searchHelper: SearchHelper? = null

    override val mainToolbar: Toolbar get() = navigation.mainToolbar
    override val detailsToolbar: Toolbar get() = navigation.detailsToolbar
    // Starts true, as the details toolbar is shown until something hides it.
    override var detailsToolbarVisible: Boolean = true
        get() = detailsToolbar.visibility == View.VISIBLE
        set(value) {
            if (field == value) return
            field = value
            detailsToolbar.visibility = if (value) View.VISIBLE else View.GONE
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an authorized profile the launcher routes to onboarding or login.
        if (!authStorage.isAuthorized) {
            startActivity(Intent(this, LaunchActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main2)
        addOnBackPressed { backPressed() }

        navigation.configure(this, findViewById(R.id.leftPane), findViewById(R.id.rightPane), isTwoPane())
        // The main toolbar carries the options menu that the page in the main pane builds.
        setSupportActionBar(navigation.mainToolbar)
        adjustActivityInsets(StatusStyle.dark, topBound = navigation.mainToolbar, navigationBarStyle = NavigationStyle.light)

        val actionModeOverlay = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE || !isTablet(this)
        navigation.mainToolbar.hasActionModeOverlay = actionModeOverlay
        navigation.detailsToolbar.hasActionModeOverlay = actionModeOverlay

        bottomNavigation = findViewById(R.id.main_bottom_navigation)
        NavigationItem.values().forEach {
            bottomNavigation.addTab(it.bottomPageId, tabTitle(it), tabIcon(it))
        }
        bottomNavigation.listener = object : BottomNavigationView.Listener {
            override fun onItemSelecting(pageId: Int, title: String?): Int? {
                val item = NavigationItem.byBottomPageId(pageId) ?: return null
                val pageTab = pendingPageTab
                pendingPageTab = null
                // Reselecting the shown tab keeps its page unless another tab of it is asked for.
                if (pageId != bottomNavigation.selectedItemId || pageTab != null) {
                    showPage(item, pageTab)
                }
                return pageId
            }
        }

        // A launch intent kept while the user logged in: a call or deep link (it has data) goes
        // back to LaunchActivity, which handles those once authorized; any other is handled here.
        val start = startIntent
        startIntent = null
        if (start?.data != null) {
            startActivity(Intent(start).setClass(this, LaunchActivity::class.java))
        }
        handleIntent(start?.takeIf { it.data == null } ?: intent)
        if (navigation.mainFragment is EmptyFragment) {
            bottomNavigation.selectedItemId = NavigationItem.NAVIGATION_RECENT_CALLS.bottomPageId
        }
    }

    override fun onResume() {
        super.onResume()
        current = WeakReference(this)
        if (!authStorage.isAuthorized) {
            finish()
        }
    }

    override fun onPause() {
        if (current?.get() == this) current = null
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        navigation.onConfigurationChanged(isTwoPane())
    }

    /**
     * The page in the main pane builds the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        navigation.mainFragment.onCreateOptionsMenu(menu, menuInflater)
        // A page that searches (the pages cancel it through SearchableCancellation) gets the search field.
        // One helper a page, so a menu rebuilt during a search keeps it open.
        val page = navigation.mainFragment as? Searchable
        if (searchHelper?.searchable !== page) {
            searchHelper = page?.let { SearchHelper(this, R.menu.menu_search, R.string.menu_action_search, it) }
        }
        searchHelper?.onCreateOptionsMenu(menuInflater, menu)
        return true
    }

    override fun onSearchCancelled() {
        searchHelper?.cancelSearch()
    }

    private fun isTwoPane(): Boolean {
        val windowRect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(windowRect)
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                isTablet(this) && windowRect.width() > 600
    }

    private fun handleIntent(intent: Intent?) {
        intent ?: return
        NavigationItem.byOrdinal(intent.getIntExtra(ARG_PAGE, -1))?.let { item ->
            pendingPageTab = intent.getIntExtra(ARG_PAGE_TAB, 0).takeIf { it != 0 }
            bottomNavigation.selectedItemId = item.bottomPageId
        }
        intent.getStringExtra(ARG_CHAT_ID)?.let { chatId ->
            val chatType = if (intent.hasExtra(ARG_CHAT_TYPE)) {
                ChatType.byOrdinal(intent.getIntExtra(ARG_CHAT_TYPE, ChatType.PRIVATE_CHAT.value))
            } else {
                chatStorage.get(chatId)?.type ?: ChatType.PRIVATE_CHAT
            }
            val selectedMsg = intent.getLongExtra(ARG_MSG_ID, -1).takeIf { it != -1L }
            if (navigation.mainFragment is EmptyFragment) {
                bottomNavigation.selectedItemId =
                    if (chatType == ChatType.WEB_CHAT) R.id.bottom_tab_webchats else R.id.bottom_tab_chats
            }
            showDetails(ChatFragment.newInstance(chatId, chatType, selectedMsg))
        }
        intent.getStringExtra(ARG_CONFERENCE_URL)?.let { url ->
            supportFragmentManager.findFragmentByTag(UseLinkDialog::class.java.name)
                ?.let { (it as? UseLinkDialog)?.dismiss() }
            val dialog = UseLinkDialog.new_(url)
            dialog.showWhenResumed(lifecycle, supportFragmentManager, dialog.javaClass.name)
        }
        // The extras are handled once; a recreated activity does not open them again.
        intent.removeExtra(ARG_PAGE)
        intent.removeExtra(ARG_CHAT_ID)
        intent.removeExtra(ARG_CONFERENCE_URL)
    }

    /** Shows the page of [item] in the main pane, on its tab named by [pageTab] if given. */
    private fun showPage(item: NavigationItem, pageTab: Int?) {
        val page: NavigationFragment = when (item) {
            NavigationItem.NAVIGATION_RECENT_CALLS -> CallListFragment.newInstance(true, true, true, 0)
            NavigationItem.NAVIGATION_MAKE_CALL -> DialpadFragment.newInstance(null)
            NavigationItem.NAVIGATION_CONTACTS -> ContactListFragment.newInstance()
            NavigationItem.NAVIGATION_CHATS -> ChatListFragment.newInstance(0)
            NavigationItem.NAVIGATION_WEBCHATS -> WebchatListFragment.newInstance(true, true, 0)
            NavigationItem.NAVIGATION_CONFERENCES -> ConferencesFragment.newInstance()
        }
        if (page is BaseTabbedFragment && pageTab != null) {
            // The page has no view yet, so its tab is found among its items rather than its pager.
            page.arguments?.putInt(BaseTabbedFragment.ARG_SELECTED_TAB, page.tabItems.indexOfFirst { it.nameId == pageTab }.coerceAtLeast(0))
        }
        navigation.navigate(page, emptyFragment)
    }

    private fun showDetails(details: NavigationFragment) {
        navigation.navigate(navigation.mainFragment, details)
    }

    private fun backPressed() {
        if (searchHelper?.handleBackPressed() == true) return
        // The details fragment gets first chance at back, then the main fragment.
        val last = navigation.detailsFragment as? OnBackPressedListener ?: navigation.mainFragment as? OnBackPressedListener
        if (last != null && last.onBackPressed(false)) return
        if (navigation.detailsFragment !is EmptyFragment) {
            closeDetails()
        } else {
            finish()
        }
    }

    override fun closeDetails() {
        navigation.mainToolbar.hideKeyboard()
        showDetails(emptyFragment)
    }

    // CallListFragment.Delegate

    override fun showDial() {
        bottomNavigation.selectedItemId = R.id.bottom_tab_dialpad
    }

    override fun showCallDetails(call: CallItem) {
        when (val message = call.message) {
            is CallMessage -> showDetails(CallDetailsFragment.newInstance(CallDetailsFragment.newBundle(message)))
            is VideoSessionMessage -> showDetails(VideoSessionDetailsFragment.newInstance(VideoSessionDetailsFragment.newBundle(message)))
            else -> {}
        }
    }

    // ChatListFragment.Delegate

    override fun openChat(account: String, anchorMsg: Long?) {
        val chatType = chatStorage.get(account)?.type ?: ChatType.PRIVATE_CHAT
        showDetails(ChatFragment.newInstance(account, chatType, anchorMsg))
    }

    override fun showChatCreationDialog() {
        showDetails(NewChatFragment.newInstance())
    }

    // WebchatListFragment.Delegate

    override fun openWebchat(account: String) {
        showDetails(ChatFragment.newInstance(account, ChatType.WEB_CHAT, null))
    }

    override fun webchatTabChanged(tabIndex: Int) {
    }

    // ContactListFragment.Delegate

    override fun switchDetailsToContact(contact: ContactViewModel) {
        val details = when (contact.type) {
            ContactViewModel.Type.ROSTER ->
                RosterContactViewFragment.newInstance(RosterContactViewFragment.newBundle(contact.account, null))
            ContactViewModel.Type.ROOM ->
                RoomViewFragment.newInstance(RoomViewFragment.newBundle(contact.account))
            ContactViewModel.Type.AB ->
                AddressBookContactViewFragment.newInstance(contact.abContact?.let { AddressBookContactViewFragment.newBundle(it) })
            // Personal (shared) and device contacts share one view, which tells them apart by account.
            ContactViewModel.Type.LOCAL, ContactViewModel.Type.SHARED ->
                PersonalContactViewFragment.newInstance(PersonalContactViewFragment.newBundle(contact.account, contact.name))
        }
        showDetails(details)
    }

    // ConferencesFragment.Delegate

    override fun switchDetailsToRoom(room: String) {
        showDetails(RoomViewFragment.newInstance(RoomViewFragment.newBundle(room)))
    }

    override fun switchDetailsToEnableRoomsFragment() {
        showDetails(EnableRoomsFragment())
    }

    private fun tabTitle(item: NavigationItem) = when (item) {
        NavigationItem.NAVIGATION_RECENT_CALLS -> R.string.main_tab_calls
        NavigationItem.NAVIGATION_MAKE_CALL -> R.string.main_tab_dialpad
        NavigationItem.NAVIGATION_CONTACTS -> R.string.main_tab_contacts
        NavigationItem.NAVIGATION_CHATS -> R.string.main_tab_chats
        NavigationItem.NAVIGATION_WEBCHATS -> R.string.main_tab_webchats
        NavigationItem.NAVIGATION_CONFERENCES -> R.string.main_tab_conferences
    }

    private fun tabIcon(item: NavigationItem) = when (item) {
        NavigationItem.NAVIGATION_RECENT_CALLS -> R.drawable.main_tab_calls
        NavigationItem.NAVIGATION_MAKE_CALL -> R.drawable.main_tab_dialpad
        NavigationItem.NAVIGATION_CONTACTS -> R.drawable.main_tab_contacts
        NavigationItem.NAVIGATION_CHATS -> R.drawable.main_tab_chats
        NavigationItem.NAVIGATION_WEBCHATS -> R.drawable.main_tab_webchats
        NavigationItem.NAVIGATION_CONFERENCES -> R.drawable.main_tab_conferences
    }

    companion object {
        private const val ARG_PAGE = "page"
        private const val ARG_PAGE_TAB = "page_tab"
        private const val ARG_CHAT_ID = "arg1"
        private const val ARG_MSG_ID = "arg2"
        private const val ARG_CHAT_TYPE = "arg3"
        private const val ARG_CONFERENCE_URL = "conference"

        /** The chat that sends SMS for numbers without a chat of their own. */
        private const val SMS_CHAT = "mango@telecom.service"

        /** The launch intent kept while the user logs in; handled by the next main screen. */
        var startIntent: Intent? = null

        /** The resumed main screen, if any. */
        private var current: WeakReference<MainActivity>? = null

        /**
         * Opens the main screen on the page of [item] (the current page when null), on that page's
         * tab named by the string resource [pageTab].
         */
        fun intent(context: Context, item: NavigationItem? = null, pageTab: Int? = null): Intent =
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                item?.let { putExtra(ARG_PAGE, it.id) }
                pageTab?.let { putExtra(ARG_PAGE_TAB, it) }
            }

        fun start(context: Context) {
            context.startActivity(intent(context))
        }

        fun openChatIntent(context: Context, chatId: String, selectedMsg: Long? = null): Intent =
            intent(context)
                .putExtra(ARG_CHAT_ID, chatId)
                .putExtra(ARG_MSG_ID, selectedMsg ?: -1)

        fun openWebchatIntent(context: Context, chatId: String): Intent =
            openChatIntent(context, chatId).putExtra(ARG_CHAT_TYPE, ChatType.WEB_CHAT.value)

        fun openChat(context: Context, chatId: String) {
            context.startActivity(openChatIntent(context, chatId))
        }

        fun openVksChat(context: Context, chatId: String) {
            context.startActivity(openChatIntent(context, chatId).putExtra(ARG_CHAT_TYPE, ChatType.VKS_THREAD.value))
        }

        fun openExternalChat(context: Context, number: String) {
            val chat = Injekt.get<Chatting>().createExternalChat(number)
            context.startActivity(openChatIntent(context, chat.chatId).putExtra(ARG_CHAT_TYPE, ChatType.EXTERNAL_CHAT.value))
        }

        /**
         * Opens [chatId] (the SMS chat when null) with a draft of [kind] holding [body], addressed
         * to [number].
         */
        fun openChatWithDraft(context: Context, chatId: String?, kind: MsgKind, body: String, number: String) {
            val id = chatId ?: SMS_CHAT
            val draft = JsonDraft(System.currentTimeMillis(), JsonDraft.Payload(kind.value, body, phone = number))
            Injekt.get<ChatStorage>().updateDraft(id, draft)
            openChat(context, id)
        }

        /** Opens the call history on its records tab. */
        fun openCallHistoryIntent(context: Context, msgId: Long?): Intent =
            intent(context, NavigationItem.NAVIGATION_RECENT_CALLS, CallListType.RECORDS.textResId)
                .putExtra(ARG_MSG_ID, msgId ?: -1)

        fun startConference(context: Context, url: String) {
            context.startActivity(intent(context, NavigationItem.NAVIGATION_CONFERENCES).putExtra(ARG_CONFERENCE_URL, url))
        }

        /** Asks for feedback on the ended video call over the resumed main screen. */
        fun showVideoCallFeedback(accessKey: String) {
            val activity = current?.get() ?: return
            VideoCallFeedback.show(activity, serializer.encodeToString(VksCallId(accessKey, null)))
        }

        /** Lets the user resolve the Play Services error [resultCode] over the resumed main screen. */
        fun makeGooglePlayServicesAvailable(resultCode: Int) {
            val activity = current?.get() ?: return
            GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, REQUEST_PLAY_SERVICES)?.show()
        }

        private const val REQUEST_PLAY_SERVICES = 9000
    }
}
