/*
 * Drives history synchronisation for a session's three stores (chat, webchat, calls). requestSync
 * picks an incremental or full request from the cursors and init flags in SessionState and puts it
 * on the HttpQueue. The response handlers then either enqueue a follow-up page or mark the store
 * DONE, advance its cursor, end its Sentry action and call delegate.onCheckSyncAllDone. For
 * message stores, fetchMissedUnread also requests the gap between each chat's lastMyRead and its
 * oldest local sid as UnreadPerChat ranges. Every request is paired with a listener through
 * addListener before it is enqueued, so getListener can find it when the response arrives.
 */
package ellevio.api.history

import ellevio.api.Responses
import ellevio.classes.TaskState
import ellevio.http.HttpQueue
import ellevio.http.QueueEndpoint
import ellevio.messenger.CallsRepository
import ellevio.messenger.Chat
import ellevio.messenger.ChatStorage
import ellevio.messenger.HistoryStore
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.RemoteHistoryListener
import ellevio.messenger.ServerHistoryDelegate
import ellevio.messenger.SessionHistory
import ellevio.messenger.SessionState
import ellevio.sentry.actions.SentryStartSession
import ellevio.singletons.Log
import ellevio.utils.currentStackTrace

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Holds a per-store sync state map and shares SessionState with other code, reading and writing
 * its sync cursors and init flags.
 */
