/*
 * Parses server history pages and routes them to the listener registered for the request endpoint
 * that produced them. processHistory sorts chat and webchat items into per-chat lists of added and
 * deleted messages and calls the listener for each chat. It also records the newest and oldest sid
 * per chat, which drive delivery marks and the call to handleNextAction when the page is partial.
 * processCalls does a flatter pass for call events. historySyncListener is a ready-made listener
 * that writes these updates into the chat storages, local history or the calls repository, which
 * are all resolved lazily through Injekt.
 */
package ellevio.api.history

import ellevio.api.Responses
import ellevio.http.QueueEndpoint
import ellevio.messenger.CallMessage
import ellevio.messenger.CallsRepository
import ellevio.messenger.ChatStorage
import ellevio.messenger.Chat
import ellevio.messenger.DeleteByTypeMessage
import ellevio.messenger.DeletedMessage
import ellevio.messenger.DeletionMessage
import ellevio.messenger.HistoryStore
import ellevio.messenger.ListenerOnRequest
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.RemoteHistoryListener
import ellevio.messenger.ServerHistoryDelegate
import ellevio.messenger.UpdateMessage
import ellevio.messenger.VideoSessionMessage
import ellevio.messenger.WebchatStorage
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Общая часть логики приема/запроса истории сообщений. Продолжение
 * запроса при частичном ответе сервера берется на себя классами-наследниками.
 *
 * *История сообщений* - перечень сообщений, полученных с сервера:
 * - *чаты* - сообщения в чатах и вебчатах ([HistoryStore.CHAT], [HistoryStore.WEBCHAT]);
 * - *звонки* - события в звонках ([HistoryStore.CALLS]).
 */
