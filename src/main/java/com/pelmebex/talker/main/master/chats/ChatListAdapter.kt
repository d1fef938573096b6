/*
 * Builds the main chat list for a RecyclerView: local chats (pinned first), and while a search is
 * open also public chats, found messages and a progress row. Storage, contact, status, settings
 * and history listeners rebuild actualChatList through the three-stage tasks of listUpdate.
 * sortAndUpdate sorts that list and calls update, which filters it into pinnedChatList and
 * chatList or, with a query, into search results. reloadAdapter then notifies RecyclerView by
 * count. processSections maps a flat position onto those sections for counting and view types, and
 * onBindViewHolder repeats the same walk to bind holders. Listeners are registered in
 * onAttachedToRecyclerView and removed in onDetachedFromRecyclerView.
 */
package com.pelmebex.talker.main.master.chats

import android.content.Context
import com.pelmebex.talker.R
import java.util.concurrent.Executors
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.Chat
import ellevio.messenger.ChatType
import ellevio.messenger.FullName
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.PredefinedFolder
import ellevio.messenger.VcardStorage
import ellevio.messenger.chatVideoSessionEvent
import ellevio.utils.displayName
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.DrawableRes
import androidx.annotation.UiThread
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ellevio.config
import ellevio.settings
import ellevio.api.tickets.SupportTickets
import ellevio.classes.UpdateList
import ellevio.mango.vkcalls.ChatVideoSession
import ellevio.mango.vkcalls.ChatVideoSessions
import ellevio.mango.vkcalls.VideoCalls
import ellevio.messenger.AppSettings
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.ChatFolder
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.Chatting
import ellevio.messenger.DeletedMessage
import ellevio.messenger.DraftMessage
import ellevio.messenger.HistoryStorage
import ellevio.messenger.HistoryStore
import ellevio.messenger.MessageSearch
import ellevio.messenger.MessageSearchDataSource
import ellevio.messenger.MsgFlags
import ellevio.messenger.MuteOptions
import ellevio.messenger.Profile
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.TextMessage
import ellevio.messenger.UpdateMessage
import ellevio.messenger.Vcard
import ellevio.messenger.asAvatarType
import ellevio.messenger.formatUnreadCount
import ellevio.messenger.isReadonlyChannel
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.Searchable
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.ui.avatar.withDefaultSupportTicketsAvatar
import ellevio.ui.elements.EndlessOnScrollListener
import ellevio.ui.elements.spans.VerticalImageSpan
import ellevio.ui.helpers.toDrawable
import ellevio.ui.helpers.toLocalizedString
import ellevio.utils.CoroutineOperation
import ellevio.utils.MuteSpan
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.async
import ellevio.utils.breakInDebug
import ellevio.utils.colorById
import ellevio.utils.contains
import ellevio.utils.containsAll
import ellevio.utils.currentStackTrace
import ellevio.utils.getStringValue
import ellevio.utils.highlightBoldWords
import ellevio.utils.insertImageSpan
import ellevio.utils.postDebounced
import ellevio.utils.scrollToPosition
import ellevio.utils.splitSearchTokens
import ellevio.utils.supportsVideo
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.toItalicText
import ellevio.utils.toSpannableStringBuilder
import ellevio.utils.uiHandler
import ellevio.utils.uiThread
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

internal val lastMessageParsing = Executors.newSingleThreadExecutor()


/**
 * Icon shown before the last-message text in a row; 0 means no icon, and BaseViewHolder.bind hides
 * the icon view in that case.
 */
val Message.kindIconId: Int
        @Suppress("ComplexMethod")
        get() = when (kind) {
            MsgKind.CONTACT -> R.drawable.chat_list_contact
            MsgKind.GEO -> R.drawable.chat_list_geo_location
            MsgKind.FILE -> R.drawable.chat_list_file
            MsgKind.IMAGE -> R.drawable.chat_list_image
            MsgKind.VOICE -> R.drawable.chat_list_voice_message
            MsgKind.VIDEO -> R.drawable.chat_list_video
            MsgKind.SMS -> R.drawable.chat_list_sms
            MsgKind.FAX -> R.drawable.chat_list_fax
            MsgKind.CALL -> R.drawable.chat_list_icon_call
            MsgKind.CALL_RECORD -> R.drawable.chat_list_record_call
            MsgKind.POLL -> R.drawable.chat_list_poll
            MsgKind.VIDEO_CALL,
            MsgKind.VIDEO_SESSION -> R.drawable.chat_list_icon_videocall
            // A chat event gets the video-call icon only when it carries a video session event;
            // any other chat event shows no icon.
            MsgKind.CHAT_EVENT -> if (chatVideoSessionEvent != null) {
                R.drawable.chat_list_icon_videocall
            } else 0
            else -> 0
        }


/**
 * Picks the title and avatar URI of a chat by its type. Private chats read the vcard of the peer.
 * Group-like chats and channels combine their own displayName with the chat's avatarUri. Support
 * tickets get a fixed string and an empty avatar.
 */
fun Chat.nameWithAvatar(
        context: Context,
        vcards: VcardStorage,
        contactResolver: AggregatedBook
): Pair<FullName, String> = when (type) {
    ChatType.PRIVATE_CHAT -> vcards.vcard(chatId).let { it.displayName to it.avatarUri }
    ChatType.VKS_THREAD,
    ChatType.THREAD,
    ChatType.GROUP_CHAT,
    ChatType.OPEN_CHANNEL,
    ChatType.CLOSED_CHANNEL -> displayName(vcards, contactResolver) to avatarUri

    // External and web chats are looked up by phone number in the aggregated book. The fallback
    // contact built from the number carries the chat's own avatar, so that avatar is used when the
    // book has no match.
    ChatType.EXTERNAL_CHAT,
    ChatType.WEB_CHAT -> contactResolver.find(
            number,
            AggregatedContact.defaultBy(number).copy(avatar = avatarUri)).let { it.name to it.avatar }

    ChatType.SUPPORT_TICKET -> FullName(context.getString(R.string.support_tickets_mango_talker)) to ""

}

/**
 * The listener receives clicks and count or content changes. configuration fixes the mode (folder,
 * forwarding, which searches run). savedScrollPosition is restored once, on the first
 * reloadAdapter that runs while a RecyclerView is attached.
 */