class SessionHistoryImpl(
    delegate: ServerHistoryDelegate,
    private val sessionState: SessionState,
    private val queue: HttpQueue
) : HistoryOnRequest<RemoteHistoryListener>(delegate = delegate),
    SessionHistory {

    /**
     * Resolved from Injekt on first access, which happens only in handleCalls, not at
     * construction.
     */
    private val missedRepository: CallsRepository.MissedRepository by lazy {
        Injekt.get<CallsRepository.MissedRepository>()
    }

    /**
     * All three stores start PENDING, so updateSyncSid ignores cursors until a store's first sync
     * has completed.
     */
    private val syncStates: MutableMap<HistoryStore, TaskState> = mutableMapOf(
        HistoryStore.CHAT to TaskState.PENDING,
        HistoryStore.WEBCHAT to TaskState.PENDING,
        HistoryStore.CALLS to TaskState.PENDING
    )

    /**
     * Stores missing from the map read as PENDING, the same as a store that has not synced yet.
     */
    override fun getSyncState(store: HistoryStore): TaskState {
        val state = syncStates[store]
        return state ?: TaskState.PENDING
    }

    override fun setSyncState(
        store: HistoryStore,
        value: TaskState
    ) {
        Log.i(TAG, "syncStates[$store] = $value")
        syncStates[store] = value
    }

    /**
     * Marks the store RUNNING before choosing a request. An incremental Sync is used only when the
     * init flag is false and a cursor is saved. For example, initHistory false and
     * syncHistoryFromSid 500 gives Sync(false, 500), while a cursor of 0 gives AllUnread.
     */
    override fun requestSync(store: HistoryStore) {
        setSyncState(store, TaskState.RUNNING)
        val endpoint: QueueEndpoint = when (store) {
            HistoryStore.CHAT -> {
                if (!sessionState.initHistory && sessionState.syncHistoryFromSid != 0L) {
                    HistoryApi.MessageHistory.Sync(false, sessionState.syncHistoryFromSid)
                } else {
                    HistoryApi.MessageHistory.AllUnread(isWebchat = false)
                }
            }

            HistoryStore.WEBCHAT -> {
                if (!sessionState.initWebchatHistory && sessionState.syncWebchatHistoryFromSid != 0L) {
                    HistoryApi.MessageHistory.Sync(true, sessionState.syncWebchatHistoryFromSid)
                } else {
                    HistoryApi.MessageHistory.AllUnread(isWebchat = true)
                }
            }

            HistoryStore.CALLS -> {
                if (!sessionState.initCallsHistory && sessionState.syncCallsHistoryFromSid != 0L) {
                    HistoryApi.CallsHistory.Sync(sessionState.syncCallsHistoryFromSid)
                } else {
                    HistoryApi.CallsHistory.FirstSync()
                }
            }
        }
        // Registering before enqueueing means the listener already exists when the response
        // handlers call getListener.
        addListener(endpoint, historySyncListener)
        queue.enqueueAction(endpoint)
    }

    /**
     * Cursors only move forward and only once the store is DONE. With a stored 500, sid 300 is
     * dropped and sid 700 replaces it. handleHistorySyncDone and handleCalls set DONE first so
     * their update is accepted.
     */
    override fun updateSyncSid(store: HistoryStore, sid: Long) {
        if (getSyncState(store) != TaskState.DONE) {
            Log.d(
                TAG,
                "#updateSyncSid ignored because of SyncState[$store] != TaskState.DONE")
            return
        }
        Log.d(TAG, "#updateSyncSid[$store] ?= $sid")
        when (store) {
            HistoryStore.CHAT -> {
                if (sessionState.syncHistoryFromSid < sid) {
                    sessionState.syncHistoryFromSid = sid
                }
            }

            HistoryStore.WEBCHAT -> {
                if (sessionState.syncWebchatHistoryFromSid < sid) {
                    sessionState.syncWebchatHistoryFromSid = sid
                }
            }

            HistoryStore.CALLS -> {
                if (sessionState.syncCallsHistoryFromSid < sid) {
                    sessionState.syncCallsHistoryFromSid = sid
                }
            }

            else -> {}
        }
    }

    /**
     * Turns on the comparison between local storage and the server's unread list in
     * handleMessages; it is off by default.
     */
    var checkUnreadData: Boolean = false

    /*
    Пришёл ответ для unread, пытаемся запланировать следующий шаг: добить хвосты
    или Sync next rage
     */
    override fun handleNextAction(
        action: HistoryApi.MessageHistory,
        newestPerChat: Map<String, Long>,
        oldestPerChat: Map<String, Long>,
        itemsCount: Int
    ) {
        // With no listener registered for this action, the response produces no follow-up request.
        val listener = getListener(action) ?: return
        val followAction: HistoryApi.MessageHistory?
        when (action) {
            is HistoryApi.MessageHistory.AllUnread -> {
                // No chat has been completed yet, so no done-set is passed. The store is still
                // finished here, using the newest sid of the batch as the cursor; an empty map
                // gives null.
                fetchMissedUnread(
                    if (action.isWebchat) HistoryStore.WEBCHAT else HistoryStore.CHAT,
                    missedUnreadDoneChats = null,
                    oldestPerChat = oldestPerChat,
                    listener = listener
                )
                handleHistorySyncDone(action, newestPerChat.values.maxOrNull())
                // продолжение не создаём, ожидаем fetchMissedUnread
                return
            }

            is HistoryApi.MessageHistory.UnreadPerChat -> {
                val storage = if (action.isWebchat) HistoryStore.WEBCHAT else HistoryStore.CHAT
                // Chats in this round that no longer need a gap range are marked DONE in local
                // history by fetchMissedUnread.
                fetchMissedUnread(
                    storage,
                    missedUnreadDoneChats = action.unreads.map { it.account }.toMutableSet(),
                    oldestPerChat = oldestPerChat,
                    listener = listener
                )
                return
            }

            is HistoryApi.MessageHistory.Sync -> {
                // Pages forward from the largest newest sid in the batch; for example, {a:120,
                // b:150} gives Sync(localMaxID = 150). An empty batch gives null, which ends the
                // chain.
                followAction = newestPerChat.values.maxOrNull()?.let { lastKnown ->
                    HistoryApi.MessageHistory.Sync(
                        isWebchat = action.isWebchat,
                        localMaxID = lastKnown
                    )
                }
            }

            else -> {
                val msg = "Undefined next action code for ${action.javaClass.simpleName}"
                Log.wtf("assert", "$msg\n${currentStackTrace}")
                return
            }
        }
        if (followAction != null) {
            addListener(followAction, listener)
            queue.enqueueAction(followAction)
        }
    }

    /**
     * Builds one range per known chat whose lastMyRead is positive and below the oldest sid. For
     * example, lastMyRead 40 and oldest 90 give sinceId "40" and toId "90". Chats not found in
     * storage, never read (0), or already reaching the oldest sid are skipped.
     */
    private fun buildMissingRangesForUnreadChats(
        oldestPerChat: Map<String, Long>,
        store: HistoryStore
    ): List<HistoryApi.MessageHistory.HistoryRange> {
        val storage: ChatStorage = when (store) {
            HistoryStore.CHAT -> chatStorage
            HistoryStore.WEBCHAT -> webchatStorage
            else -> throw NotImplementedError("CHAT/WEBCHAT only")
        }
        return mutableListOf<HistoryApi.MessageHistory.HistoryRange>().apply {
            oldestPerChat.forEach { (account, oldestSid) ->
                val chat = storage.get(account)
                if (chat == null) {
                    Log.d(TAG, "#history #msgs #unread no chat for interval $account")
                    return@forEach
                }
                val lastKnown = chat.lastMyRead
                if (lastKnown > 0 && lastKnown < oldestSid) {
                    add(
                        HistoryApi.MessageHistory.HistoryRange(
                            account,
                            sinceId = "$lastKnown",
                            toId = "$oldestSid"
                        )
                    )
                }
            }
        }
    }

    /*
    Добиваем хвосты broken-чатов
     */
    internal fun fetchMissedUnread(
        store: HistoryStore,
        missedUnreadDoneChats: MutableSet<String>?,
        oldestPerChat: Map<String, Long>,
        listener: RemoteHistoryListener?
    ) {
        // запрашиваем хвосты для так называемых broken-чатов: где в локальной БД oldestSid > lastMyRead
        val ranges = buildMissingRangesForUnreadChats(
            oldestPerChat,
            store
        )
        // With a null listener the ranges are only computed, not requested; handleHistorySyncDone
        // relies on this to settle chats without fetching more.
        if (ranges.isNotEmpty() && listener != null) {
            val action = HistoryApi.MessageHistory.UnreadPerChat(
                ranges,
                store == HistoryStore.WEBCHAT
            )
            addListener(action, listener)
            queue.enqueueAction(action)
        }
        // Without a done-set there is nothing to mark, so the method stops after requesting
        // ranges.
        val unreadDoneList = missedUnreadDoneChats ?: return
        val localHistory: LocalHistoryStorage = Injekt.get<LocalHistoryStorage>()
        // Chats that still have a gap stay unfinished. For example, a done-set {a, b} with a range
        // for b marks only a as DONE.
        ranges.forEach { range -> unreadDoneList.remove(range.account) }
        // то что не заполнилось - считаем что дозакачали до совпадения lastMyRead и oldestSid
        unreadDoneList.forEach { expected ->
            localHistory.setChatState(
                chatId = expected,
                state = TaskState.DONE
            )
        }
    }

    /**
     * getSmallest is called for each broken chat with a callback that fills oldestPerChat. The
     * fetch starts only once the map holds one entry per broken chat. An empty brokenChats map
     * makes no calls, so nothing is fetched. A repeated callback for the same account does not
     * grow the map.
     */
    override fun requestUnreadHistory(
        localHistory: LocalHistoryStorage,
        store: HistoryStore,
        brokenChats: Map<String, Chat>
    ) {
        Log.d(TAG, "#requestUnreadHistory #csu $store")
        val oldestPerChat = mutableMapOf<String, Long>()
        val onComplete: (String, Long?) -> Unit = { account, oldestLocal ->
            oldestPerChat[account] = oldestLocal ?: Long.MAX_VALUE
            if (oldestPerChat.size == brokenChats.size) {
                Log.d(
                    TAG,
                    "#requestUnreadHistory #csu $store brokenChats.lastMyRead получены, скачиваем историю"
                )
                fetchMissedUnread(
                    store = store,
                    missedUnreadDoneChats = null,
                    oldestPerChat = oldestPerChat,
                    listener = historySyncListener
                )
            }
        }
        brokenChats.forEach { (account, _) ->
            localHistory.getSmallest(account, onComplete)
        }
    }

    /**
     * For AllUnread and Sync, setting DONE must come before updateSyncSid, or the cursor update
     * would be ignored.
     */
    private fun handleHistorySyncDone(
        action: HistoryApi.MessageHistory,
        newestSid: Long?
    ) {
        when (action) {
            is HistoryApi.MessageHistory.AllUnread, is HistoryApi.MessageHistory.Sync ->{
                val store = if (action.isWebchat) HistoryStore.WEBCHAT else {
                    HistoryStore.CHAT
                }
                setSyncState(store, TaskState.DONE)
                // With no newest sid, a Sync falls back to its own localMaxID, so the same range
                // is not requested again. AllUnread falls back to 0, which leaves a non-negative
                // cursor unchanged.
                val lastSid = newestSid ?: if (action is HistoryApi.MessageHistory.Sync) {
                    // эта ветка отрабатывает когда не нашлось истории от локального до требуемого
                    // (чтобы мы больше к ней не возвращались)
                    action.localMaxID
                } else {
                    0L
                }
                updateSyncSid(store, lastSid)
                // чтение истории, не блокирующее отображения списка чатов, отмечаем завершённым
                SentryStartSession.active()?.run {
                    endAction(
                        if (action.isWebchat) SentryStartSession.Actions.WebchatHistory
                        else SentryStartSession.Actions.History)
                }
                // Called after each message store finishes; the delegate decides whether every
                // store is done.
                delegate.onCheckSyncAllDone()
            }
            is HistoryApi.MessageHistory.UnreadPerChat -> {
                // With an empty oldestPerChat no ranges are built, so every chat named in the
                // request is marked DONE.
                val store = if (action.isWebchat) HistoryStore.WEBCHAT else HistoryStore.CHAT
                fetchMissedUnread(
                    store,
                    missedUnreadDoneChats = action.unreads.map { it.account }.toMutableSet(),
                    oldestPerChat = mapOf(),
                    listener = null
                )
            }
            else -> {}
        }
    }

    /**
     * The first AllUnread response clears the init flag, so the next requestSync can use an
     * incremental Sync once a cursor is saved. A null result from processHistory skips the
     * completion step. The unread check runs only for Sync responses that carry unread data, and
     * only when checkUnreadData is set.
     */
    fun handleMessages(
        action: HistoryApi.MessageHistory,
        response: Responses.History
    ) {
        if (action is HistoryApi.MessageHistory.AllUnread) {
            if (action.isWebchat) {
                sessionState.initWebchatHistory = false
            } else {
                sessionState.initHistory = false
            }
        }
        val historyResponse = processHistory(action, response)
        if (historyResponse != null) {
            handleHistorySyncDone(action, historyResponse.newestSid)
        }
        // сверяем свою локальную базу с тем, что пришло unread (хной)
        if (checkUnreadData && historyResponse?.unread != null && action is HistoryApi.MessageHistory.Sync) {
            // берем локальную историю до newestSid (последнее, что пришло в пачке)
            val localStorage: ChatStorage = if (action.isWebchat) {
                webchatStorage
            } else {
                chatStorage
            }
            localStorage.checkDataSync(
                maxSid = historyResponse.newestSid ?: action.localMaxID,
                serverUnreadChats = historyResponse.unread
            )
        } else {
            Log.w(
                TAG, "#handleMessages #csu checkUnreadData: $checkUnreadData, " +
                        "проверка синхронизации не выполняется"
            )
        }
    }

    /**
     * Returns true only when a retry was enqueued. The first failure of a full AllUnread is resent
     * once as a minified AllUnread with the same listener, and a failed minified request returns
     * false. For any other failure, a request tied to one chat (not "all") gets a notifyUpdate
     * with null data.
     */
    fun handleMessagesFail(action: HistoryApi.MessageHistory): Boolean {
        val listener = getListener(action) ?: return false
        // попробуем запросить сокращённую выборку
        val resend = action is HistoryApi.MessageHistory.AllUnread && !action.minify
        if (resend) {
            Log.w(TAG, "#handleMessagesFail ${action.javaClass.simpleName} failed, minify request")
            val nextAction = HistoryApi.MessageHistory.AllUnread(
                isWebchat = action.isWebchat,
                minify = true
            )
            addListener(nextAction, listener)
            queue.enqueueAction(nextAction)
        } else {
            when (action) {
                is HistoryApi.MessageHistory.AllUnread, is HistoryApi.MessageHistory.Sync -> {
                    Log.w(TAG, "#handleMessagesFail ${action.javaClass.simpleName} failed, not starting without history")
                }
                else -> {}
            }
            val store = if (action.isWebchat) HistoryStore.WEBCHAT else HistoryStore.CHAT
            if (action.chat != null && action.chat != "all") {
                listener.notifyUpdate(store, action.requestId, action.chat!!, null, null)
            }
        }
        return resend
    }

    /**
     * The calls init flag is cleared before the listener lookup, so it is cleared even when no
     * listener is found.
     */
    fun handleCalls(
        action: HistoryApi.CallsHistory,
        response: Responses.History
    ) {
        val firstSync = action is HistoryApi.CallsHistory.FirstSync
        if (firstSync) {
            sessionState.initCallsHistory = false
        }
        val listener = getListener(action) ?: return
        // A missing partial value counts as 0, meaning the response is complete.
        val isPartial = (response.partial ?: 0) != 0
        val callsResponse = processCalls(action, response)
        // Only a partial Sync with a non-zero cursor is continued. A FirstSync, or a complete
        // Sync, falls to the second branch and finishes the store.
        when {
            // не добрали, заказываем ещё
            isPartial && callsResponse != 0L && action is HistoryApi.CallsHistory.Sync -> {
                val nextAction = HistoryApi.CallsHistory.Sync(callsResponse)
                addListener(nextAction, listener)
                queue.enqueueAction(nextAction)
            }

            firstSync || action is HistoryApi.CallsHistory.Sync -> {
                // чтение истории не блокирующее отображения списка чатов, отмечаем завершённым
                setSyncState(HistoryStore.CALLS, TaskState.DONE)
                // Restores the missed-call count captured at session start. The cursor update that
                // follows is accepted because DONE was set just before.
                missedRepository.setMissedCallsCount(sessionState.missedCallsCountAtSessionStart)
                updateSyncSid(HistoryStore.CALLS, callsResponse)
                SentryStartSession.active()?.run {
                    endAction(SentryStartSession.Actions.Calls)
                }
                delegate.onCheckSyncAllDone()
            }
        }
    }

    /**
     * Passes nulls to callsRepository.handleSync; the CALLS sync state is not changed here.
     */
    fun handleCallsFail(action: HistoryApi.CallsHistory) {
        Log.w(TAG, "#handleCallsFail ${action.javaClass.simpleName} failed, not starting without history")
        callsRepository.handleSync(null, null)
    }
}
