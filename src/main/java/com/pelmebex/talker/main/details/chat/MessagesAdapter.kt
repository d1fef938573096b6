/*
 * Feeds a RecyclerView with one chat's messages. They are kept in time order in messageList, with
 * a MessageMap lookup by sid or localId and one date separator per local day. Subclasses load data
 * and call insertSorted, insertLive, updateExistent and the remove methods; each edit changes the
 * list first and then sends notifications through helpers that shift indexes by one while a top
 * loading row is shown. Attaching registers chat, vcard, file-transfer and date/time listeners
 * that refresh the chat snapshot and rows, and detaching removes them and stops voice playback.
 * Selection, unread mentions, read-by receipts and anchor or saved-position scrolling all work on
 * the same list, and changes are reported through internalListener.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.ChatEventMessage
import ellevio.messenger.Message
import ellevio.messenger.RemovedMessage
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.chat.media.VoicePlayer
import com.pelmebex.talker.main.details.chat.messages.BaseChatEntityView
import com.pelmebex.talker.main.details.chat.messages.CallRecordMessageView
import com.pelmebex.talker.main.details.chat.messages.ChatEventView
import com.pelmebex.talker.main.details.chat.messages.ChatVideoSessionEventView
import com.pelmebex.talker.main.details.chat.messages.ContactMessageView
import com.pelmebex.talker.main.details.chat.messages.DateSeparatorView
import com.pelmebex.talker.main.details.chat.messages.FaxMessageView
import com.pelmebex.talker.main.details.chat.messages.FileMessageView
import com.pelmebex.talker.main.details.chat.messages.GeoMessageView
import com.pelmebex.talker.main.details.chat.messages.ImageMessageView
import com.pelmebex.talker.main.details.chat.messages.LoadingIndicatorView
import com.pelmebex.talker.main.details.chat.messages.PollMessageView
import com.pelmebex.talker.main.details.chat.messages.RemovedMessageView
import com.pelmebex.talker.main.details.chat.messages.SmsMessageView
import com.pelmebex.talker.main.details.chat.messages.TextMessageView
import com.pelmebex.talker.main.details.chat.messages.UnreadDelimiterView
import com.pelmebex.talker.main.details.chat.messages.UnsupportedMessageView
import com.pelmebex.talker.main.details.chat.messages.VideoCallMessageView
import com.pelmebex.talker.main.details.chat.messages.VideoMessageView
import com.pelmebex.talker.main.details.chat.messages.VoiceMessageView
import ellevio.api.myAccount
import ellevio.messenger.ACCOUNT_ALL
import ellevio.messenger.Avatars
import ellevio.messenger.CallRecordMessage
import ellevio.messenger.Chat
import ellevio.messenger.ChatMember
import ellevio.messenger.ChatMsgAnchor
import ellevio.messenger.ChatStorage
import ellevio.messenger.WebchatStorage
import ellevio.messenger.CallsRepository
import ellevio.messenger.ChatType
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.ContactMessage
import ellevio.messenger.DeletedMessage
import ellevio.messenger.FaxMessage
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileTransferInfo
import ellevio.messenger.FileTransferService
import ellevio.messenger.GeolocationMessage
import ellevio.messenger.ImageMessage
import ellevio.messenger.MsgKind
import ellevio.messenger.PollMessage
import ellevio.messenger.Profile
import ellevio.messenger.SmsMessage
import ellevio.messenger.TextMessage
import ellevio.messenger.UpdateMessage
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.messenger.VcardType
import ellevio.messenger.VideoCallMessage
import ellevio.messenger.VideoMessage
import ellevio.messenger.VoiceMessage
import ellevio.messenger.isSameMessages
import ellevio.messenger.sortMessagesByTime
import ellevio.messenger.chatVideoSessionEvent
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.ui.elements.EndlessOnScrollListener
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.contains
import ellevio.utils.getNameTag
import ellevio.utils.nullsafeCompare
import ellevio.utils.saveScrollPosition
import ellevio.utils.scrollToPosition
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Chat events, removed messages and decorator rows cannot be selected; validateSelectedMessages
 * uses this to drop tags whose message stopped being selectable.
 */
private val Message.isSelectable: Boolean get() =
    this !is ChatEventMessage && this !is RemovedMessage && this !is DecoratorMessage
/**
 * Readable rows get read-by receipts and count as the upper bound in bindReadBy; chat events, date
 * separators and unread delimiters are skipped.
 */
private val Message.isReadable: Boolean get() =
    this !is ChatEventMessage && this !is DateSeparatorMessage && this !is UnreadDelimiterMessage

/**
 * filter decides which incoming messages are kept at all. When anchor is set, the first default
 * scroll targets that message, and the anchor is cleared afterwards or when a non-live chat
 * scrolls to the end.
 */
