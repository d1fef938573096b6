/*
 * Shows one conversation inside a master-details activity. It hosts a MessagesFragment for the
 * message list, a MessageEditFragment for composing, the details toolbar with its menu, and bars
 * for pinned messages, joining, web-chat takeover and in-chat search. onCreate reads the chat id,
 * type and optional anchor from the arguments, picks a ChatFragmentState and the matching chat
 * storage, then sets `chat`, whose setter passes each new value to the messages fragment and the
 * pinned bar. Storage listeners are added in onResume and removed in onPause, so storage events
 * redraw the screen only while it is resumed. Most redraws go through updateChatStatus, which sets
 * the title, subtitle and avatar and then calls updateLayout to choose the bottom panels for the
 * chat type and presence.
 */
package com.pelmebex.talker.main.details.chat

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.databinding.FragmentChatBinding
import com.pelmebex.talker.main.BubbleActivity
import com.pelmebex.talker.main.BubbleChatActivity
import com.pelmebex.talker.main.DetailsDialogActivity
import com.pelmebex.talker.main.DialogItem
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.MasterDetailsActivity
import com.pelmebex.talker.main.NavigationFragment
import com.pelmebex.talker.main.NavigationHost
import com.pelmebex.talker.main.details.chat.groups.GroupProfileActivity
import com.pelmebex.talker.main.details.chat.messages.MessageMenu
import com.pelmebex.talker.main.details.contact.PersonalContactViewFragment
import com.pelmebex.talker.main.details.contact.RosterContactViewFragment
import com.pelmebex.talker.main.details.contact.WebchatContactViewFragment
import com.pelmebex.talker.main.details.videocalls.VideoCallInChatDialog
import com.rockerhieu.emojicon.Emoji
import com.rockerhieu.emojicon.picker.EmojiFragment
import com.rockerhieu.emojicon.picker.EmojiPage
import java.io.File
import ellevio.api.myAccount
import ellevio.api.mySipAccount
import ellevio.config
import ellevio.config.BuildType
import ellevio.config.ServerTogglesPreferences
import ellevio.errors.WebCallApiException
import ellevio.http.QueueEndpoint
import ellevio.mango.Calls.MangoCalls
import ellevio.mango.Calls.MangoCallsEndpoints
import ellevio.mango.vkcalls.ChatVideoSession
import ellevio.mango.vkcalls.ChatVideoSessions
import ellevio.mango.vkcalls.VideoCalls
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.AppSettings
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.Chat
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.ChatMsgAnchor
import ellevio.messenger.ChatOptions
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.DeletedMessage
import ellevio.messenger.EndpointCallbacks
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileTransferInfo
import ellevio.messenger.FileTransferService
import ellevio.messenger.FullName
import ellevio.messenger.HistoryStorage
import ellevio.messenger.HistoryStore
import ellevio.messenger.Message
import ellevio.messenger.MessageSearch
import ellevio.messenger.MessageSearchDataSource
import ellevio.messenger.MsgKind
import ellevio.messenger.Profile
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage
import ellevio.messenger.SmsMessage
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.TextMessage
import ellevio.messenger.UpdateMessage
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.messenger.VcardType
import ellevio.messenger.WebChatting
import ellevio.messenger.WebchatStorage
import ellevio.messenger.asAvatarType
import ellevio.messenger.isReadonlyChannel
import ellevio.notifications.notificationCenter
import ellevio.settings
import ellevio.singletons.Log
import ellevio.singletons.MediaPicker
import ellevio.singletons.Metrica
import ellevio.ui.Searchable
import ellevio.ui.dialogs.CallOptionsDialog
import ellevio.ui.dialogs.ComplainMenu
import ellevio.ui.dialogs.SendReportActivity
import ellevio.ui.dialogs.ServiceAlertDialog
import ellevio.ui.dialogs.logged
import ellevio.ui.elements.SearchNavigationBar
import ellevio.ui.elements.Toolbar
import ellevio.ui.helpers.setItemsVisibility
import ellevio.ui.helpers.toLocalizedString
import ellevio.utils.FragmentWithResult
import ellevio.utils.MuteSpan
import ellevio.utils.OnBackPressedListener
import ellevio.utils.TAG
import ellevio.utils.asNormalizedPhone
import ellevio.utils.canCallGsm
import ellevio.utils.createThemedYesNo
import ellevio.utils.disableTintList
import ellevio.utils.displayName
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.getPrimarySipId
import ellevio.utils.isInternetAvailable
import ellevio.utils.isPhoneForSmsOrFax
import ellevio.utils.isTablet
import ellevio.utils.openUrlWithBrowser
import ellevio.utils.setOnClickOnceListener
import ellevio.ui.helpers.setOnMenuItemOnceClickListener
import ellevio.utils.showToast
import ellevio.utils.showWhenResumed
import ellevio.utils.somethingToDisplayNumber
import ellevio.utils.startProfiler
import ellevio.utils.stopProfiler
import ellevio.utils.supportsVideoInChat
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.toColoredText
import ellevio.utils.toStyledText
import ellevio.utils.truncateWithEllipsis
import ellevio.utils.uiHandler
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Child dialogs reach this fragment by casting their parentFragment to the listener interfaces it
 * implements. ChatRemoveConfirmDialog casts to ChatDeleteConfirmListener and GroupCallLimitDialog
 * casts to GroupCallLimitListener, so both must be shown through childFragmentManager.
 */
