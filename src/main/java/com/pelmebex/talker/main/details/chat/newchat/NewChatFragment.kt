/*
 * Runs a three-step screen for starting a conversation: picking a contact opens a direct chat, or
 * the flow moves to a name, description and avatar step and then a member step, which creates a
 * group chat or channel. A ViewPager builds page views on demand, and each view is wrapped in a
 * page object whose delegate copies its values into the saved* fields, so they outlive page
 * removal and are written to and read back from the instance state bundle. Creation stores the
 * local id returned by chatsManager. While that id is set, an overlay blocks input and the toolbar
 * shows a wait indicator, until chatsListener sees a matching added or failed event.
 * notifyStateChange is the shared refresh that keeps the overlay and toolbar menu in step with the
 * current page.
 */
package com.pelmebex.talker.main.details.chat.newchat

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.pelmebex.talker.R
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.MasterDetailsActivity
import com.pelmebex.talker.main.NavigationFragment
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.pick.AvatarPicker

import ellevio.api.myAccount
import ellevio.messenger.ChannelType
import ellevio.messenger.Chat
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.ui.Searchable
import ellevio.ui.SearchableCancellation
import ellevio.ui.adapters.ViewsPagerAdapter
import ellevio.ui.dialogs.logged
import ellevio.ui.elements.PageBase
import ellevio.ui.helpers.adjustSystemInsets
import ellevio.ui.helpers.enable
import ellevio.ui.helpers.setItemsVisibility
import ellevio.utils.OnBackPressedListener
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.TAG
import ellevio.utils.createThemedYesNo
import ellevio.utils.enableBackAction
import ellevio.utils.hideKeyboard
import ellevio.utils.isInternetAvailable
import ellevio.utils.showToast
import ellevio.utils.throwInDebug

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injectLazy