abstract class MessagesAdapter(
    private val context: Context,
    val chatId: String,
    val chatType: ChatType,
    val filter: (Message) -> Boolean,
    var anchor: ChatMsgAnchor?
) : RecyclerView.Adapter<BaseChatEntityView<*>>(), Parcelable {

    /**
     * Captured in onPause unless the last message is fully visible; restored on attach only when
     * no anchor is set, and cleared by scrollToAnchor, scrollToEnd and after its first use.
     */
    protected var savedScrollPosition: RecyclerViewScrollPosition? = null
    /**
     * Optional paging listener from a subclass; it is added and removed with the RecyclerView, and
     * is re-run with zero deltas on each chat update so its check runs without a real scroll.
     */
    protected open val endlessScroll: EndlessOnScrollListener? = null

    /**
     * Count, read-state and selection changes from this adapter are reported here.
     */
    val internalListener = MessagesAdapterNotifier()

    val isWebchat = chatType == ChatType.WEB_CHAT
    /**
     * All dependencies are fetched from Injekt while the adapter is constructed, so they must
     * already be registered at that point.
     */
    val connectivityMonitor = Injekt.get<ConnectivityMonitor>()
    /**
     * Webchat chats come from WebchatStorage and all others from ChatStorage; the choice is fixed
     * at construction from chatType.
     */
    val chats: ChatStorage = if (isWebchat) Injekt.get<WebchatStorage>() else Injekt.get<ChatStorage>()
    val vcards = Injekt.get<VcardStorage>()
    val avatars = Injekt.get<Avatars>()
    val fileTransferService = Injekt.get<FileTransferService>()
    val profile = Injekt.get<Profile>()
    val callsRepository = Injekt.get<CallsRepository.MediatorRepository>()

    /**
     * Latest snapshot of this chat, replaced on attach and by the storage listener; lastMyRead and
     * members drive mention counting and read-by receipts.
     */
    var chat = Chat.EMPTY
        protected set

    /**
     * Rows in display order, including date separators and unread delimiters; the adapter position
     * equals the index, plus one while isLoadingUp adds a row at the top.
     */
    protected val messageList = mutableListOf<Message>()
    /**
     * Loaded messages by sid or localId, plus the min and max times used by onlyInCurrentRange;
     * every insert and remove updates it together with messageList.
     */
    protected val messageMap = MessageMap()
    /**
     * Separator per local day key from dateKeyForTime, so each day gets a single header object
     * that indexForDateSpan can reuse; cleared in reset.
     */
    protected val dates = mutableMapOf<Long, DateSeparatorMessage>()

    var swipeListener: SwipeListener? = null
    /**
     * Stable object handed to row views that forwards to whatever swipeListener is set at the
     * time; with none set, no swipe action is available.
     */
    val internalSwipeListener: SwipeListener = object : SwipeListener {
        override fun onSwipeActionAvailable(item: Message, action: Int) = swipeListener?.onSwipeActionAvailable(item, action) ?: false
        override fun onSwipeAction(item: Message, action: Int) { swipeListener?.onSwipeAction(item, action) }
    }

    /**
     * False after reset until loading marks it done; it is passed as isChatFilled with each count
     * change and decides on attach whether to reset or just re-report.
     */
    protected var isInitialized = false
    protected var noMoreUp = false
    /**
     * While true, a progress row sits at adapter position 0 and every message index is shifted by
     * one; the setter does nothing when the value does not change.
     */
    protected var isLoadingUp = false
        set(value) {
            if (field == value) return
            Log.d(TAG, "#msgs #loadingup $isLoadingUp -> $value")
            field = value

            if (value) notifyItemInserted(0)
            else notifyItemRemoved(0)
        }
    /**
     * Uses the same rule for the bottom progress row, which always sits after the last message.
     */
    protected var isLoadingDown = false
        set(value) {
            if (field == value) return
            Log.d(TAG, "#msgs #loadingdown $isLoadingDown -> $value")
            // The item count is read before the flag changes. With 10 messages and no top row,
            // turning it on inserts at 10 and turning it off removes at 11 - 1 = 10.
            val list = getItemCount()
            field = value

            if (value) notifyItemInserted(list)
            else notifyItemRemoved(list - 1)
        }

    protected val selectedMessageTags = mutableListOf<SelectedMessageTag>()
    /**
     * Turning the mode off clears all tags, which also rebinds every row; turning it on rebinds
     * every row so views pick up the new mode.
     */
    var isSelectionMode = false
        set(value) {
            field = value
            if (!value) clearSelection() else notifyItemRangeChanged(0, itemCount)
        }

    // Events
    private val chatsListener = object : ChatStorage.Listener {
        // Zero-delta onScrolled makes the paging listener check again after any chat change; it is
        // skipped when no RecyclerView is attached.
        override fun onChatUpdated(old: Chat, new: Chat) {
            if (new.chatId != chatId) return
            chat = new
            endlessScroll?.onScrolled(recyclerView ?: return, 0, 0)
        }

        override fun onChatLastMessageUpdated(chat: Chat) {
            if (chat.chatId != chatId) return
            this@MessagesAdapter.chat = chat
        }

        override fun onChatRemoteDeliveredUpdated(chat: Chat) {
            // lastRemoteDelivered is read from the stored chat before handleDeliveryStateUpdate
            // replaces it, so the range runs from the old value to the new one.
            handleDeliveryStateUpdate(chat, this@MessagesAdapter.chat.lastRemoteDelivered, chat.lastRemoteDelivered)
        }

        override fun onChatMyReadUpdated(chat: Chat) { if (chat.chatId == chatId) { this@MessagesAdapter.chat = chat } }
        override fun onChatRemoteReadUpdated(chat: Chat, from: ChatMember?, fromSid: Long, toSid: Long) = handleDeliveryStateUpdate(chat, fromSid, toSid)

        // Stores the new chat, rebinds the rows affected by the sid range so delivery and read
        // marks redraw, and then reports the read change.
        private fun handleDeliveryStateUpdate(chat: Chat, fromSid: Long, toSid: Long) {
            if (chat.chatId != chatId) return
            this@MessagesAdapter.chat = chat
            updateMessagesInInterval(fromSid, toSid)
            internalListener.onChatMessagesReadChanged()
        }
    }
    /**
     * Vcards already resolved by vcardByAccount; cleared on both attach and detach.
     */
    private var vcardsCache = mutableMapOf<String, Vcard>()
    private val vcardListener = object : VcardStorage.Listener {
        override fun onVcardChanged(account: String, oldVcard: Vcard, newVcard: Vcard) {
            // Only accounts already cached, and therefore already shown, are refreshed; others are
            // looked up fresh the first time they are needed.
            if (vcardsCache[account] == null) return
            vcardsCache[account] = newVcard // update vcard in cache
            // Every row by that author is rebound; message index i becomes adapter position i + 1
            // while the top progress row is shown.
            messageList.forEachIndexed { i, it ->
                if (it.authorAccount == account) notifyItemChanged(if (!isLoadingUp) i else i + 1)
            }
            recyclerView?.requestLayout()
        }
    }
    private val fileTransferListener = object : FileTransferService.Listener {
        override fun onFileTransferUpdate(chatId: String, msgId: Long?, localId: String?, info: FileTransferInfo) {
            if (chatId != this@MessagesAdapter.chatId) return
            // Matches by sid or localId; progress for messages not loaded here is ignored.
            val message = messageMap.get(msgId, localId) ?: return
            val i = messageList.indexOf(message)
            if (i == -1) return

            notifyItemChanged(if (!isLoadingUp) i else i + 1)
            recyclerView?.requestLayout()
        }

        override fun onMakePublicLinkCompleted(publicUri: String?, error: Throwable?) = Unit
    }

    protected var recyclerView: RecyclerView? = null
    /**
     * Day or clock changes rebind every row against the new local date.
     */
    private val dayChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Clock.ACTION_DAY_CHANGED || intent.action == Clock.ACTION_CLOCK_CHANGED) updateOnDateTimeChanged()
        }
    }

    // **************************** PUBLIC ****************************
    abstract val chatIsLive: Boolean

    /**
     * Returns 0 while detached or before the view has been measured.
     */
    fun getRecyclerViewWidth() = recyclerView?.width ?: 0

    /**
     * Returns a messageList index, not an adapter position. With allowNearest and no exact sid
     * match, it takes the first message whose sid is at least msgId, but returns -1 if that lies
     * in the first three rows, unless dontValidateNearest is set. For example, with sids [5, 8,
     * 12, 20] and msgId 15 it returns 3; with msgId 9 it finds index 2 and returns -1.
     */
    fun indexOfMessage(msgId: Long, allowNearest: Boolean = false, dontValidateNearest: Boolean = false): Int {
        var i = messageList.indexOfFirst { it.sid == msgId }
        if (i == -1 && allowNearest) {
            i = messageList.indexOfFirst { it.sid.let { sid -> sid != null && sid >= msgId } }
            val sid = messageByIndex(i)?.sid
            if ((i <= 2 && !dontValidateNearest) || sid == null) return -1
            return i // message with greater id than requested one
        }
        return i
    }

    /**
     * Returns null for any index outside the list, including -1.
     */
    fun messageByIndex(position: Int) = if (position in messageList.indices) messageList[position] else null

    /**
     * Returns the backing list itself, so later inserts and removals show through to the caller.
     */
    fun messages(): List<Message> {
        return messageList
    }

    /**
     * itemIndex is an adapter position. It is shifted back by one while the top loader is shown
     * (position 0 is left as is), then the message is added to or removed from the tags, matched
     * by equal sid or equal localId.
     */
    fun toggleMessageSelection(itemIndex: Int) {
        val i = if (!isLoadingUp || itemIndex <= 0) itemIndex else itemIndex - 1
        val item = messageList[i]
        val sid = item.sid
        val localId = item.localId
        // Date separators, events and other rows that cannot be selected are ignored.
        if (!item.isSelectable()) return

        val index = selectedMessageTags.indexOfFirst { ((sid != null && sid == it.msgId) || (localId != null && localId == it.localId)) }
        if (index == -1) selectedMessageTags.add(SelectedMessageTag(sid, localId))
        else selectedMessageTags.removeAt(index)

        // The adapter position is rebound here, not the message index.
        notifyItemChanged(itemIndex)
        internalListener.onChatMessagesSelectionChanged()
    }

    fun toggleMessageSelection(msgId: Long?, localId: String?) {
        val i = messageList.indexOfFirst { ((msgId != null && msgId == it.sid) || (localId != null && localId == it.localId)) }
        // Converts the found message index to an adapter position, because the overload above
        // expects positions.
        if (i != -1) toggleMessageSelection(if (!isLoadingUp) i else i + 1)
    }

    fun isMessageSelected(msgId: Long?, localId: String?): Boolean {
        return selectedMessageTags.contains { ((msgId != null && msgId == it.msgId) || (localId != null && localId == it.localId)) }
    }

    /**
     * Drops tags whose message is no longer loaded or is no longer selectable, for example after
     * it became a RemovedMessage, and notifies only when something was dropped.
     */
    protected fun validateSelectedMessages() {
        var selectionChanged = false
        selectedMessageTags.listIterator().let { list ->
            while (list.hasNext()) {
                val item = list.next()
                if (messageMap[item.msgId, item.localId]?.isSelectable != true) {
                    list.remove()
                    selectionChanged = true
                }
            }
        }
        if (selectionChanged) internalListener.onChatMessagesSelectionChanged()
    }

    /**
     * Rebinds every row and notifies even when nothing was selected.
     */
    fun clearSelection() {
        selectedMessageTags.clear()
        notifyItemRangeChanged(0, itemCount)
        internalListener.onChatMessagesSelectionChanged()
    }

    /**
     * Sids of unread mentions the mention button has already jumped to or cleared.
     */
    private val passedMentions = mutableSetOf<Long>()

    /**
     * Loaded messages above my last read that mention me or everyone, oldest first.
     */
    private fun unreadMentions(): List<Message> = messageList.filter { m ->
        val sid = m.sid
        // A mention counts only for incoming text messages with a sid above my last read that are
        // not yet passed and name my account or ACCOUNT_ALL; messages without a sid never count.
        sid != null && sid > chat.lastMyRead && sid !in passedMentions && !m.flags.outgoing &&
            (m as? TextMessage)?.mentions?.any { it.account == myAccount || it.account == ACCOUNT_ALL } == true
    }

    /**
     * Recomputed with a full scan of the loaded messages on every read.
     */
    val mentionsCount: Int get() = unreadMentions().size

    /**
     * Marks every currently counted mention as passed, so mentionsCount drops to 0 until newer
     * ones load, then fires the count callback.
     */
    fun clearMentions() {
        unreadMentions().mapNotNullTo(passedMentions) { it.sid }
        internalListener.onChatMessagesCountChanged(messageList.size, isInitialized)
    }

    /**
     * The oldest unread mention, which then no longer counts.
     */
    fun popMention(): Message? {
        val message = unreadMentions().firstOrNull() ?: return null
        message.sid?.let { passedMentions.add(it) }
        // The count callback fires even though the message count itself is unchanged.
        internalListener.onChatMessagesCountChanged(messageList.size, isInitialized)
        return message
    }

    fun listSelectedMessages(): List<Message> {
        // Tags whose message is gone are skipped; the rest are ordered by sortMessagesByTime, not
        // by the order they were selected in.
        return selectedMessageTags.mapNotNull { messageMap[it.msgId, it.localId] }.sortedWith(sortMessagesByTime)
    }

    /**
     * Checks the local cache first, then VcardStorage, then the chat's anonymous info when its
     * account matches, which covers webchat users. Any result found is cached, but a miss is not,
     * so a missing account is looked up again next time.
     */
    fun vcardByAccount(account: String?): Vcard? {
        if (account == null) return null
        if (vcardsCache[account] != null) return vcardsCache[account]

        vcards.vcardOrNull(account)?.let {
            vcardsCache[account] = it
            return@vcardByAccount it
        }

        // Use chat anonymous info for webchat users
        val info = chat.anonymousInfo
        if (info != null && info.account == account) {
            return Vcard(VcardType.CHAT, info.name, info.avatarUri).also {
                vcardsCache[account] = it
            }
        }

        return null
    }

    /**
     * Voice player shared by all rows; playingMessage records which message it plays so updates
     * can swap in the new object and removals can stop playback.
     */
    val player = VoicePlayer()
    var playingMessage: Message? = null

    // **************************** RECYCLERVIEW ADAPTER ****************************
    override fun getItemCount(): Int {
        // Adds one extra row for each loading indicator shown, one at the top and one at the
        // bottom.
        var count = messageList.size
        if (isLoadingUp) count++
        if (isLoadingDown) count++
        return count
    }

    /**
     * The layout id doubles as the view type. Loader rows and positions past the messages get the
     * progress layout, most message kinds pick the incoming or outgoing layout from the message
     * flags, and unknown kinds fall back to the unsupported layouts.
     */
    override fun getItemViewType(position: Int): Int {
        var i = position
        if (isLoadingUp) {
            if (position == 0) return R.layout.view_chat_list_progress
            i -= 1
        }
        if (isLoadingDown && i >= messageList.size) {
            return R.layout.view_chat_list_progress
        }
        // This also covers positions past the end when no bottom loader is shown.
        if (i >= messageList.size) return R.layout.view_chat_list_progress

        val msg = messageList[i]

        return when(msg.kind) {
            MsgKind.DATE_SEPARATOR -> R.layout.view_chat_date_separator
            MsgKind.UNREAD_DELIMITER -> R.layout.view_chat_unread_delimiter
            // Chat events that carry a video session event get their own view type.
            MsgKind.CHAT_EVENT -> if (msg.chatVideoSessionEvent != null) ChatVideoSessionEventView.LAYOUT_ID else R.layout.view_chat_event
            MsgKind.REMOVED -> layoutFromPair(msg, R.layout.view_chat_removed_message_incoming, R.layout.view_chat_removed_message_outgoing)
            MsgKind.TEXT -> layoutFromPair(msg, R.layout.view_chat_text_message_incoming, R.layout.view_chat_text_message_outgoing)
            MsgKind.CALL_RECORD -> layoutFromPair(msg, R.layout.view_chat_call_record_message_incoming, R.layout.view_chat_call_record_message_outgoing)
            MsgKind.FILE -> layoutFromPair(msg, R.layout.view_chat_file_message_incoming, R.layout.view_chat_file_message_outgoing)
            MsgKind.GEO -> layoutFromPair(msg, R.layout.view_chat_geo_message_incoming, R.layout.view_chat_geo_message_outgoing)
            MsgKind.SMS -> layoutFromPair(msg, R.layout.view_chat_sms_message_incoming, R.layout.view_chat_sms_message_outgoing)
            MsgKind.FAX -> layoutFromPair(msg, R.layout.view_chat_fax_message_incoming, R.layout.view_chat_fax_message_outgoing)
            MsgKind.CONTACT -> layoutFromPair(msg, R.layout.view_chat_contact_message_incoming, R.layout.view_chat_contact_message_outgoing)
            MsgKind.IMAGE -> layoutFromPair(msg, R.layout.view_chat_image_message_incoming, R.layout.view_chat_image_message_outgoing)
            MsgKind.VOICE -> layoutFromPair(msg, R.layout.view_chat_voice_message_incoming, R.layout.view_chat_voice_message_outgoing)
            MsgKind.VIDEO -> layoutFromPair(msg, R.layout.view_chat_video_message_incoming, R.layout.view_chat_video_message_outgoing)
            MsgKind.VIDEO_CALL -> layoutFromPair(msg, R.layout.view_chat_videocall_message_incoming, R.layout.view_chat_videocall_message_outgoing)
            MsgKind.POLL -> layoutFromPair(msg, R.layout.view_chat_poll_message_incoming, R.layout.view_chat_poll_message_outgoing)
            MsgKind.LOADING_INDICATOR -> R.layout.view_chat_list_progress
            else -> layoutFromPair(msg, R.layout.view_chat_unsupported_message_incoming, R.layout.view_chat_unsupported_message_outgoing)
        }
    }

    /**
     * Each layout id maps back to a view class, and incoming and outgoing layouts share one class;
     * any other type inflates the incoming unsupported layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseChatEntityView<*> {
        val inflater = LayoutInflater.from(context)
        return when (viewType) {
            R.layout.view_chat_date_separator -> DateSeparatorView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_unread_delimiter -> UnreadDelimiterView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_event -> ChatEventView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_video_session_event -> ChatVideoSessionEventView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_text_message_incoming, R.layout.view_chat_text_message_outgoing -> TextMessageView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_removed_message_incoming, R.layout.view_chat_removed_message_outgoing -> RemovedMessageView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_sms_message_incoming, R.layout.view_chat_sms_message_outgoing -> SmsMessageView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_contact_message_incoming, R.layout.view_chat_contact_message_outgoing -> ContactMessageView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_call_record_message_incoming, R.layout.view_chat_call_record_message_outgoing -> CallRecordMessageView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_file_message_incoming, R.layout.view_chat_file_message_outgoing -> FileMessageView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_image_message_incoming, R.layout.view_chat_image_message_outgoing -> ImageMessageView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_video_message_incoming, R.layout.view_chat_video_message_outgoing -> VideoMessageView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_voice_message_incoming, R.layout.view_chat_voice_message_outgoing -> VoiceMessageView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_geo_message_incoming, R.layout.view_chat_geo_message_outgoing -> GeoMessageView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_fax_message_incoming, R.layout.view_chat_fax_message_outgoing -> FaxMessageView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_videocall_message_incoming, R.layout.view_chat_videocall_message_outgoing -> VideoCallMessageView(inflater.inflate(viewType, parent, false), this)
            R.layout.view_chat_poll_message_incoming, R.layout.view_chat_poll_message_outgoing -> PollMessageView(inflater.inflate(viewType, parent, false), this)

            R.layout.view_chat_list_progress -> LoadingIndicatorView(inflater.inflate(viewType, parent, false), this)

            else -> UnsupportedMessageView(inflater.inflate(R.layout.view_chat_unsupported_message_incoming, parent, false), this)
        }
    }

    /**
     * Skips the loader rows, converts the position to a message index, and binds with the type
     * each holder expects; holders receive the message index, not the adapter position.
     */
    override fun onBindViewHolder(holder: BaseChatEntityView<*>, position: Int) {
        var i = position
        if (isLoadingUp) {
            if (position == 0) return
            i -= 1
        }
        if (isLoadingDown && i >= messageList.size) return

        val item = messageList[i]
        when (holder) {
            is TextMessageView -> holder.bind(item as TextMessage, i)
            is ChatEventView -> holder.bind(item as ChatEventMessage, i)
            is ChatVideoSessionEventView -> holder.bind(item, i)
            is RemovedMessageView -> holder.bind(item as RemovedMessage, i)
            is DateSeparatorView -> holder.bind(item as DateSeparatorMessage, i)
            is UnreadDelimiterView -> holder.bind(item as UnreadDelimiterMessage, i)
            is SmsMessageView -> holder.bind(item as SmsMessage, i)
            is CallRecordMessageView -> holder.bind(item as CallRecordMessage, i)
            is FileMessageView -> holder.bind(item as FileBasedMessage, i)
            is ImageMessageView -> holder.bind(item as ImageMessage, i)
            is VideoMessageView -> holder.bind(item as VideoMessage, i)
            is VoiceMessageView -> holder.bind(item as VoiceMessage, i)
            is ContactMessageView -> holder.bind(item as ContactMessage, i)
            is GeoMessageView -> holder.bind(item as GeolocationMessage, i)
            is FaxMessageView -> holder.bind(item as FaxMessage, i)
            is VideoCallMessageView -> holder.bind(item as VideoCallMessage, i)
            is PollMessageView -> holder.bind(item as PollMessage, i)
            is UnsupportedMessageView -> holder.bind(item, i)
        }

        // Read receipts are bound only for readable rows, and only after the content is bound.
        if (item.isReadable()) bindReadBy(holder, i)
    }

    /**
     * A member is listed under a message when their lastRead lies in [this sid, next readable
     * sid), so each reader appears once, at the latest message they reached. For example, with
     * sids 10 and 14, lastRead 12 shows under 10; the last message uses Long.MAX_VALUE as the
     * bound. My own account is excluded, and rows without a sid get an empty list.
     */
    private fun bindReadBy(holder: BaseChatEntityView<*>, itemIndex: Int) {
        val item = messageList[itemIndex]
        val sid = item.sid

        // Calc users who read current message
        var reads = listOf<ChatMember>()
        if (sid != null) {
            val nextItemSid = messageList.subList(itemIndex + 1, messageList.size)
                .firstOrNull { it.sid != null && it.isReadable() }?.sid ?: Long.MAX_VALUE
            reads = chat.members?.filter { user -> user.account != myAccount && user.lastRead in sid until nextItemSid } ?: listOf()
        }

        holder.bindReadBy(item, reads)
    }

    override fun onViewRecycled(holder: BaseChatEntityView<*>) {
        // Lets the row release what it bound before the holder is reused.
        holder.unbind(true)
        super.onViewRecycled(holder)
    }

    /**
     * Returning true tells RecyclerView to recycle the view even while it still has transient
     * state.
     */
    override fun onFailedToRecycleView(holder: BaseChatEntityView<*>): Boolean {
        return true
    }

    /**
     * Registers every listener that onDetachedFromRecyclerView removes, so storage events reach
     * the adapter only while it is attached. It then reloads the chat from storage; an
     * uninitialized adapter resets and an initialized one re-reports its count.
     */
    override fun onAttachedToRecyclerView(view: RecyclerView) {
        super.onAttachedToRecyclerView(view)
        recyclerView = view
        endlessScroll?.let(view::addOnScrollListener)

        chats.addListener(chatsListener)
        vcards.addListener(vcardListener)
        vcardsCache.clear() // invalidate cache
        Clock.registerDateTimeReceiver(view.context, dayChangeReceiver)
        fileTransferService.addListener(fileTransferListener)

        chat = chats[chatId] ?: Chat.EMPTY
        if (isInitialized) {
            internalListener.onChatMessagesCountChanged(messageList.size, isInitialized)
        } else {
            reset()
        }

        // An anchor takes priority over the saved position; both scrolls are posted, so they run
        // after this attach call returns.
        if (isInitialized && anchor != null) {
            Log.d(TAG, "#ScrollPosition loaded from anchor")
            savedScrollPosition = null
            view.post {
                scrollToDefaultPosition()
            }
        }

        else savedScrollPosition?.let { position ->
            Log.d(TAG, "#ScrollPosition loaded from savedScrollPosition")
            view.post {
                view.scrollToPosition(position)
            }
        }
    }

    /**
     * Undoes what onAttachedToRecyclerView set up and stops voice playback; the receiver call is
     * wrapped because Android throws when the receiver is not registered.
     */
    override fun onDetachedFromRecyclerView(view: RecyclerView) {
        super.onDetachedFromRecyclerView(view)
        // The reference is cleared only if it points to this view.
        if (recyclerView == view) recyclerView = null
        endlessScroll?.let(view::removeOnScrollListener)
        player.listener = null
        player.stop()
        playingMessage = null
        fileTransferService.removeListener(fileTransferListener)
        try {
            view.context.unregisterReceiver(dayChangeReceiver)
        } catch (err: Throwable) {
            Log.e(this::class.getNameTag(), err)
        }
        vcards.removeListener(vcardListener)
        chats.removeListener(chatsListener)
        vcardsCache.clear()
    }

    /**
     * Saves only while the view is laid out (width above 0). When the last message is fully
     * visible, null is stored, so no position is restored on the next attach.
     */
    open fun onPause() {
        val recyclerView = recyclerView ?: return
        if (recyclerView.width > 0) {
            val lastVisiblePosition = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition() ?: -1
            savedScrollPosition = if (lastVisiblePosition == messageList.size - 1) null
            else saveScrollPosition(recyclerView)

            // Recomputed only for the log line below.
            val siv = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastCompletelyVisibleItemPosition()
            val size = messageList.size - 1
            Log.d(TAG, "#ScrollPosition saved adapter.${hashCode()} rv.${recyclerView.hashCode()} [${recyclerView.width}] : $siv / $size")
        }
    }

    open fun onResume() { }

    // **************************** MESSAGE EVENTS ****************************
    protected fun insertSorted(sortedMessages: Array<Message>, onlyInCurrentRange: Boolean) {
        // An empty batch still reports the count, so listeners see that the load finished.
        if (sortedMessages.isEmpty()) {
            internalListener.onChatMessagesCountChanged(messageList.size, isInitialized)
            return
        }

        // The separator for the first message's day is found or created up front; index then
        // points just after it, where the scan for each insert point starts.
        var dateKey = dateKeyForTime(sortedMessages[0].stime)
        var index = indexForDateSpan(sortedMessages[0].stime)
        // Read once before inserting, so messages added by this batch cannot widen the range used
        // by onlyInCurrentRange.
        val minTime = messageMap.messagesMinTime
        val maxTime = messageMap.messagesMaxTime

        sortedMessages.forEachIndexed { i, it ->
            if (!filter(it)) return@forEachIndexed
            if (onlyInCurrentRange) { if (it.stime < minTime || it.stime > maxTime) return@forEachIndexed }

            // An UpdateMessage only replaces an existing message with its data; it is never
            // inserted in this branch.
            if (it is UpdateMessage) {
                updateExistent(it.data)
            } else {
                if (!updateExistent(it)) {
                    // continue inserting in time
                    val newDateKey = dateKeyForTime(it.stime)
                    // On a new day, the separator for that day is found or created and the scan
                    // restarts just after it.
                    if (dateKey != newDateKey) {
                        // update current limits
                        index = indexForDateSpan(it.stime)
                        dateKey = newDateKey
                    }

                    while (index < messageList.size) {
                        val msg = messageList[index]

                        // Orders by stime, then by sid when both are set, then by localId when the
                        // sids are equal. For example, a message at time 100 with sid 7 goes after
                        // one at 100 with sid 5 and before one with sid 9; with equal times and
                        // only one sid set, the new message moves further down.
                        if (
                            it.stime < msg.stime ||
                            (it.stime == msg.stime && (
                                    (it.sid != null && msg.sid != null && it.sid!! < msg.sid!!) ||
                                            (it.sid == msg.sid && it.localId.nullsafeCompare(msg.localId) < 0)
                                    ))
                        ) break
                        ++index
                    }

                    messageList.add(index, it)
                    messageMap.put(it)
                    notifyMessageInsertedEx(index)
                    // Moves past the inserted row, so the next and later message in the sorted
                    // batch continues scanning from here.
                    ++index
                }
            }
        }
        recyclerView?.requestLayout()
        internalListener.onChatMessagesCountChanged(messageList.size, isInitialized)
    }

    /**
     * Appends messages at the bottom in the order given, without searching for a sorted position,
     * and adds a separator whenever the day differs from the previous row. Messages already loaded
     * are replaced in place instead of appended.
     */
    protected fun insertLive(messages: List<Message>, onlyInCurrentRange: Boolean) {
        if (messages.isEmpty()) return

        var index = messageList.size
        // With an empty list the starting day key is 0, so the first message gets a separator
        // unless its own key is also 0.
        var dateKey = dateKeyForTime(messageList.lastOrNull()?.stime ?: 0)
        val minTime = messageMap.messagesMinTime
        val maxTime = messageMap.messagesMaxTime

        messages.forEach {
            if (!filter(it)) return@forEach
            if (onlyInCurrentRange) { if (it.stime < minTime || it.stime > maxTime) return@forEach }
            if (updateExistent(it)) return@forEach

            // continue inserting in time
            val newDateKey = dateKeyForTime(it.stime)
            if (dateKey != newDateKey) {
                // The day key times 86400000 ms gives local midnight of that day, which is then
                // converted to UTC; for example, key 2 starts at local time 172800000.
                val rawDate = Clock.localToUtc(newDateKey * 86400000L)
                DateSeparatorMessage(rawDate).let {
                    // Registering the separator lets indexForDateSpan reuse it later.
                    dates[newDateKey] = it
                    messageList.add(index, it)

                    notifyMessageInsertedEx(index)
                    ++index
                }
                dateKey = newDateKey
            }

            // add message
            messageList.add(index, it)
            messageMap.put(it)

            notifyMessageInsertedEx(index)
            ++index
        }

        recyclerView?.requestLayout()
        internalListener.onChatMessagesCountChanged(messageList.size, isInitialized)
    }

    /**
     * Replaces the loaded copy, matched by sid or localId, at the same index and returns true. It
     * returns false when the message is not loaded, so callers insert it instead. For a
     * RemovedMessage, playback is stopped first if that message is playing.
     */
    protected fun updateExistent(message: Message): Boolean {
        if (message is RemovedMessage) messageRemoved(message.sid, message.localId)

        val msg = messageMap[message.sid, message.localId] ?: return false
        val index = messageList.indexOf(msg)

        if (index == -1) {
            Log.wtf(TAG, "#chatmsg not found in list ${message.sid}-${message.localId}")
            return false
        }

        // Keeps playingMessage pointing at the newest object for the same message.
        playingMessage?.let {
            if (isSameMessages(it.sid, it.localId, message.sid, message.localId)) {
                playingMessage = message
            }
        }

        messageList[index] = message
        messageMap.put(message)

        notifyMessageChanged(index)
        return true
    }

    /**
     * Entries for other chats are skipped. Each remaining entry removes by localId when set, by a
     * single sid when sidFrom equals sidTo, and otherwise by sid range; kindFilter restricts
     * removal to that kind.
     */
    protected fun removeMessages(removed: List<DeletedMessage>) {
        removed.forEach {
            if (it.chatId != chatId) return@forEach

            if (it.localId != null) removeMessage(it.kindFilter, localId = it.localId)
            else if (it.sidFrom == it.sidTo) removeMessage(it.kindFilter, msgId = it.sidFrom)
            else removeMessages(it.kindFilter, fromSid = it.sidFrom, toSid = it.sidTo)
        }
    }

    /**
     * Does nothing if the message is not loaded or is of a different kind than kindFilter. Both
     * the given ids and the message's own ids are removed from the map, since it can be stored
     * under either.
     */
    protected fun removeMessage(kindFilter: MsgKind?, msgId: Long? = null, localId: String? = null) {
        val message = messageMap[msgId, localId] ?: return
        if (kindFilter != null && message.kind != kindFilter) return
        messageMap.remove(msgId, localId)
        messageMap.remove(message.sid, message.localId)

        messageRemoved(msgId, localId)
        messageList.indexOf(message).let { index ->
            if (index == -1) return@let
            messageList.removeAt(index)
            notifyMessageRemovedEx(index)
        }

        // Removing rows can leave empty date sections or a trailing unread delimiter.
        checkForEmptyMessageList()

        recyclerView?.requestLayout()
        internalListener.onChatMessagesCountChanged(messageList.size, isInitialized)
    }

    /**
     * Removes each contiguous run of rows whose sid lies in fromSid..toSid (and that match
     * kindFilter, if given) as one block, treating a missing sid as 0. For example, sids [3, 4, 9,
     * 5, 6] with range 4..6 first remove index 1, and then 5 and 6 together in a second block.
     */
    protected fun removeMessages(kindFilter: MsgKind?, fromSid: Long, toSid: Long) {
        var i = 0
        var count = messageList.size

        while (i < count) {
            val fromIndex = when {
                kindFilter != null -> (i until messageList.size).firstOrNull { messageList[it].kind == kindFilter && (messageList[it].sid ?: 0L) in fromSid..toSid } ?: -1
                else -> (i until messageList.size).firstOrNull { (messageList[it].sid ?: 0L) in fromSid..toSid } ?: -1
            }
            if (fromIndex == -1) break

            val toIndex = when {
                // When no later row ends the run, the block extends to count, the current list
                // size.
                kindFilter != null -> (fromIndex + 1 until messageList.size).firstOrNull { messageList[it].kind != kindFilter || (messageList[it].sid ?: 0L) !in fromSid..toSid } ?: count
                else -> (fromIndex + 1 until messageList.size).firstOrNull { (messageList[it].sid ?: 0L) !in fromSid..toSid } ?: count
            }

            messageList.subList(fromIndex, toIndex).let {
                it.forEach {
                    messageMap.remove(it.sid, it.localId)
                    messageRemoved(it.sid, it.localId)
                }
                it.clear()
            }
            // count follows the shrinking list size, so the loop bound stays correct.
            count -= toIndex - fromIndex
            notifyMessageRangeRemovedEx(fromIndex, toIndex - fromIndex)

            // Rows after the block have shifted down, so the next scan starts where the block
            // began.
            i = fromIndex
        }

        checkForEmptyMessageList()

        recyclerView?.requestLayout()
        internalListener.onChatMessagesCountChanged(messageList.size, isInitialized)
    }

    /**
     * Stops the player only when the removed ids match the playing message.
     */
    private fun messageRemoved(sid: Long?, localId: String?) {
        // check if stop player, if message removed
        playingMessage?.let {
            if (isSameMessages(it.sid, it.localId, sid, localId)) {
                player.listener = null
                player.stop()

                playingMessage = null
            }
        }
    }

    /**
     * Once nothing at all remains, reset returns the adapter to its uninitialized state.
     */
    private fun checkForEmptyMessageList() {
        checkForEmptyDateSections()

        if (messageList.isEmpty()) {
            reset()
        }
    }

    /**
     * An unread delimiter left as the last row has no messages after it, so it is removed.
     */
    private fun checkEmptyUnreadDelimiter() {
        val size = messageList.size
        val index = messageList.lastIndex

        if (index >= 0) {
            if (messageList[index] is UnreadDelimiterMessage) {
                messageList.removeAt(index)
                Log.d(TAG, "#msgs #removed $isLoadingUp - ${if (isLoadingUp) size else index}")
                notifyItemRemoved(if (!isLoadingUp) index else size)
            }
        }
    }

    /**
     * Collapses adjacent date separators to a single one and removes a separator left at the end
     * of the list; the trailing unread delimiter is checked both before and after.
     */
    private fun checkForEmptyDateSections() {
        checkEmptyUnreadDelimiter()

        var size = messageList.size
        var index = 0
        var dateHeader: DateSeparatorMessage? = null

        while (index < size) {
            val message = messageList[index]
            if (message is DateSeparatorMessage) {
                if (dateHeader != null) {
                    messageList.removeAt(index)
                    Log.d(TAG, "#msgs #removed $isLoadingUp - ${if (isLoadingUp) index + 1 else index}")
                    notifyItemRemoved(if (isLoadingUp) index + 1 else index)
                    --size
                    // Stepping back keeps the scan on the row that moved into this index after the
                    // removal.
                    --index // step back
                }
                dateHeader = message
            } else dateHeader = null

            ++index
        }

        val i = index - 1
        if (i in 0 until size && dateHeader != null) {
            messageList.removeAt(i)
            Log.d(TAG, "#msgs #removed $isLoadingUp - ${if (isLoadingUp) index else i}")
            notifyItemRemoved(if (!isLoadingUp) i else index)
        }

        checkEmptyUnreadDelimiter()
    }

    /**
     * Rebinds from the first row whose sid lies in fromSid..toSid, stepped back to the nearest
     * readable row, to the computed end index, so delivery and read marks redraw.
     */
    private fun updateMessagesInInterval(fromSid: Long, toSid: Long) {
        val messagesCount = messageList.size

        var startIndex = 0
        while (startIndex < messagesCount) {
            startIndex = (startIndex until messageList.size).firstOrNull { (messageList[it].sid ?: 0L) in fromSid..toSid } ?: -1
            if (startIndex == -1) break

            var endIndex = (startIndex + 1 until messageList.size).firstOrNull {
                val sid = messageList[it].sid ?: 0L
                sid <= fromSid - 1 && toSid + 1 <= sid
            } ?: -1
            if (endIndex == -1) endIndex = messagesCount

            // Step back to the nearest readable message
            while (startIndex > 0 && !messageList[startIndex].isReadable()) startIndex--

            Log.d(TAG, "#msgs #update ${if (isLoadingUp) startIndex + 1 else startIndex}, count: ${endIndex - startIndex}, total: $messagesCount")
            notifyMessageRangeChanged(startIndex, endIndex - startIndex)
            startIndex = endIndex + 1
        }

        recyclerView?.requestLayout()
    }

    /**
     * Converts a message index to an adapter position by adding 1 while the top loader row is
     * shown.
     */
    private fun messageIndexToItemIndex(index: Int): Int {
        return if (!isLoadingUp) index else index + 1
    }

    private fun itemIndexToMessageIndex(index: Int): Int {
        return if (isLoadingUp && index > 0) index - 1 else index
    }

    private fun notifyMessageInserted(position: Int) {
        notifyItemInserted(messageIndexToItemIndex(position))
    }

    private fun notifyMessageChanged(position: Int) {
        notifyItemChanged(messageIndexToItemIndex(position))
    }

    private fun notifyMessageRemoved(position: Int) {
        Log.d(TAG, "#msgs #removed $isLoadingUp - ${messageIndexToItemIndex(position)}")
        notifyItemRemoved(messageIndexToItemIndex(position))
    }

    private fun notifyMessageRangeChanged(positionStart: Int, itemCount: Int) {
        notifyItemRangeChanged(messageIndexToItemIndex(positionStart), itemCount)
    }

    private fun notifyMessageRangeRemoved(positionStart: Int, itemCount: Int) {
        notifyItemRangeRemoved(messageIndexToItemIndex(positionStart), itemCount)
    }

    // Notify range based updates
    protected fun notifyMessageInsertedEx(position: Int) {
        notifyItemInserted(messageIndexToItemIndex(position))
        // The rows before and after are rebound too, because a row's read-by list in bindReadBy
        // depends on the next readable sid.
        if (position > 0) notifyItemChanged(messageIndexToItemIndex(position - 1))
        if (position + 1 < messageList.size) notifyItemChanged(messageIndexToItemIndex(position + 1))
    }

    protected fun notifyMessageRemovedEx(position: Int) {
        Log.d(TAG, "#msgs #removed $isLoadingUp - ${messageIndexToItemIndex(position)}")
        notifyItemRemoved(messageIndexToItemIndex(position))
        // The row now at this position, formerly the next one, is rebound too.
        if (position < messageList.size) notifyItemChanged(messageIndexToItemIndex(position))
    }

    protected fun notifyMessageRangeRemovedEx(position: Int, itemCount: Int) {
        notifyItemRangeRemoved(messageIndexToItemIndex(position), itemCount)
        if (position < messageList.size) notifyItemChanged(messageIndexToItemIndex(position))
    }

    private fun updateOnDateTimeChanged() {
        notifyItemRangeChanged(0, itemCount)
        recyclerView?.requestLayout()
    }

    /**
     * Returns the index just after the separator for this time's local day. When that separator is
     * not in the list, a new one is created and inserted before the first row later than time. For
     * example, with rows at times 50, 80 and 200 and time 120, it inserts at 2 and returns 3.
     */
    private fun indexForDateSpan(time: Long): Int {
        val dateKey = dateKeyForTime(time)

        // Return existent ranges if any
        dates[dateKey]?.let { dl ->
            val dindex = messageList.indexOf(dl)
            if (dindex != -1) {
                var index = dindex
                ++index
                return index
            }
        }

        // Create the date separator and find its position
        val rawDate = Clock.localToUtc(dateKey * 86400000L)
        val dl = DateSeparatorMessage(rawDate)
        dates[dateKey] = dl
        var index = 0
        for (msg in messageList) {
            if (msg.stime > time) break
            ++index
        }

        messageList.add(index, dl)
        notifyMessageInsertedEx(index)
        ++index
        return index
    }

    /**
     * Local day number is local milliseconds divided by one day; for example, local time 90000000
     * gives key 1.
     */
    private fun dateKeyForTime(time: Long) = Clock.utcToLocal(time) / 86400000

    // **************************** REFRESHING ****************************
    protected open fun reset() {
        // Each loader setter sends its own remove notification if the row was shown, before
        // notifyDataSetChanged redraws everything.
        isInitialized = false
        noMoreUp = false
        isLoadingUp = false
        isLoadingDown = false

        messageList.clear()
        messageMap.clear()
        dates.clear()
        selectedMessageTags.clear()
        notifyDataSetChanged()

        internalListener.onChatMessagesCountChanged(messageList.size, isInitialized)
    }

    /**
     * Subclass hook, used when there is neither a saved position nor an anchor; returning true
     * means it handled the scroll, otherwise the list scrolls to the end.
     */
    protected open fun onScrollToDefaultPosition(): Boolean = false

    /**
     * Tries the saved position first, then the anchor, then the subclass hook, then scrollToEnd.
     * The anchor scroll is repeated after 300 ms, and after 2000 ms the anchor is cleared and its
     * row rebound.
     */
    protected fun scrollToDefaultPosition() {
        if (savedScrollPosition != null) {
            recyclerView?.let { view ->
                (savedScrollPosition ?: return).let {
                    view.scrollToPosition(it)
                }
            }
            // The saved position is used once, so later calls fall through to the anchor or the
            // end.
            savedScrollPosition = null
        } else if (anchor != null) {
            (anchor ?: return).let { anchor ->
                scrollToMessage(anchor.msgId, anchor.offset)
                recyclerView?.postDelayed({
                    scrollToMessage(anchor.msgId, anchor.offset)
                }, 300)
                recyclerView?.postDelayed({
                    this.anchor = null
                    indexOfMessage(anchor.msgId).takeIf { it != -1 }?.let {
                        notifyMessageChanged(it)
                        recyclerView?.requestLayout()
                    }
                }, 2000)
            }
        } else if (!onScrollToDefaultPosition()) scrollToEnd()
    }

    /**
     * Uses the exact message or the nearest later one, without the first-rows check. With no
     * offset, the row is placed at 40% of the view height, so a 1000 px view gives 400; nothing
     * scrolls before the view has a measured height.
     */
    private fun scrollToMessage(msgId: Long, offset: Int? = null) {
        val index = indexOfMessage(msgId, allowNearest = true, dontValidateNearest = true)
        if (index != -1) {
            val manager = recyclerView?.layoutManager as? LinearLayoutManager
            if (manager != null) {
                (recyclerView?.measuredHeight ?: 0).takeIf { it != 0 }?.let { height ->
                    Log.d(TAG, "#scroll to $msgId - $index, $height")
                    manager.scrollToPositionWithOffset(index, offset ?: height * 4 / 10)
                }
            }
        }

        Log.d(TAG, "#scroll to $msgId - $index")
    }

    /**
     * A live chat scrolls to the last row; otherwise anchor and saved position are dropped and the
     * list is reset.
     */
    fun scrollToEnd() {
        if (chatIsLive) {
            val rv = recyclerView ?: return
            val index = maxOf(0, messageList.lastIndex)
            (rv.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(index, 0)
        } else {
            anchor = null
            savedScrollPosition = null
            reset()
        }
    }

    /**
     * Wraps a bare message id in an anchor with a null offset, so scrollToMessage uses the default
     * 40% offset.
     */
    fun scrollToAnchorMsg(anchorMsg: Long) {
        scrollToAnchor(ChatMsgAnchor(anchorMsg, null, true))
    }

    /**
     * If the message, or a later one outside the first three rows, is loaded, it scrolls there and
     * rebinds all rows; otherwise it resets the list with the new anchor still set.
     */
    fun scrollToAnchor(anchor: ChatMsgAnchor) {
        this.anchor = anchor
        savedScrollPosition = null
        if (indexOfMessage(anchor.msgId, allowNearest = true) != -1) {
            scrollToDefaultPosition()
            // Update all list items
            notifyItemRangeChanged(0, itemCount)
        } else {
            reset()
        }
    }

    // **************************** LAYOUTING ****************************
    private fun layoutFromPair(item: Message, incoming: Int, outgoing: Int): Int {
        return if (item.flags.outgoing) outgoing else incoming
    }

    // **************************** LISTENERS ****************************
    interface SwipeListener {
        fun onSwipeActionAvailable(item: Message, action: Int): Boolean
        fun onSwipeAction(item: Message, action: Int)
    }

    interface Listener {
        fun onListItemClick(item: Message, v: View?)
        fun onListItemLongClick(item: Message, v: View?): Boolean
        fun onListItemAvatarClick(msg: Message, v: View?)
        fun onListItemActionClick(item: Message, v: View?, actionId: Int)

        fun onChatMessageQuoteClick(item: Message, v: View?)
        fun onAutostartFileTransfer(item: FileBasedMessage)
        fun onShowReactions(item: Message, reaction: String?)

        /**
         * isChatFilled receives the adapter's isInitialized at the time of the change.
         */
        fun onChatMessagesCountChanged(count: Int, isChatFilled: Boolean)
        fun onChatMessagesReadChanged()
        fun onChatMessagesSelectionChanged()
    }

    /**
     * Holds ids rather than the message, so a selection still matches after updateExistent swaps
     * in a new message object; either id may be null.
     */
    class SelectedMessageTag(val msgId: Long?, val localId: String?)

    companion object {
        private const val TAG = "MessagesAdapter"

        /**
         * writeToParcel writes nothing and createFromParcel returns null, so no adapter state
         * passes through a Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<MessagesAdapter> = object : Parcelable.Creator<MessagesAdapter> {
            override fun createFromParcel(parcel: Parcel): MessagesAdapter? {
                return null
            }

            override fun newArray(size: Int): Array<MessagesAdapter?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) { }
    override fun describeContents() = 0
}
