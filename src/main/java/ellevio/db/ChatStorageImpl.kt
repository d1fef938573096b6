package ellevio.db

import android.content.Context
import java.util.concurrent.CountDownLatch
import ellevio.api.JsonChat
import ellevio.api.JsonChatFolder
import ellevio.api.JsonDraft
import ellevio.classes.AsyncTaskLifecycle
import ellevio.config.SharedPreferenceNames
import ellevio.messenger.ChannelType
import ellevio.messenger.Chat
import ellevio.messenger.ChatFolder
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.ChatViewState
import ellevio.messenger.DeletedMessage
import ellevio.messenger.HistoryStorage
import ellevio.messenger.HistoryStore
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.MuteOptions
import ellevio.messenger.StatusStorage
import ellevio.messenger.HistoryStorage.SourceType
import ellevio.messenger.VcardStorage
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.postDebounced
import ellevio.utils.uiHandler
import ellevio.utils.uiThread
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Chats on the device's SQLite: the list is loaded once into memory, every change is written back
 * on the database queue and told to listeners on the UI thread. Unread counts come from the
 * history storage and are kept with each chat's runtime info.
 */
open class ChatStorageImpl(
    private val ctx: Context,
    private val vcardStorage: VcardStorage,
    private val historyStorage: HistoryStorage,
    private val localHistory: LocalHistoryStorage,
    databaseName: String = "chats.db"
) : ChatStorage, HistoryStorage.Listener {

    companion object {
        private val TAG = ChatStorageImpl::class.java.simpleName
    }

    internal val notifier = ChatStorageNotifier()

    open val writeChatsTask: AsyncTaskLifecycle<String> = AsyncTaskLifecycle(AsyncTaskLifecycle.TaskNames.WriteChats)
    open val updateUnreadTask: AsyncTaskLifecycle<String> = AsyncTaskLifecycle(AsyncTaskLifecycle.TaskNames.UnreadChats)
    open val checkSyncTask: AsyncTaskLifecycle<String> = AsyncTaskLifecycle(AsyncTaskLifecycle.TaskNames.CheckChats)

    open val store = HistoryStore.CHAT

    /**
     * Unread notifications are gathered for this long and told once.
     */
    val UNREAD_DELAY = 300L
    val notifyUnreadTask = Runnable { notifier.notifyUnreadUpdated() }
    // The chats list rebuilds on onChatsChanged only: a chat's new last message or unread count is
    // told to it that way too, gathered like unread.
    private val notifyChatsTask = Runnable { notifier.notifyChatsChanged() }

    private val db = ChatDatabase(ctx, databaseName)
    private val foldersDb = ChatFoldersDatabase(ctx, "$databaseName.folders")
    private val prefs = SharedPreferenceNames.Runtime.asSharedPreferences(ctx)
    private val initializedKey = "$databaseName.initialized"

    internal var initSync: CountDownLatch? = CountDownLatch(1)

    protected val cache: MutableMap<String, Chat> = java.util.Collections.synchronizedMap(LinkedHashMap())
    private val unread = java.util.concurrent.ConcurrentHashMap<String, HistoryStorage.UnreadInfo>()
    private val showPinned = java.util.concurrent.ConcurrentHashMap<String, Boolean>()
    private val viewStates = HashMap<String, ChatViewState?>()
    private val typing = HashMap<String, MutableMap<String, Runnable>>()
    private var folders: List<ChatFolder> = emptyList()
    private var activeChat = ""
    private var dbBroken = false
    private var dataSyncBroken = false

    init {
        async(db.queue) {
            val loaded = db.useDatabase { sql ->
                val chats = db.retrieveAll(sql)
                val runtime = db.retrieveAllRuntimeInfo(sql)
                val pinned = db.retrieveAllShowPinnedMessages(sql)
                Triple(chats, runtime, pinned)
            }
            if (loaded == null) {
                dbBroken = true
            } else {
                loaded.first.forEach { (chatId, chat) -> cache[chatId] = chat }
                loaded.second.forEach { unread[it.chatId] = HistoryStorage.UnreadInfo(it.unreadCount, it.lastMention) }
                showPinned.putAll(loaded.third)
            }
            folders = foldersDb.readAll()
            initSync?.countDown()
            uiThread(ChatStorageSyncDone(this@ChatStorageImpl))
        }
        historyStorage.addListener(this)
    }

    protected fun waitForInit() {
        initSync?.await()
    }

    // Writes on the database queue; the task is tracked so a write cut short shows as failed.
    // The session reads as online only once writes are over, so the last one tells the status
    // listeners, who show that state.
    private fun write(chatId: String, block: android.database.sqlite.SQLiteDatabase.() -> Unit) {
        writeChatsTask.addTask(chatId)
        async(db.queue) {
            db.use(true) { block() }
            if (writeChatsTask.removeTask(chatId)) uiHandler.post { Injekt.get<StatusStorage>().notifyUserStatusChange() }
        }
    }

    // Applies a change to a stored chat and tells listeners; an unknown chat is left alone.
    private fun change(chatId: String, transform: (Chat) -> Chat?): Chat? {
        waitForInit()
        val old = cache[chatId] ?: return null
        val new = transform(old) ?: return null
        cache[chatId] = new
        write(chatId) { db.updateChat(this, new) }
        uiHandler.post { notifier.notifyChatUpdated(old, new) }
        return new
    }

    override fun addListener(listener: ChatStorage.Listener) = notifier.addListener(listener)

    override fun removeListener(listener: ChatStorage.Listener) = notifier.removeListener(listener)

    override fun cached(): Map<String, Chat> = synchronized(cache) { cache.toMap() }

    override fun items(): Map<String, Chat> {
        waitForInit()
        return cached()
    }

    override fun addOrSet(chat: Chat, localId: String?) {
        waitForInit()
        val old = cache.put(chat.chatId, chat)
        write(chat.chatId) { db.updateChat(this, chat) }
        uiHandler.post {
            if (old == null) notifier.notifyChatAdded(chat, localId) else notifier.notifyChatUpdated(old, chat)
        }
    }

    override fun setItems(items: Array<JsonChat>) {
        waitForInit()
        val chats = items.map { it.toChat() }
        synchronized(cache) {
            cache.clear()
            chats.forEach { cache[it.chatId] = it }
        }
        write("") {
            db.cleanup(this)
            chats.forEach { db.updateChat(this, it) }
        }
        uiHandler.post { notifier.notifyChatsChanged() }
    }

    override fun remove(chatId: String, reason: Int) {
        waitForInit()
        val chat = cache.remove(chatId) ?: return
        unread.remove(chatId)
        write(chatId) {
            db.deleteChat(this, chatId)
            db.deleteRuntimeInfo(this, chatId)
            db.deleteShowPinnedMessages(this, chatId)
        }
        uiHandler.post { notifier.notifyChatRemoved(chat, reason) }
    }

    override fun resetAndClear() {
        waitForInit()
        cache.clear()
        unread.clear()
        showPinned.clear()
        folders = emptyList()
        write("") { db.cleanup(this) }
        foldersDb.writeAll(emptyList())
        uiHandler.post { notifier.notifyChatsChanged() }
    }

    fun eraseAll() = resetAndClear()

    override fun notifyChatActionFailed(localId: String, error: Throwable) = notifier.notifyChatActionFailed(localId, error)

    override fun isDbBroken(): Boolean = dbBroken

    override fun isUpdating(): Boolean = writeChatsTask.state == AsyncTaskLifecycle.AsyncTaskState.RUNNING

    override fun isUnreadBroken(): Boolean = updateUnreadTask.state == AsyncTaskLifecycle.AsyncTaskState.FAILED

    override fun isDataSyncBroken(): Boolean = dataSyncBroken || checkSyncTask.state == AsyncTaskLifecycle.AsyncTaskState.FAILED

    override fun setDataSyncBroken(broken: Boolean, brokenChats: Map<String, String>) {
        Log.w(TAG, "#setDataSyncBroken $broken: $brokenChats")
        dataSyncBroken = broken
    }

    /**
     * Compares the server's unread chats with the local history; chats that disagree mark the
     * data sync as broken.
     */
    override fun checkDataSync(maxSid: Long, serverUnreadChats: Map<String, Long>) {
        checkSyncTask.addTask(store.name)
        localHistory.getUnreadChats(maxSid, serverUnreadChats) { results ->
            val broken = serverUnreadChats.keys.filter { (results[it] ?: 0) == 0 }
                .associateWith { "unread on server only" }
            setDataSyncBroken(broken.size > ChatStorage.MAX_BROKEN_CHATS, broken)
            checkSyncTask.removeTask(store.name)
        }
    }

    override fun getActiveChat(): String = activeChat

    override fun setActiveChat(activeChat: String) {
        this.activeChat = activeChat
    }

    override fun getInitialized(): Boolean = prefs.getBoolean(initializedKey, false)

    override fun setInitialized(initialized: Boolean) = prefs.edit().putBoolean(initializedKey, initialized).apply()

    override fun getShowPinnedMessages(chatId: String): Boolean = showPinned[chatId] ?: true

    override fun setShowPinnedMessages(chatId: String, show: Boolean) {
        showPinned[chatId] = show
        write(chatId) { db.updateShowPinnedMessages(this, chatId, show) }
    }

    override fun getChatViewState(chatId: String): ChatViewState? = viewStates[chatId]

    override fun setChatViewState(chatId: String, state: ChatViewState?) {
        viewStates[chatId] = state
    }

    override fun getUnreadInfo(chatId: String): HistoryStorage.UnreadInfo = unread[chatId] ?: HistoryStorage.UnreadInfo(0, null)

    override fun getUnreadCount(chatId: String): Int = unread[chatId]?.count ?: 0

    override fun getUnreadChatsCount(excludeChatId: String): Int {
        waitForInit()
        return cached().keys.count { it != excludeChatId && getUnreadCount(it) > 0 }
    }

    override fun updateUnread() {
        uiHandler.removeCallbacks(notifyUnreadTask)
        uiHandler.postDelayed(notifyUnreadTask, UNREAD_DELAY)
    }

    override fun invalidateUnread(chatId: String) {
        unread.remove(chatId)
        write(chatId) { db.deleteRuntimeInfo(this, chatId) }
        updateUnread()
    }

    // Typing: each member stops typing by itself after TYPING_DELAY unless told again.
    override fun startStopTyping(chatId: String, member: String, start: Boolean) {
        val members = typing.getOrPut(chatId) { LinkedHashMap() }
        members.remove(member)?.let { uiHandler.removeCallbacks(it) }
        if (start) {
            val stop = Runnable { startStopTyping(chatId, member, false) }
            members[member] = stop
            uiHandler.postDelayed(stop, ChatStorage.TYPING_DELAY)
        }
        cache[chatId]?.let { notifier.notifyChatTyping(it, members.keys.toList()) }
    }

    // Nobody typing is null, as the chat screen reads it.
    override fun typingMembers(chatId: String): List<String>? = typing[chatId]?.keys?.toList()?.ifEmpty { null }

    override fun update(chatId: String, topic: String, description: String, avatarUri: String, pinned: Boolean?, channelType: ChannelType, showPreviousHistory: Boolean?) {
        change(chatId) { chat ->
            chat.copy(
                topic = topic,
                description = description,
                avatarUri = avatarUri,
                pinned = pinned ?: chat.pinned,
                type = if (chat.isChannel) {
                    if (channelType == ChannelType.CLOSED) ChatType.CLOSED_CHANNEL else ChatType.OPEN_CHANNEL
                } else chat.type,
                showPreviousHistory = showPreviousHistory ?: chat.showPreviousHistory
            )
        }
    }

    override fun updateChatMarks(chatId: String, lastRemoteDelivered: Long, lastMyRead: Long, lastRemoteRead: Long) {
        change(chatId) { it.copy(lastRemoteDelivered = lastRemoteDelivered, lastMyRead = lastMyRead, lastRemoteRead = lastRemoteRead) }
    }

    override fun updateDraft(chatId: String, draft: JsonDraft) {
        change(chatId) { it.copy(draft = draft) }?.let { uiHandler.post { notifier.notifyDraftChanged(it) } }
    }

    override fun updateLink(chatId: String, link: String) {
        change(chatId) { it.copy(joinLink = link) }
    }

    override fun updateMemberPresence(chatId: String, member: String, notInChat: Boolean) {
        change(chatId) { chat ->
            chat.copy(members = chat.members?.map { if (it.account == member) it.copy(notInChat = notInChat) else it })
        }
    }

    override fun updateMute(chatId: String, mutes: MuteOptions) {
        change(chatId) { it.copy(mutes = mutes) }?.let { uiHandler.post { notifier.notifyChatMuteUpdated(it) } }
    }

    override fun updateMyRead(chatId: String, newLastMyRead: Long) {
        change(chatId) { it.takeIf { newLastMyRead > it.lastMyRead }?.copy(lastMyRead = newLastMyRead) }
            ?.let {
                // The history counts the chat's unread messages anew from the new read mark.
                localHistory.setLastMyRead(chatId, newLastMyRead)
                uiHandler.post { notifier.notifyChatMyReadUpdated(it) }
            }
    }

    override fun updatePinned(chatId: String, pinned: Boolean?) {
        change(chatId) { it.copy(pinned = pinned) }?.let { uiHandler.post { notifier.notifyChatPinnedUpdated(it) } }
    }

    override fun updatePresence(chatId: String, newPresence: ChatPresence) {
        change(chatId) { it.copy(presence = newPresence) }
    }

    override fun updateRemoteDelivered(chatId: String, newRemoteDelivered: Long) {
        change(chatId) { it.takeIf { newRemoteDelivered > it.lastRemoteDelivered }?.copy(lastRemoteDelivered = newRemoteDelivered) }
            ?.let { uiHandler.post { notifier.notifyChatRemoteDeliveredUpdated(it) } }
    }

    override fun updateRemoteRead(chatId: String, from: String, markRead: Long) {
        val before = cache[chatId]?.lastRemoteRead ?: return
        change(chatId) { chat ->
            chat.copy(
                lastRemoteRead = maxOf(chat.lastRemoteRead, markRead),
                members = chat.members?.map { if (it.account == from) it.copy(lastRead = maxOf(it.lastRead, markRead)) else it }
            )
        }?.let { chat ->
            uiHandler.post { notifier.notifyChatRemoteReadUpdated(chat, chat.members?.firstOrNull { it.account == from }, before, markRead) }
        }
    }

    // Folders: kept in the server's order in a file beside the database.
    override fun folders(): List<ChatFolder> = folders

    override fun folderById(folderId: String): ChatFolder? = folders.firstOrNull { it.folderId == folderId }

    override fun updateChatFolders(folder: JsonChatFolder?, removedFolderIds: Array<String>?, orderIds: Array<String>?) {
        var list = folders.toMutableList()
        folder?.toFolder()?.let { new ->
            val at = list.indexOfFirst { it.folderId == new.folderId }
            if (at >= 0) list[at] = new else list.add(new)
        }
        removedFolderIds?.let { ids -> list.removeAll { it.folderId in ids } }
        orderIds?.let { ids -> list = list.sortedBy { ids.indexOf(it.folderId).let { i -> if (i < 0) Int.MAX_VALUE else i } }.toMutableList() }
        folders = list
        async(db.queue) { foldersDb.writeAll(list) }
        notifier.notifyChatFoldersChanged()
    }

    // HistoryStorage.Listener: the last message and unread counts follow the history.
    override fun onHistoryLastMessageChanged(chatId: String, lastMessage: Message?) {
        waitForInit()
        val chat = cache[chatId] ?: return
        val updated = chat.copy(lastMessage = lastMessage)
        cache[chatId] = updated
        write(chatId) { db.updateLastMessage(this, chatId, lastMessage) }
        notifier.notifyChatLastMessageUpdated(updated)
        uiHandler.postDebounced(notifyChatsTask, UNREAD_DELAY)
    }

    override fun onHistoryUnreadChanged(chatId: String, info: HistoryStorage.UnreadInfo) {
        unread[chatId] = info
        updateUnreadTask.addTask(chatId)
        async(db.queue) {
            db.useDatabase { db.updateRuntimeInfo(it, chatId, info.count, info.lastMention) }
            uiThread(ChatStorageUnreadDelay(true, this@ChatStorageImpl, chatId))
        }
        notifier.notifyChatUnreadUpdated(chatId, info)
        uiHandler.postDebounced(notifyChatsTask, UNREAD_DELAY)
    }

    // A new message is counted in by the history from the chat's read mark.
    override fun onHistoryMessageAdded(message: Message, sourceType: SourceType) {
        cache[message.chatId]?.let { localHistory.setLastMyRead(it.chatId, it.lastMyRead) }
    }
    override fun onHistoryMessageUpdated(message: Message) {}
    override fun onHistoryMessageRemoved(chatId: String, sid: Long?, localId: String?, outgoing: Boolean?) {}
    override fun onHistoryMessagesRemoved(chatId: String?, kindFilter: MsgKind?, fromSid: Long, toSid: Long) {}
    override fun onHistoryMessagesLoaded(chatId: String, added: List<Message>?, removed: List<DeletedMessage>?, sourceType: SourceType, forListenerId: Int?) {}
}