class NewChatFragment : NavigationFragment(), Searchable,
    OnBackPressedListener {
    /**
     * Resolved on first use; creates direct chats, group chats and channels.
     */
    private val chatsManager: Chatting by injectLazy()
    /**
     * Listened to for the outcome of a pending creation, and scanned for channels whose title is
     * already taken.
     */
    private val chatsStorage: ChatStorage by injectLazy()

    /**
     * True while the toolbar SearchView is expanded, so a back press collapses the search before
     * it changes pages.
     */
    private var inDetailsSearch = false
    private lateinit var blockingOverlay: View
    /**
     * Last overlay visibility requested. It starts at -1, which matches neither VISIBLE nor GONE,
     * so the first notifyStateChange always writes the visibility.
     */
    private var blockingOverlayTargetVisibility: Int = -1

    private lateinit var pager: ViewPager
    /**
     * The list order fixes pager positions and must agree with getAsPageId and getAsPagePosition:
     * 0 is contact selection, 1 is name configuration, 2 is member selection.
     */
    private val stepsPages = intArrayOf(
        R.layout.view_create_chat,
        R.layout.view_create_group_configure,
        R.layout.view_create_group
    )
    /**
     * Null until the adapter creates this page, and null again after onPageRemove unbinds it.
     */
    private var pageSelectContactToChat: PageSelectContactToChat? = null
    private var savedCreateChatScrollPosition: RecyclerViewScrollPosition? = null

    private var pageSelectMembers: PageSelectGroupMembers? = null
    private var savedCreateGroupScrollPosition: RecyclerViewScrollPosition? = null
    /**
     * Restored from the bundle or copied from the members page on done, and handed to the page
     * when it is rebuilt.
     */
    private var savedSelectedList: List<String>? = null
    private var savedFilterText: String? = null

    /**
     * Group settings kept outside the page objects, so a rebuilt name page starts from them and
     * commitGroup can read them.
     */
    private var savedGroupTopic: String? = null
    private var savedGroupDescription: String? = null
    private var savedAvatarUrl: Uri? = null
    private var savedChatType = ChatType.GROUP_CHAT
    private var savedIsPublic = false

    /**
     * Local id of the creation in flight. Non-null means busy, and it is matched against localId
     * in the storage callbacks.
     */
    private var operationLocalId: String? = null
    /**
     * Chooses createChannel over createChat in commitGroup and picks the crop hint text.
     */
    private var isChannel = false
    private var pageEditGroupName: PageEditGroupName? = null

    /**
     * Delegate of the first page; it either opens a direct chat or starts group or channel
     * creation.
     */
    private val selectContactOrChatListener = object : PageSelectContactToChat.Delegate {
        override fun switchToChat(account: String) {
            // Creates the chat with the chosen account, then opens it right away without waiting
            // for a storage callback.
            chatsManager.createChat(account, null, myAccount)
            MainActivity.openChat(requireContext(), account)
        }

        override fun switchToCreation(asChannel: Boolean) {
            isChannel = asChannel
            // The default type is OPEN_CHANNEL for channels and GROUP_CHAT otherwise. It is pushed
            // to an existing name page here, because a page built later reads savedChatType in
            // configureNewGroupSettingsPage.
            savedChatType = if (isChannel) ChatType.OPEN_CHANNEL else ChatType.GROUP_CHAT
            pageEditGroupName?.chatType = savedChatType
            pager.setCurrentItem(getAsPagePosition(ChatPage.CONFIGURE_NAME), true)
        }

        override fun onChanging(page: PageBase) {
            /* do nothing */
        }

        override fun onDone(page: PageBase) {
            /* do nothing */
        }
    }

    private val selectMembersListener = object : PageBase.Delegate {
        override fun onDone(page: PageBase) {
            hideKeyboard()
            // Keeps the earlier list if the page object is gone.
            savedSelectedList = pageSelectMembers?.selectedList ?: savedSelectedList
            commitGroup()
        }

        override fun onChanging(page: PageBase) {
            notifyStateChange()
        }
    }

    private val editNameAvatarListener = object : PageEditGroupName.Delegate {
        override fun onChannelTypeChanged(channelType: ChatType) {
            // Only the two channel types are stored; any other value reaches throwInDebug and
            // leaves savedChatType unchanged.
            when (channelType) {
                ChatType.OPEN_CHANNEL -> {
                    savedChatType = channelType
                }

                ChatType.CLOSED_CHANNEL -> {
                    savedChatType = channelType
                }

                else -> throwInDebug("Invalid channel type: $channelType")
            }

            notifyStateChange()
        }

        override fun onPublicChanged(isPublic: Boolean) {
            savedIsPublic = isPublic
            notifyStateChange()
        }

        override fun pickGroupAvatar() {
            // Returns when requirePermission2 reports false. onRequestPermissionsResult2 calls
            // this method again once the permission is granted, which re-runs this check.
            if (!requirePermission2(
                    WRITE_EXTERNAL_STORAGE,
                    requestCode = PICK_AVATAR_PERMISSIONS_REQUEST
                )
            ) return

            AvatarPicker.pickImage(this@NewChatFragment, REQUEST_IMAGE_CAPTURE, R.string.new_group_photo_pick_hint)
        }

        override fun onChanging(page: PageBase) {
            // The elvis keeps the earlier value when the page is gone or returns null.
            savedGroupTopic = pageEditGroupName?.groupTopic ?: savedGroupTopic
            savedGroupDescription = pageEditGroupName?.groupDescription ?: savedGroupDescription

            notifyStateChange()
        }

        override fun onDone(page: PageBase) {
            hideKeyboard()
            savedGroupTopic = pageEditGroupName?.groupTopic ?: savedGroupTopic
            savedGroupDescription = pageEditGroupName?.groupDescription ?: savedGroupDescription
            val title = savedGroupTopic
            // Compares case-insensitively with the topic of every stored OPEN_CHANNEL or
            // CLOSED_CHANNEL, and runs for group chats as well as channels. Example: entering
            // "News" while a channel titled "news" exists shows the dialog and stays on this step.
            val isDuplicateTitle = chatsStorage.items().values.firstOrNull {
                (it.type == ChatType.OPEN_CHANNEL || it.type == ChatType.CLOSED_CHANNEL) &&
                        title.equals(it.topic, ignoreCase = true)
            } != null

            if (isDuplicateTitle) {
                AlertDialog.Builder(requireActivity()).logged
                    .setMessage(R.string.channel_already_exists)
                    .setPositiveButton(R.string.btn_ok) { dialog: DialogInterface,
                                                          i: Int ->
                        dialog.dismiss()
                    }
                    .createThemedYesNo().show()

                return
            }

            // Moves to member selection only after the title check passes.
            pager.setCurrentItem(getAsPagePosition(ChatPage.SELECT_MEMBERS), true)
        }

        override fun onShowPreviousHistoryChanged(show: Boolean) {
            // do nothing
        }
    }

    private val chatsListener = object : ChatStorage.Listener {
        override fun onChatAdded(chat: Chat, localId: String?) {
            // Events for other operations are ignored, and so is every event while nothing is
            // pending.
            if (operationLocalId != null && localId == operationLocalId) {
                operationLocalId = null
                // Opens the created chat by its chatId. The same CREATE_GROUP event is reported
                // for channels and group chats.
                MainActivity.openChat(requireContext(), chat.chatId)
                Metrica.reportEvent(Metrica.Events.CREATE_GROUP)
            }
        }

        override fun onChatActionFailed(localId: String, error: Throwable) {
            if (operationLocalId != null && localId == operationLocalId) {
                // Clearing the id before notifyStateChange hides the overlay and returns the
                // toolbar to its step items.
                operationLocalId = null
                showToast(error.toString())
                notifyStateChange()
            }
        }
    }

    /**
     * The members list, filter text, title and description are read from the live page objects, so
     * null is written for any page object that is null; the other values come from fields.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt(KEY_SAVED_PAGE, pager.currentItem)
        outState.putParcelable(KEY_SAVED_CHAT_CONTACTS_SCROLL, pageSelectContactToChat?.scrollPosition)
        outState.putParcelable(KEY_SAVED_GROUP_MEMBERS_SCROLL, pageSelectMembers?.scrollPosition)
        outState.putStringArrayList(KEY_SAVED_SELECTED_MEMBERS, pageSelectMembers?.selectedList)
        outState.putString(KEY_SAVED_MEMBERS_FILTER_TEXT, pageSelectMembers?.filterText)
        outState.putString(KEY_SAVED_GROUP_TITLE, pageEditGroupName?.groupTopic)
        outState.putString(KEY_SAVED_GROUP_DESC, pageEditGroupName?.groupDescription)
        outState.putParcelable(KEY_SAVED_AVATAR_URI, savedAvatarUrl)
        outState.putString(KEY_SAVED_OPERATION_ID, operationLocalId)
        outState.putBoolean(KEY_SAVED_IS_CHANNEL, isChannel)
        outState.putInt(KEY_SAVED_CHAT_TYPE, savedChatType.value)
        outState.putBoolean(KEY_SAVED_IS_PUBLIC, savedIsPublic)
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fresh start opens contact selection at position 0.
        var position = getAsPagePosition(ChatPage.SELECT_CONTACT)

        if (savedInstanceState != null) {
            // State is restored before the adapter exists, so pages built by onPageCreated receive
            // the restored values.
            position = savedInstanceState.getInt(KEY_SAVED_PAGE)

            savedCreateChatScrollPosition =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                    savedInstanceState.getParcelable(KEY_SAVED_CHAT_CONTACTS_SCROLL)
                else
                    savedInstanceState.getParcelable(KEY_SAVED_CHAT_CONTACTS_SCROLL, RecyclerViewScrollPosition::class.java)
            savedCreateGroupScrollPosition =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                    savedInstanceState.getParcelable(KEY_SAVED_GROUP_MEMBERS_SCROLL)
                else
                    savedInstanceState.getParcelable(KEY_SAVED_GROUP_MEMBERS_SCROLL, RecyclerViewScrollPosition::class.java)
            savedSelectedList = savedInstanceState.getStringArrayList(KEY_SAVED_SELECTED_MEMBERS)
            savedFilterText = savedInstanceState.getString(KEY_SAVED_MEMBERS_FILTER_TEXT)
            savedGroupTopic = savedInstanceState.getString(KEY_SAVED_GROUP_TITLE)
            savedGroupDescription = savedInstanceState.getString(KEY_SAVED_GROUP_DESC)
            savedAvatarUrl =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                    savedInstanceState.getParcelable(KEY_SAVED_AVATAR_URI)
                else
                    savedInstanceState.getParcelable(KEY_SAVED_AVATAR_URI, Uri::class.java)
            operationLocalId = savedInstanceState.getString(KEY_SAVED_OPERATION_ID)
            isChannel = savedInstanceState.getBoolean(KEY_SAVED_IS_CHANNEL)
            savedChatType = ChatType.byOrdinal(savedInstanceState.getInt(KEY_SAVED_CHAT_TYPE))
            savedIsPublic = savedInstanceState.getBoolean(KEY_SAVED_IS_PUBLIC)
        }

        // Relies on rootView having been set by the base class before this callback.
        blockingOverlay = rootView!!.findViewById(R.id.blockingOverlay)
        pager = rootView!!.findViewById(R.id.pager)
        pager.adjustSystemInsets(horizontalMargins = true, paddingTop = true, paddingBottom = true, adjustOnIme = true)

        // Page views come and go with the pager. A wrapper is built when its view is created and
        // unbound when the view is removed; the name page wrapper is left in place on removal.
        val pagerAdapter = ViewsPagerAdapter(requireContext(), stepsPages).apply {
            listener = (object : ViewsPagerAdapter.Listener {
                override fun onPageCreated(position: Int) {
                    val container = getPageAt(position) as ViewGroup
                    when (getAsPageId(position)) {
                        ChatPage.SELECT_CONTACT -> configureContactSelectionPage(container)
                        ChatPage.SELECT_MEMBERS -> configureGroupMembersPage(container)
                        ChatPage.CONFIGURE_NAME -> configureNewGroupSettingsPage(container)
                        else -> {}
                    }
                    // Refreshes the toolbar, because the page now being shown may have just gained
                    // its wrapper.
                    notifyStateChange()
                }

                override fun onPageRemove(position: Int) {
                    when (getAsPageId(position)) {
                        ChatPage.SELECT_CONTACT -> {
                            pageSelectContactToChat?.unbind()
                            pageSelectContactToChat = null
                        }
                        ChatPage.SELECT_MEMBERS -> {
                            pageSelectMembers?.unbind()
                            pageSelectMembers = null
                        }
                        ChatPage.CONFIGURE_NAME -> { /* do nothing */
                        }
                        else -> {}
                    }
                }
            })
        }

        pager.adapter = pagerAdapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // The deactivate and activate calls each resolve currentPage from
                // pager.currentItem at the moment of the call, around the state refresh.
                currentPage?.onDeactivated()
                notifyStateChange()
                currentPage?.onActivated()
            }
        })

        // Tapping the overlay cancels the activity's search, unless a creation is pending, in
        // which case the overlay only blocks input.
        blockingOverlay.setOnClickListener {
            if (!operationInProgress)
                (activity as? SearchableCancellation)?.onSearchCancelled()
        }

        // Added here and removed in onDestroyView, so callbacks only arrive while the views exist.
        chatsStorage.addListener(chatsListener)

        // Jumps without animation to the restored or default position.
        pager.setCurrentItem(position, false)

        notifyStateChange()

        // Keeps the keyboard hidden when the view is rebuilt while a creation is still pending.
        if (operationInProgress)
            blockingOverlay.hideKeyboard()
    }

    override fun onDestroyView() {
        chatsStorage.removeListener(chatsListener)
        super.onDestroyView()
    }

    override fun configureToolbar(host: NavigationHost) {
        super.configureDetailsToolbar(host)

        val toolbar = host.detailsToolbar
        toolbar.setTitle(R.string.new_chat_title)
        toolbar.enableBackAction(!host.twoPane)
    }

    override fun onBackPressed(toolbarAction: Boolean): Boolean {
        // An open search is collapsed first and the back press is consumed.
        if (inDetailsSearch) {
            cancelDetailsSearch()
            return true
        }

        // Returning false leaves the press to the caller on the first page or while busy;
        // otherwise it steps back one page, for example from members (2) to name (1).
        return if (pager.currentItem == 0 || operationInProgress) false
        else {
            pager.setCurrentItem(pager.currentItem - 1, true)
            true
        }
    }

    /**
     * Wraps the contact page, passing the scroll position restored from the bundle.
     */
    private fun configureContactSelectionPage(page: ViewGroup) {
        pageSelectContactToChat = PageSelectContactToChat(
            pageView = page,
            delegate = selectContactOrChatListener,
            context = requireContext(),
            savedScrollPosition = savedCreateChatScrollPosition
        )
    }

    /**
     * Wraps the members page with the restored scroll, selection and filter text.
     */
    private fun configureGroupMembersPage(page: ViewGroup) {
        pageSelectMembers = PageSelectGroupMembers(
            pageView = page,
            delegate = selectMembersListener,
            context = requireContext(),
            vcards = Injekt.get(),
            savedScrollPosition = savedCreateGroupScrollPosition,
            selectedList = savedSelectedList,
            filterText = savedFilterText,
            true,
            null
        )
    }

    private fun configureNewGroupSettingsPage(page: ViewGroup) {
        // Reloads a previously picked avatar at 640 by 640; it is null when none was picked.
        val avatar = savedAvatarUrl?.let {
            AvatarPicker.loadImageProgressive(requireContext(), it, 640, 640)
        }

        pageEditGroupName = PageEditGroupName(
            pageView = page,
            delegate = editNameAvatarListener,
            account = null,
            avatars = Injekt.get(),
            savedAvatar = avatar,
            initialGroupTopic = savedGroupTopic,
            initialGroupDescription = savedGroupDescription
        ).apply {
            chatType = savedChatType
            isPublic = savedIsPublic
        }
    }

    /**
     * Central refresh. The overlay is written only when the wanted visibility differs from the
     * last target, the name page is deactivated while busy, and the toolbar is rebuilt for the
     * current page.
     */
    private fun notifyStateChange() {
        val inProgressVisibility = if (operationInProgress)
            View.VISIBLE
        else
            View.GONE

        if (inProgressVisibility != blockingOverlayTargetVisibility) {
            blockingOverlayTargetVisibility = inProgressVisibility
            blockingOverlay.visibility = blockingOverlayTargetVisibility
        }

        if (operationInProgress) {
            pageEditGroupName?.onDeactivated()
        }

        val activePage = currentPage
        // Before the current page's wrapper exists, there is nothing to configure.
        if (activePage == null)
            return

        updateUiState(
            page = activePage,
            allowNext = activePage.allowNextPage,
            waiting = operationInProgress
        )
    }

    private fun getCurrentPageID(): ChatPage {
        return getAsPageId(pager.currentItem)
    }

    override fun onSearchOpen() {
        ((currentPage as? Searchable)?.onSearchOpen())

        blockingOverlayTargetVisibility = View.VISIBLE
        blockingOverlay.postDelayed({
            blockingOverlay.visibility = blockingOverlayTargetVisibility
        }, 250L)
    }

    override fun onSearchClose() {
        ((currentPage as? Searchable)?.onSearchClose())

        blockingOverlayTargetVisibility = View.GONE
        blockingOverlay.visibility = blockingOverlayTargetVisibility
        notifyStateChange()
    }

    override fun onSearchQueryChange(query: String) {
        ((currentPage as? Searchable)?.onSearchQueryChange(query))

        val queryEmpty = query.isBlank()
        val visibility = if (queryEmpty) View.VISIBLE else View.GONE

        if (visibility != blockingOverlayTargetVisibility) {
            blockingOverlayTargetVisibility = visibility
            blockingOverlay.visibility = blockingOverlayTargetVisibility
        }
    }

    @Suppress("DEPRECATION")
    private fun updateUiState(page: PageBase, allowNext: Boolean, waiting: Boolean) {
        val activity = activity as? MasterDetailsActivity
        val toolbar = activity?.detailsToolbar
        if (toolbar == null) return

        toolbar.setTitle(page.title)

        val menu = toolbar.menu
        menu.clear();
        toolbar.inflateMenu(R.menu.menu_create_chat)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_done,
                R.id.action_next -> {
                    page.delegate.onDone(page)
                    true
                }
                else -> false
            }
        }

        val searchItem = menu.findItem(R.id.action_search)
        val nextPageItem = menu.findItem(R.id.action_next)
        val doneItem = menu.findItem(R.id.action_done)

        val hideStepItems = waiting
        // While waiting, currentStep is null and matches no page, so all three items are hidden.
        // Otherwise search shows only on contact selection, next only on the name page and done
        // only on member selection.
        val currentStep = if (!hideStepItems) page.id else null
        searchItem?.isVisible = currentStep == ChatPage.SELECT_CONTACT
        nextPageItem?.isVisible = currentStep == ChatPage.CONFIGURE_NAME
        doneItem?.isVisible = currentStep == ChatPage.SELECT_MEMBERS

        // All three items share the page's allowNextPage flag, including the search item.
        searchItem?.enable(allowNext)
        nextPageItem?.enable(allowNext)
        doneItem?.enable(allowNext)

        val searchView = searchItem?.actionView as? SearchView
        if (searchView != null) {
            searchView.queryHint = searchItem.title
            configureDetailsSearch(toolbar, menu, searchView)
        }

        if (waiting) {
            // A nameless item that always shows the wait indicator in the toolbar.
            menu.add("").apply {
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                setActionView(R.layout.view_toolbar_wait_indicator)
            }
        }
    }

    /**
     * Styles the SearchView at full width with white text and forwards trimmed queries to
     * onSearchQueryChange. Opening it hides the search item and clears the title; closing restores
     * the item.
     */
    private fun configureDetailsSearch(
        toolbar: androidx.appcompat.widget.Toolbar,
        menu: Menu,
        searchView: SearchView
    ) {
        val cancel = searchView.findViewById<View>(R.id.search_close_btn)
        searchView.maxWidth = Integer.MAX_VALUE
        searchView.findViewById<EditText?>(R.id.search_src_text)
            ?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                setHintTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.white
                    )
                )
            }

        searchView.setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    // A null text is treated as an empty query, which shows the overlay.
                    val query = newText?.trim()?.toString() ?: ""

                    this@NewChatFragment.onSearchQueryChange(query)
                    cancel?.postInvalidate()

                    return true
                }

                // Submitting is consumed and does nothing, because filtering already follows each
                // change.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }
            }
        )

        searchView.setOnSearchClickListener {
            inDetailsSearch = true
            toolbar.title = null
            menu.setItemsVisibility(R.id.action_search, false)
            onSearchOpen()
        }

        searchView.setOnCloseListener {
            inDetailsSearch = false
            toolbar.title = null
            menu.setItemsVisibility(R.id.action_search, true)
            onSearchClose()
            this@NewChatFragment.hideKeyboard()
            // Returning false lets SearchView carry out its own close handling.
            false
        }
    }

    /**
     * Collapses the toolbar search from a back press; the query is cleared first, so the collapse
     * starts from empty text.
     */
    private fun cancelDetailsSearch() {
        hideKeyboard()

        val toolbar = (activity as? MasterDetailsActivity)?.detailsToolbar
        val actionSearch = toolbar?.menu?.findItem(R.id.action_search)
        val searchView = actionSearch?.actionView as? SearchView

        searchView?.setQuery(null, false)
        searchView?.isIconified = true
    }

    /**
     * The avatar takes two steps: the picked or captured image is sent to cropping, then the
     * cropped result is loaded.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_IMAGE_CAPTURE -> if (resultCode == RESULT_OK) {
                // Falls back to the picker's temporary URI when the result Intent carries none.
                val url = data?.data ?: AvatarPicker.tempImageUri

                if (url != null) {
                    val messageId = if (isChannel) R.string.channel_photo_crop_hint else R.string.new_group_photo_crop_hint
                    AvatarPicker.cropImage(
                        this@NewChatFragment, resultCode, url, 640, 640,
                        REQUEST_IMAGE_CROP, messageId
                    )
                }
            }

            REQUEST_IMAGE_CROP -> if (resultCode == RESULT_OK) {
                // The result may arrive while the fragment is detached, and requireContext would
                // throw then.
                if (context != null) {
                    val url = AvatarPicker.tempImageUri

                    if (url != null) {
                        val image = AvatarPicker.loadImageProgressive(requireContext(), url, 640, 640)

                        // If loading fails, the error is logged and the previous avatar and
                        // savedAvatarUrl stay as they were.
                        if (image == null) {
                            Log.e(TAG, "#changeavatar no cropped image: $url")
                            return
                        }

                        Log.v(TAG, "#changeavatar got image: $url")
                        // Stored only after a successful load; commitGroup uploads it and a
                        // rebuilt name page reloads it.
                        savedAvatarUrl = url
                        pageEditGroupName?.setAvatar(image)
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult2(requestCode: Int, granted: Map<String, Boolean>) {
        when (requestCode) {
            // A missing or false grant entry is ignored; a grant re-enters pickGroupAvatar.
            PICK_AVATAR_PERMISSIONS_REQUEST ->
                if (granted[WRITE_EXTERNAL_STORAGE] == true)
                    editNameAvatarListener.pickGroupAvatar()
        }
    }

    /**
     * Runs on done from the members page. It stops with a toast when offline, and silently when
     * the title or member list is null.
     */
    private fun commitGroup() {
        if (!context.isInternetAvailable()) {
            showToast(getString(R.string.error_no_internet_connection))
            return
        }

        blockingOverlay.hideKeyboard()

        val title = savedGroupTopic
        val members = savedSelectedList

        if (title == null || members == null)
            return

        // The type is OPEN when public or when OPEN_CHANNEL is chosen, otherwise CLOSED. Example:
        // a private CLOSED_CHANNEL gives CLOSED, while a public CLOSED_CHANNEL gives OPEN. Group
        // chats do not use it.
        val type: ChannelType = if (savedIsPublic || savedChatType == ChatType.OPEN_CHANNEL)
            ChannelType.OPEN else ChannelType.CLOSED

        // A missing description is sent as an empty string.
        val description = savedGroupDescription ?: ""
        val isPublic = savedIsPublic

        operationLocalId = if (isChannel)
            chatsManager.createChannel(title, description, savedAvatarUrl, members.toTypedArray(), type, isPublic)
        else
            chatsManager.createChat(title, description, savedAvatarUrl, members.toTypedArray(), isPublic)
        // With operationLocalId now set, this shows the overlay and the wait indicator until
        // chatsListener clears it.
        notifyStateChange()
    }

    /**
     * Any index other than 1 or 2 falls back to contact selection.
     */
    private fun getAsPageId(pageIndex: Int): ChatPage {
        return when (pageIndex) {
            1 -> ChatPage.CONFIGURE_NAME
            2 -> ChatPage.SELECT_MEMBERS
            else -> ChatPage.SELECT_CONTACT
        }
    }

    private fun getAsPagePosition(page: ChatPage): Int {
        return when (page) {
            ChatPage.CONFIGURE_NAME -> 1
            ChatPage.SELECT_MEMBERS -> 2
            ChatPage.SELECT_CONTACT -> 0
            // The channel type page is not one of this pager's pages
            ChatPage.CONFIGURE_TYPE -> -1
        }
    }

    /**
     * Derived only from the pending id, so restoring that id from the bundle also restores the
     * busy state.
     */
    private val operationInProgress: Boolean
        get() = operationLocalId != null

    /**
     * The wrapper for the current pager position, or null when that page has not been built.
     */
    val currentPage: PageBase?
        get() = when (getCurrentPageID()) {
            ChatPage.SELECT_CONTACT -> pageSelectContactToChat
            ChatPage.SELECT_MEMBERS -> pageSelectMembers
            ChatPage.CONFIGURE_NAME -> pageEditGroupName
            else -> null
        }

    companion object {
        /**
         * Request codes 1 and 2 tell the capture and crop results apart in onActivityResult2; 3
         * marks the permission request.
         */
        private const val PICK_AVATAR_PERMISSIONS_REQUEST = 3

        /**
         * Each saved value needs its own key, because a shared key would overwrite another value
         * in the same bundle.
         */
        private const val KEY_SAVED_PAGE = "saved1"
        private const val KEY_SAVED_CHAT_CONTACTS_SCROLL = "saved2"

        private const val KEY_SAVED_GROUP_MEMBERS_SCROLL = "saved3"
        private const val KEY_SAVED_SELECTED_MEMBERS = "saved4"
        private const val KEY_SAVED_MEMBERS_FILTER_TEXT = "saved5"

        private const val KEY_SAVED_GROUP_TITLE = "saved6"
        private const val KEY_SAVED_AVATAR_URI = "saved7"

        private const val KEY_SAVED_OPERATION_ID = "saved8"
        private const val KEY_SAVED_IS_CHANNEL = "saved9"
        private const val KEY_SAVED_GROUP_DESC = "saved10"
        private const val KEY_SAVED_CHAT_TYPE = "saved11"
        private const val KEY_SAVED_IS_PUBLIC = "saved12"

        private const val REQUEST_IMAGE_CAPTURE = 1
        private const val REQUEST_IMAGE_CROP = 2

        /**
         * Takes no arguments; all state after the first start comes from the saved bundle.
         */
        fun newInstance(): NewChatFragment = NewChatFragment()
    }

    /**
     * The layout must contain the blockingOverlay and pager views that onViewCreated looks up.
     */
    override val contentLayoutId = R.layout.fragment_new_chat
}