sealed class HistoryOnRequest<T : RemoteHistoryListener> protected constructor(
    protected val delegate: ServerHistoryDelegate
) : ListenerOnRequest<T> {

    protected val TAG = javaClass.simpleName

    @Volatile
    protected var listeners: Map<QueueEndpoint, T> = LinkedHashMap()

    /**
     * Resolved from Injekt on first access, not at construction.
     */
    protected val chatStorage: ChatStorage by lazy { Injekt.get<ChatStorage>() }
    protected val webchatStorage: WebchatStorage by lazy { Injekt.get<WebchatStorage>() }
    private val localHistory: LocalHistoryStorage by lazy { Injekt.get<LocalHistoryStorage>() }
    protected val callsRepository : CallsRepository.SyncHandler by lazy { Injekt.get<CallsRepository.SyncHandler>() }

    protected fun addListener(action: QueueEndpoint, callbackListener: T) {
        synchronized(this) {
            // Adding a pair whose key is already present replaces the old entry, so each endpoint
            // has at most one listener.
            listeners = listeners + (action to callbackListener)
        }
    }

    protected fun getListener(action: QueueEndpoint): T? = listeners[action]

    override fun releaseListener(callbackListener: T) {
        synchronized(this) {
            // One listener may be registered under several endpoints, so every entry pointing to
            // it is dropped.
            listeners = listeners.filterValues { it != callbackListener }
        }
    }

    override fun removeAction(action: QueueEndpoint) {
        synchronized(this) {
            listeners = listeners.filterKeys { it != action }
        }
    }

    override fun hasListener(callbackListener: T): Boolean {
        synchronized(listeners) {
            return listeners.values.contains(callbackListener)
        }
    }

    fun eraseAll() {
        synchronized(this) {
            listeners = LinkedHashMap()
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    protected fun processHistory(action: HistoryApi.MessageHistory, response: Responses.History) : ProcessHistoryResult? {
        val listener: T? = getListener(action)
        if (listener == null) {
            return null
        }
        val store = if (action.isWebchat) HistoryStore.WEBCHAT else HistoryStore.CHAT
        val isWebChatBefore = action is HistoryApi.MessageHistory.WebChatBefore
        val isSyncResponse = isWebChatBefore || action is HistoryApi.MessageHistory.AllUnread || action is HistoryApi.MessageHistory.Sync
        // A WebChatBefore response has its partial flag inferred: a page exactly as long as the
        // limit may have more behind it. With limit 50, 50 items means partial and 37 does not. A
        // null history counts as 0, because the elvis binds tighter than ==.
        val isPartial = when {
            isWebChatBefore -> response.history?.size ?: 0 == (action as HistoryApi.MessageHistory.WebChatBefore).limit
            else -> response.isPartial
        }
        Log.d(TAG, "#processHistory #${action.javaClass.simpleName}: $store items.count = ${response.history?.size}, isPartial = $isPartial")
        // This runs before the items are read. For a ChatSync answered with latest == 1, a
        // deletion for the chat from sid 0 to action.fromSid goes straight to the delegate.
        if ((action is HistoryApi.MessageHistory.ChatSync) && action.chat != null && response.latest == 1) {
            delegate.processDeletion(DeletedMessage(action.chat, null, null, 0L, action.fromSid), store)
        }
        val chatsData = LinkedHashMap<String, ChatHistoryData>()
        val chatsNewestSids = LinkedHashMap<String, Long>()
        val chatsOldestSids = LinkedHashMap<String, Long>()
        val collectOldest = action is HistoryApi.MessageHistory.AllUnread
                || action is HistoryApi.MessageHistory.LatestMessages
                || action is HistoryApi.MessageHistory.UnreadPerChat
                || isWebChatBefore
        // The requested chat is seeded so that it gets notifyUpdate even when the response holds
        // nothing for it. Before-message requests are not seeded, so an empty page for them
        // reaches notifyNoMoreItems below.
        if (action.chat != null && action !is HistoryApi.MessageHistory.BeforeMessage) {
            chatsData[action.chat] = ChatHistoryData()
        }
        // itemsCount is used only in log messages.
        var itemsCount = 0
        // onEnsureChatExists fires once per run of consecutive messages from one chat, not once
        // per chat. For a page ordered A, B, A it fires three times.
        var lastChatId: String? = null
        response.history?.forEach {
            var sid = 0L
            try {
                val message: Message = it.toMessage()
                // A null sid becomes 0. Such an item is never added and is kept out of sid
                // tracking.
                sid = message.sid ?: 0

                // Для удалений и для вебчата наличие чата не обеспечивается
                val ensureChatExists = lastChatId != message.chatId &&
                        message !is DeletionMessage &&
                        message !is DeleteByTypeMessage && !action.isWebchat
                // An entry is created for every parsed item's chat, including deletions and the
                // "all" pseudo-chat, so each of these chats gets its own notifyUpdate.
                val currentData: ChatHistoryData = chatsData[message.chatId] ?: ChatHistoryData().also {
                    chatsData[message.chatId] = it
                }
                if (ensureChatExists) {
                    lastChatId = message.chatId
                    delegate.onEnsureChatExists(message.chatId)
                }
                when (message) {
                    is DeletionMessage -> {
                        try {
                            // Each listed sid becomes a range of one sid. A failure stops the rest
                            // of this list, but deletedRange below is still read.
                            message.data.deleted?.forEach { messageSid ->
                                currentData.deleted.add(DeletedMessage(it.account, null, null, messageSid.toLong(), messageSid.toLong()))
                            }
                        } catch (e: Throwable) {
                            Log.e(TAG, "exception on 'deleted' item #$itemsCount: ${e.message}", e)
                        }
                        message.data.deletedRange?.let { range ->
                            try {
                                currentData.deleted.add(DeletedMessage(it.account, null, null, range.from.toLong(), range.to.toLong()))
                            } catch (e: Throwable) {
                                Log.e(TAG, "exception on 'deleted-range' item #$itemsCount: ${e.message}", e)
                            }
                        }
                    }
                    is DeleteByTypeMessage -> {
                        message.data.let { data ->
                            val kind = MsgKind.byOrdinal(data.type)
                            if (kind != MsgKind.UNKNOWN) {
                                // Covers sids 0 up to beforeSid - 1 for one kind, so beforeSid 100
                                // gives 0..99. Unknown kinds are dropped.
                                currentData.deleted.add(DeletedMessage(it.account, null, kind, 0L, data.beforeSid - 1))
                            }
                        }
                    }
                    else -> if (sid > 0) {
                        currentData.added.add(message)
                    }
                }
            } catch (e: Throwable) {
                // A failing item is logged and skipped. If toMessage threw, sid is still 0, so the
                // item is left out of sid tracking below.
                Log.e(TAG, "exception on 'message' item #$itemsCount: ${e.message}", e)
            }
            // Самый новый и самый старый sid по каждому чату
            if (sid != 0L && it.account != "all") {
                // getOrPut seeds each chat with its first sid. For sids 40, 55, 48 the newest ends
                // at 55 and the oldest at 40.
                if (chatsNewestSids.getOrPut(it.account) { sid } < sid) {
                    chatsNewestSids[it.account] = sid
                }
                // Oldest sids are kept only for AllUnread, LatestMessages, UnreadPerChat and WebChatBefore.
                if (collectOldest) {
                    if (chatsOldestSids.getOrPut(it.account) { sid } > sid) {
                        chatsOldestSids[it.account] = sid
                    }
                }
            }
            itemsCount++
        }
        var addedCount = 0
        if (chatsData.isNotEmpty()) {
            // The seeded chat is notified even with empty lists. addedCount sums the added
            // messages of every chat except "all" for handleNextAction.
            chatsData.forEach { (chatId, chatData) ->
                if (chatId != "all") {
                    listener.notifyUpdate(store, action.requestId, chatId, chatData.added, chatData.deleted)
                    addedCount += chatData.added.size
                }
            }
            // Data in "all" is expected only from a Sync with no added messages, and anything else
            // raises the assertion log. For a Sync, unread marks for "all" are invalidated and its
            // deletions go straight to the delegate, bypassing the listener.
            chatsData["all"]?.let { allData ->
                val isSync = action is HistoryApi.MessageHistory.Sync
                if (!(isSync && allData.added.size == 0)) {
                    Log.wtf("assert", "Получено необрабатываемое сообщение в беседе all\n${getCurrentStackTrace()}")
                    breakInDebug()
                }
                if (isSync) {
                    when (store) {
                        HistoryStore.CHAT -> chatStorage.invalidateUnread("all")
                        HistoryStore.WEBCHAT -> webchatStorage.invalidateUnread("all")
                        else -> {}
                    }
                    allData.deleted.forEach {
                        delegate.processDeletion(it, store)
                    }
                }
            }
        } else {
            // This branch runs only when no chat was seeded and no item parsed. A before-sid
            // request then tells the listener that no messages exist before that sid.
            val beforeSid: Long? = when {
                action is HistoryApi.MessageHistory.BeforeMessage -> action.beforeSid
                isWebChatBefore -> (action as HistoryApi.MessageHistory.WebChatBefore).beforeSid
                else -> null
            }
            beforeSid?.let {
                listener.notifyNoMoreItems(store, action.requestId, action.chat, it)
            }
        }
        // Delivery is marked only for sync-type requests, using the newest sid per chat.
        if (isSyncResponse && chatsNewestSids.isNotEmpty()) {
            delegate.markDelivered(chatsNewestSids, store)
        }
        // Continuation needs a partial page, a request that is not BeforeMessage, and at least one
        // tracked sid. It returns null, so a caller cannot tell this case from a missing listener.
        return if (action !is HistoryApi.MessageHistory.BeforeMessage && isPartial && chatsNewestSids.isNotEmpty()) {
            handleNextAction(action, chatsNewestSids, chatsOldestSids, addedCount)
            null
        } else {
            ProcessHistoryResult(
                newestSid = chatsNewestSids.values.maxOrNull(),
                unread = response.unreadChatsMarks
            )
        }
    }

    /**
     * Returns the highest sid in the page, or 0 when there is no listener or no sid. The partial
     * flag is only logged, and no continuation is started here.
     */
    protected fun processCalls(action: HistoryApi.CallsHistory, response: Responses.History): Long {
        val listener: T? = getListener(action)
        if (listener == null) {
            return 0L
        }
        Log.d(TAG, "#processCalls #${action.javaClass.simpleName}: items.count = ${response.history?.size}, isPartial = ${response.isPartial}")
        val added = ArrayList<Message>()
        val deleted = ArrayList<DeletedMessage>()
        var itemsCount = 0
        var newestSid = 0L
        response.history?.forEach {
            try {
                val message: Message = it.toMessage()
                val sid = message.sid ?: 0
                // The newest sid counts every parsed item, deletion records included, while only
                // sid > 0 update, video session and call messages are added.
                if (newestSid < sid) {
                    newestSid = sid
                }
                when (message) {
                    is DeletionMessage -> {
                        val data = message.data
                        data.deleted?.forEach { messageSid ->
                            deleted.add(DeletedMessage(it.account, null, null, messageSid.toLong(), messageSid.toLong()))
                        }
                        data.deletedRange?.let { range ->
                            deleted.add(DeletedMessage(it.account, null, null, range.from.toLong(), range.to.toLong()))
                        }
                    }
                    is UpdateMessage,
                    is VideoSessionMessage,
                    is CallMessage -> {
                        if (sid > 0) {
                            added.add(message)
                        }
                    }
                    else -> {}
                }
            } catch (e: Throwable) {
                Log.e(TAG, "exception on 'message' item #$itemsCount: ${e.message}", e)
            }
            itemsCount++
        }
        // The listener is called once per page with a null chat, even when both lists are empty.
        listener.notifyUpdate(HistoryStore.CALLS, action.requestId, null, added, deleted)
        return newestSid
    }

    /**
     * Каким образом обработать ситуацию, когда сервер вернул ответ,
     * в котором *поле 'partial' = true*.
     */
    abstract fun handleNextAction(
        action: HistoryApi.MessageHistory,
        newestPerChat: Map<String, Long>,
        oldestPerChat: Map<String, Long>,
        itemsCount: Int,
    )

    /**
     * Holds the added messages and deletion ranges gathered for one chat while a page is parsed.
     */
    private class ChatHistoryData(
        val added: MutableList<Message> = ArrayList(),
        val deleted: MutableList<DeletedMessage> = ArrayList()
    )

    /**
     * unread is passed through unchanged from the response's unreadChatsMarks.
     */
    class ProcessHistoryResult(
        val newestSid: Long?,
        val unread: Map<String, Long>?,
    )

    /**
     * The chatId must be null for CALLS and non-null for chat stores. A mismatch is only logged,
     * but the chat branches then return early on a null chatId.
     */
    protected val historySyncListener : RemoteHistoryListener = object : RemoteHistoryListener {
        override fun notifyUpdate(
            store: HistoryStore, requestId: Int?,
            chatId: String?,
            added: List<Message>?, deleted: List<DeletedMessage>?
        ) {
            if (!(store == HistoryStore.CALLS && chatId == null || store != HistoryStore.CALLS && chatId != null)) {
                Log.wtf("check", "invalid param chatId = $chatId\n${getCurrentStackTrace()}")
            }
            when (store) {
                HistoryStore.CHAT -> {
                    if (chatId == null) return
                    val chat: Chat? = chatStorage.get(chatId)
                    // The stored chat's last-read sid, or 0 if the chat is not in storage, is
                    // passed to localHistory.update.
                    val chatLastMyRead: Long = chat?.lastMyRead ?: 0L
                    // Unread state is invalidated before local history is written.
                    chatStorage.invalidateUnread(chatId)
                    localHistory.update(chatId, added, deleted, null, chatLastMyRead)
                }
                HistoryStore.WEBCHAT -> {
                    if (chatId == null) return
                    val chat: Chat? = webchatStorage.get(chatId)
                    val chatLastMyRead: Long = chat?.lastMyRead ?: 0L
                    webchatStorage.invalidateUnread(chatId)
                    localHistory.update(chatId, added, deleted, null, chatLastMyRead)
                }
                HistoryStore.CALLS -> {
                    callsRepository.handleSync(added, deleted)
                }
            }
        }

        override fun notifyNoMoreItems(
            store: HistoryStore, requestId: Int?,
            chatId: String?, firstMessageSid: Long
        ) {
            if (!(store == HistoryStore.CALLS && chatId == null || store != HistoryStore.CALLS && chatId != null)) {
                Log.wtf("check", "invalid param chatId = $chatId\n${getCurrentStackTrace()}")
            }
            when (store) {
                HistoryStore.CHAT, HistoryStore.WEBCHAT -> {
                    if (chatId == null) return
                    // Records firstMessageSid as the point before which the chat has no messages.
                    localHistory.updateNoMessages(chatId, null, firstMessageSid)
                }
                // For calls, null lists are passed to handleSync as the no-more-items signal.
                HistoryStore.CALLS -> callsRepository.handleSync(null, null)
            }
        }
    }
}