class ChatListAdapter(
        private val context: Context,
        private val listener: Listener,
        val configuration: Configuration,
        private var savedScrollPosition: RecyclerViewScrollPosition?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Searchable {
    internal val chatting: Chatting = Injekt.get()
    internal val chats: ChatStorage = Injekt.get()
    internal val vcards: VcardStorage = Injekt.get()
    internal val profile: Profile = Injekt.get()

    private val avatars: Avatars = Injekt.get()
    private val contactResolver: AggregatedBook = Injekt.get()
    private val rosterStorage: RosterStorage = Injekt.get()
    internal val statuses: StatusStorage = Injekt.get()
    private val historyStorage: HistoryStorage = Injekt.get()
    private val videoCalls: VideoCalls = Injekt.get()
    internal val chatVideoSessions: ChatVideoSessions = Injekt.get()
    private val tickets: SupportTickets = Injekt.get()

    /**
     * A null or blank value means no search. processSections, onBindViewHolder and update all
     * branch on it.
     */
    internal var searchQuery: String? = null
    private val searchTask: Runnable
    private val publicSearchOp = CoroutineOperation()
    /**
     * True between a keystroke and the delayed start of the message search. While it is true, the
     * found-messages header and the progress row stay visible.
     */
    private var searchIsScheduled = false
    internal var recyclerView: RecyclerView? = null
    /**
     * Set by each query change, and cleared after the next search result is shown, which then
     * scrolls to the top.
     */
    internal var resetScrollAfterSearchQueryChange = false

    /**
     * Unpinned rows, or all matching local rows while searching.
     */
    internal var chatList = emptyList<ChatListItemViewModel>()
    /**
     * Pinned rows, plus the favorites chat in forwarding mode; always empty while searching.
     */
    internal var pinnedChatList = emptyList<ChatListItemViewModel>()
    /**
     * Sorted, unfiltered source list. Every listener rebuilds or patches it, and update derives
     * chatList and pinnedChatList from it.
     */
    internal var actualChatList: List<ChatListItemViewModel> = ArrayList()
    /**
     * Public chats from the remote search, shown in their own section under a header.
     */
    internal var foundPublicChats = emptyList<ChatListItemViewModel>()

    private val vcardsListener: VcardStorage.Listener
    private val statusListener: StatusStorage.Listener
    private val searchDataSourceListener: MessageSearchDataSource.Listener
    private val messagesSearch: MessageSearchDataSource
    private val endlessScroll: EndlessOnScrollListener
    private val chatsListener: ChatStorage.Listener
    private val historyListener: HistoryStorage.Listener
    /**
     * Runs list rebuilds as three chained stages (copy, transform, publish) on listUpdateExecutor.
     */
    internal val listUpdate: UpdateList
    private val contactResolverListener: AggregatedBook.Listener
    private val settingsListener: AppSettings.Listener

    private val handler: Handler = uiHandler
    /**
     * Posted by sortAndUpdate(true). Cancelling and re-posting it makes bursts of changes collapse
     * into one sort.
     */
    private val delayedUpdate = Runnable {
        sortAndUpdate(false)
    }

    /**
     * Rebuilt when the name-sorting setting changes. sortChatList, the ticket-shortcut binary
     * search and the public search results all use it.
     */
    internal var chatListComparator: Comparator<ChatListItemViewModel>

    /**
     * Item count reported at the last reloadAdapter. The next reload compares against it to choose
     * change, insert or remove notifications.
     */
    private var currentItemsCount = 0
    private var summaryListener: Job? = null

    internal var folder: ChatFolder? = null

    /**
     * Becomes true after the first full chat load. The support-ticket shortcut is added only from
     * then on.
     */
    internal var initialized = false

    /**
     * Bounds are set once here, so the drawable can be put straight into a VerticalImageSpan when
     * binding channel names.
     */
    private val channelIcon: Drawable = ContextCompat.getDrawable(App.instance, R.drawable.chats_list_channel_icon)!!.also {
        it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
    }
    private val groupIcon: Drawable = ContextCompat.getDrawable(App.instance, R.drawable.chats_list_group_icon)!!.also {
        it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
    }

    /**
     * Decides whether a chat can receive forwarded messages. Channels count only if writable. A
     * video-call thread counts only while it is the active call's chat. Group chats and threads
     * count while present. Support tickets and external chats never count. Private chats count if
     * the roster says so, and the favorites chat always counts.
     */
    private fun isActive(chat: Chat): Boolean {
        return when (chat.type) {
            ChatType.OPEN_CHANNEL,
            ChatType.CLOSED_CHANNEL -> !chat.isReadonlyChannel
            // Compares the active call's chat id with this chat. With no active call, null never
            // equals the id, so the result is false.
            ChatType.VKS_THREAD -> videoCalls.activeCall?.parameters?.chatId == chat.chatId
            ChatType.THREAD,
            ChatType.GROUP_CHAT -> chat.presence == ChatPresence.ACTIVE
            ChatType.SUPPORT_TICKET,
            ChatType.EXTERNAL_CHAT -> false
            ChatType.PRIVATE_CHAT -> {
                // flag bit 1 marks a contact that is in the roster
                if (chat.chatId != "mango@telecom.favorite.service")
                    rosterStorage.get(chat.chatId)?.let { (it.flags and RosterContact.FLAG_CANCHAT) == RosterContact.FLAG_CANCHAT } ?: false else true
            }
            ChatType.WEB_CHAT -> chat.type == ChatType.WEB_CHAT && chat.presence == ChatPresence.ACTIVE
        }
    }

    /**
     * Filter applied in forwarding mode. Channels are dropped unless forwardWithChannels is set,
     * and inactive chats are dropped when forwardActiveOnly is set.
     */
    internal fun Configuration.isValid(chat: Chat): Boolean {
        if (!forwardWithChannels && (chat.type == ChatType.OPEN_CHANNEL || chat.type == ChatType.CLOSED_CHANNEL))
            return false

        if (forwardActiveOnly && !isActive(chat))
            return false

        return true
    }

    /**
     * Maps a flat adapter position to one of the sections and calls the matching lambda. The order
     * is: optional "chat list" header (search with local hits), pinned chats, separator (only if
     * any chat is pinned), chats, public header and public chats, messages header and found
     * messages, progress row. Each section subtracts its size from posInSection, so a position
     * past the end falls through to onCount.
     */
    private fun <T> processSections(position: Int, onHeader: (header: Int) -> T, onChat: (item: ChatListItemViewModel) -> T,
                                    onMessage: (message: Message) -> T, onSeparator: () -> T, onIndicator: () -> T,
                                    onCount: (count: Int) -> T): T {
        var posInSection = position
        // A single-pass loop, used only so that break can skip the header. The header exists only
        // while searching with at least one local result.
        handler@ do {
            if (searchQuery.isNullOrBlank() || (chatList.isEmpty() && pinnedChatList.isEmpty())) {
                break@handler
            }

            if (posInSection == 0) {
                return onHeader(R.string.chat_list)
            }

            posInSection--
        } while (false)

        // Example: 2 pinned chats and position 3. Neither pinned lookup matches, posInSection
        // becomes 3 - 2 = 1, it is not the separator, and it becomes 0, the first unpinned chat.
        if (pinnedChatList.isNotEmpty()) {
            val pinnedItem = pinnedChatList.getOrNull(posInSection)
            if (pinnedItem != null) {
                return onChat(pinnedItem)
            }

            posInSection -= pinnedChatList.size
            // The separator occupies the position right after the last pinned chat.
            if (posInSection == 0) {
                return onSeparator()
            }
            posInSection--
        }

        val item = chatList.getOrNull(posInSection)
        if (item != null)
            return onChat(item)
        posInSection -= chatList.size

        // Read once here, so every later check in this walk sees the same public-search state.
        val publicSearchWorking = publicSearchOp.isActive()
        if (foundPublicChats.isNotEmpty()) {
            if (posInSection == 0) {
                return onHeader(R.string.search_public_chat_header)
            }
            posInSection--
            val foundItem = foundPublicChats.getOrNull(posInSection)
            if (foundItem != null)
                return onChat(foundItem)
            posInSection -= foundPublicChats.size
        }

        val isFoundMessagesHeaderVisible = (messagesSearch.working || searchIsScheduled)
        val foundMessages = messagesSearch.foundItems
        // The messages header shows only after the public search finishes. It needs either found
        // messages, or a pending or running message search together with public results above it.
        if (!publicSearchWorking && (foundMessages.isNotEmpty() || (isFoundMessagesHeaderVisible && foundPublicChats.isNotEmpty()))) {
            if (posInSection == 0) {
                return onHeader(R.string.search_messages_header)
            }
            posInSection--
            val message = foundMessages.getOrNull(posInSection)
            if (message != null)
                return onMessage(message)
            posInSection -= foundMessages.size
        }

        // The progress row is the last item while either search is still running or scheduled.
        if (publicSearchWorking || isFoundMessagesHeaderVisible) {
            if (posInSection == 0) {
                return onIndicator()
            }
            posInSection--
        }

        // Reached only past every section. Here posInSection has gone negative by exactly the
        // number of items consumed, so the difference from position is that count.
        return onCount(position - posInSection)
    }

    /**
     * Example with no query, 2 pinned and 3 chats, starting at -1: the pinned section takes it to
     * -3, the separator to -4, the chats to -7, and onCount gets -1 - (-7) = 6 items.
     */
    override fun getItemCount(): Int {
        val isMessagesSearchWorking = (messagesSearch.working || searchIsScheduled)
        val foundMessages = messagesSearch.foundItems
        val isPublicSearching = publicSearchOp.isActive()

        // walking the sections from position -1 yields the total count
        return processSections(-1, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { it })
    }

    /**
     * A position outside every section gets ITEM_NO_ITEM, which onCreateViewHolder turns into an
     * empty View.
     */
    override fun getItemViewType(position: Int): Int {
        return processSections(position, { ITEM_HEADER }, { ITEM_CHAT }, { ITEM_FOUND_MESSAGE },
                { ITEM_SEPARATOR }, { ITEM_SEARCH_INDICATOR }, { ITEM_NO_ITEM })
    }

    /**
     * Header, separator and progress rows share StaticHeaderViewHolder. Only header rows are bound
     * with text in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_HEADER -> StaticHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.view_chat_list_found_messages_header, parent, false))
            ITEM_CHAT -> ChatViewHolder(LayoutInflater.from(context).inflate(R.layout.view_chat_list_item, parent, false))
            ITEM_FOUND_MESSAGE -> FoundMessageViewHolder(LayoutInflater.from(context).inflate(R.layout.view_chat_list_found_message, parent, false))
            ITEM_SEPARATOR -> StaticHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.view_chat_list_separator, parent, false))
            ITEM_SEARCH_INDICATOR -> StaticHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.view_chat_list_progress, parent, false))
            else -> StaticHeaderViewHolder(View(context))
        }
    }

    /**
     * Repeats the section walk of processSections so it can bind each holder with its item. A
     * holder of an unexpected type is skipped through the safe casts.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var posInSection = position

        handler@ do {
            if (searchQuery.isNullOrBlank() || (chatList.isEmpty() && pinnedChatList.isEmpty())) {
                break@handler
            }

            if (posInSection == 0) {
                ((holder as? StaticHeaderViewHolder) ?: return).bind(getStringValue(R.string.chat_list))
                return
            }

            posInSection--
        } while (false)

        if (pinnedChatList.isNotEmpty()) {
            val pinnedItem = pinnedChatList.getOrNull(posInSection)
            if (pinnedItem != null) {
                ((holder as? ChatViewHolder) ?: return).bind(pinnedItem)
                return
            }

            posInSection -= pinnedChatList.size
            // The separator row needs no binding.
            if (posInSection == 0) {
                return
            }
            
            posInSection--
        }

        val item = chatList.getOrNull(posInSection)
        if (item != null) {
            ((holder as? ChatViewHolder) ?: return).bind(item)
            return
        }
        posInSection -= chatList.size

        val publicSearchWorking = publicSearchOp.isActive()
        if (foundPublicChats.isNotEmpty()) {
            if (posInSection == 0) {
                ((holder as? StaticHeaderViewHolder) ?: return).bind(getStringValue(R.string.search_public_chat_header))
                return
            }

            posInSection--
            val publicSearchItem = foundPublicChats.getOrNull(posInSection)
            if (publicSearchItem != null) {
                ((holder as? ChatViewHolder) ?: return).bind(publicSearchItem)
                return
            }
            posInSection -= foundPublicChats.size
        }

        val isFoundMessagesHeaderVisible = (messagesSearch.working || searchIsScheduled)
        

        val foundMessages = messagesSearch.foundItems
        // Past the chats and public chats, only the messages section can still need binding. The
        // progress row and the empty row need nothing.
        if (publicSearchWorking || (foundMessages.isEmpty() && (!isFoundMessagesHeaderVisible || foundPublicChats.isEmpty()))) {
            return
        }

        if (posInSection == 0) {
            ((holder as? StaticHeaderViewHolder) ?: return).bind(getStringValue(R.string.search_messages_header))
            return
        }
        posInSection--
        val foundEventMessage = foundMessages.getOrNull(posInSection)
        if (foundEventMessage != null) {
            // A found message whose chat is not in storage is shown as an external chat.
            val chat = chats.get(foundEventMessage.chatId)
            ((holder as? FoundMessageViewHolder) ?: return).bind(foundEventMessage, chat?.type ?: ChatType.EXTERNAL_CHAT)
            return
        }
        posInSection -= foundMessages.size
    }

    /**
     * Attach and detach bind and release per-row avatars and video-session listeners, so only
     * visible rows hold them.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        (holder as? BaseViewHolder)?.attach()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        (holder as? BaseViewHolder)?.detach()
    }

    /**
     * Registers every listener and triggers the first load. Each registration here is undone in
     * onDetachedFromRecyclerView.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView

        recyclerView.addOnScrollListener(endlessScroll)

        vcards.addListener(vcardsListener)
        statuses.addListener(statusListener)
        chats.addListener(chatsListener)
        historyStorage.addListener(historyListener)
        contactResolver.addListener(contactResolverListener)
        settings.notifier.addListener(settingsListener)

        // With a folder, the folder is resolved first and then the chats are loaded; otherwise the
        // chats are loaded directly.
        if (configuration.folderId != null) {
            chatsListener.onChatFoldersChanged()
        } else {
            chatsListener.onChatsChanged()
        }

        summaryListener?.cancel()

        // Each new ticket summary re-runs update, so the support-ticket shortcut follows its date
        // and read state. A previous collector is cancelled first, so only one runs at a time.
        summaryListener = CoroutineScope(Dispatchers.Main).launch {
            tickets.summary.collect {
                update()
            }
        }
    }

    /**
     * Removes what onAttachedToRecyclerView added and stops the ticket-summary collector.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        settings.notifier.removeListener(settingsListener)
        this.recyclerView = null
        recyclerView.removeOnScrollListener(endlessScroll)

        contactResolver.removeListener(contactResolverListener)
        historyStorage.removeListener(historyListener)
        chats.removeListener(chatsListener)
        statuses.removeListener(statusListener)
        vcards.removeListener(vcardsListener)

        summaryListener?.cancel()
        summaryListener = null
    }

    /**
     * Clears every search state. update then shows the normal local list again.
     */
    override fun onSearchClose() {
        searchQuery = null
        messagesSearch.cancel()
        foundPublicChats = emptyList()
        cancelPublicChatsSearch()
        update()
    }

    /**
     * Runs the public search through publicSearchOp, keeps only chats that the current folder
     * allows, and refreshes.
     */
    private fun searchPublicChats(text: String) {
        publicSearchOp.launchOnMain {
            foundPublicChats = chatting.searchPublicChat(text)
                    .map { it.toViewModel() }
                    .filter { canContainChat(it) }
            update()
        }
    }

    private fun cancelPublicChatsSearch() {
        publicSearchOp.cancel()
    }

    /**
     * Runs on every edit of the search field and does nothing for an unchanged query.
     */
    @UiThread
    override fun onSearchQueryChange(query: String) {
        if (searchQuery == query) return

        searchQuery = query
        resetScrollAfterSearchQueryChange = true
        handler.removeCallbacks(searchTask)
        searchIsScheduled = false
        // The message search waits 600 ms after the last change. Earlier callbacks are removed
        // above, so only the final query starts it. A blank query only cancels.
        if (configuration.searchInMessages && messagesSearch.currentSearchText != searchQuery) {
            messagesSearch.cancel()
            if (!searchQuery.isNullOrBlank()) {
                searchIsScheduled = true
                handler.postDelayed(searchTask, 600)
            }
        }

        // The public search starts only when the configuration asks for it and the profile allows
        // public chat or channel search. Old results are cleared first.
        if (configuration.searchPublicChats && (profile.permissions.publicChatSearch || profile.permissions.publicChannelSearch)) {
            Log.d(TAG, "#clist #search public $query @init")
            foundPublicChats = emptyList()
            searchPublicChats(query)
        }
        update()
    }

    /**
     * Drops chats that are empty and not pinned, except the selected chat and the favorites chat,
     * and then adds the support-ticket shortcut once chats are loaded.
     */
    private fun filterEmptyLocalChats(): List<ChatListItemViewModel> {
        val list = ArrayList(actualChatList.filter { (it.chatId == selectedChat || it.chatId == "mango@telecom.favorite.service") || !(it.isEmptyNotPinned) })
        if (initialized)
            addSupportTicketShortcut(list)
        return list
    }

    /**
     * Synthetic row for support tickets, with a fixed id and a subtitle as its last message. When
     * there is something unread, unreadCount is set to -1, a non-zero value, so the badge is
     * shown.
     */
    private fun supportTicketsShortcut(updateDate: Long, hasUnread: Boolean) = ChatListItemViewModel(
            "support-tickets@",
            null,
            type = ChatType.EXTERNAL_CHAT,
            displayName = FullName(context.getString(R.string.support_tickets_mango_talker)),
            avatar = "",
            vksLink = null,
            lastMessage = TextMessage(null, null, updateDate, "support-tickets@", null, null, MsgFlags(0), null, null, null)
                    .withPayload(TextMessage.Payload(context.getString(R.string.support_tickets_mango_talker_subtitle))),
            lastMessageDeliveryStateResId = null,
            unreadCount = if (hasUnread) -1 else 0,
            unreadMention = false,
            created = 0L,
            mutes = MuteOptions.NO_MUTES,
            pinned = false)

    /**
     * Active only when the server toggle is on and a summary is known. The shortcut is inserted or
     * replaced in sorted position if the folder allows it, or removed otherwise.
     */
    private fun addSupportTicketShortcut(list: MutableList<ChatListItemViewModel>) {
        if (config.serverToggles.useBpm) {
            val summary = tickets.summary.value ?: return
            // The summary date is multiplied by 1000 before it becomes the message time used for
            // sorting and the time label.
            val item = supportTicketsShortcut(summary.updatedDate * 1000, !summary.viewed)
            if (canContainChat(item)) {
                // The list is sorted with this same comparator, so binarySearch either finds an
                // equal entry or returns -(insertion point) - 1. For example, -3 inserts at index
                // 2.
                val index = list.binarySearch(item, chatListComparator)
                if (index >= 0)
                    list[index] = item
                else
                    list.add(-index - 1, item)
            } else {
                // Removes at most one row with the shortcut id.
                val iterator = list.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().chatId == item.chatId) {
                        iterator.remove()
                        break
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the visible lists from actualChatList on the main thread. With a non-blank query,
     * the work is handed to updateWithSearch.
     */
    @UiThread
    internal fun update() {
        // A call from another thread is logged and breaks in debug, but the update still runs.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.wtf("assert", "invalid thread for chat list action" + "\n" + currentStackTrace)
            breakInDebug()
        }

        val searchQuery = searchQuery?.takeIf(String::isNotBlank)
        if (searchQuery != null) {
            updateWithSearch(searchQuery)
            return
        }

        val list = filterEmptyLocalChats()

        // In forwarding mode, the favorites chat joins the pinned section even when it is not
        // pinned.
        chatList = list.filterNot { it.pinned || configuration.forwardActiveOnly && it.chatId == "mango@telecom.favorite.service" }
        pinnedChatList = list.filter { it.pinned || configuration.forwardActiveOnly && it.chatId == "mango@telecom.favorite.service" }

        reloadAdapter()
    }

    /**
     * Filters local chats by the query on the queue thread and, if enabled, adds roster contacts
     * that have no private chat yet. The result is published back on the main thread.
     */
    private fun updateWithSearch(query: String) {
        val list = filterEmptyLocalChats()
        val rosterItems = rosterStorage.items()

        // queue is one thread, so overlapping searches are filtered one at a time in the order
        // they were started.
        async(queue) {
            // Every token must appear in the display name, ignoring case. For example, "ann sm"
            // matches "Anna Smith". A query that splits into no tokens is used whole.
            val filter = query.splitSearchTokens().mapNotNull { it.takeIfNotEmpty() }.ifEmpty { listOf(query) }

            // Only private chats contribute ids. Other types add null, so none of their ids can
            // hide a roster contact.
            val usedChats = HashSet(list.map { if (it.type == ChatType.PRIVATE_CHAT) it.chatId else null })
            val showFirstNameThenLastName = settings.showFirstNameThenLastName
            val result = ArrayList(list.filter { it.displayName.toString(showFirstNameThenLastName).containsAll(filter, true) })

            // Roster contacts that can chat become placeholder rows with no last message. The
            // combined list is re-sorted only when roster rows may have been appended.
            if (configuration.searchInRoster) {
                rosterItems.forEach { (_, item) ->
                    if ((item.flags and RosterContact.FLAG_CANCHAT) == RosterContact.FLAG_CANCHAT && item.account != "mango@telecom.favorite.service" && !usedChats.contains(item.account)) {
                        val vcard = vcards.vcard(item.account)
                        if (vcard.displayName.toString(showFirstNameThenLastName).containsAll(filter, true)) {
                            result.add(ChatListItemViewModel(
                                    item.account,
                                    null,
                                    type = ChatType.PRIVATE_CHAT,
                                    displayName = vcard.displayName,
                                    avatar = vcard.avatarUri,
                                    vksLink = null,
                                    lastMessage = null,
                                    lastMessageDeliveryStateResId = null,
                                    unreadCount = 0,
                                    unreadMention = false,
                                    created = 0L,
                                    mutes = MuteOptions.NO_MUTES,
                                    pinned = false))
                        }
                    }
                }
                sortChatList(result)
            }

            uiThread {
                // A search closed or changed meanwhile drops this late result, which would hide the other chats.
                if (searchQuery != query) return@uiThread
                chatList = result
                pinnedChatList = emptyList()
                // Keeps a public result unless a chat with that id is stored and known not to be a
                // non-joined public chat, so chats joined meanwhile drop out.
                foundPublicChats = foundPublicChats.filter { chats.get(it.chatId)?.isPublicNonJoined != false }
                reloadAdapter()
                if (resetScrollAfterSearchQueryChange) {
                    resetScrollAfterSearchQueryChange = false
                    recyclerView?.scrollToPosition(0)
                }
            }
        }
    }

    /**
     * Notifies RecyclerView by counts only, not by identity. Rows up to the smaller count are
     * marked changed, and the rest are inserted or removed. The listener hears the new count
     * before the notifications and the new content after them.
     */
    @UiThread
    internal fun reloadAdapter() {
        listener.onListItemsCountChanged(itemCount)

        val itemCount = itemCount
        val lastItemsCount = currentItemsCount
        val difference = itemCount - lastItemsCount
        // Example: from 5 items to 3, rows 0 to 2 are changed and 2 rows are removed from index 3.
        // From 0 to 4, nothing is changed and 4 rows are inserted at 0.
        if (lastItemsCount > 0 && itemCount > 0) {
            notifyItemRangeChanged(0, min(lastItemsCount, itemCount))
        }

        if (difference > 0) {
            notifyItemRangeInserted(currentItemsCount, difference)
        } else {
            notifyItemRangeRemoved(itemCount, -difference)
        }

        currentItemsCount = itemCount

        val recyclerView = recyclerView
        val savedScrollPosition = savedScrollPosition
        // The saved scroll position is applied once, after layout through post, and then dropped.
        if (savedScrollPosition != null && recyclerView != null) {
            recyclerView.post {
                recyclerView.scrollToPosition(savedScrollPosition)
            }
            this.savedScrollPosition = null
        }

        listener.onListContentChanged(this@ChatListAdapter)
    }

    @UiThread
    fun getSearchQuery(): String? {
        return searchQuery
    }

    /**
     * Delivery icon for an outgoing message. Drafts, messages still sending and messages without a
     * sid get none. A failed message gets the error icon; otherwise the sid is compared with the
     * peer's read and delivered marks.
     */
    @DrawableRes
    internal fun Message?.deliveryStateResId(lastRemoteRead: Long, lastRemoteDelivered: Long): Int? {
        if (this == null) return null
        val sid = sid ?: return null

        if (!flags.outgoing) return null

        if (this is DraftMessage) return null

        if (isSending) return null

        if (flags.failed) return R.drawable.chat_error_icon

        // Example: sid 40 with read 35 and delivered 42 gives the delivered icon; with read 45 it
        // gives the read icon.
        if (sid <= lastRemoteRead) return R.drawable.message_read

        return if (sid <= lastRemoteDelivered) R.drawable.message_delivered else R.drawable.messege_send
    }

    /**
     * Builds the row model from storage. Unread info comes from ChatStorage, and the title and
     * avatar come from nameWithAvatar.
     */
    internal fun Chat.toViewModel(): ChatListItemViewModel {
        val item = this

        val info = chats.getUnreadInfo(chatId)
        val nameWithAvatar = nameWithAvatar(context, vcards, contactResolver)

        // A draft, when present, replaces the last message in the row.
        val m = item.draft?.toMessage(chatId) ?: lastMessage
        return ChatListItemViewModel(
                chatId,
                null,
                type,
                nameWithAvatar.first,
                nameWithAvatar.second,
                vksLink,
                m,
                m.deliveryStateResId(item.lastRemoteRead, item.lastRemoteDelivered),
                info?.count ?: 0,
                info?.hasMention ?: false,
                created,
                mutes,
                pinned == true,
                item)
    }

    /**
     * In forwarding mode every chat passes. Otherwise the chat passes when no folder is set or the
     * folder accepts it.
     */
    internal fun canContainChat(chat: ChatListItemViewModel) = configuration.isForwarding || folder ?.canContainChat(chat.chatId, chat.type, chat.pinned, chat.unreadCount) != false

    /**
     * Order: in forwarding mode the favorites chat first; then pinned before unpinned, with pinned
     * chats ordered by name. Ties, including two unpinned chats, go to the newer last message time
     * (or creation time) first, and then to the name.
     */
    private fun chatListComparator(sortByFirstName: Boolean) : Comparator<ChatListItemViewModel> {
        return Comparator<ChatListItemViewModel> { a, b ->
            val forwardActiveOnly = configuration.forwardActiveOnly
            val result = if (forwardActiveOnly && a.chatId == "mango@telecom.favorite.service") -1 else if (forwardActiveOnly && b.chatId == "mango@telecom.favorite.service") 1 else if (a.pinned && b.pinned)
                a.displayName.compareTo(b.displayName, sortByFirstName)
            else if (!a.pinned)
                if (!b.pinned) 0 else 1
            else
                -1
            // Example: a at time 200 and b at 100 give (100 - 200).sign = -1, so a is placed
            // before b.
            if (result == 0) {
                // newer chats first, then by name
                val sign = ((b.lastMessage?.stime ?: b.created) - (a.lastMessage?.stime ?: a.created)).sign
                if (sign == 0) a.displayName.compareTo(b.displayName, sortByFirstName) else sign
            } else {
                result
            }
        }
    }

    /**
     * Sorts in place with the current comparator.
     */
    internal fun sortChatList(list: MutableList<ChatListItemViewModel>) {
        list.sortWith(chatListComparator)
    }

    /**
     * With delayed, the sort is posted after SORTING_DELAY. Otherwise it runs now: actualChatList
     * is copied, the favorites row is added if needed, the copy is sorted and published, and
     * update is called.
     */
    internal fun sortAndUpdate(delayed: Boolean) {
        Log.d(TAG, "#sortAndUpdate $delayed")
        // Any pending delayed sort is cancelled, so at most one is queued and a direct call
        // replaces it.
        handler.removeCallbacks(delayedUpdate)
        if (delayed) {
            handler.postDelayed(delayedUpdate, ChatListAdapter.SORTING_DELAY)
            return
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.wtf("assert", "invalid thread for chat list action" + "\n" + currentStackTrace)
            breakInDebug()
        }

        val list = ArrayList<ChatListItemViewModel>()
        listUpdate.addAsyncTask({
            list.addAll(actualChatList)
        }, {
            // In forwarding mode, the favorites chat is offered even without a stored chat, as
            // long as its vcard exists.
            if (configuration.forwardActiveOnly && !list.contains { it.chatId == "mango@telecom.favorite.service" } && vcards.vcardOrNull("mango@telecom.favorite.service") != null)
                list += Chat.EMPTY.copy(chatId = "mango@telecom.favorite.service", type = ChatType.PRIVATE_CHAT).toViewModel()
            sortChatList(list)
        }, {
            actualChatList = list
            update()
        })
    }

    companion object {
        internal const val TAG = "ChatListAdapter"

        /**
         * Thread that filters search results in updateWithSearch.
         */
        private val queue = Executors.newSingleThreadExecutor()

        /**
         * Thread behind listUpdate.
         */
        private val listUpdateExecutor = Executors.newSingleThreadExecutor()

        private const val ITEM_NO_ITEM = 0
        private const val ITEM_HEADER = 1
        private const val ITEM_CHAT = 2
        private const val ITEM_FOUND_MESSAGE = 3

        private const val ITEM_SEPARATOR = 4
        private const val ITEM_SEARCH_INDICATOR = 5

        /**
         * Delay in milliseconds for sortAndUpdate(true).
         */
        private const val SORTING_DELAY = 1000L
    }

    /**
     * Builds the listeners and the search source, then sets the comparator from the current
     * setting. The settings listener rebuilds it later.
     */
    init {
        // Delayed message search. It reads the query when it runs, not when it is posted, and
        // skips when the query is null.
        searchTask = Runnable {
            searchIsScheduled = false
            messagesSearch.startSearch(searchQuery ?: return@Runnable)
        }

        // Patches the names and avatars of rows that the changed vcard affects, then schedules a
        // delayed re-sort. External chats are matched by their old display name; all other chats
        // are matched by chat id.
        vcardsListener = object : VcardStorage.Listener {
            override fun onVcardChanged(account: String, oldVcard: Vcard, newVcard: Vcard) {
                var shuffled = false
                // An empty vcard is shown as the unknown vcard, not as a blank name.
                val vcard = newVcard.takeUnless { it == Vcard.EMPTY } ?: Vcard.UNKNOWN

                val list = ArrayList<ChatListItemViewModel>()
                listUpdate.addAsyncTask({
                    list.addAll(actualChatList)
                }, {
                    list.forEachIndexed { pos, chat ->
                        when (chat.type) {
                            // An external chat is counted as changed even when its name ends up
                            // the same, which still triggers the re-sort.
                            ChatType.EXTERNAL_CHAT -> {
                                if (chat.displayName == oldVcard.displayName) {
                                    shuffled = true

                                    if (chat.displayName != vcard.displayName) {
                                        list[pos] = chat.copy(displayName = vcard.displayName)
                                    }
                                }
                            }
                            else -> {
                                if (chat.chatId == account) {
                                    shuffled = true
                                    list[pos] = chat.copy(displayName = vcard.displayName, avatar = vcard.avatarUri)
                                }
                            }
                        }
                    }
                }, {
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        Log.wtf("assert", "invalid thread for chat list action" + "\n" + currentStackTrace)
                        breakInDebug()
                    }
                    // shuffled is set in the middle stage and read in the last one. Nothing is
                    // published when no row matched.
                    if (shuffled) {
                        actualChatList = list
                        sortAndUpdate(true)
                    }
                })
            }
        }

        // Any status change re-runs update, so status icons and status text in search rows
        // refresh.
        statusListener = object : StatusStorage.Listener {
            override fun onStatusChanged(account: String, status: Status) {
                update()
            }
        }

        // Message-search events only reload while a query is active and a RecyclerView is
        // attached.
        searchDataSourceListener = object : MessageSearchDataSource.Listener {
            override fun onSearchResultStateChanged() {
                Log.d(TAG, "#searchapi onSearchResultStateChanged(w = ${messagesSearch.working})")
                reloadIfInSearch()
            }

            override fun onSearchResultCleared() {
                Log.d(TAG, "#searchapi onSearchResultCleared")
                reloadIfInSearch()
            }

            override fun onSearchResultRangeInserted(positionStart: Int, itemCount: Int) {
                Log.d(TAG, "#searchapi onSearchResultRangeInserted($positionStart, $itemCount)")
                reloadIfInSearch()
            }

            private fun reloadIfInSearch() {
                if (!searchQuery.isNullOrBlank() && recyclerView != null) {
                    reloadAdapter()
                }
            }
        }

        // Message search over chat history, reporting to the listener above.
        messagesSearch = Injekt.get<MessageSearch>().createDataSource(searchDataSourceListener, HistoryStore.CHAT, null, null, false)

        endlessScroll = object : EndlessOnScrollListener() {
            override fun onNeedMoreUp() {}
            override fun onScrolledToBottom() {}

            // Loads the next page of found messages when the list is scrolled near its end during
            // a search.
            override fun onNeedMoreDown() {
                if (!searchQuery.isNullOrBlank()) {
                    messagesSearch.fetchMore()
                }
            }
        }

        // Full rebuild of the chat rows. All stored chats are converted, and in forwarding mode
        // the invalid ones are skipped first. The folder filter applies, then the rows are
        // published, initialized is marked, and a sort runs at once.
        chatsListener = object : ChatStorage.Listener {
            override fun onChatsChanged() {
                val source = ArrayList<Chat>()
                val list = ArrayList<ChatListItemViewModel>()
                listUpdate.addAsyncTask({
                    source.addAll(chats.items().values)
                }, {
                    source.forEach { chat ->
                        if (!configuration.isForwarding || configuration.isValid(chat)) {
                            val item = chat.toViewModel()
                            if (canContainChat(item))
                                list.add(item)
                        }
                    }
                }, {
                    actualChatList = list
                    // From here on, filterEmptyLocalChats adds the support-ticket shortcut.
                    initialized = true
                    sortAndUpdate(false)
                })
            }

            // The folder is re-read before rebuilding, so canContainChat uses the current folder
            // rules.
            override fun onChatFoldersChanged() {
                folder = configuration.folderId?.let { chats.folder(it) }
                onChatsChanged()
            }
        }

        // Watches history only to keep found messages current: when a removal touches them, the
        // message search restarts.
        historyListener = object : HistoryStorage.Listener {
            override fun onHistoryMessagesLoaded(chatId: String, added: List<Message>?, removed: List<DeletedMessage>?, sourceType: HistoryStorage.SourceType, forListenerId: Int?) {
                // Update messages wrap another message; only those that mark a removal are acted
                // on.
                added?.filterIsInstance<UpdateMessage>()?.forEach {
                    handleMessageUpdate(it.data)
                }

                removed?.forEach {
                    handleMessagesRemove(it.sidFrom, it.sidTo)
                }
            }

            override fun onHistoryMessageAdded(message: Message, sourceType: HistoryStorage.SourceType) {
                if (message is UpdateMessage) {
                    handleMessageUpdate(message.data)
                }
            }

            override fun onHistoryMessageUpdated(message: Message) {
                handleMessageUpdate(message)
            }

            override fun onHistoryMessageRemoved(chatId: String, sid: Long?, localId: String?, outgoing: Boolean?) {
                handleMessagesRemove(sid, sid)
            }

            override fun onHistoryMessagesRemoved(chatId: String?, kindFilter: MsgKind?, fromSid: Long, toSid: Long) {
                handleMessagesRemove(fromSid, toSid)
            }

            override fun onHistoryLastMessageChanged(chatId: String, lastMessage: Message?) {}
            override fun onHistoryUnreadChanged(chatId: String, info: HistoryStorage.UnreadInfo) {}

            private fun handleMessageUpdate(message: Message) {
                if (message.kind == MsgKind.REMOVED) {
                    handleMessagesRemove(message.sid, message.sid)
                }
            }

            // Does nothing without a full range or without found messages.
            private fun handleMessagesRemove(fromId: Long?, toId: Long?) {
                if (fromId == null || toId == null) return

                // The first and last found sids bound the results. min and max below make the
                // check independent of the result order. Example: found sids 50 to 10 with 45 to
                // 60 removed: 45 <= 50 and 60 >= 10, so the search restarts.
                val firstSearchSid = messagesSearch.foundItems.firstOrNull()?.sid
                val lastSearchSid = messagesSearch.foundItems.lastOrNull()?.sid
                if (firstSearchSid == null || lastSearchSid == null) return

                // restart only when the removed range overlaps the found messages
                if (fromId <= max(firstSearchSid, lastSearchSid) && toId >= min(firstSearchSid, lastSearchSid)) {
                    restartSearch()
                }
            }

            // Restarts at most once per burst. It cancels the current search and reuses the
            // delayed searchTask, here after 100 ms.
            private fun restartSearch() {
                if (configuration.searchInMessages && !searchIsScheduled && !searchQuery.isNullOrBlank()) {
                    messagesSearch.cancel()
                    searchIsScheduled = true
                    handler.postDebounced(searchTask, 100)
                }
            }
        }

        listUpdate = UpdateList(listUpdateExecutor)

        // When a phone contact changes, external chats whose normalized number matches take the
        // contact's name and avatar, followed by a delayed re-sort.
        contactResolverListener = object : AggregatedBook.Listener {
            override fun onContactChanged(normalizedNumber: String, contact: AggregatedContact?) {
                var shuffled = false

                val list = ArrayList<ChatListItemViewModel>()
                listUpdate.addAsyncTask({
                    list.addAll(actualChatList)
                }, {
                    list.forEachIndexed { pos, item ->
                        if (item.type == ChatType.EXTERNAL_CHAT) {
                            val chat = chats.get(item.chatId)

                            if (chat != null && contact != null && contact.number.keyNumber == AggregatedContact.normalizeNumberForFilter(chat.number)) {
                                shuffled = true
                                list[pos] = item.copy(displayName = contact.name, avatar = contact.avatar)
                            }
                        }
                    }
                }, {
                    if (shuffled) {
                        actualChatList = list
                        sortAndUpdate(true)
                    }
                })
            }
        }
        // Keeps the last known name-display and name-sort settings, to detect which one changed.
        settingsListener = object : AppSettings.Listener {
            private var showFirstNameThenLastName = settings.appSettings.contacts.showFirstNameThenLastName
            private var sortByFirstName = settings.appSettings.contacts.sortByFirstName

            override fun onChanged(new: AppSettings) {
                // A change in name order only re-sorts when a pinned private, web or external chat
                // exists, because pinned chats are the ones ordered by name.
                if (showFirstNameThenLastName != settings.appSettings.contacts.showFirstNameThenLastName &&
                        actualChatList.toList().any {
                            when (it.type) {
                                ChatType.PRIVATE_CHAT,
                                ChatType.WEB_CHAT,
                                ChatType.EXTERNAL_CHAT -> it.pinned
                                else -> false
                            }
                        }) {
                    sortAndUpdate(true)
                } else if (sortByFirstName != settings.appSettings.contacts.sortByFirstName) {
                    sortAndUpdate(true)
                }

                showFirstNameThenLastName = settings.appSettings.contacts.showFirstNameThenLastName
                sortByFirstName = settings.appSettings.contacts.sortByFirstName

                // The sort above is posted with a delay, so it runs with the comparator rebuilt
                // here.
                chatListComparator = chatListComparator(sortByFirstName)
            }
        }
        chatListComparator = chatListComparator(settings.sortByFirstName)
    }

    /**
     * Callbacks to the hosting screen, all on the UI thread. Count and content changes have empty
     * defaults.
     */
    interface Listener {
        @UiThread
        fun onListContentChanged(list: ChatListAdapter) {}
        @UiThread
        fun onListItemsCountChanged(itemsCount: Int) {}

        @UiThread
        fun onListItemClick(item: ChatListItemViewModel, view: View?)

        @UiThread
        fun onListItemLongClick(item: ChatListItemViewModel, view: View?): Boolean

        @UiThread
        fun onListFoundItemClick(item: Message, view: View?)
    }

    /**
     * Chat row that also shows the chat's video session. It listens to sessions and calls only
     * while attached.
     */
    inner class ChatViewHolder(itemView: View) : BaseViewHolder(itemView, true) {
        private var chatVideoSession: ChatVideoSession? = null

        private val avatarVksFrame: ImageView? = itemView.findViewById(R.id.avatarVksFrame)
        private val avatarVksBadge: ImageView? = itemView.findViewById(R.id.avatarVksBadge)

        /**
         * One object serves both sources. Any session or active-call change looks up this row's
         * session again.
         */
        private val chatVideoSessionListener = object : ChatVideoSessions.Listener, VideoCalls.Listener {
            override fun onChanged() {
                val item = item
                updateChatVideoSession(if (item == null) null else chatVideoSessions.getByChat(item.chatId, item.vksLink ?: ""))
            }

            override fun activeCallChanged() = onChanged()
        }

        /**
         * Binds the avatar first, then starts session tracking and refreshes the badge at once.
         */
        override fun attach() {
            super.attach()
            bindVideoSession()
        }

        /**
         * Stops tracking and clears the session, which hides the badge and stops the animation.
         */
        override fun detach() {
            super.detach()
            unbindVideoSession()
        }

        private fun bindVideoSession() {
            this@ChatListAdapter.chatVideoSessions.addListener(chatVideoSessionListener)
            this@ChatListAdapter.videoCalls.addListener(chatVideoSessionListener)
            chatVideoSessionListener.onChanged()
        }

        private fun unbindVideoSession() {
            this@ChatListAdapter.videoCalls.removeListener(chatVideoSessionListener)
            this@ChatListAdapter.chatVideoSessions.removeListener(chatVideoSessionListener)
            updateChatVideoSession(null)
        }

        /**
         * Skips an unchanged session. Otherwise it refreshes the "started/ended" text for
         * video-session events, the badge and the pulsing frame.
         */
        internal fun updateChatVideoSession(chatVideoSession: ChatVideoSession?) {
            if (this.chatVideoSession == chatVideoSession) return

            this.chatVideoSession = chatVideoSession

            item?.lastMessage?.chatVideoSessionEvent?.also {
                lastText.text = (chatVideoSessions.getByChat(item!!.chatId, item!!.vksLink?: "")?.takeIf { session -> session.callId == it.vksCallId() }).let {
                    context.getString(if (it == null) R.string.videocall_button_ended else R.string.videocall_button_started).toItalicText()
                }
            }

            // The badge needs a session, a vksLink on the row and video support on the device.
            val show = chatVideoSession != null && !item?.vksLink.isNullOrEmpty() && supportsVideo()
            // The frame pulses only for the chat whose link matches the join URL of the call in
            // progress.
            val animate = show && videoCalls.activeCall?.parameters?.callId?.joinUrl == item?.vksLink
            avatarVksBadge?.visibility = if (show) View.VISIBLE else View.INVISIBLE
            avatarVksFrame?.visibility = if (!animate) View.INVISIBLE else View.VISIBLE
            if (animate) {
                // The animation fades from opaque to transparent over 1000 ms and reverses,
                // repeating indefinitely (repeatCount -1).
                avatarVksFrame?.startAnimation(AlphaAnimation(1f, 0f).also {
                    it.duration = 1000
                    it.interpolator = AccelerateInterpolator()
                    it.repeatCount = -1
                    it.repeatMode = Animation.REVERSE
                })
            } else {
                avatarVksFrame?.animation?.cancel()
            }
        }

        /**
         * A chat row is highlighted when its chat is selected and no single message is. The
         * session state is refreshed after binding.
         */
        fun bind(item: ChatListItemViewModel?) {
            bind(item, item?.chatId == selectedChat && selectedMsg == null)
            chatVideoSessionListener.onChanged()
        }
    }

    /**
     * Shared row binding for chats and found messages. item is the model shown now, avatarBinding
     * tracks the avatar subscription, and clicks report item.
     */
    abstract inner class BaseViewHolder(itemView: View, handleLongTap: Boolean) : RecyclerView.ViewHolder(itemView) {
        internal var item: ChatListItemViewModel? = null
            private set

        private val avatar: MaterialAvatarView? = itemView.findViewById(R.id.avatar)
        /**
         * -1 means no avatar binding is held.
         */
        private var avatarBinding = -1L

        private val name: TextView = itemView.findViewById(R.id.name)

        private val deliveryState: ImageView? = itemView.findViewById(R.id.delivery_state)
        private val sendingIndicator: View? = itemView.findViewById(R.id.sending_indicator)
        private val time: TextView = itemView.findViewById(R.id.time)
        private val lastAuthor: TextView = itemView.findViewById(R.id.last_author)
        private val lastIcon: ImageView = itemView.findViewById(R.id.last_icon)
        internal val lastText: TextView = itemView.findViewById(R.id.last_text)
        private val unreadContainer: View? = itemView.findViewById(R.id.unread_count)
        private val unreadCount: TextView? = itemView.findViewById(R.id.unread_count_text)
        private val unreadMention: View? = itemView.findViewById(R.id.unread_mention)
        private val selector: View = itemView.findViewById(R.id.selector)
        private val pinnedFlag: ImageView? = itemView.findViewById(R.id.pinned_flag)

        /**
         * Clicks on a row without an item are ignored. A long click without an item returns false,
         * so it is not consumed.
         */
        init {
            itemView.setOnClickListener {
                listener.onListItemClick(item ?: return@setOnClickListener, it)
            }
            if (handleLongTap) {
                itemView.setOnLongClickListener {
                    listener.onListItemLongClick(item ?: return@setOnLongClickListener false, it)
                }
            }
        }

        @CallSuper
        open fun attach() {
            bindAvatar()
        }

        @CallSuper
        open fun detach() {
            unbindAvatar()
        }

        /**
         * Binds at most once per item, guarded by avatarBinding. The support-ticket row uses a
         * fixed avatar and is never subscribed.
         */
        private fun bindAvatar() {
            if (avatarBinding != -1L) return
            avatar ?: return
            val item = item ?: return

            if (item.chatId == "support-tickets@") {
                avatar.withDefaultSupportTicketsAvatar(item.chatId)
                avatar.statusImage = null
                return
            }

            // A private chat with someone outside the roster is drawn with the deleted-avatar type
            // and no status.
            val inRoster = item.type == ChatType.PRIVATE_CHAT && rosterStorage.get(item.chatId) != null
            avatarBinding = avatars.bindAvatarToView(
                    item.chatId,
                    if (item.type == ChatType.PRIVATE_CHAT && !inRoster) AvatarType.DELETED else item.type.asAvatarType,
                    AvatarSize.CHAT_LIST,
                    avatar,
                    item.avatar,
                    item.displayName)
            avatar.statusImage = if (inRoster) statuses.get(item.chatId).toDrawable() else null
        }

        private fun unbindAvatar() {
            if (avatar == null) return
            if (avatarBinding != -1L) {
                avatars.unbindAvatar(avatarBinding)
                avatarBinding = -1
            }
            avatar.setImageDrawable(null)
        }

        /**
         * Re-binds a recycled row. The old avatar is released first, so a reused holder never
         * keeps the previous chat's subscription. A null item leaves the row unbound.
         */
        fun bind(item: ChatListItemViewModel?, isSelected: Boolean) {
            unbindAvatar()
            if (item == null) {
                return
            }

            // Read before item is replaced. It decides below whether stale last-message text may
            // stay.
            val sameChat = this.item?.chatId == item.chatId

            this.item = item

            selector.setBackgroundColor(if (isSelected) selector.colorById(R.color.master_selected_background) else Color.TRANSPARENT)

            bindAvatar()

            val isChannel = item.type == ChatType.OPEN_CHANNEL || item.type == ChatType.CLOSED_CHANNEL

            // The mute span reserves the icon width for channels and groups. The channel or group
            // icon is then inserted at the start of the name.
            @Suppress("USELESS_CAST")
            name.text = (if (item.mutes.hasMutes) MuteSpan.build(context, item.displayName.toString(), true, if (isChannel || item.type == ChatType.GROUP_CHAT) channelIcon.intrinsicWidth else 0) else item.displayName.toString())
                    .let { if (isChannel) it.toSpannableStringBuilder().insertImageSpan(0, VerticalImageSpan(channelIcon)) else it }
                    .let { if (item.type == ChatType.GROUP_CHAT) it.toSpannableStringBuilder().insertImageSpan(0, VerticalImageSpan(groupIcon)) else it }

            // An empty time label when there is no last message.
            time.text = if (item.lastMessage == null) "" else Clock.formatChatLastMessageTime(item.lastMessage.stime)

            item.updateAuthorName(lastAuthor, vcards)

            // The delivery icon view is hidden when no icon applies.
            deliveryState?.also { iv ->
                iv.visibility = if (item.lastMessageDeliveryStateResId != null) View.VISIBLE else View.GONE
                iv.setImageResource(item.lastMessageDeliveryStateResId ?: 0)
            }

            sendingIndicator?.also { v ->
                v.visibility = if (item.lastMessage?.let { it.isSending } == true) View.VISIBLE else View.GONE
            }

            // The kind icon is hidden for kinds without one (0).
            if (item.lastMessage != null && item.lastMessage.kindIconId != 0) {
                lastIcon.visibility = View.VISIBLE
                lastIcon.setImageResource(item.lastMessage.kindIconId)
            } else {
                lastIcon.visibility = View.GONE
            }

            // span builds the last-message text and hands it to the callback. The callback ignores
            // results for a model that is no longer bound to this holder. When span returns false
            // and the row switched to another chat, the old text is cleared so it does not linger.
            if (item.span(context, vcards, lastText.textSize.toInt()) { model, builder ->
                        if (model == this.item) {
                            // In found-message rows, the query words are drawn in bold black.
                            val query = searchQuery
                            if (this@BaseViewHolder is FoundMessageViewHolder && query != null && builder != null) {
                                builder.highlightBoldWords(query, Color.BLACK)
                            }

                            // A video-session event shows "started" while a session with the same
                            // call id exists, and "ended" otherwise.
                            lastText.text = (model.lastMessage?.chatVideoSessionEvent?.let {
                                (chatVideoSessions.getByChat(model.chatId, model.vksLink ?: "")?.takeIf { session -> session.callId == it.vksCallId() }).let {
                                    context.getString(if (it == null) R.string.videocall_button_ended else R.string.videocall_button_started).toItalicText()
                                }
                            })
                                ?: if (configuration.showOnlineStatus) {
                                    // During search, empty private rows, such as roster contacts,
                                    // show the contact's status text when online status is
                                    // enabled.
                                    if (!searchQuery.isNullOrBlank() && model.type == ChatType.PRIVATE_CHAT && model.isEmptyNotPinned)
                                        statuses.get(model.chatId).toLocalizedString()
                                    else
                                        builder ?: ""
                                } else
                                    builder ?: ""
                        }
                    }.not().and(!sameChat)) {
                lastText.text = ""
            }
            lastText.apply {
                // Only the support-ticket row may wrap its subtitle onto more lines.
                setSingleLine(item.chatId != "support-tickets@")
            }

            // The pinned flag is shown only when there is no unread badge, because both take the
            // same place.
            if (item.unreadCount == 0) {
                unreadCount?.text = ""
                unreadContainer?.visibility = View.GONE
                pinnedFlag?.visibility = if (item.pinned) View.VISIBLE else View.GONE
            } else {
                unreadContainer?.background = ContextCompat.getDrawable(context, if (item.mutes.hasMutes) R.drawable.chat_list_badge_muted else R.drawable.chat_list_badge)
                unreadCount?.text = formatUnreadCount(item.unreadCount)
                unreadContainer?.visibility = View.VISIBLE
                pinnedFlag?.visibility = View.GONE
            }

            unreadMention?.background = ContextCompat.getDrawable(context, if (!item.mutes.allMuted) R.drawable.chat_list_badge else R.drawable.chat_list_badge_muted)
            // The mention badge shows only for group chats, video-call threads and threads with an
            // unread mention.
            unreadMention?.visibility = if (item.type != ChatType.GROUP_CHAT && item.type != ChatType.VKS_THREAD && item.type != ChatType.THREAD || !item.unreadMention) View.GONE else View.VISIBLE
        }
    }

    /**
     * Row for a found message, built as a minimal chat model with the message as its last message.
     * A click reports the message, and long taps are not handled.
     */
    inner class FoundMessageViewHolder(itemView: View) : BaseViewHolder(itemView, false) {
        var message: Message? = null

        init {
            itemView.setOnClickListener { view ->
                message?.also { listener.onListFoundItemClick(it, view) }
            }
        }

        /**
         * Highlighted when both the selected chat and the selected message sid match.
         */
        fun bind(item: Message, chatType: ChatType) {
            message = item
            bind(ChatListItemViewModel(
                    item.chatId,
                    null,
                    type = chatType,
                    displayName = vcards.vcard(item.chatId).displayName,
                    avatar = "",
                    vksLink = null,
                    lastMessage = item,
                    lastMessageDeliveryStateResId = null,
                    unreadCount = 0,
                    unreadMention = false,
                    created = 0L,
                    mutes = MuteOptions.NO_MUTES,
                    pinned = false), item.chatId == selectedChat && item.sid == selectedMsg)
        }
    }

    /**
     * Sets text on header rows; its itemView must be a TextView.
     */
    inner class StaticHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(text: CharSequence) {
            (itemView as TextView).text = text
        }
    }

    /**
     * The display and search flags of a list. Forwarding mode turns off online status and keeps
     * only active chats.
     */
    @Suppress("UNUSED_VARIABLE")
    class Configuration(@Suppress("CanBeParameter") val folderId: String?, @Suppress("CanBeParameter") val isForwarding: Boolean, @Suppress("CanBeParameter") val forwardWithChannels: Boolean, @Suppress("CanBeParameter") val searchPublicChats: Boolean, @Suppress("CanBeParameter") val searchInMessages: Boolean, @Suppress("CanBeParameter") val searchInRoster: Boolean) {
        val showOnlineStatus = !isForwarding
        val forwardActiveOnly = isForwarding
    }

    /**
     * The chat list tabs, each named by its string and listing its predefined folder; FORWARD is
     * the list of the forwarding screen.
     */
    enum class ChatListType(val textResId: Int, val folder: PredefinedFolder) {
        ANY(R.string.chat_list_all, PredefinedFolder.ALL),
        UNREAD(R.string.chat_list_unread, PredefinedFolder.UNREAD),
        PINNED(R.string.chat_list_pinned, PredefinedFolder.PINNED),
        ROSTER(R.string.chat_list_roster, PredefinedFolder.ROSTER),
        GROUPS(R.string.chat_list_groups, PredefinedFolder.GROUPS),
        CHANNELS(R.string.chat_list_channels, PredefinedFolder.CHANNELS),
        FORWARD(R.string.chat_list_all, PredefinedFolder.ALL)
    }

    /**
     * Changing the selection re-highlights the rows. If the old or new chat is empty and unpinned,
     * its visibility depends on the selection, so a delayed re-sort follows.
     */
    var selectedChat: String? = null
        @UiThread
        get() = field
        set(value) {
            if (field != value) {
                val shuffle = actualChatList.firstOrNull { (it.chatId == value || it.chatId == field) && it.isEmptyNotPinned } != null
                field = value
                reloadAdapter()
                if (shuffle)
                    sortAndUpdate(true)
            }
        }

    /**
     * The selected found message. Changing it re-binds the rows so the highlight moves.
     */
    var selectedMsg: Long? = null
        @UiThread
        get() = field
        set(value) {
            if (field == value) return
            field = value
            reloadAdapter()
        }

    override fun onSearchOpen() {
    }
}
