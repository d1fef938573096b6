package com.pelmebex.talker.main.master.chats

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.R

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.min

import ellevio.settings
import ellevio.messenger.AppSettings
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.Chat
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.FullName
import ellevio.messenger.HistoryStorage
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.VcardStorage
import ellevio.messenger.WebchatStorage
import ellevio.messenger.formatUnreadCount
import ellevio.singletons.Clock
import ellevio.ui.Searchable
import ellevio.ui.helpers.toDrawableId
import ellevio.utils.MuteSpan
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.async
import ellevio.utils.colorById
import ellevio.utils.containsAll
import ellevio.utils.scrollToPosition
import ellevio.utils.splitSearchTokens
import ellevio.utils.uiHandler
import ellevio.utils.uiThread
import ellevio.utils.webchatDisplayName

import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

@Suppress("PrivatePropertyName")
class WebchatListAdapter(
    private val context: Context,
    private val listener: Listener,
    private val myChats: Boolean,
    private var savedScrollPosition: RecyclerViewScrollPosition?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Searchable {

    interface Listener {
        fun onListItemClick(item: ChatListItemViewModel, view: View?)
        fun onListItemsCountChanged(itemsCount: Int, inSearch: Boolean)
        fun onListContentChanged()
    }

    var selectedChat: String? = null
        set(value) {
            if (field == value) return
            field = value
            reloadAdapter()
        }

    var searchQuery: String? = null
        private set

    private var resetScrollAfterSearchQueryChange = false
    private var recyclerView: RecyclerView? = null
    private var currentItemsCount = 0

    private val chats: WebchatStorage = injekt.get()
    private val vcards: VcardStorage = injekt.get()
    private val avatars: Avatars = injekt.get()
    private val statuses: StatusStorage = injekt.get()

    private val queue: ExecutorService = Executors.newSingleThreadExecutor()

    private var chatList: List<ChatListItemViewModel> = listOf()
    private var actualChatList: MutableList<ChatListItemViewModel> = mutableListOf()

    private val chatsListener = object : ChatStorage.Listener {
        override fun onChatAdded(chat: Chat, localId: String?) {
            if (myChats != (chat.type == ChatType.WEB_CHAT && chat.presence == ChatPresence.ACTIVE)) return
            actualChatList.add(chat.toViewModel())
            sortAndUpdate(false)
        }

        override fun onChatRemoved(chat: Chat, reason: Int) {
            val position = actualChatList.indexOfFirst { it.chatId == chat.chatId }
            if (position > -1) {
                actualChatList.removeAt(position)
                update()
            }
        }

        override fun onChatUpdated(old: Chat, new: Chat) {
            val position = actualChatList.indexOfFirst { it.chatId == old.chatId }
            if (position > -1) {
                if (myChats != (new.type == ChatType.WEB_CHAT && new.presence == ChatPresence.ACTIVE)) {
                    actualChatList.removeAt(position)
                    update()
                } else {
                    actualChatList[position] = new.toViewModel()
                    notifyItemChanged(position)
                    sortAndUpdate(true)
                }
            } else {
                onChatAdded(new, null)
            }
        }

        override fun onChatsChanged() {
            val newChatList = mutableListOf<ChatListItemViewModel>()
            val updatedChats = chats.cached(ChatStorage.ItemFilter.CHATS).values
            async(queue) {
                updatedChats.forEach { chat ->
                    if (myChats == (chat.type == ChatType.WEB_CHAT && chat.presence == ChatPresence.ACTIVE)) newChatList.add(chat.toViewModel())
                }
                uiThread {
                    actualChatList = newChatList
                    sortAndUpdate(false)
                }
            }
        }

        override fun onChatLastMessageUpdated(chat: Chat) = onSortingDataChanged(chat)

        override fun onChatUnreadUpdated(chatId: String, info: HistoryStorage.UnreadInfo) {
            if (!myChats) return

            val position = actualChatList.indexOfFirst { it.chatId == chatId }
            if (position > -1) {
                actualChatList[position] = actualChatList[position].copy(
                    unreadCount = info.count,
                    unreadMention = info.hasMention
                )
                notifyItemChanged(position)
                sortAndUpdate(true)
            }
        }

        override fun onChatMuteUpdated(chat: Chat) = onSortingDataChanged(chat)

        override fun onDraftChanged(chat: Chat) = onSortingDataChanged(chat)

        private fun onSortingDataChanged(chat: Chat) {
            val position = actualChatList.indexOfFirst { it.chatId == chat.chatId }
            if (position > -1) {
                actualChatList[position] = chat.toViewModel()
                notifyItemChanged(position)
                sortAndUpdate(true)
            }
        }
    }

    private val statusListener = object : StatusStorage.Listener {
        override fun onStatusChanged(account: String, status: Status) {
            val position = actualChatList.indexOfFirst { it.webUser?.account == account }
            if (position > -1) update()
        }
    }

    private val delayedUpdate = Runnable { sortAndUpdate(false) }

    private val settingsListener = object : AppSettings.Listener {
        private var lastView = settings.appSettings.contacts.showFirstNameThenLastName
        override fun onChanged(new: AppSettings) {
            if (lastView != settings.appSettings.contacts.showFirstNameThenLastName) {
                lastView = settings.appSettings.contacts.showFirstNameThenLastName
                update()
            }
        }
    }

    override fun getItemCount() = chatList.size

    override fun getItemViewType(position: Int) = ITEM_CHAT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.view_webchat_list_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ViewHolder -> holder.bind(chatList[position])
        }
    }

    override fun onSearchOpen() = Unit

    override fun onSearchQueryChange(query: String) {
        if (searchQuery == query) return
        searchQuery = query
        resetScrollAfterSearchQueryChange = true
        update()
    }

    override fun onSearchClose() {
        this.searchQuery = null
        update()
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        (holder as? ViewHolder)?.attach()
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        (holder as? ViewHolder)?.detach()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        settings.notifier.addListener(settingsListener)
        statuses.addListener(statusListener)
        chats.addListener(chatsListener)
        chatsListener.onChatsChanged()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        settings.notifier.removeListener(settingsListener)
        this.recyclerView = null
        chats.removeListener(chatsListener)
        statuses.removeListener(statusListener)
    }

    private fun update() {
        if (searchQuery.isNullOrBlank()) {
            chatList = actualChatList
            reloadAdapter()
        } else {
            updateWithSearch(searchQuery!!)
        }
    }

    private fun updateWithSearch(query: String) {
        val oldActualChats = actualChatList
        async(queue) {
            val tokens = query.splitSearchTokens()
            val result = oldActualChats.filter {
                it.displayName.toString().containsAll(tokens, true) || webchatMatchToTokens(it.chatId, tokens)
            }

            uiThread {
                if (searchQuery != query) return@uiThread
                chatList = result
                reloadAdapter()
                if (resetScrollAfterSearchQueryChange) {
                    resetScrollAfterSearchQueryChange = false
                    recyclerView?.scrollToPosition(0)
                }
            }
        }
    }

    private fun webchatMatchToTokens(chatId: String, searchTokens: List<String>): Boolean {
        val anonymous = chats.get(chatId)?.anonymousInfo ?: return false
        return with(anonymous) {
            (
                name.matchTo(searchTokens) ||
                    company.name.containsAll(searchTokens, true) ||
                    company.department.containsAll(searchTokens, true) ||
                    company.position.containsAll(searchTokens, true) ||
                    (
                        (
                            phones?.indexOfFirst {
                                it.value.containsAll(searchTokens, true)
                            } ?: -1
                            ) > -1
                        ) ||
                    (
                        (
                            sipIds?.indexOfFirst {
                                it.value.containsAll(searchTokens, true)
                            } ?: -1
                            ) > -1
                        ) ||
                    (
                        (
                            emails?.indexOfFirst {
                                it.value.containsAll(searchTokens, true)
                            } ?: -1
                            ) > -1
                        ) ||
                    url.containsAll(searchTokens, true) ||
                    note.containsAll(searchTokens, true)
                )
        }
    }

    private fun reloadAdapter() {
        listener.onListItemsCountChanged(itemCount, !searchQuery.isNullOrBlank())
        val newItemsCount = itemCount
        val diff = newItemsCount - currentItemsCount
        if (currentItemsCount > 0 && newItemsCount > 0) {
            val changedItems = min(currentItemsCount, newItemsCount)
            notifyItemRangeChanged(0, changedItems)
        }
        if (diff > 0) {
            notifyItemRangeInserted(currentItemsCount, diff)
        } else {
            notifyItemRangeRemoved(newItemsCount, -diff)
        }
        currentItemsCount = newItemsCount
        val recycler = recyclerView
        val scrollPosition = savedScrollPosition
        if (scrollPosition != null && recycler != null) {
            recycler.post { recycler.scrollToPosition(scrollPosition) }
            savedScrollPosition = null
        }
        listener.onListContentChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var item: ChatListItemViewModel? = null
        private val avatar = itemView.findViewById<ImageView>(R.id.avatar)
        private var avatarBinding = -1L
        private val name: TextView = itemView.findViewById(R.id.name)
        private val time: TextView = itemView.findViewById(R.id.time)
        private val lastAuthor: TextView = itemView.findViewById(R.id.last_author)
        private val lastIcon: ImageView = itemView.findViewById(R.id.last_icon)
        private val lastText: TextView = itemView.findViewById(R.id.last_text)
        private val unreadCount: TextView? = itemView.findViewById(R.id.unread_count)
        private val unreadMention: View? = itemView.findViewById(R.id.unread_mention)
        private val selector: View = itemView.findViewById(R.id.selector)
        private val source: ImageView? = itemView.findViewById(R.id.source)
        private val status: ImageView? = itemView.findViewById(R.id.status)

        init {
            itemView.setOnClickListener { view -> item?.let { listener.onListItemClick(it, view) } }
        }

        fun bind(item: ChatListItemViewModel) {
            unbindAvatar()
            val keepChatName = this.item?.chatId == item.chatId
            this.item = item
            val selected = item.chatId == selectedChat
            selector.setBackgroundColor(if (selected) selector.colorById(R.color.master_selected_background) else Color.TRANSPARENT)

            bindAvatar()
            val webUser = item.webUser
            val webUserStatus = webUser?.let { statuses.get(webUser.account) } ?: Status.NO_STATUS

            status?.setImageResource(webUserStatus.toDrawableId())
            source?.setImageResource(webUser?.getSourceIconId() ?: 0)
            name.text = if (item.mutes.hasMutes) {
                MuteSpan.build(context, item.displayName.toString(), true)
            } else {
                item.displayName.toString()
            }

            time.text = when (item.lastMessage) {
                null -> ""
                else -> Clock.formatChatLastMessageTime(item.lastMessage.stime)
            }

            item.updateAuthorName(lastAuthor, vcards)
            if (item.lastMessage != null && item.lastMessage.kindIconId != 0) {
                lastIcon.visibility = View.VISIBLE
                lastIcon.setImageResource(item.lastMessage.kindIconId)
            } else {
                lastIcon.visibility = View.GONE
            }

            if (!item.span(context, vcards, lastText.textSize.toInt()) { model, builder ->
                if (model == this.item) lastText.text = builder ?: ""
                }
            ) {
                if (!keepChatName) lastText.text = ""
            }
            if (item.unreadCount == 0) {
                unreadCount?.text = ""
                unreadCount?.visibility = View.GONE
            } else {
                unreadCount?.background = ContextCompat.getDrawable(
                    context,
                    if (item.mutes.hasMutes) R.drawable.chat_list_badge_muted else R.drawable.chat_list_badge
                )
                unreadCount?.text = formatUnreadCount(item.unreadCount)
                unreadCount?.visibility = View.VISIBLE
            }
            unreadMention?.background = ContextCompat.getDrawable(
                context,
                if (!item.mutes.allMuted) R.drawable.chat_list_badge else R.drawable.chat_list_badge_muted
            )
            unreadMention?.visibility = if (!item.unreadMention) View.GONE else View.VISIBLE
        }

        fun attach() {
            bindAvatar()
        }

        fun detach() {
            unbindAvatar()
        }

        private fun bindAvatar() {
            if (avatarBinding == -1L && avatar != null && item != null) {
                avatarBinding = avatars.bindAvatarToView(item!!.chatId, AvatarType.WEBCHAT, AvatarSize.ROSTER_LIST, avatar, item!!.avatar, FullName.NONAME)
            }
        }

        private fun unbindAvatar() {
            if (avatar == null) return
            if (avatarBinding != -1L) {
                avatars.unbindAvatar(avatarBinding)
                avatarBinding = -1L
            }
            avatar.setImageDrawable(null)
        }
    }

    private fun Chat.toViewModel(): ChatListItemViewModel {
        val unreadInfo = chats.getUnreadInfo(chatId)
        return ChatListItemViewModel(
            chatId = chatId,
            webUser = anonymousInfo,
            type = type,
            displayName = webchatDisplayName(),
            avatar = avatarUri,
            vksLink = vksLink,
            lastMessage = draft?.toMessage(chatId) ?: lastMessage,
            lastMessageDeliveryStateResId = null,
            unreadCount = if (myChats) unreadInfo?.count ?: 0 else 0,
            unreadMention = if (myChats) unreadInfo?.hasMention ?: false else false,
            created = created,
            mutes = mutes,
            pinned = pinned == true
        )
    }

    private fun sortAndUpdate(delayed: Boolean) {
        uiHandler.removeCallbacks(delayedUpdate)
        if (delayed) {
            uiHandler.postDelayed(delayedUpdate, SORTING_DELAY)
            return
        }
        with(actualChatList) {
            if (size > 1) {
                sortByDescending { it.lastMessage?.stime ?: it.created }
            }
        }
        update()
    }

    companion object {
        private const val ITEM_CHAT = 1
        private const val SORTING_DELAY = 1000L

        private val TAG = "WebchatListAdapter"
    }
}