class ChatFragment : NavigationFragment(), Searchable, MessageEditDelegate, PickAttachmentDelegate,
    EmojiPage.OnEmojiconClickedListener,
    EmojiFragment.OnEmojiconBackspaceClickedListener,
    GroupCallLimitListener,
    ChatDeleteConfirmListener,
    OnBackPressedListener {
    /**
     * Non-null access to the binding. It is only valid between onViewCreated and onDestroyView,
     * which set and clear _fragmentView, and reading it outside that window throws. Callbacks that
     * can arrive late read _fragmentView and return when it is null.
     */
    override val fragmentView: FragmentChatBinding
        get() = _fragmentView!!
    private var _fragmentView: FragmentChatBinding? = null

    /**
     * These services are resolved from Injekt once, when the fragment object is constructed.
     */
    private val vcardStorage: VcardStorage = Injekt.get()
    private val statuses: StatusStorage = Injekt.get()
    private val avatars: Avatars = Injekt.get()
    private val chatting: Chatting = Injekt.get()
    private val webchatting: WebChatting = Injekt.get()
    private val endpointCallbacks: EndpointCallbacks = Injekt.get()
    private val contactResolver: AggregatedBook = Injekt.get()
    private val fileTransferService: FileTransferService = Injekt.get()
    private val profile: Profile = Injekt.get()
    private val historyStorage: HistoryStorage = Injekt.get()
    private val roster: RosterStorage = Injekt.get()
    private val messageSearchProvider: MessageSearch = Injekt.get()
    private val mangoCallApi: MangoCalls = Injekt.get()
    /**
     * Unlike the fields above, videoCalls and chatVideoSessions are resolved from Injekt on every
     * access.
     */
    private val videoCalls: VideoCalls
        get() = Injekt.get()
    private val chatVideoSessions: ChatVideoSessions
        get() = Injekt.get()

    private var editController: MessageEditFragment? = null
    /**
     * onCreate replaces this with the WebchatStorage instance for WEB_CHAT chats. All later reads,
     * writes and listener registrations go to whichever storage was chosen there.
     */
    override var chats: ChatStorage = Injekt.get()
        private set
    /**
     * Replaced from chat.chatOptions each time `chat` is set. Its nullable flags are read as
     * "true", "false" or "use the per-chat-type default" in configureMenu and elsewhere.
     */
    private var chatOptions: ChatOptions = ChatOptions()

    private var chatVideoSession: ChatVideoSession? = null
        set(value) {
            // The menu work also runs when the same session is set again, so newly inflated items
            // get the current state.
            if (field != value) field = value

            // vksId is non-null only when video is allowed for this chat and the current session
            // has a callId. Example: a session with a callId in a chat that supports video gives
            // startVks GONE, joinVks VISIBLE, and the call item moved to the overflow with
            // SHOW_AS_ACTION_NEVER.
            val vksId = if (!canShowVideoCall()) null else chatVideoSession?.callId
            videocallMenuItem?.let { item ->
                item.actionView?.findViewById<View>(R.id.startVks)?.visibility =
                    if (vksId == null) View.VISIBLE else View.GONE
                item.actionView?.findViewById<View>(R.id.joinVks)?.visibility =
                    if (vksId == null) View.GONE else View.VISIBLE
            }
            callMenuItem?.setShowAsAction(if (vksId == null) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER)
        }

    /**
     * The setter reads state.chatType, so state must be initialized before the first assignment;
     * onCreate keeps that order. A type mismatch is only logged with a stack trace, and the new
     * value is still stored. The pinned bar is reconfigured only while a view exists.
     */
    override var chat: Chat = Chat.EMPTY
        private set(value) {
            if (value.type != state.chatType) {
                Log.wtf("check", getCurrentStackTrace())
            }

            field = value
            chatOptions = value.chatOptions

            messagesFragment.chat = value

            _fragmentView?.pinnedMessages?.configureChat(value.chatId, value.type, canPinMessages)
        }

    override val toolbar: Toolbar?
        get() = messagesDelegate.toolbar()

    /**
     * Holds the per-chat values that outlive a view: the messages adapter, the search query and
     * index, and the anchor. It is obtained from newState in the companion.
     */
    private lateinit var state: ChatFragmentState

    /**
     * Returns null until onCreate has initialized state.
     */
    fun getState(): ChatFragmentState? {
        if (!this::state.isInitialized) return null
        return state
    }

    private val inBubble: Boolean
        get() = activity is BubbleChatActivity

    private val chatId: String
        get() = state.chatId

    override val adapter: ChatMessagesAdapter?
        get() = state.adapter

    private val isWebchat: Boolean
        get() = state.chatType == ChatType.WEB_CHAT

    /**
     * Decides whether the pinned bar may appear at all. The server toggle must be on. The three
     * hard-coded service chat ids are decided directly: the first gives true and the other two
     * give false. Otherwise private, group and channel chats give true and every other type gives
     * false. Unlike canPinMessages, there is no role check.
     */
    private val hasPinMessages: Boolean
        get() {
            if (!config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.MESSAGE_PIN)) return false
            when (this.chat.chatId) {
                "mango@telecom.favorite.service" -> return true
                "mango@telecom.advertisment.service" -> return false
                "mango@telecom.service" -> return false
            }
            when (this.chat.type) {
                ChatType.PRIVATE_CHAT -> return true
                ChatType.GROUP_CHAT,
                ChatType.OPEN_CHANNEL,
                ChatType.CLOSED_CHANNEL -> return true
                else -> return false
            }
        }

    /**
     * Uses the same gates as hasPinMessages, but group and channel chats also need the user's own
     * member entry with a role other than MEMBER. Example: an open channel where memberMe is null,
     * or where its role is MEMBER, gives false.
     */
    private val canPinMessages: Boolean
        get() {
            if (!config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.MESSAGE_PIN)) return false
            when (this.chat.chatId) {
                "mango@telecom.favorite.service" -> return true
                "mango@telecom.advertisment.service" -> return false
                "mango@telecom.service" -> return false
            }
            when (this.chat.type) {
                ChatType.PRIVATE_CHAT -> return true
                ChatType.GROUP_CHAT,
                ChatType.OPEN_CHANNEL,
                ChatType.CLOSED_CHANNEL -> {
                    val memberMe = chat.memberMe
                    return memberMe != null && memberMe.chatRole != ChatMemberRole.MEMBER
                }
                else -> return false
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        startProfiler(TAG + ".onCreate")
        super.onCreate(savedInstanceState)

        // Missing arguments are replaced by an empty Bundle attached to the fragment, so the reads
        // below return their defaults instead of failing.
        val args = arguments ?: Bundle().also { arguments = it }
        val chatId = args.getString(ARG_CHAT_ID, "")!!
        // An anchor of 0 means "no anchor". This matches newInstance, which leaves the key out
        // when anchorMsg is null, so getLong returns the 0 default.
        val anchorMsg = args.getLong(ARG_ANCHOR_MSG, 0L).takeIf { it != 0L }
        val chatType = ChatType.byOrdinal(args.getInt(ARG_CHAT_TYPE))

        // state must be set before `chat` is assigned, because the chat setter reads
        // state.chatType.
        state = newState(chatType, chatId, anchorMsg)

        // When storage has no chat with this id, an empty chat carrying only the id is used, so
        // code reading chat.chatId still works. onResume closes the details view if the chat is
        // still missing then.
        chats = if (chatType == ChatType.WEB_CHAT) Injekt.get<WebchatStorage>() else Injekt.get()
        chat = chats.get(chatId) ?: Chat.EMPTY.copy(chatId = chatId)

        // These two listeners stay registered for the whole fragment lifetime and are removed in
        // onDestroy. They can therefore fire while the fragment is paused, which is why
        // settingsListener only marks the menu for rebuilding.
        settings.notifier.addListener(settingsListener)
        mangoCallApi.addListener(mangoCallsListener)

        stopProfiler(TAG + ".onCreate")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        startProfiler(TAG + ".onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        _fragmentView = FragmentChatBinding.bind(view)

        // commitNow runs the transaction synchronously, so messagesFragment is attached before
        // configureMessagesList and the click handlers below use it.
        val transaction = childFragmentManager.beginTransaction()
        transaction
            .replace(R.id.messagesContainer, messagesFragment, transaction.javaClass.name)
            .commitNow()

        val orientation = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "land" else "port"
        Log.d(TAG, "#onViewCreated $activity, ${System.identityHashCode(this)}: $orientation")

        // A new edit controller is created for each view and released in onDestroyView. Callers
        // use editController?. because it is null whenever no view exists.
        editController = MessageEditFragment(fragmentView, this)

        createDetailsMenu()
        configureMessagesList()

        fragmentView.searchNavigation.listener = searchNavigationListener

        // A kicked user with a join link rejoins through the link. An inactive user, or a kicked
        // one without a link, calls enterChat. updateGroupchatPanel decides when this button is
        // visible.
        fragmentView.joinButton.setOnClickListener {
            if (chat.presence == ChatPresence.KICKED && !chat.joinLink.isNullOrEmpty()) {
                joinChatByLink()
            } else {
                chatting.enterChat(chat.chatId)
            }
        }

        // Shown through childFragmentManager so that the dialog's parentFragment is this fragment
        // and its delete button reaches onChatDeleteConfirmed.
        fragmentView.removeButton.setOnClickListener {
            val dialog = ChatRemoveConfirmDialog.new(chat.chatId)
            dialog.showWhenResumed(lifecycle, childFragmentManager, dialog.javaClass.name)
        }
        // Without internet the button stays as it is and only a toast appears. Otherwise the
        // button is swapped for a progress view before takeover starts. If takeover fails,
        // onWebchatTakeoverFailed calls updateChatStatus, and that path resets both views through
        // updateWebchatPanel.
        fragmentView.webchatTakeover.setOnClickOnceListener {
            if (!context.isInternetAvailable()) {
                showToast(getString(R.string.error_no_internet_connection))
                return@setOnClickOnceListener
            }

            fragmentView.webchatTakeover.visibility = View.GONE
            fragmentView.webchatTakeoverProgress.visibility = View.VISIBLE

            webchatting.takeover(chat.chatId)
        }
        fragmentView.joinChatButton.setOnClickOnceListener {
            joinChatByLink()
        }

        // The adapter lives in state and can outlive the view. If it was in selection mode when
        // the old view was destroyed, multi-select mode is restored on the new list.
        adapter?.let {
            if (it.isSelectionMode) {
                messagesFragment.switchToMultiSelectMode()
            }
        }
        stopProfiler(TAG + ".onViewCreated")
    }

    /**
     * Removes the two listeners added in onCreate.
     */
    override fun onDestroy() {
        mangoCallApi.removeListener(mangoCallsListener)
        settings.notifier.removeListener(settingsListener)
        super.onDestroy()
    }

    /**
     * Each time the host sets up its toolbar, the avatar view is shown and the chat menu is
     * rebuilt, because the host toolbar may have been cleared.
     */
    override fun configureToolbar(host: NavigationHost) {
        super.configureDetailsToolbar(host)

        host.detailsToolbar.avatarView()?.visibility = View.VISIBLE
        createDetailsMenu()
    }

    /**
     * Storage listeners are added first, then the chat is read again from storage and the title,
     * unread count and permissions are refreshed. onPause removes exactly this set of listeners.
     */
    override fun onResume() {
        startProfiler(TAG + ".onResume")
        roster.addListener(rosterListener)
        chats.addListener(chatsListener)
        statuses.addListener(statusListener)
        vcardStorage.addListener(vcardListener)
        fileTransferService.addListener(fileTransferListener)
        endpointCallbacks.addListener(endpointCallbacksListener)
        profile.addListener(profileListener)
        historyStorage.addListener(historyListener)
        config.serverToggles.addListener(togglesListener)
        chatVideoSessions.addListener(chatVideoSessionListener)

        // If the chat left storage while the fragment was paused, the details view is closed.
        // Otherwise the fresh copy replaces `chat` and the chat is marked active in storage.
        val c = chats.get(chatId)
        if (c == null) {
            finishFragment()
        } else {
            chat = c
            chats.setActiveChat(chat.chatId)
        }
        editController?.onResume()

        updateChatStatus()
        updateUnreadCount()
        checkUserPermissionsChanged()

        super.onResume()
        // Settings and toggle listeners only set invalidateMenuOnResume, so the menu is rebuilt
        // here once, after the fragment is resumed again.
        if (invalidateMenuOnResume) {
            invalidateMenuOnResume = false

            this.activity?.invalidateOptionsMenu()
            createDetailsMenu()
        }
        // The pinned bar gets a new listener on each resume and is stopped in onPause.
        fragmentView.pinnedMessages.onResume(vcardStorage, fileTransferService, object : PinnedBar.Listener {
            override fun onPinnedBarChanged() {
                updatePinned()
            }

            override fun onPinnedBarClick() {
                _fragmentView?.let {
                    // next() gives the pinned message to scroll to. If there is none, or it has no
                    // server id yet, the bar's visibility is recomputed instead of scrolling.
                    val pinnedMsg = it.pinnedMessages.next()
                    val sid = pinnedMsg?.sid
                    if (sid == null) {
                        updatePinned()
                        return@let
                    }

                    adapter?.scrollToAnchorMsg(sid)
                }
            }

            // With one or no pinned item and pin rights, the selected message is unpinned. With
            // one or no item and no pin rights, the bar is hidden for this chat. With two or more
            // items, the pinned list opens. Example: three pinned items open the list no matter
            // what the user's role is.
            override fun onPinnedBarMenuClick() {
                val pinnedBar = _fragmentView?.pinnedMessages ?: return
                val hideIt = pinnedBar.items.size <= 1

                if (hideIt && canPinMessages) {
                    val selectedMsg = pinnedBar.getSelected() ?: return
                    messagesFragment.pinMessage(selectedMsg, false)
                } else {
                    if (hideIt)
                        dismissPinnedBar()
                    else
                        openPinnedList()
                }
            }
        })
        stopProfiler(TAG + ".onResume")
    }

    /**
     * При переходе в другое окно
     */
    override fun onPause() {
        // Clears the active chat only when storage still names this chat, so it does not clear a
        // different chat that became active in the meantime.
        if (chats.getActiveChat() == chat.chatId) {
            chats.setActiveChat("")
        }
        // The saved view state is read back by configureMessagesList as the scroll anchor the next
        // time an adapter is built for this chat without an explicit anchor.
        chats.setChatViewState(chat.chatId, messagesFragment.getViewState())

        // Stops the pinned bar and removes every listener that onResume added.
        fragmentView.pinnedMessages.onPause()
        editController?.onPause()
        chatVideoSessions.removeListener(chatVideoSessionListener)
        config.serverToggles.removeListener(togglesListener)
        chats.removeListener(chatsListener)
        roster.removeListener(rosterListener)
        fileTransferService.removeListener(fileTransferListener)

        statuses.removeListener(statusListener)
        vcardStorage.removeListener(vcardListener)
        endpointCallbacks.removeListener(endpointCallbacksListener)
        profile.removeListener(profileListener)
        historyStorage.removeListener(historyListener)

        super.onPause()
    }

    override fun onDestroyView() {
        // Releases the edit controller and the avatar binding before the binding is cleared, so
        // neither keeps references to the destroyed views.
        editController?.onDestroyView()
        editController = null

        unbindAvatar()
        MentionMenuFragment.dismiss()

        _fragmentView = null
        super.onDestroyView()
    }

    /**
     * The image and video capture requests read their results from MediaPicker, not from the
     * result intent. A pinned-list result of RESULT_UNPIN_ALL scrolls to the newest message.
     */
    override fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            PickAttachmentFragment.REQUEST_IMAGE_CAPTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    Log.iP(TAG, "captured image: ${MediaPicker.latestCapturedUri}")
                    val uri = MediaPicker.latestCapturedUri ?: return

                    // The display name is the last path segment of the captured URI's string form.
                    val name = File(uri.toString()).name
                    editController?.onMediaCaptured(uri, name, MsgKind.IMAGE)
                }
            }
            PickAttachmentFragment.REQUEST_VIDEO_CAPTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    Log.iP(TAG, "got video: ${MediaPicker.latestCapturedFile} from ${data?.component?.className}")
                    val file = MediaPicker.latestCapturedFile ?: return
                    editController?.onMediaCaptured(Uri.fromFile(file), file.name, MsgKind.VIDEO)
                }
            }
            REQUEST_PINNED_LIST -> {
                if (resultCode == PinnedMessagesActivity.RESULT_UNPIN_ALL) {
                    adapter?.scrollToEnd()
                }
            }
        }
    }

    override fun requirePermission(permission: String, requestCode: Int) {
        // Forwards to the activity-result helper's permission request.
        requirePermission2(permission, requestCode)
    }

    private fun openPinnedList() {
        // The result comes back in onActivityResult2 under REQUEST_PINNED_LIST.
        startActivityForResult2(PinnedMessagesActivity.intent(requireContext(), chatId), REQUEST_PINNED_LIST)
    }

    /**
     * Called by ChatRemoveConfirmDialog with the account it stored when it was created. The chat
     * is removed, then the details view is closed.
     */
    override fun onChatDeleteConfirmed(account: String) {
        Log.d(TAG, "chat ${chat.chatId} is being removed, close activity")

        chatting.removeChat(account)

        finishFragment()
    }

    /**
     * Each chat type is guarded by its own permission flag: web-chat operator actions, VKS chat
     * access, or general chat access. Losing the flag closes the details view. Runs on resume and
     * on every permission change.
     */
    private fun checkUserPermissionsChanged() {
        when (state.chatType) {
            ChatType.WEB_CHAT -> if (!profile.permissions.webchatOperatorActions) finishFragment()
            ChatType.VKS_THREAD -> if (!profile.permissions.vksChatAccess) finishFragment()
            else -> if (!profile.permissions.chatAccess) finishFragment()
        }
    }

    /**
     * True only for a private chat that is the favorite-service id, or whose roster entry has all
     * FLAG_CANCHAT bits set. A missing roster entry gives null, which differs from the flag, so
     * the result is false.
     */
    private fun isRosterChattable(chat: Chat): Boolean {
        if (chat.type == ChatType.PRIVATE_CHAT) {
            return when {
                chat.chatId == "mango@telecom.favorite.service" -> true
                roster.get(chat.chatId)?.flags?.and(RosterContact.FLAG_CANCHAT) == RosterContact.FLAG_CANCHAT -> true
                else -> false
            }
        }
        return false
    }

    override fun supportsMsgKind(kind: MsgKind): Boolean {
        // Answers for the chat currently shown.
        return supportsMsgKind(chat, kind)
    }

    override val onPicked: AttachmentPickListener?
        get() = editController

    private fun supportsMsgKind(chat: Chat, kind: MsgKind): Boolean {
        // A readonly chat rejects every kind before the per-type table is consulted. A null
        // readonly flag does not block.
        if (chatOptions.readonly == true) return false

        // The answer comes from a table of chat type and message kind. Any kind a branch does not
        // list gives false.
        return when (chat.type) {
            ChatType.PRIVATE_CHAT -> when (kind) {
                MsgKind.TEXT,
                MsgKind.EDIT_COMMENT,
                MsgKind.NEW_COMMENT,
                MsgKind.VOICE,
                MsgKind.CONTACT,
                MsgKind.GEO,
                MsgKind.FILE,
                MsgKind.IMAGE,
                MsgKind.VIDEO_CALL,
                MsgKind.VIDEO -> isRosterChattable(chat)
                // SMS in a private chat needs a chat other than the favorite-service id and a
                // vcard with at least one SMS or fax phone. A missing vcard gives null, which
                // counts as empty, so the answer is false.
                MsgKind.SMS -> this@ChatFragment.chat.chatId != "mango@telecom.favorite.service" && vcardStorage.vcardOrNull(this@ChatFragment.chat.chatId)
                    ?.phonesForSmsOrFax()
                    .isNullOrEmpty().not()
                else -> false
            }
            ChatType.GROUP_CHAT,
            ChatType.THREAD -> when (kind) {
                MsgKind.TEXT,
                MsgKind.EDIT_COMMENT,
                MsgKind.NEW_COMMENT,
                MsgKind.VOICE,
                MsgKind.CONTACT,
                MsgKind.GEO,
                MsgKind.FILE,
                MsgKind.IMAGE,
                MsgKind.VIDEO_CALL,
                MsgKind.VIDEO -> chat.presence == ChatPresence.ACTIVE
                MsgKind.SMS -> false
                MsgKind.FAX -> false
                // Polls in group chats and threads depend only on the server toggle, not on
                // presence.
                MsgKind.POLL -> config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.POLLS)
                else -> false
            }
            ChatType.OPEN_CHANNEL,
            ChatType.CLOSED_CHANNEL -> when (kind) {
                MsgKind.TEXT,
                MsgKind.EDIT_COMMENT,
                MsgKind.NEW_COMMENT,
                MsgKind.CONTACT,
                MsgKind.GEO,
                MsgKind.FILE,
                MsgKind.IMAGE,
                MsgKind.VIDEO_CALL,
                MsgKind.VIDEO -> chat.presence == ChatPresence.ACTIVE && !chat.isReadonlyChannel

                MsgKind.VOICE -> false
                MsgKind.SMS -> false
                MsgKind.FAX -> false
                MsgKind.POLL -> config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.POLLS)
                else -> false
            }
            ChatType.WEB_CHAT -> when (kind) {
                MsgKind.TEXT,
                MsgKind.VIDEO,
                MsgKind.IMAGE,
                MsgKind.FILE,
                MsgKind.VOICE,
                MsgKind.CONTACT -> chat.type == ChatType.WEB_CHAT && chat.presence == ChatPresence.ACTIVE
                MsgKind.FAX,
                MsgKind.NEW_COMMENT,
                MsgKind.EDIT_COMMENT,
                MsgKind.CALL_RECORD,
                MsgKind.POLL,
                MsgKind.VIDEO_SESSION,
                MsgKind.VIDEO_CALL,
                MsgKind.SMS,
                MsgKind.GEO,
                MsgKind.CALL -> false
                else -> false
            }
            // External chats can only send SMS or fax, and only when the chat's number qualifies
            // for them.
            ChatType.EXTERNAL_CHAT -> when (kind) {
                MsgKind.SMS,
                MsgKind.FAX -> chat.number.isPhoneForSmsOrFax()
                else -> false
            }
            ChatType.VKS_THREAD -> when (kind) {
                MsgKind.TEXT,
                MsgKind.EDIT_COMMENT,
                MsgKind.NEW_COMMENT,
                MsgKind.VOICE,
                MsgKind.CONTACT,
                MsgKind.GEO,
                MsgKind.FILE,
                MsgKind.IMAGE,
                MsgKind.VIDEO_CALL,
                MsgKind.VIDEO -> chat.presence == ChatPresence.ACTIVE
                MsgKind.SMS -> false
                MsgKind.FAX -> false
                MsgKind.POLL -> config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.POLLS)
                else -> false
            }
            // Support tickets accept no message kinds.
            ChatType.SUPPORT_TICKET -> false
        }
    }

    /**
     * Set by settingsListener and togglesListener, which may fire while the fragment is paused. It
     * is read and cleared in onResume.
     */
    private var invalidateMenuOnResume = false

    private val chatsListener = object : ChatStorage.Listener {
        // The arrival of this chat is handled as an update, with the current value as the old one.
        override fun onChatAdded(chat: Chat, localId: String?) {
            if (chat.chatId == chatId) {
                onChatUpdated(this@ChatFragment.chat, chat)
            }
        }

        // Events for other chats are ignored. For this chat the new value is stored, and the title
        // and layout, read receipts, menu and draft are refreshed.
        override fun onChatUpdated(old: Chat, new: Chat) {
            startProfiler("$TAG.onChatUpdated")
            if (new.chatId == this@ChatFragment.chat.chatId) {
                Log.d(TAG, "chat ${this@ChatFragment.chat.chatId} is updated")

                this@ChatFragment.chat = new
                updateChatStatus()

                messagesFragment.updateReadBy()

                createDetailsMenu()

                // Voice recording needs an active chat, so leaving, being kicked or similar
                // presences close the recording panel.
                if (new.presence != ChatPresence.ACTIVE) {
                    fragmentView.voiceRecordPanel.dismiss()
                }
                // The message list is reconfigured only when presence changes, because presence
                // decides which panels and list setup apply.
                if (old.presence != new.presence) {
                    configureMessagesList()
                }
                editController?.draft?.resumeIfChanged()
            }
            stopProfiler("$TAG.onChatUpdated")
        }

        override fun onChatRemoved(chat: Chat, reason: Int) {
            if (this@ChatFragment.chat.chatId == chat.chatId) {
                Log.d(TAG, "chat ${chat.chatId} is removed, close chat")
                // A web chat removed with a reason other than 0 or 3 first shows
                // WebChatInWorkDialog, whose onDismiss closes the details view. Any other removal
                // closes it at once.
                if (chat.type == ChatType.WEB_CHAT && reason != 0 && reason != 3) {
                    val dialog = WebChatInWorkDialog()
                    dialog.showWhenResumed(lifecycle, parentFragmentManager, dialog.javaClass.name)
                } else {
                    finishFragment()
                }
            }
        }

        override fun onChatsChanged() {
            // Bulk change: this chat is read again by id. If it is gone the view closes. Otherwise
            // the update path runs with the same value as old and new, so the presence-change
            // reconfigure is skipped.
            val chat = chats.get(chat.chatId)
            if (chat == null) {
                Log.d(TAG, "chat ${this@ChatFragment.chat.chatId} is removed, close chat")
                finishFragment()
            } else {
                onChatUpdated(chat, chat)
            }
        }

        override fun onChatTyping(chat: Chat, members: List<String>) {
            if (this@ChatFragment.chat.chatId == chat.chatId) {
                // An empty typing list becomes null, so the subtitle falls back to the chat's
                // status or member count.
                updateSubtitle(if (members.isEmpty()) null else members)
            }
        }

        override fun onChatMuteUpdated(chat: Chat) {
            // Mute changes go through the full update path, which redraws the title with or
            // without the mute span.
            onChatUpdated(chat, chat)
        }

        override fun onDraftChanged(chat: Chat) {
            // Draft changes also use the full update path, which ends with the draft resuming if
            // it changed.
            onChatUpdated(chat, chat)
        }

        override fun onChatUnreadUpdated(chatId: String, info: HistoryStorage.UnreadInfo) {
            // Compares against the chat held by the messages fragment, not the chatId property.
            if (messagesFragment.chat.chatId == chatId) {
                updateUnreadCount()
            }
        }
    }

    private val fileTransferListener = object : FileTransferService.Listener {
        override fun onFileTransferUpdate(chatId: String, msgId: Long?, localId: String?, info: FileTransferInfo) {
        }

        // Share-link flow: the progress dialog is always dismissed, a link is shared if one came
        // back, and an error shows a connection alert only while the fragment still has a context.
        override fun onMakePublicLinkCompleted(publicUri: String?, error: Throwable?) {
            messagesFragment.dismissProgressDialog()
            if (publicUri != null) {
                messagesFragment.shareText(publicUri)
            }
            val context = this@ChatFragment.context
            if (error != null && context != null) {
                ServiceAlertDialog.show(context, R.string.error_connection_failed)
            }
        }
    }

    private val statusListener = object : StatusStorage.Listener {
        // Status changes count for this chat's id, or, in a web chat, for its anonymous visitor
        // account. The subtitle is redrawn only when nobody is typing, because typing text takes
        // precedence over status.
        override fun onStatusChanged(account: String, status: Status) {
            if (account != chat.chatId) {
                if (chat.type != ChatType.WEB_CHAT) return
                if (account != chat.anonymousInfo?.account) return
            }
            if (chats.typingMembers(chat.chatId) == null) {
                updateSubtitle(null)
            }
        }
    }

    private val rosterListener = object : RosterStorage.Listener {
        // Only private chats depend on roster data for their title, avatar and keyboard, so other
        // chat types are not redrawn here.
        override fun onRosterChanged(roster: Map<String, RosterContact>) {
            val chatId = chat.chatId
            val chat = chats.get(chatId)
            if (chat == null) {
                Log.d(TAG, "chat $chatId is removed, close chat")
                return
            }
            if (chat.type == ChatType.PRIVATE_CHAT) {
                updateChatStatus()
            }
        }

        override fun onRosterContactChanged(contact: RosterContact) {
            if (contact.account == chatId) {
                updateChatStatus()
            }
        }

        override fun onRosterContactRemoved(account: String) {
            if (account == chatId) {
                Log.d(TAG, "contact $account is removed, close chat")
            }
        }
    }

    private val endpointCallbacksListener = object : EndpointCallbacks.Listener {
        // Shows the error text and redraws, which puts the takeover button back through
        // updateWebchatPanel.
        override fun onWebchatTakeoverFailed(chatId: String, error: Throwable) {
            if (chatId != this@ChatFragment.chatId) return
            showToast(error.toString())
            updateChatStatus()
        }

        override fun onChatLinkFailed(localId: String, error: Throwable) {
            val fragmentView = _fragmentView ?: return
            // Only the join request started by joinChatByLink is handled. The button comes back
            // disabled with the error shown, until updateJoinChatPanel enables it again.
            if (localId == joinChatLocalId) {
                messagesFragment.showError(error.message?.takeIfNotEmpty() ?: getString(R.string.chat_link_revoked))

                fragmentView.joinChatButton.visibility = View.VISIBLE
                fragmentView.joinChatButton.isEnabled = false
                fragmentView.joinChatProgress.visibility = View.GONE
            }
        }
    }

    private val profileListener = object : Profile.Listener {
        // The edit panel is redrawn for the new rights, and the view closes if chat access itself
        // was lost.
        override fun onUserPermissionsChanged() {
            editController?.updateUI(true)
            checkUserPermissionsChanged()
        }
    }

    private val vcardListener = object : VcardStorage.Listener {
        override fun onVcardChanged(account: String, oldVcard: Vcard, newVcard: Vcard) {
            if (account != chat.chatId) return
            updateChatStatus()
        }
    }

    /**
     * Only forwards to the draft, so that a message being replied to or edited follows server
     * updates and removals.
     */
    private val historyListener = object : HistoryStorage.Listener {
        override fun onHistoryMessageAdded(message: Message, sourceType: HistoryStorage.SourceType) {
            // Only UpdateMessage wrappers matter here, and their wrapped message is what the draft
            // checks.
            if (message is UpdateMessage) {
                handleMessageUpdate(message.data)
            }
        }

        override fun onHistoryMessageUpdated(message: Message) {
            handleMessageUpdate(message)
        }

        override fun onHistoryMessageRemoved(chatId: String, sid: Long?, localId: String?, outgoing: Boolean?) {
            // A single removed message is passed as a range whose start and end are the same sid.
            handleMessagesRemove(null, sid, sid, localId)
        }

        override fun onHistoryMessagesRemoved(chatId: String?, kindFilter: MsgKind?, fromSid: Long, toSid: Long) {
            handleMessagesRemove(kindFilter, fromSid, toSid, null)
        }

        override fun onHistoryLastMessageChanged(chatId: String, lastMessage: Message?) {
        }

        override fun onHistoryUnreadChanged(chatId: String, info: HistoryStorage.UnreadInfo) {
        }

        override fun onHistoryMessagesLoaded(
            chatId: String,
            added: List<Message>?,
            removed: List<DeletedMessage>?,
            sourceType: HistoryStorage.SourceType,
            forListenerId: Int?
        ) {
            startProfiler("$TAG.onHistoryMessagesLoaded add")
            added?.forEach { msg ->
                if (msg is UpdateMessage) {
                    handleMessageUpdate(msg.data)
                }
            }
            stopProfiler("$TAG.onHistoryMessagesLoaded add")

            startProfiler("$TAG.onHistoryMessagesLoaded remove")
            removed?.forEach { msg ->
                handleMessagesRemove(msg.kindFilter, msg.sidFrom, msg.sidTo, msg.localId)
            }
            stopProfiler("$TAG.onHistoryMessagesLoaded remove")
        }

        private fun handleMessageUpdate(msg: Message) {
            startProfiler("$TAG.handleMessageUpdate")
            editController?.draft?.handleMessageUpdate(msg)
            stopProfiler("$TAG.handleMessageUpdate")
        }

        private fun handleMessagesRemove(
            kindFilter: MsgKind?,
            fromId: Long?,
            toId: Long?,
            localId: String?
        ) {
            editController?.draft?.handleMessagesRemove(kindFilter, fromId, toId, localId)
        }
    }

    private val settingsListener = object : AppSettings.Listener {
        // Holds the last seen video setting, so only a change of enableVideo marks the menu for
        // rebuilding. Other settings changes are ignored.
        private var previousVideoEnabled = settings.appSettings.sip.enableVideo

        override fun onChanged(new: AppSettings) {
            if (new.sip.enableVideo == previousVideoEnabled) {
                return
            }
            previousVideoEnabled = settings.appSettings.sip.enableVideo

            invalidateMenuOnResume = true
        }
    }

    private val togglesListener = ServerTogglesPreferences.Listener { _, _ ->
        updatePinned()
        editController?.updateUI(true)
        invalidateMenuOnResume = true
    }

    private val chatVideoSessionListener = ChatVideoSessions.Listener {
        // Looks up the session for this chat and its video link, passing an empty string when the
        // chat has none. Assigning the result runs the chatVideoSession setter, which updates the
        // menu items.
        chatVideoSession = chatVideoSessions.getByChat(chatId, chat.vksLink ?: "")
    }

    /**
     * -1 means no avatar is bound. Any other value is a binding handle from bindAvatarToView,
     * which unbindAvatar releases.
     */
    private var avatarBinding: Long = -1
    /**
     * Id returned by the join call. onChatLinkFailed compares failures against it.
     */
    private var joinChatLocalId: String = ""

    /**
     * Created with the ChatFragment and reused when the view is rebuilt. The chat setter writes to
     * it even before a view exists.
     */
    private var messagesFragment = MessagesFragment()

    private val messagesDelegate = object : MessagesFragment.Delegate {
        override fun toolbar(): Toolbar? = (activity as? MasterDetailsActivity)?.detailsToolbar

        override fun searchIsActive(): Boolean {
            return this@ChatFragment.searchIsActive
        }

        override fun cancelSearchInChat() {
            this@ChatFragment.cancelSearchInChat()
        }

        override fun showMessageMenu(message: Message) {
            this@ChatFragment.showMessageMenu(message)
        }

        override fun showFailedMessageMenu(message: Message) {
            this@ChatFragment.showFailedMessageMenu(message)
        }

        override fun onConfigureMessages(list: RecyclerView) {
            // Each time the messages fragment configures its list, the read-by decorator is added
            // to it.
            messagesFragment.addReadByDecorator(list)
        }
    }

    private val swipeListener = object : MessagesAdapter.SwipeListener {
        // Offers the reply swipe only with an activity, outside action mode, for the kinds listed,
        // outside web chats, in chats that accept text, and for messages that already have a
        // server id. Example: a pending TEXT with a null sid cannot be swiped.
        override fun onSwipeActionAvailable(item: Message, action: Int): Boolean {
            if (activity == null) return false
            if (messagesFragment.chatActionMode != null) return false

            when (item.kind) {
                MsgKind.TEXT,
                MsgKind.CONTACT,
                MsgKind.GEO,
                MsgKind.FAX,
                MsgKind.CALL_RECORD,
                MsgKind.CALL,
                MsgKind.FILE,
                MsgKind.IMAGE,
                MsgKind.VOICE,
                MsgKind.VIDEO,
                MsgKind.POLL,
                MsgKind.VIDEO_CALL,
                MsgKind.VIDEO_SESSION,
                MsgKind.SMS -> {
                    if (action == R.string.action_reply && chat.type != ChatType.WEB_CHAT && supportsMsgKind(
                            chat, MsgKind.TEXT
                        ) && item.sid != null
                    ) {
                        return true
                    }
                }
                else -> {}
            }
            return false
        }

        override fun onSwipeAction(item: Message, action: Int) {
            if (activity == null) return
            when (action) {
                // Reply is the only swipe action handled. Other actions are ignored.
                R.string.action_reply -> editController?.draft?.switchToReplyMode(item)
            }
        }
    }

    /**
     * Gives other code the delegate below.
     */
    fun getMessageMenuDelegate(): MessageMenuDelegate = messageMenuDelegate

    /**
     * Every member reads this fragment's current values when called, so holders of the delegate
     * always see the latest chat and rights.
     */
    private val messageMenuDelegate: MessageMenuDelegate = object : MessageMenuDelegate {
        override val messagesFragment: MessagesFragment
            get() = this@ChatFragment.messagesFragment

        override val chat: Chat
            get() = this@ChatFragment.chat

        override val canPinMessages: Boolean
            get() = this@ChatFragment.canPinMessages

        override fun supportsMsgKind(kind: MsgKind): Boolean {
            return this@ChatFragment.supportsMsgKind(this@ChatFragment.chat, kind)
        }

        override fun clearSelection() {
            adapter?.clearSelection()
        }

        override fun cancelSearchInChat() {
            this@ChatFragment.cancelSearchInChat()
        }

        override fun switchToReplyMode(message: Message) {
            editController?.draft?.switchToReplyMode(message)
        }

        override fun switchToEditMode(message: Message) {
            editController?.draft?.switchToEditMode(message)
        }

        override fun retryMessageSend(message: Message) {
            this@ChatFragment.retryMessageSend(message)
        }

        override fun reportIssue(message: Message) {
            Metrica.reportEvent(Metrica.Events.COMPLAIN_MSG)
            // The complaint carries the message text cut to 50 characters with an ellipsis.
            val messageText = message.text(chat.type, vcardStorage).truncateWithEllipsis(50)
            ComplainMenu.showMessageComplain(this@ChatFragment, SendReportActivity.getComplainInfo(message, messageText))
        }
    }

    // searching

    private var searchDataSource: MessageSearchDataSource? = null
    /**
     * True from opening search until onSearchClose. updateLayout hides the input panels while it
     * is set.
     */
    override var searchIsActive = false
    /**
     * Set when the user pressed next at the last loaded hit and more results were requested. It is
     * consumed when the next page arrives.
     */
    private var searchPendingJumpNext = false
    /**
     * Runs 500 ms after the last query change, as posted by onSearchQueryChange. It reads the
     * newest query from state and restarts from the first hit.
     */
    private val searchTask = Runnable {
        searchDataSource?.run {
            val text = state.searchQuery ?: return@run
            state.searchIndex = 0
            startSearch(text)
            updateSearchNavbar()
        }
    }
    private val searchListener = object : MessageSearchDataSource.Listener {
        override fun onSearchResultCleared() {
            updateSearchNavbar()
        }

        override fun onSearchResultStateChanged() {
            updateSearchNavbar()
        }

        // A pending next is served first: onSearchNext moves to the first new hit, and because the
        // flag is still set it cannot request yet another page. Then the flag is cleared.
        override fun onSearchResultRangeInserted(positionStart: Int, itemCount: Int) {
            val ds = searchDataSource ?: return
            if (searchPendingJumpNext) {
                searchNavigationListener.onSearchNext()
                searchPendingJumpNext = false
            }
            // An insertion that covers the whole result list is a fresh first page, so the index
            // resets and the first hit is shown.
            if (positionStart == 0 && itemCount == ds.foundItems.size) {
                state.searchIndex = 0
                jumpFoundMessage()
            }
            updateSearchNavbar()
        }
    }

    private val searchNavigationListener = object : SearchNavigationBar.Listener {
        override fun onSearchBack() {
            // Back at the first hit does nothing.
            if (state.searchIndex <= 0) {
                return
            }
            state.searchIndex--
            jumpFoundMessage()
        }

        override fun onSearchNext() {
            searchDataSource?.run {
                // Example: with 5 hits, index 3 moves to 4 and jumps there. At index 4 the next
                // page is requested once. Further presses while that page loads are ignored.
                if (state.searchIndex < foundItems.size - 1) {
                    state.searchIndex++
                    jumpFoundMessage()
                } else if (!searchPendingJumpNext) {
                    // подгрузим ещё страницу старее
                    searchPendingJumpNext = true
                    fetchMore()
                }
            }
        }
    }

    // actions

    private var callMenuItem: MenuItem? = null
    /**
     * The video-call and waiting items are found again by each configureMenu run, because menus
     * are rebuilt often.
     */
    private var videocallMenuItem: MenuItem? = null
    /**
     * Shown in place of the call item while a group-call request is waiting for an answer.
     */
    private var waitingMenuItem: MenuItem? = null

    private fun showMessageMenu(message: Message) {
        // If a voice recording is active, a confirm dialog appears and this method runs again as
        // its completion. Otherwise the message is selected and the menu dialog opens.
        if (willConfirmChatClose { showMessageMenu(message) }) return

        adapter?.toggleMessageSelection(message.sid, message.localId)
        val dialog = MessageMenu.new(message, false)
        dialog.showWhenResumed(lifecycle, childFragmentManager, dialog.javaClass.name)
    }

    private fun showFailedMessageMenu(message: Message) {
        // Same flow as showMessageMenu, but the dialog is opened in its failed-message form.
        if (willConfirmChatClose { showFailedMessageMenu(message) }) return

        adapter?.toggleMessageSelection(message.sid, message.localId)
        val dialog = MessageMenu.new(message, true)
        dialog.showWhenResumed(lifecycle, childFragmentManager, dialog.javaClass.name)
    }

    private fun retryMessageSend(message: Message) {
        // The checks run in a fixed order: forwarded messages with a local id first, then SMS,
        // file transfers, text messages, and a plain retry for everything else.
        if (message.originalAuthor != null && message.localId != null) {
            chatting.retryMessageForward(message, chat.chatId, isWebchat)
            return
        }
        if (message is SmsMessage) {
            chatting.resendSms(message)
            return
        }
        if (message is FileBasedMessage) {
            messagesFragment.resumeFileTransfer(message, false)
            return
        }
        if (message is TextMessage) {
            if (message.isEditFailed) {
                // A failed edit is retried as an edit: the message's flags are set to not failed
                // and pending, then a copy with those flags goes to editMessage.
                val flags = message.flags.apply {
                    failed = false
                    pending = true
                }
                chatting.editMessage(message.copy(sid = message.sid, flags = flags), isWebchat)
                return
            }
            chatting.retryMessageSend(message, isWebchat)
            return
        }
        chatting.retryMessageSend(message, isWebchat)
    }

    /**
     * Back is consumed by the first handler that applies: the editor, an open search, action mode,
     * an invited preview, or a voice-recording confirm. Only when none applies is the draft saved
     * and false returned.
     */
    override fun onBackPressed(toolbarAction: Boolean): Boolean {
        editController?.let {
            if (it.onBackPressed(toolbarAction)) return true
        }
        if (cancelSearchInChat())
            return true
        messagesFragment.chatActionMode?.let {
            it.finish()
            return true
        }
        // An invited preview is discarded on back, together with its loaded history.
        if (chat.presence == ChatPresence.INVITED) {
            Log.w(TAG, "#onBackPressed remove chat preview $chatId")
            chats.remove(chatId, 0)
            historyStorage.removeAll(chatId)
            return true
        }
        if (willConfirmChatClose(null))
            return true
        // The draft is saved only when back is not consumed, so the fragment is about to close.
        editController?.draft?.doSaveDraft(false)
        return false
    }

    override fun willConfirmChatClose(completion: (() -> Unit)?): Boolean {
        // Without a view, closing is treated as needing confirmation and true is returned.
        val fragmentView = _fragmentView ?: return true
        if (fragmentView.voiceRecordPanel.isActive) {
            dismissVoiceRecord(completion)
            return true
        }
        // An invited preview is removed from storage but does not block closing.
        if (chat.presence == ChatPresence.INVITED) {
            Log.w(TAG, "#willConfirmChatClose remove chat preview $chatId")
            chats.remove(chatId, 0)
        }
        return false
    }

    private fun dismissVoiceRecord(completion: (() -> Unit)?) {
        // The positive button closes the recorder and then either runs the deferred action or
        // repeats the back press that the dialog interrupted.
        val activity = this.activity ?: return
        AlertDialog.Builder(activity)
            .setMessage(App.resources.getString(R.string.chat_recording_dismiss_confirm))
            .setNegativeButton(R.string.btn_cancel) { di, which -> di.dismiss() }
            .setPositiveButton(R.string.action_yes) { di, which ->
                di.dismiss()

                fragmentView.voiceRecordPanel.dismiss()

                if (completion != null)
                    completion.invoke()
                else
                    activity.onBackPressedDispatcher.onBackPressed()
            }.createThemedYesNo().show()
    }

    override fun cancelSearchInChat(): Boolean {
        // Only acts when the toolbar is in search mode. The query is cleared and the search view
        // collapsed, and true is returned so back is consumed.
        val tb  = (activity as? MasterDetailsActivity)?.detailsToolbar
        if (tb?.inSearch == true) {
            val item = tb.menu.findItem(R.id.action_search)
            (item?.actionView as? SearchView)?.findViewById<EditText>(R.id.search_src_text)?.setText("")
            (item?.actionView as? SearchView)?.setIconified(true)
            return true
        }
        return false
    }

    private fun finishFragment() {
        (activity as? MasterDetailsActivity)?.closeDetails()
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        startProfiler(TAG + ".onConfigurationChanged")
        super.onConfigurationChanged(configuration)
        // Closes any open options menu and lets the edit controller adjust to the new
        // configuration.
        activity?.closeOptionsMenu()
        editController?.onConfigurationChanged(configuration)
        stopProfiler(TAG + ".onConfigurationChanged")
    }

    override fun onSearchOpen() {
        // Read receipts are hidden and updateLayout hides the input panels while search is active.
        searchIsActive = true
        messagesFragment.dismissReadBy()
        updateLayout()
    }

    override fun onSearchClose() {
        // Resets query and index, cancels the running search and drops the data source, so the
        // next query builds a new one.
        searchIsActive = false
        state.searchQuery = null
        state.searchIndex = 0
        searchDataSource?.cancel()
        searchDataSource = null
        updateLayout()
        updateFocus()
    }

    override fun onSearchQueryChange(query: String) {
        startProfiler(TAG + ".onSearchQueryChange")
        // The search data source is created on first use for the chat or web-chat store and kept
        // until search closes.
        val ds = searchDataSource ?: messageSearchProvider.createDataSource(
            searchListener,
            if (isWebchat) HistoryStore.WEBCHAT else HistoryStore.CHAT,
            chatId,
            null,
            true
        ).apply { searchDataSource = this }

        searchIsActive = true
        state.searchQuery = query
        // kept for the search's reopening when the menu is built anew
        searchText = query

        // If the query is already the current search text, nothing new is started and only the bar
        // is refreshed.
        if (ds.currentSearchText == query) {
            updateSearchNavbar()
            return
        }
        // Debounce example: typing "ab" and then "abc" within 500 ms removes the first task, so
        // only "abc" is searched. A blank query cancels the search instead.
        uiHandler.removeCallbacks(searchTask)
        if (!query.isBlank()) {
            uiHandler.postDelayed(searchTask, 500L)
        } else {
            state.searchIndex = 0
            ds.cancel()
            updateSearchNavbar()
        }
        stopProfiler(TAG + ".onSearchQueryChange")
    }

    private fun jumpFoundMessage() {
        startProfiler(TAG + ".jumpFoundMessage")
        updateSearchNavbar()
        val ds = searchDataSource ?: return
        // Returns quietly when the index has no loaded hit or the hit has no server id yet.
        val msg = ds.foundItems.getOrNull(state.searchIndex) ?: return
        val sid = msg.sid ?: return

        messagesFragment.dismissReadBy()
        adapter?.scrollToAnchorMsg(sid)
        stopProfiler(TAG + ".jumpFoundMessage")
    }

    private fun updateSearchNavbar() {
        val fragmentView = _fragmentView ?: return
        val ds = searchDataSource
        val foundTotal = ds?.totalFound ?: 0
        // Example: index 2 of 5 hits enables both back and next and shows the third of five,
        // because index + 1 is displayed. At index 4, next is disabled.
        fragmentView.searchNavigation.searchBackEnabled = state.searchIndex > 0
        fragmentView.searchNavigation.searchNextEnabled = state.searchIndex < foundTotal - 1

        val query = ds?.currentSearchText
        if (ds == null || query.isNullOrBlank()) {
            fragmentView.searchNavigation.setText(resources.getString(R.string.search_start_prompt).toColoredText(0x42000000))
        } else if (foundTotal == 0) {
            fragmentView.searchNavigation.setText(R.string.search_not_found)
        } else {
            fragmentView.searchNavigation.setText(resources.getString(R.string.search_found_fmt, state.searchIndex + 1, foundTotal))
        }
        fragmentView.searchNavigation.searchInProgress = ds?.working == true
        fragmentView.searchNavigation.visibility = if (searchIsActive) View.VISIBLE else View.GONE
    }

    private fun createDetailsMenu() {
        // Rebuilds the toolbar from scratch. The title opens details unless hidden by options or
        // the chat is an invited preview. Invited previews get no menu items.
        val tb = (activity as? MasterDetailsActivity)?.detailsToolbar ?: return
        if (chatOptions.hideChatInfo != true && chat.presence != ChatPresence.INVITED) {
            tb.setOnClickListener { showDetails() }
        } else {
            tb.setOnClickListener(null)
        }
        val menu = tb.menu
        menu.clear()
        if (chat.presence != ChatPresence.INVITED) {
            tb.inflateMenu(R.menu.menu_chat_x)
            configureMenu(tb, menu)
        }
    }

    private fun showDetails() {
        showDetails(chat)
    }

    /**
     * Opens the profile screen that fits the chat type. Web chats need anonymous visitor info, and
     * nothing opens when chatOptions hides chat info.
     */
    private fun showDetails(chat: Chat) {
        startProfiler(TAG + ".showDetails")
        val ctx = context ?: return
        if (chatOptions.hideChatInfo == true) return

        when (chat.type) {
            ChatType.PRIVATE_CHAT -> {
                val args = RosterContactViewFragment.newBundle(chat.chatId, chat.chatId)
                DetailsDialogActivity.show(
                    this,
                    DialogItem.ROSTER_CONTACT,
                    args
                )
            }
            ChatType.GROUP_CHAT,
            ChatType.OPEN_CHANNEL,
            ChatType.CLOSED_CHANNEL,
            ChatType.THREAD -> {
                startActivity(GroupProfileActivity.intent(ctx, chat.chatId, chatOptions))
            }
            ChatType.WEB_CHAT -> {
                val anonymousInfo = chat.anonymousInfo ?: return
                val args = WebchatContactViewFragment.newBundle(chat.chatId, anonymousInfo.name)
                DetailsDialogActivity.show(
                    this,
                    DialogItem.WEBCHAT,
                    args
                )
            }
            ChatType.EXTERNAL_CHAT -> {
                // The number is resolved to a contact, with a default built from the number.
                // Device and personal contacts open the personal view, and roster contacts open
                // the roster view tied to this chat.
                val contact = contactResolver.find(chat.number,
                    AggregatedContact.defaultBy(chat.number))
                when (contact.type) {
                    AggregatedContact.AggregatedType.DEVICE,
                    AggregatedContact.AggregatedType.PERSONAL -> {
                        val args =
                            PersonalContactViewFragment.newBundle(contact.account, contact.name)
                        DetailsDialogActivity.show(
                            this,
                            DialogItem.PERSONAL_CONTACT,
                            args
                        )
                    }
                    AggregatedContact.AggregatedType.ROSTER -> {
                        val args = RosterContactViewFragment.newBundle(contact.account, chatId)
                        DetailsDialogActivity.show(
                            this,
                            DialogItem.ROSTER_CONTACT,
                            args
                        )
                    }
                    else -> Log.w(TAG, "#showDetails resolved external contact is invalid: ${contact.type}")
                }
            }
            ChatType.VKS_THREAD -> {
                // VKS thread details only open when the dev debug flag is on.
                if (BuildType.devFeatures.vkVcs.debug) {
                    startActivity(GroupProfileActivity.intent(ctx, chat.chatId, chatOptions))
                }
            }
            ChatType.SUPPORT_TICKET -> {
            }
        }
        stopProfiler(TAG + ".showDetails")
    }

    private fun makeVksCall() {
        // If the active call already belongs to this chat's video link, its UI is shown again
        // instead of starting a new call.
        if (chat.vksLink != null && videoCalls.activeCall?.parameters?.callId?.joinUrl == chat.vksLink) {
            videoCalls.activeCall?.parameters?.callId?.let {
                videoCalls.activeCall?.ui?.show(context ?: return@makeVksCall)
            }
            return
        }

        when (chat.type) {
            ChatType.PRIVATE_CHAT -> Metrica.reportEvent(Metrica.Events.VCS_MAKE_FROM_PRIVATE)
            ChatType.GROUP_CHAT -> Metrica.reportEvent(Metrica.Events.VCS_MAKE_FROM_GROUP)
            else -> {}
        }
        VideoCallInChatDialog.makeCall(this, chat.chatId)
    }

    // join chat

    private fun updateJoinChatPanel(show: Boolean) {
        // Hiding only changes visibility. Showing also sets the label for channels or chats and
        // asks whether a join is already running.
        val fragmentView = _fragmentView ?: return
        fragmentView.joinChatPanel.visibility = if (show) View.VISIBLE else View.GONE
        if (!show) return
        fragmentView.joinChatButton.setText(when (chat.type) {
            ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> R.string.chat_link_join_channel
            else -> R.string.chat_link_join_chat
        })
        // The answer arrives in a callback. It re-enables the button that onChatLinkFailed
        // disabled, and swaps the button and the progress view by the flag.
        chatting.isJoinInProgress(chat.chatId) { flag ->
            fragmentView.joinChatButton.isEnabled = true
            fragmentView.joinChatButton.visibility = if (flag) View.GONE else View.VISIBLE
            fragmentView.joinChatProgress.visibility = if (flag) View.VISIBLE else View.GONE
        }
    }

    /**
     * Public chats are joined directly. Others need a join link, and without one the button comes
     * back with a revoked-link toast. The returned local id is stored for matching failures.
     */
    private fun joinChatByLink() {
        if (!context.isInternetAvailable()) {
            showToast(getString(R.string.error_no_internet_connection))
            return
        }
        fragmentView.joinChatButton.visibility = View.GONE
        fragmentView.joinChatProgress.visibility = View.VISIBLE

        if (chat.isPublic) {
            joinChatLocalId = chatting.joinPublicChat(chat.chatId)
            Metrica.reportEvent(Metrica.Events.CHAT_PUBLIC_JOIN)
            return
        }

        val link = chat.joinLink
        if (link != null) {
            joinChatLocalId = chatting.joinChatByUrl(chat.chatId, link)
            Metrica.reportEvent(Metrica.Events.CHAT_LINK_JOIN)
        } else {
            fragmentView.joinChatButton.visibility = View.VISIBLE
            fragmentView.joinChatProgress.visibility = View.GONE
            showToast(getString(R.string.chat_link_revoked))
        }
    }

    // webchat

    private fun updateWebchatPanel(show: Boolean) {
        val fragmentView = _fragmentView ?: return
        fragmentView.webchatPanel.visibility = if (show) View.VISIBLE else View.GONE
        // The callback checks that the view still exists, because it may arrive after
        // onDestroyView.
        webchatting.isTakeoverInProgress(chat.chatId) { flag ->
            if (_fragmentView == null) return@isTakeoverInProgress
            fragmentView.webchatTakeover.visibility = if (flag) View.GONE else View.VISIBLE
            fragmentView.webchatTakeoverProgress.visibility = if (flag) View.VISIBLE else View.GONE
        }
    }

    private fun canShowVideoCall(): Boolean {
        return supportsVideoInChat(chat.type, chatOptions)
    }

    /**
     * Fills the freshly inflated menu. Each option flag overrides the per-type default when it is
     * not null. Items are found by id, so a missing item is skipped.
     */
    private fun configureMenu(toolbar: Toolbar, menu: Menu) {
        startProfiler(TAG + ".configureMenu")
        // Example: disableAudioCall null in a GROUP_CHAT with an empty member list gives false.
        // disableAudioCall false gives true for any type.
        val callMenuEnabled = chatOptions.disableAudioCall?.not() ?: when (chat.type) {
            ChatType.PRIVATE_CHAT,
            ChatType.EXTERNAL_CHAT -> true
            ChatType.GROUP_CHAT,
            ChatType.VKS_THREAD,
            ChatType.THREAD -> chat.members?.isNotEmpty() == true
            ChatType.OPEN_CHANNEL -> false
            ChatType.CLOSED_CHANNEL -> false
            ChatType.WEB_CHAT -> false
            ChatType.SUPPORT_TICKET -> false
        }
        val detailsMenuVisible = chatOptions.hideChatInfo?.not() ?: when (chat.type) {
            ChatType.PRIVATE_CHAT -> true
            ChatType.GROUP_CHAT -> true
            ChatType.OPEN_CHANNEL -> true
            ChatType.CLOSED_CHANNEL -> true
            ChatType.WEB_CHAT -> true
            ChatType.EXTERNAL_CHAT -> false
            ChatType.VKS_THREAD -> true
            ChatType.THREAD -> true
            ChatType.SUPPORT_TICKET -> false
        }
        val searchMenuVisible = when (chat.type) {
            ChatType.PRIVATE_CHAT -> true
            ChatType.GROUP_CHAT,
            ChatType.OPEN_CHANNEL, //поиск в каналах
            ChatType.CLOSED_CHANNEL,
            ChatType.VKS_THREAD,
            ChatType.THREAD -> chat.presence != ChatPresence.INVITED
            ChatType.EXTERNAL_CHAT -> false
            ChatType.WEB_CHAT -> false
            ChatType.SUPPORT_TICKET -> false
        }
        // The three service chat ids and VKS threads never show the details item and always show
        // search as an action.
        val alwaysShowActions = (chat.chatId == "mango@telecom.favorite.service"
                || chat.chatId == "mango@telecom.service"
                || chat.chatId == "mango@telecom.advertisment.service"
                || chat.type == ChatType.VKS_THREAD)

        waitingMenuItem = menu.findItem(R.id.action_waiting)
        waitingMenuItem?.isVisible = false

        callMenuItem = menu.findItem(R.id.action_call)
        videocallMenuItem = menu.findItem(R.id.action_videocall)
        // Called directly so the session setter applies its state to the newly found menu items.
        chatVideoSessionListener.onChanged()

        videocallMenuItem?.let { item ->
            item.isVisible = canShowVideoCall() && !toolbar.inSearch
            item.actionView?.setOnClickOnceListener {
                makeVksCall()
            }
        }

        callMenuItem?.let { item ->
            item.isVisible = callMenuEnabled
            // Clicks on the menu item itself are consumed with no action. The call work runs from
            // the action view's click.
            item.setOnMenuItemOnceClickListener { true }
            item.actionView?.setOnClickOnceListener {
                (activity as? BubbleActivity)?.enforceDismiss()

                // Group chats, VKS threads and threads start a conference instead of a one-to-one
                // call.
                if (chat.type == ChatType.GROUP_CHAT || chat.type == ChatType.VKS_THREAD || chat.type == ChatType.THREAD) {
                    createConference(null)
                    return@setOnClickOnceListener
                }
                val vcard = vcardStorage.vcard(chat.chatId)
                val myNumber = chat.getPrimarySipId(vcardStorage)
                val activity = this@ChatFragment.activity
                // Without the user's own primary SIP id, or without an activity, nothing happens.
                if (myNumber.isEmpty()) return@setOnClickOnceListener
                if (activity == null) return@setOnClickOnceListener

                // External chats offer their own number only if it normalizes to a number that can
                // take a GSM call. Other chats offer the vcard's GSM-callable phones.
                val phones = when (chat.type) {
                    ChatType.EXTERNAL_CHAT -> {
                        val filtered = chat.number.asNormalizedPhone.takeIf { it.canCallGsm() }
                        filtered?.let { listOf(it) } ?: emptyList()
                    }
                    else -> {
                        vcard.phonesForGsmCall()
                    }
                }

                CallOptionsDialog.call(
                    this@ChatFragment as FragmentWithResult,
                    myNumber,
                    phones.map { it.somethingToDisplayNumber() },
                    phones.map { it },
                    null
                )
            }
        }

        menu.findItem(R.id.action_details)?.let { item ->
            item.isVisible = detailsMenuVisible && !alwaysShowActions
            item.setOnMenuItemOnceClickListener {
                showDetails()
                true
            }
        }

        menu.findItem(R.id.action_search)?.let { item ->
            item.isVisible = searchMenuVisible
            item.setShowAsAction(if (alwaysShowActions) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER)
            configureSearch(menu, item, item.actionView as SearchView)
        }

        menu.findItem(R.id.action_show_bubble)?.let { item ->
            val feature = if (inBubble) false else {
                val chatNotificationsList =
                    notificationCenter.chatNotificationsList
                chatNotificationsList.canBubble(
                    chat.type,
                    chat.chatId,
                    chat.type == ChatType.WEB_CHAT && chat.presence == ChatPresence.ACTIVE
                )
            }

            item.isVisible = feature
            item.setOnMenuItemOnceClickListener {
                val title = chat.displayName(vcardStorage, contactResolver)
                notificationCenter.chatNotificationsList.showChatInBubble(chat.type, chat.chatId, title, chat.avatarUri)
                finishFragment()
                true
            }
        }

        menu.findItem(R.id.action_show_app)?.let { item ->
            item.isVisible = inBubble
            item.setOnMenuItemOnceClickListener {
                activity?.let {
                    (activity as? BubbleActivity)?.enforceDismiss()

                    val intent = when (chat.type) {
                        ChatType.WEB_CHAT -> MainActivity.openWebchatIntent(it, chatId)

                        else -> MainActivity.openChatIntent(it, chat.chatId)
                    }

                    it.startActivity(intent)
                }
                true
            }
        }
        stopProfiler(TAG + ".configureMenu")
    }

    /**
     * Sets up the toolbar SearchView. It needs an activity and a details toolbar, and returns
     * without setup otherwise.
     */
    private fun configureSearch(menu: Menu, menuItem: MenuItem, searchView: SearchView) {
        val ctx: Context = activity ?: return
        val tb  = (activity as? MasterDetailsActivity)?.detailsToolbar ?: return

        menuItem.setOnMenuItemOnceClickListener {
            searchView.isIconified = false
            true
        }
        searchView.queryHint = menuItem.title
        searchView.maxWidth = Integer.MAX_VALUE
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from taking over the screen with its own
        // full-screen editor in landscape.
        searchView.imeOptions = searchView.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        val closeButton = searchView.findViewById<ImageView>(R.id.search_close_btn)
        val text = searchView.findViewById<EditText>(R.id.search_src_text)
        closeButton.disableTintList()
        text.setTextColor(ContextCompat.getColor(ctx, R.color.white))
        text.setHintTextColor(ContextCompat.getColor(ctx, R.color.white))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Text changes reach the search only while the toolbar is in search mode, so
                // clearing the text during close does not start a search.
                if (tb.inSearch)
                    onSearchQueryChange(newText ?: "")

                val btn = closeButton
                // The close button's drawable switches between two alpha values depending on
                // whether the query is empty. mutate() keeps the change on this drawable only.
                if (btn.drawable.alpha != (if (newText.isNullOrEmpty()) 0xff else 0x42)) {
                    btn.disableTintList()

                    if (newText.isNullOrEmpty()) {
                        btn.drawable.mutate().alpha = 0xff
                    } else {
                        btn.drawable.mutate().alpha = 0x42
                    }
                }
                return true
            }
        })
        searchView.setOnSearchClickListener { view ->
            if (searchText == null) {
                searchText = ""
            }

            tb.showSearch(true)
            menu.setItemsVisibility(R.id.action_search, false)
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            view.requestFocus()

            onSearchOpen()
        }
        // Clears the text, leaves search mode, rebuilds the menu and redraws the status. Returning
        // false keeps the SearchView's own close behavior.
        searchView.setOnCloseListener {
            text?.setText("")
            if (tb.inSearch) {
                searchText = null
                tb.showSearch(false)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

                configureMenu(tb, menu)
                onSearchClose()
                updateChatStatus()
            }
            return@setOnCloseListener false
        }

        // When search was open before the menu was rebuilt, it reopens with the kept text. On
        // landscape tablets this waits 100 ms.
        if (searchText != null) {
            tb.postDelayed({
                getActivity() ?: return@postDelayed
                searchView.isIconified = false
                searchView.setQuery(searchText, false)

            }, if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && isTablet()) 100L else 0L)
        }
    }

    // bind messages

    private fun configureMessagesList() {
        startProfiler(TAG + ".configureMessagesList")

        // The adapter is built once per state. An explicit anchor from the arguments wins over the
        // saved view position.
        if (state.adapter == null) {
            val anchor = state.anchorMsg?.let { ChatMsgAnchor(it, null, true) }
                ?: chats.getChatViewState(chat.chatId)?.position

            state.adapter = ChatMessagesAdapter(requireContext(), chat.chatId, chat.type, anchor)
        }

        // Runs on every call so the messages fragment gets the adapter even after a new view.
        messagesFragment.configure(state.adapter!!, messagesDelegate, swipeListener)
        stopProfiler(TAG + ".configureMessagesList")
    }

    override fun updateFocus() {
        editController?.updateFocus()
    }

    /**
     * Chooses the bottom panels by chat type and presence. Search hides all of them. Every branch
     * ends with the search bar and edit UI refreshed.
     */
    override fun updateLayout() {
        if (_fragmentView == null) return
        startProfiler(TAG + ".updateLayout")
        when {
            searchIsActive -> {
                updateWebchatPanel(false)
                editController?.updateKeyboardPanel(false, false)
                updateGroupchatPanel(false)
                updateJoinChatPanel(false)
            }
            chat.type == ChatType.PRIVATE_CHAT -> {
                updateWebchatPanel(false)
                // A private chat shows the keyboard unless it is readonly and its contact is not
                // in the roster. Example: readonly with a roster entry still shows it.
                editController?.updateKeyboardPanel((chatOptions.readonly != true) || roster.get(chatId) != null)
                updateGroupchatPanel(false)
                updateJoinChatPanel(false)
            }
            chat.type == ChatType.GROUP_CHAT ||
            chat.type == ChatType.VKS_THREAD ||
            chat.type == ChatType.THREAD -> {
                updateWebchatPanel(false)
                editController?.updateKeyboardPanel(chat.presence == ChatPresence.ACTIVE)
                // Group-like chats show the left or kicked panel for any presence other than
                // active or invited, and the join panel only for invited.
                updateGroupchatPanel(chat.presence != ChatPresence.ACTIVE && chat.presence != ChatPresence.INVITED)
                updateJoinChatPanel(chat.presence == ChatPresence.INVITED)
            }
            chat.type == ChatType.OPEN_CHANNEL || chat.type == ChatType.CLOSED_CHANNEL -> {
                updateWebchatPanel(false)
                editController?.updateKeyboardPanel(!chat.isReadonlyChannel)
                updateGroupchatPanel(false)
                updateJoinChatPanel(chat.presence == ChatPresence.INVITED)
            }
            chat.type == ChatType.WEB_CHAT -> {
                // A web chat that is not active shows the takeover panel instead of the keyboard.
                updateWebchatPanel(!(chat.type == ChatType.WEB_CHAT && chat.presence == ChatPresence.ACTIVE))
                editController?.updateKeyboardPanel(chat.type == ChatType.WEB_CHAT && chat.presence == ChatPresence.ACTIVE)
                updateGroupchatPanel(false)
                updateJoinChatPanel(false)
            }
            chat.type == ChatType.EXTERNAL_CHAT -> {
                updateWebchatPanel(false)
                editController?.updateKeyboardPanel(true)
                updateGroupchatPanel(false)
                updateJoinChatPanel(false)
            }
            chat.type == ChatType.SUPPORT_TICKET -> {
            }
        }
        updateSearchNavbar()
        editController?.updateUI(true)
        stopProfiler(TAG + ".updateLayout")
    }

    private fun updateUnreadCount() {
        // Reads the unread count by the state's chat id.
        messagesFragment.unreadCount = chats.getUnreadCount(state.chatId)
    }

    /**
     * Does nothing without a MasterDetailsActivity toolbar. Muted chats get the title with a mute
     * span.
     */
    private fun updateChatStatus() {
        startProfiler(TAG + ".updateChatStatus")
        (activity as? MasterDetailsActivity)?.detailsToolbar?.let { tb ->
            val title = chat.displayName(vcardStorage, contactResolver)
            tb.setTitle(if (chat.mutes.hasMutes) MuteSpan.build(tb.context, title.toString(), false) else title.toString())
            updateSubtitle(chats.typingMembers(chat.chatId))
            bindAvatar()
            updateLayout()
            stopProfiler(TAG + ".updateChatStatus")
        }
    }

    /**
     * Priority order: hidden status, the service chat label, no subtitle for private chats you
     * cannot chat with, typing text (not for channels), then a per-type status or member count.
     */
    private fun updateSubtitle(typingMembers: List<String>?) {
        startProfiler(TAG + ".updateSubtitle")
        (activity as? MasterDetailsActivity)?.detailsToolbar?.let { tb ->

            when {
                chatOptions.hideStatus == true -> {
                    tb.setSubtitle(null)
                    return
                }
                chat.chatId == "mango@telecom.service" -> {
                    val sub = getString(R.string.service_chat)
                    tb.setSubtitle(toStyledText(sub, tb.context, R.style.ChatToolbarSubtitle_Status))
                    return
                }
                chat.type == ChatType.PRIVATE_CHAT && !isRosterChattable(chat) -> {
                    tb.setSubtitle(null)
                    return
                }
                typingMembers != null && chat.type != ChatType.OPEN_CHANNEL && chat.type != ChatType.CLOSED_CHANNEL -> {
                    val voicetyping = when (chat.type) {
                        ChatType.GROUP_CHAT, ChatType.VKS_THREAD, ChatType.THREAD -> {
                            // Example: typing members a, b and c give "A, B +1…". Only the first
                            // two names are shown, and remainingCount drops from 3 to 1.
                            var remainingCount = typingMembers.size
                            val text = typingMembers.take(2).fold("") { all, atUser ->
                                remainingCount--
                                val user = vcardStorage.vcard(atUser).displayName.firstNonempty
                                if (all.isEmpty()) return@fold user else "$all, $user"
                            }.let {
                                if (remainingCount > 0) "$it +$remainingCount" else it
                            }
                            "$text…"
                        }
                        else -> resources.getString(R.string.chat_typing)
                    }

                    tb.setSubtitle(toStyledText(voicetyping, tb.context, R.style.ChatToolbarSubtitle_Typing))
                }
                else -> when (chat.type) {
                    ChatType.PRIVATE_CHAT -> {
                        val sub = statuses.get(chat.chatId).toLocalizedString()
                        tb.setSubtitle(toStyledText(sub, tb.context, R.style.ChatToolbarSubtitle_Status))
                    }
                    ChatType.WEB_CHAT -> {
                        val forStatus = statuses.get(chat.anonymousInfo?.account ?: chat.chatId).toLocalizedString()
                        tb.setSubtitle(toStyledText(forStatus, tb.context, R.style.ChatToolbarSubtitle_Status))
                    }
                    ChatType.GROUP_CHAT,
                    ChatType.OPEN_CHANNEL,
                    ChatType.CLOSED_CHANNEL,
                    ChatType.VKS_THREAD,
                    ChatType.THREAD -> {
                        // Left and kicked states get fixed texts, invited gets no subtitle, and
                        // other presences get a pluralized subscriber or member count, with 0 when
                        // members is null.
                        val sub = when (chat.presence) {
                            ChatPresence.INACTIVE -> resources.getText(R.string.group_profile_you_left)
                            ChatPresence.KICKED -> resources.getText(R.string.group_profile_you_kicked)
                            ChatPresence.INVITED -> null
                            else -> {
                                val count = chat.members?.size ?: 0
                                when (chat.type) {
                                    ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL ->
                                        resources.getQuantityString(R.plurals.new_channel_subscribers_count, count, count)
                                    else ->
                                        resources.getQuantityString(R.plurals.chat_members_count, count, count)
                                }
                            }
                        }
                        tb.setSubtitle(if (sub != null) toStyledText(sub, tb.context, R.style.ChatToolbarSubtitle_MembersCount) else null)
                    }
                    ChatType.EXTERNAL_CHAT -> {
                        tb.setSubtitle(null)
                    }
                    ChatType.SUPPORT_TICKET -> {
                    }
                }
            }
            stopProfiler(TAG + ".updateSubtitle")
        }
    }

    private fun updateGroupchatPanel(show: Boolean) {
        val fragmentView = _fragmentView ?: return
        fragmentView.groupchatPanel.visibility = if (show) View.VISIBLE else View.GONE
        // The join button shows for inactive chats, and for kicked ones only when a join link
        // exists.
        val showJoinButton = chat.presence != ChatPresence.ACTIVE && (
                chat.presence == ChatPresence.INACTIVE || (chat.presence == ChatPresence.KICKED && !chat.joinLink.isNullOrEmpty()))
        fragmentView.joinButton.visibility = if (showJoinButton) View.VISIBLE else View.GONE
    }

    private fun updatePinned() {
        val fragmentView = _fragmentView ?: return
        // The bar shows only if pinning is enabled for this chat, it has items, and the user has
        // not hidden it for this chat.
        fragmentView.pinnedMessages.visibility = when {
            hasPinMessages && fragmentView.pinnedMessages.items.isNotEmpty() &&
            chats.getShowPinnedMessages(chat.chatId) -> View.VISIBLE
            else -> View.GONE
        }
    }

    private fun dismissPinnedBar() {
        // Hiding is stored per chat in storage, so the bar stays hidden when the chat is reopened.
        chats.setShowPinnedMessages(chat.chatId, false)
        updatePinned()
    }

    private fun bindAvatar() {
        // The previous binding is released first, so at most one avatar binding is active.
        unbindAvatar()

        startProfiler(TAG + ".bindAvatar")
        (activity as? MasterDetailsActivity)?.detailsToolbar?.let { tb ->
            val view = tb.avatarView()

            if (view != null) {
                avatarBinding =
                    when (chat.type) {
                        ChatType.PRIVATE_CHAT,
                        ChatType.GROUP_CHAT,
                        ChatType.OPEN_CHANNEL,
                        ChatType.CLOSED_CHANNEL,
                        ChatType.THREAD,
                        ChatType.VKS_THREAD -> {
                            val vcard = vcardStorage.vcard(chat.chatId)
                            // A private chat whose vcard is deleted, or whose contact is not in
                            // the roster, gets the deleted-avatar style.
                            val avatarType = if (chat.type == ChatType.PRIVATE_CHAT &&
                                (vcard.type == VcardType.DELETED || roster.get(chat.chatId) == null)
                            ) AvatarType.DELETED else chat.type.asAvatarType
                            avatars.bindAvatarToView(
                                chat.chatId,
                                avatarType,
                                AvatarSize.CHAT_TITLE,
                                view,
                                vcard.avatarUri,
                                vcard.displayName
                            )
                        }
                        ChatType.WEB_CHAT         -> avatars.bindAvatarToView(
                            chat.chatId,
                            chat.type.asAvatarType,
                            AvatarSize.CHAT_TITLE,
                            view,
                            chat.avatarUri,
                            FullName.NONAME
                        )
                        ChatType.EXTERNAL_CHAT    -> {
                            val contact = contactResolver.find(chat.number,
                                AggregatedContact.defaultBy(chat.number))
                            avatars.bindAvatarToView(
                                chat.chatId,
                                chat.type.asAvatarType,
                                AvatarSize.CHAT_TITLE,
                                view,
                                contact.avatar,
                                contact.name
                            )
                        }
                        ChatType.SUPPORT_TICKET -> {
                            return
                        }
                    }
            }
            stopProfiler(TAG + ".bindAvatar")
        }
    }

    private fun unbindAvatar() {
        // Releases the binding handle and resets it to -1.
        val local = avatarBinding
        if (local != -1L) {
            avatars.unbindAvatar(local)
            avatarBinding = -1
        }
    }

    override fun onEmojiconClicked(emoji: Emoji) {
        // Emoji picker events go to the edit controller. They are dropped while no view exists.
        editController?.onEmojiconClicked(emoji)
    }

    override fun onEmojiconBackspaceClicked(v: View) {
        editController?.onEmojiconBackspaceClicked(v)
    }

    override fun createConference(limit: Int?) {
        // Collects members' non-empty primary SIP ids, skipping the user's own account and members
        // without a vcard, then keeps at most limit numbers.
        val usersList = chat.members?.mapNotNull {
            vcardStorage.vcardOrNull(it.account)?.primarySipId
                ?.takeIf { sip -> sip.isNotEmpty() && it.account != myAccount }
        }.orEmpty().take(limit ?: Int.MAX_VALUE)

        // Example: 10 callable members give 10 numbers, which is more than 7, so the limit dialog
        // opens. Its call button calls again with limit 7, the list is cut to 7, and the call is
        // placed.
        if (usersList.size > 7) {
            val dialog = GroupCallLimitDialog()
            dialog.showWhenResumed(lifecycle, childFragmentManager, dialog.javaClass.name)
        } else {
            createConference(usersList)
        }
    }

    private var conferenceRequest: String? = null

    private fun createConference(numbers: List<String>) {
        // The waiting item replaces the call item, and the returned command id is kept so listener
        // events can be matched to this request.
        conferenceRequest = null
        animateGroupCall(true)

        conferenceRequest = mangoCallApi.makeGroupCall(mySipAccount, numbers).commandId
    }

    private fun animateGroupCall(show: Boolean) {
        // Shows the waiting item and hides the call item, or the other way round.
        waitingMenuItem?.isVisible = show
        callMenuItem?.isVisible = !show
    }

    private val mangoCallsListener = object : MangoCalls.Listener {
        override fun onCallback(action: QueueEndpoint, commandId: String) {
        }

        override fun onError(action: QueueEndpoint, error: Throwable) {
            // Only errors from this fragment's own conference request are handled. They restore
            // the call item and show a too-many-numbers message or a general one.
            if (action is MangoCallsEndpoints.CreateConference && action.cmd_id == conferenceRequest) {
                conferenceRequest = null
                animateGroupCall(false)
                val context = this@ChatFragment.context
                if (context != null) {
                    ServiceAlertDialog.show(
                        context,
                        if (error is WebCallApiException.GroupcallNumbersLimit) R.string.groupcall_error_to_many_numbers else R.string.groupcall_error
                    )
                }
            }
        }

        override fun onConferenceMemberAdded(groupCall: MangoCalls.GroupCall, member: String) {
        }

        override fun onConferenceUpdated(groupCall: MangoCalls.GroupCall) {
            // The first update for this request ends the waiting state.
            if (conferenceRequest == groupCall.commandId) {
                conferenceRequest = null
                animateGroupCall(false)
            }
        }
    }

    /**
     * Delete confirmation. The account comes from the arguments, so it survives recreation of the
     * dialog.
     */
    class ChatRemoveConfirmDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = arguments ?: Bundle().also { arguments = it }
            val ctx = requireContext()
            val account = args.getString(ARG_ACCOUNT, "")!!

            return AlertDialog.Builder(ctx)
                .setMessage(getString(R.string.group_profile_delete_confirm))
                .setNegativeButton(R.string.btn_cancel) { di, which ->
                    di.dismiss()
                }
                .setPositiveButton(R.string.action_delete) { di, which ->
                    di.dismiss()
                    (parentFragment as? ChatDeleteConfirmListener)?.onChatDeleteConfirmed(account)
                }.createThemedYesNo()
        }

        override fun onPause() {
            // Dismisses itself when paused, so the dialog does not come back after the screen
            // returns.
            dismiss()
            super.onPause()
        }

        companion object {
            private const val ARG_ACCOUNT = "account"

            /**
             * Builds the dialog with the account stored in its arguments.
             */
            fun new(account: String): DialogFragment {
                val instance = ChatRemoveConfirmDialog()
                val args = Bundle()
                args.putString(ARG_ACCOUNT, account)
                instance.arguments = args
                return instance
            }
        }
    }

    class WebChatInWorkDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(requireContext()).logged
                .setMessage(R.string.webchat_overtaken)
                .setPositiveButton(R.string.btn_ok) { dialog, _ ->
                    dialog.dismiss()
                }.createThemedYesNo()
        }

        /**
         * Dismissing the notice always closes the details pane.
         */
        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            (activity as? MasterDetailsActivity)?.closeDetails()
        }
    }

    class GroupCallLimitDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val ctx = requireContext()

            // Offers three choices: read more in the browser, call with the first 7 numbers
            // through the parent listener, or cancel.
            return AlertDialog.Builder(ctx).logged.setTitle(R.string.groupcall_limit_title).setMessage(R.string.groupcall_limit_text)
                .setPositiveButton(
                    R.string.groupcall_limit_more
                ) { di, which ->
                    di.dismiss()
                    ctx.openUrlWithBrowser("https://www.company.example/products/virtualnaya_ats/vozmozhnosti/konferentssvyaz/?utm_source=mt")
                }.setNegativeButton(
                    R.string.groupcall_limit_callto
                ) { di, which ->
                    di.dismiss()
                    (parentFragment as? GroupCallLimitListener)?.createConference(7)
                }.setNeutralButton(
                    R.string.btn_cancel
                ) { di, which ->
                    di.dismiss()
                }.createThemedYesNo(null) {
                    // The title may wrap to 10 lines.
                    it.window?.findViewById<TextView>(R.id.alertTitle)?.setMaxLines(10)
                }
        }

        /**
         * Like the remove dialog, it dismisses itself when paused.
         */
        override fun onPause() {
            dismiss()
            super.onPause()
        }
    }

    override val contentLayoutId: Int
        get() = R.layout.fragment_chat

    override val fragment: ChatFragment
        get() = this

    // view state

    companion object {
        /**
         * Argument keys used by newInstance and read back in onCreate.
         */
        private const val ARG_CHAT_ID = "arg1"
        private const val ARG_CHAT_TYPE = "arg2"
        private const val ARG_ANCHOR_MSG = "arg3"

        private const val MAX_SAVED_STATES = 0
        /**
         * Shared by every ChatFragment in the process. newState reuses and trims the entries.
         */
        private val states: MutableList<ChatFragmentState> = mutableListOf()

        private const val REQUEST_PINNED_LIST = 10

        /**
         * Shared by all instances. While search is open it holds the query, so configureSearch can
         * reopen search after the menu is rebuilt.
         */
        var searchText: String? = null

        /**
         * Reuses a stored state with the same chat id and anchor, or builds a new one. It is then
         * moved to the end of the list, and the oldest entry is dropped when the list grows past
         * MAX_SAVED_STATES.
         */
        private fun newState(chatType: ChatType, chatId: String, anchorMsg: Long?): ChatFragmentState {
            val state = states.firstOrNull { it.chatId == chatId && it.anchorMsg == anchorMsg }?.also {
                states.remove(it)
            } ?: ChatFragmentState(chatType, chatId, anchorMsg, null, null, -1)

            states.add(state)
            if (states.size > MAX_SAVED_STATES) {
                states.removeAt(0)
            }
            return state
        }

        /**
         * Packs the chat id, the type's value and, only when present, the anchor into the
         * arguments that onCreate reads.
         */
        fun newInstance(chatId: String, chatType: ChatType, anchorMsg: Long?): ChatFragment {
            val instance = ChatFragment()
            val args = Bundle()
            args.putString(ARG_CHAT_ID, chatId)
            args.putInt(ARG_CHAT_TYPE, chatType.value)
            anchorMsg?.let { args.putLong(ARG_ANCHOR_MSG, anchorMsg) }
            instance.arguments = args
            return instance
        }
    }
}
