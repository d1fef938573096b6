/*
 * Shows a selectable list of chats in a RecyclerView, filtered by an optional chat-id set and a
 * typed search, and sorted by display name. Storage, contact, status and settings listeners are
 * registered while the adapter is attached to a RecyclerView. They rebuild or patch actualChatList
 * through the UpdateList queue, then call sortAndUpdate and update. Those copy the result,
 * searched or not, into chatList, which is the only list the RecyclerView reads. reloadAdapter
 * then sends range notifications, restores a saved scroll position once and reports the new count
 * and content to the Listener.
 */
package com.pelmebex.talker.settings.details

import android.content.Context
import android.os.Looper
import android.text.Spannable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.chats.ChatListItemViewModel
import com.pelmebex.talker.main.master.chats.nameWithAvatar

import java.util.concurrent.Executors

import ellevio.classes.UpdateList
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.AppSettings
import ellevio.messenger.AvatarSize
import ellevio.messenger.AvatarType
import ellevio.messenger.Avatars
import ellevio.messenger.Chat
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.RosterStorage
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.messenger.asAvatarType
import ellevio.settings
import ellevio.singletons.Log
import ellevio.ui.Searchable
import ellevio.ui.avatar.MaterialAvatarView
import ellevio.ui.elements.spans.TextColorSpan
import ellevio.ui.elements.spans.VerticalImageSpan
import ellevio.ui.helpers.toDrawable
import ellevio.ui.helpers.toLocalizedString
import ellevio.utils.MuteSpan
import ellevio.utils.RecyclerViewScrollPosition
import ellevio.utils.async
import ellevio.utils.breakInDebug
import ellevio.utils.containsAll
import ellevio.utils.currentStackTrace
import ellevio.utils.getNameTag
import ellevio.utils.insertImageSpan
import ellevio.utils.scrollToPosition
import ellevio.utils.splitSearchTokens
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.toSpannableStringBuilder
import ellevio.utils.uiHandler
import ellevio.utils.uiThread

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ChatListChooseAdapter(
    private val context: Context,
    private val listener: Listener,
    private var savedScrollPosition: RecyclerViewScrollPosition?
) : RecyclerView.Adapter<ChatListChooseAdapter.ChatViewHolder>(), Searchable {

    companion object {

        /**
         * Milliseconds that a delayed sortAndUpdate waits. Each new delayed call cancels the
         * pending one, so three changes 300 ms apart give a single sort about 1000 ms after the
         * last change.
         */
        private const val SORTING_DELAY = 1000L

        internal val TAG = getNameTag(ChatListChooseAdapter.Companion::class)

        /**
         * Single-thread executor for search filtering in updateWithSearch. Searches run one at a
         * time, in the order they were submitted.
         */
        private val queue = Executors.newSingleThreadExecutor()

        /**
         * Backs the listUpdate queue. It is shared through the companion by every instance of this
         * adapter.
         */
        private val listUpdateExecutor = Executors.newSingleThreadExecutor()

    }

    private val chats = Injekt.get<ChatStorage>()
    private val vcards = Injekt.get<VcardStorage>()
    private val avatars = Injekt.get<Avatars>()
    private val contactResolver = Injekt.get<AggregatedBook>()
    internal val rosterStorage = Injekt.get<RosterStorage>()
    private val statuses = Injekt.get<StatusStorage>()

    /**
     * The rows the RecyclerView shows. This is either a copy of actualChatList or its
     * search-filtered subset, and it is replaced, never mutated in place.
     */
    private var chatList: List<ChatListItemViewModel> = emptyList()
    /**
     * Every chat that passes canContainChat, before any search is applied. Listeners rewrite it
     * and then re-sort it.
     */
    internal var actualChatList: MutableList<ChatListItemViewModel> = mutableListOf()
    var searchQuery: String? = null
        private set
    /**
     * Chat ids drawn in the accent colour by ChatViewHolder.bind. Assigning a new set rebuilds the
     * whole list so rows are rebound with the new highlight.
     */
    var selectedChats: Set<String>? = null
        set(value) {
            field = value
            chatsListener.onChatsChanged()
        }

    private var recyclerView: RecyclerView? = null

    private val vcardsListener = object : VcardStorage.Listener {
        override fun onVcardChanged(account: String, oldVcard: Vcard, newVcard: Vcard) {
            var changed = false
            // An EMPTY vcard is swapped for UNKNOWN so rows get a placeholder name instead of a
            // blank.
            val vcard = if (newVcard == Vcard.EMPTY) Vcard.UNKNOWN else newVcard
            val list = mutableListOf<ChatListItemViewModel>()
            // Works on a snapshot copy in three steps: copy, patch, then swap it in.
            // actualChatList is therefore never changed while the middle step runs.
            listUpdate.addAsyncTask({
                list.addAll(actualChatList)
            }, {
                list.forEachIndexed { index, chatListItem ->
                    when (chatListItem.type) {
                        ChatType.EXTERNAL_CHAT -> {
                            // External chats are matched by their old display name, not by
                            // account. Every external row that shows oldVcard's name is patched.
                            if (chatListItem.displayName == oldVcard.displayName) {
                                // changed is set even when the name stays the same. The list is
                                // then still swapped and re-sorted.
                                changed = true
                                if (chatListItem.displayName != vcard.displayName) {
                                    list[index] = chatListItem.copy(displayName = vcard.displayName)
                                }
                            }
                        }
                        else -> {
                            if (chatListItem.chatId == account) {
                                changed = true
                                list[index] = chatListItem.copy(displayName = vcard.displayName, avatar = vcard.avatarUri)
                            }
                        }
                    }
                }
            }, {
                assertMainThread()
                if (changed) {
                    actualChatList = list
                    // Delayed, so a burst of vcard updates ends in a single re-sort.
                    sortAndUpdate(true)
                }
            })
        }
    }

    private val statusListener = object : StatusStorage.Listener {
        override fun onStatusChanged(account: String, status: Status) {
            // A status change does not alter the list's order. Rebuilding chatList and notifying
            // the rows is enough to refresh the status text and icon.
            update()
        }
    }

    private val chatsListener = object : ChatStorage.Listener {

        override fun onChatAdded(chat: Chat, localId: String?) {
            assertMainThread()
            listUpdate.addTask {
                val newChat = toViewModel(chat)
                // A chat outside chatFilter is dropped, or never added, even when the storage
                // reports it.
                val canContainChat = canContainChat(newChat)
                val position = actualChatList.indexOfFirst { it.chatId == chat.chatId }
                if (canContainChat) {
                    if (position > -1) {
                        actualChatList[position] = newChat
                    } else {
                        actualChatList.add(newChat)
                    }
                    // A new or replaced chat is sorted at once rather than after the delay.
                    sortAndUpdate(false)
                } else if (position > -1) {
                    actualChatList.removeAt(position)
                    update()
                }
            }
        }

        override fun onChatRemoved(chat: Chat, reason: Int) {
            assertMainThread()
            listUpdate.addTask {
                val index = actualChatList.indexOfFirst { it.chatId == chat.chatId }
                if (index > -1) {
                    actualChatList.removeAt(index)
                    update()
                }
            }
        }

        override fun onChatUpdated(old: Chat, new: Chat) {
            assertMainThread()
            listUpdate.addTask {
                val position = actualChatList.indexOfFirst { it.chatId == old.chatId }
                if (position > -1) {
                    val item = toViewModel(new)
                    if (canContainChat(item)) {
                        actualChatList[position] = item
                        sortAndUpdate(true)
                    } else {
                        actualChatList.removeAt(position)
                        update()
                    }
                } else {
                    // An update for a chat that is not listed is treated as an addition. It then
                    // goes through the same filter check.
                    onChatAdded(new, null)
                }
            }
        }

        // Full rebuild from the cached CHATS of chat storage. The rebuilt list replaces
        // actualChatList outright and is sorted without delay. It runs on attach and whenever
        // chatFilter or selectedChats is set.
        override fun onChatsChanged() {
            assertMainThread()
            val list = mutableListOf<ChatListItemViewModel>()
            val chats = mutableListOf<Chat>()
            val rosterItems = mutableListOf<Any>()
            listUpdate.addAsyncTask({
                Log.d(TAG, "onChatsChanged onTaskPrepare")
                // The storage snapshot is taken in the first step. The conversion to view models
                // and the filtering happen in the second step.
                chats.addAll(this@ChatListChooseAdapter.chats.cached(ChatStorage.ItemFilter.CHATS).values)
                rosterItems.addAll(rosterStorage.items().values)
            }, {
                Log.d(TAG, "onChatsChanged asyncTask")
                chats.forEach {
                    val newChat = toViewModel(it)
                    val canContain = canContainChat(newChat)
                    if (canContain) {
                        list.add(newChat)
                    }
                }
            }, {
                Log.d(TAG, "onChatsChanged onTaskDone")
                actualChatList = list
                sortAndUpdate(false)
            })
        }
    }
    /**
     * Serialises all changes to actualChatList. Tasks added by the listeners run one after another
     * instead of racing to overwrite each other's list.
     */
    internal val listUpdate = UpdateList(listUpdateExecutor)

    private val contactResolverListener = object : AggregatedBook.Listener {
        override fun onContactChanged(normalizedNumber: String, contact: AggregatedContact?) {
            var changed = false
            val list = mutableListOf<ChatListItemViewModel>()
            listUpdate.addAsyncTask({
                list.addAll(actualChatList)
            }, {
                list.forEachIndexed { index, it ->
                    if (it.type == ChatType.EXTERNAL_CHAT) {
                        val chat = chats.get(it.chatId)
                        if (chat != null) {
                            // A contact change applies only to external chats whose stored number
                            // normalises to the contact's key number. A null contact leaves every
                            // row as it is.
                            if (contact != null && contact.number.keyNumber == AggregatedContact.normalizeNumberForFilter(chat.number)) {
                                changed = true
                                list[index] = it.copy(displayName = contact.name, avatar = contact.avatar)
                            }
                        }
                    }
                }
            }, {
                if (changed) {
                    actualChatList = list
                    sortAndUpdate(true)
                }
            })
        }
    }

    private val settingsListener = object : AppSettings.Listener {

        // Remembers the last seen sort flag so that unrelated settings changes do not trigger a
        // re-sort.
        private var lastSort = settings.appSettings.contacts.sortByFirstName

        override fun onChanged(new: AppSettings) {
            if (lastSort == settings.appSettings.contacts.sortByFirstName) return
            lastSort = settings.appSettings.contacts.sortByFirstName
            sortAndUpdate(true)
        }
    }
    private var includedChats: Set<String>? = null
    private val handler = uiHandler
    private val delayedUpdate = Runnable {
        sortAndUpdate(false)
    }
    /**
     * Bounds are set once here, so the icon can be used in an image span without measuring it at
     * each bind.
     */
    private val channelIcon = ContextCompat.getDrawable(App.instance, R.drawable.chats_list_channel_icon)!!.also {
        it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
    }
    private val groupIcon = ContextCompat.getDrawable(App.instance, R.drawable.chats_list_group_icon)!!.also {
        it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
    }
    private var resetScrollAfterSearchQueryChange = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        // Every row uses the same layout. viewType is ignored.
        val itemView = LayoutInflater.from(context).inflate(R.layout.view_chat_list_item, parent, false)
        return ChatViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return chatList.size
    }

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        holder.bind(chatList[position])
    }

    override fun onViewAttachedToWindow(holder: ChatViewHolder) {
        holder.attach()
    }

    override fun onViewDetachedFromWindow(holder: ChatViewHolder) {
        holder.detach()
    }

    /**
     * Listeners are registered only while attached, so storage events cannot reach a detached
     * adapter. The closing onChatsChanged call loads the first list.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        vcards.addListener(vcardsListener)
        statuses.addListener(statusListener)
        chats.addListener(chatsListener)
        contactResolver.addListener(contactResolverListener)
        settings.notifier.addListener(settingsListener)
        // Must come after chats.addListener so that chat events arriving during the load are not
        // missed.
        chatsListener.onChatsChanged()
    }

    /**
     * Removes every listener added in onAttachedToRecyclerView. Any delayed sort already posted to
     * handler is not cancelled here.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        settings.notifier.removeListener(settingsListener)
        this.recyclerView = null
        contactResolver.removeListener(contactResolverListener)
        chats.removeListener(chatsListener)
        statuses.removeListener(statusListener)
        vcards.removeListener(vcardsListener)
    }

    override fun onSearchClose() {
        searchQuery = null
        update()
    }

    /**
     * Repeating the same query is ignored. A new query scrolls back to the top once its results
     * arrive.
     */
    override fun onSearchQueryChange(query: String) {
        if (searchQuery == query) {
            return
        }
        searchQuery = query
        resetScrollAfterSearchQueryChange = true
        update()
    }

    /**
     * A null filter allows every chat, and an empty set allows none. Setting it rebuilds the list
     * from storage.
     */
    var chatFilter: Set<String>?
        get() = includedChats
        set(included) {
        includedChats = included
        chatsListener.onChatsChanged()
    }

    /**
     * The row count the RecyclerView was last told about. reloadAdapter compares it with the new
     * count to choose its notifications.
     */
    private var currentItemsCount = 0

    /**
     * A blank or null query shows the full list synchronously. Any other query is filtered in the
     * background, and chatList is replaced later.
     */
    internal fun update() {
        assertMainThread()
        val searchQuery = searchQuery
        if (searchQuery.isNullOrBlank()) {
            chatList = actualChatList.toList()
            reloadAdapter()
        } else {
            updateWithSearch(searchQuery)
        }
    }

    private fun updateWithSearch(searchQuery: String) {
        val items = actualChatList.toList()
        async(queue) {
            // The query is split into tokens, and a row must contain every one of them, ignoring
            // case. If splitting leaves no non-empty token, the whole query is used as one
            // pattern.
            val patterns = searchQuery.splitSearchTokens().mapNotNull { it.takeIfNotEmpty() }.ifEmpty {
                listOf(searchQuery)
            }
            val showFirstNameThenLastName = settings.showFirstNameThenLastName
            val filtered = items.filter {
                it.displayName.toString(showFirstNameThenLastName).containsAll(patterns, true)
            }.toMutableList().also {
                // Results are sorted with the same name-then-id order as the full list.
                doSort(it)
            }

            uiThread {
                // Stale results are dropped. If "an" finishes after the query has become "ann",
                // its list is discarded, and only the "ann" search updates the rows.
                if (this@ChatListChooseAdapter.searchQuery != searchQuery) return@uiThread
                chatList = filtered
                reloadAdapter()
                if (resetScrollAfterSearchQueryChange) {
                    resetScrollAfterSearchQueryChange = false
                    recyclerView?.scrollToPosition(0)
                }
            }
        }
    }

    /**
     * The listener is told the new count before any notification.
     */
    private fun reloadAdapter() {
        listener.onListItemsCountChanged(itemCount)
        val newItemsCount = itemCount
        val diff = newItemsCount - currentItemsCount
        if (currentItemsCount > 0 && newItemsCount > 0) {
            // Rows present in both old and new lists are marked changed. Going from 5 to 3 rows
            // changes 0..2 and then removes 2 rows starting at 3. Going from 2 to 6 changes 0..1
            // and inserts 4 rows at 2.
            notifyItemRangeChanged(0, currentItemsCount.coerceAtMost(newItemsCount))
        }
        if (diff > 0) {
            notifyItemRangeInserted(currentItemsCount, diff)
        } else {
            notifyItemRangeRemoved(newItemsCount, -diff)
        }
        currentItemsCount = newItemsCount
        // The saved scroll position is applied only once, after the first reload that has a
        // RecyclerView. It is posted so that it runs after the notified layout pass.
        recyclerView?.also { rcv ->
            savedScrollPosition?.also { scrollPosition ->
                rcv.post {
                    rcv.scrollToPosition(scrollPosition)
                }
                savedScrollPosition = null
            }
        }
        listener.onListContentChanged(this)
    }

    internal fun toViewModel(chat: Chat): ChatListItemViewModel {
        // The name and avatar are resolved from the vcards and the contact book, so the view
        // models hold already-resolved values.
        val (displayName, avatar) = chat.nameWithAvatar(context, vcards, contactResolver)
        return ChatListItemViewModel(
            chat.chatId,
            null,
            chat.type,
            displayName,
            avatar,
            null,
            null,
            null,
            0,
            false,
            chat.created,
            chat.mutes,
            chat.pinned == true
        )
    }

    internal fun canContainChat(chat: ChatListItemViewModel): Boolean {
        val included = includedChats
        if (included != null && !included.contains(chat.chatId)) {
            return false
        }
        return true
    }

    /**
     * Rows are ordered by display name using the first-name sort setting. Ties are broken by
     * chatId, so two chats both named "Team" always keep the same relative order.
     */
    private fun doSort(list: MutableList<ChatListItemViewModel>) {
        val sortByFirstName = settings.sortByFirstName
        list.sortWith { a, b ->
            val result = a.displayName.compareTo(b.displayName, sortByFirstName)
            if (result != 0) result
            else a.chatId.compareTo(b.chatId)
        }
    }

    /**
     * With delayed set to true, this only reschedules a non-delayed call 1000 ms later. Otherwise
     * it drops any pending delayed call and sorts a copy of actualChatList through listUpdate
     * before calling update.
     */
    internal fun sortAndUpdate(delayed: Boolean) {
        Log.d(TAG, "#sortAndUpdate $delayed")
        handler.removeCallbacks(delayedUpdate)
        if (delayed) {
            handler.postDelayed(delayedUpdate, SORTING_DELAY)
            return
        }
        assertMainThread()
        val list = mutableListOf<ChatListItemViewModel>()
        listUpdate.addAsyncTask({
            list.addAll(actualChatList)
        }, {
            doSort(list)
        }, {
            actualChatList = list
            update()
        })
    }

    override fun onSearchOpen() {}

    // Reports the call and breaks in debug builds when not running on the main thread
    private fun assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.wtf("assert", "invalid thread for chat list action\n$currentStackTrace")
            breakInDebug()
        }
    }

    /**
     * Holds one row. The avatar is bound while the row is bound and attached, and released on
     * rebind or detach.
     */
    inner class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var item: ChatListItemViewModel? = null

        private val avatar = itemView.findViewById<MaterialAvatarView>(R.id.avatar)
        /**
         * The handle returned by avatars.bindAvatarToView, or -1 when no avatar is bound.
         */
        private var avatarBinding: Long = -1
        private val name: TextView = itemView.findViewById(R.id.name)
        private val lastText: TextView = itemView.findViewById(R.id.last_text)

        init {
            itemView.setOnClickListener { view ->
                item?.also {
                    listener.onListItemClick(it, view)
                }
            }
            itemView.setOnLongClickListener { view ->
                item?.let {
                    listener.onListItemLongClick(it, view)
                } ?: false
            }
        }

        fun bind(item: ChatListItemViewModel?) {
            // The previous avatar is released first, so a recycled row never keeps another chat's
            // binding.
            unbindAvatar()
            if (item == null) {
                return
            }
            this.item = item
            val selected = selectedChats?.contains(item.chatId) == true
            bindAvatar()
            val isChannel = item.type == ChatType.OPEN_CHANNEL || item.type == ChatType.CLOSED_CHANNEL
            // Muted chats get a MuteSpan title. The channel icon's width is passed for channels
            // and group chats, and 0 for other types.
            var title: CharSequence = if (item.mutes.hasMutes) {
                MuteSpan.build(context, item.displayName.toString(), true, channelIcon.intrinsicWidth.takeIf { isChannel || item.type == ChatType.GROUP_CHAT }
                    ?: 0)
            } else {
                item.displayName.toString()
            }
            if (isChannel) {
                // The type icon is inserted at index 0, ahead of any text built by MuteSpan.
                title = title.toSpannableStringBuilder().insertImageSpan(0, VerticalImageSpan(channelIcon))
            } else if (item.type == ChatType.GROUP_CHAT) {
                title = title.toSpannableStringBuilder().insertImageSpan(0, VerticalImageSpan(groupIcon))
            }
            // The accent colour covers the whole title, including the icon span.
            if (selected) {
                val color = ContextCompat.getColor(context, R.color.colorTextAccent)
                title = title.toSpannableStringBuilder().also {
                    it.setSpan(TextColorSpan(color), 0, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            name.text = title
            // The subtitle is the presence status for private chats and a fixed type label for
            // every other chat type.
            lastText.text = when (item.type) {
                ChatType.PRIVATE_CHAT -> statuses.get(item.chatId).toLocalizedString()
                ChatType.VKS_THREAD -> itemView.resources.getString(R.string.chat_type_vks_thread)
                ChatType.THREAD -> itemView.resources.getString(R.string.chat_type_thread)
                ChatType.GROUP_CHAT -> itemView.resources.getString(R.string.chat_type_groups)
                ChatType.EXTERNAL_CHAT -> itemView.resources.getString(R.string.chat_type_external)
                ChatType.WEB_CHAT -> itemView.resources.getString(R.string.chat_type_webchat)
                ChatType.OPEN_CHANNEL,
                ChatType.CLOSED_CHANNEL -> itemView.resources.getString(R.string.chat_type_channel)
                ChatType.SUPPORT_TICKET -> itemView.resources.getString(R.string.support_tickets_mango_talker)
            }

        }

        fun attach() {
            // Binding is skipped if bind already bound an avatar, because bindAvatar returns early
            // when avatarBinding is not -1.
            bindAvatar()
        }

        fun detach() {
            unbindAvatar()
        }

        private fun bindAvatar() {
            if (avatarBinding != -1L) return
            val avatar = avatar ?: return
            val item = item ?: return
            // A private chat whose contact has no roster entry gets the DELETED avatar type and no
            // status badge. Other types use their own avatar type.
            val showStatus = item.type == ChatType.PRIVATE_CHAT && rosterStorage[item.chatId] != null
            val type = if (item.type == ChatType.PRIVATE_CHAT && !showStatus) {
                AvatarType.DELETED
            } else {
                item.type.asAvatarType
            }
            avatarBinding = avatars.bindAvatarToView(
                item.chatId,
                type,
                AvatarSize.CHAT_LIST,
                avatar,
                item.avatar,
                item.displayName,
            )
            avatar.statusImage = if (showStatus) statuses.get(item.chatId).toDrawable() else null
        }

        private fun unbindAvatar() {
            val avatar = avatar ?: return
            if (avatarBinding != -1L) {
                avatars.unbindAvatar(avatarBinding)
                avatarBinding = -1
            }
            // The image is cleared even when nothing was bound, so a detached or rebound row shows
            // no stale picture.
            avatar.setImageDrawable(null)
        }

    }

    /**
     * Receives item clicks and is told after every reload about the row count and the new content.
     */
    interface Listener {

        fun onListItemClick(item: ChatListItemViewModel, view: View?)

        fun onListItemLongClick(item: ChatListItemViewModel, view: View?): Boolean

        fun onListItemsCountChanged(itemsCount: Int)

        fun onListContentChanged(adapter: ChatListChooseAdapter)

    }

}
