package ellevio.api

import android.os.Handler
import com.pelmebex.talker.CallService
import com.pelmebex.talker.main.master.contacts.device.AccountManager
import ellevio.classes.Foreground
import ellevio.classes.TaskState
import ellevio.config
import ellevio.config.ServerTogglesPreferences
import ellevio.http.HttpQueue
import ellevio.mango.AddressBook.AB
import ellevio.mango.AddressBook.AddressBookNumberResolverImpl
import ellevio.messenger.Calling
import ellevio.messenger.CallsRepository
import ellevio.messenger.ChatFolders
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.Chatting
import ellevio.messenger.ConferenceRoomStorage
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.HistoryStore
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.PersonalContactsStorage
import ellevio.messenger.RosterStorage
import ellevio.messenger.ServerMiscInfo
import ellevio.messenger.ServerSettings
import ellevio.messenger.Session
import ellevio.messenger.SessionState
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.UserDeviceStorage
import ellevio.messenger.UserProfile
import ellevio.messenger.VcardStorage
import ellevio.messenger.WebChatting
import ellevio.messenger.WebchatStorage
import ellevio.sentry.actions.SentryStartSession
import ellevio.settings
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.getNameTag
import ellevio.utils.uiHandler

internal class MessengerImpl : Session,
    UserProfile,
    ConnectivityMonitor.Listener,
    Foreground.Listener,
    Chatting, ChatFolders, Calling, ServerSettings, ServerMiscInfo, WebChatting, OnlineHistoryController {
    companion object {
        private val TAG = MessengerImpl::class.java.name
    }

    private val onAfterStartSessionTask: Runnable
    private var taskStopActionsQueue: Runnable? = null

    private val sessionState = ellevio.messenger.SessionState(config.firstRunAfterUpdate)
    private val statusStorage = StatusStorage()
    private val vcardStorage = VcardStorage()
    private val userDeviceStorage = UserDeviceStorage()
    /**
     * The listener is attached when the storage is created, so it also sees the first roster set.
     */
    private val rosterStorage = RosterStorage().also {
        it.addListener(rosterStorageListener)
    }
    private val personalContactsStorage = PersonalContactsStorage()
    private val roomsStorage = ConferenceRoomStorage()
    private val chatStorage = ChatStorage()
    private val webchatStorage = WebchatStorage()
    private val callsSessionHandler: CallsRepository.SessionHandler
    private val accountManager = AccountManager()
    private val addressBookNumberResolver = AddressBookNumberResolverImpl()
    /**
     * Construction fails when talkerLooper is null instead of creating a handler without a looper.
     */
    private val handler = Handler(talkerLooper ?: throw IllegalStateException("Looper.myLooper() is null, is it main thread"))

    private var pollingNextSid: String? = null
    private val actionsQueue: HttpQueue
    private val commandsQueue: CommandsApi
    private val detachedQueue: DetachedApi
    private val sessionQueue: SessionApi

    override fun clearCallsHistory() {
        // Calls up to the current sync sid are removed locally first, then the server is asked to
        // remove the same range with the same bound.
        val syncCallsHistoryFromSid = sessionState.syncCallsHistoryFromSid
        doHandleRemoveAll(syncCallsHistoryFromSid)
        val action = ActionsApi.CallsRemoveAll(syncCallsHistoryFromSid)
        actionsQueue.enqueueAction(action)
    }

    private fun doHandleRemoveAll(toId: Long) {
        // This removes the range from 0 to toId.
        callsSessionHandler.handleRemove(0, toId)
        callsTechInfo.removeAll()
    }

    override fun saveSettings() {
        val action = ActionsApi.SaveSettings.build(actionsQueue.serializer, settings.appSettings)
        actionsQueue.enqueueAction(action)
    }

    override fun loadSettings() {
        val action = SessionApi.LoadSettings()
        sessionQueue.enqueueAction(action)
    }

    private fun getProductIdFeatures(productId: String) {
        val action = DetachedApi.ProductIdFeatures(productId)
        detachedQueue.enqueueAction(action)
    }

    override fun getContactsByNumber(
        callContextId: Long?,
        numbers: List<String>,
        callback: (DetachedApi.ContactsGetByPhone, Map<String, List<AB.Contact>>) -> Unit
    ) {
        val action = DetachedApi.ContactsGetByPhone(callContextId, numbers, callback)
        detachedQueue.enqueueAction(action)
    }

    override fun takeover(chatId: String) {
        Log.d(TAG, "#webchat takeover $chatId")
        val action = CommandsApi.WebChatTakeover(chatId)
        commandsQueue.enqueueAction(action)
    }

    override fun isTakeoverInProgress(chatId: String, callback: (Boolean) -> Unit) {
        val check: (ActionsApi.Action) -> Boolean = {
            it is CommandsApi.WebChatTakeover && it.chatId == chatId
        }
        commandsQueue.containsAction(check) {
            // The callback always runs on the UI handler, whatever thread the queue answers on.
            uiHandler.post {
                callback(it)
            }
        }
    }

    private fun checkVatsServices(services: List<String>) {
        val action = DetachedApi.GetVatsServices
            .build(services, detachedQueue.serializer)
        detachedQueue.enqueueAction(action)
    }

    ////////////////////////////////////////
    // GLOBAL
    fun eraseAll() {
        // Calls and the session are shut down before the queues and state are wiped, so nothing
        // refills them afterwards.
        CallService.shutdown(true)
        suspendSession(true)
        // Pending stop and after-start tasks are cancelled so they cannot run against erased
        // state.
        taskStopActionsQueue?.let { task ->
            handler.removeCallbacks(task)
            taskStopActionsQueue = null
        }
        handler.removeCallbacks(onAfterStartSessionTask)
        // A failure here is only logged, so the queues and session state below are still cleared.
        try {
            addressBookNumberResolver.eraseAll()
        } catch (e: Throwable) {
            Log.e(this::class.getNameTag(), e)
        }
        actionsQueue.eraseAll()
        commandsQueue.eraseAll()
        detachedQueue.eraseAll()
        clearPollingSid()
        sessionState.offlineEventsSid = ""
        sessionState.syncHistoryFromSid = 0L
        sessionState.syncWebchatHistoryFromSid = 0L
        sessionState.syncCallsHistoryFromSid = 0L
        sessionState.firstRunAfterUpdate = false
        // Setting every history store back to PENDING makes chat, webchat and calls history sync
        // again from sid 0.
        sessionHistory.setSyncState(HistoryStore.CHAT, TaskState.PENDING)
        sessionHistory.setSyncState(HistoryStore.WEBCHAT, TaskState.PENDING)
        sessionHistory.setSyncState(HistoryStore.CALLS, TaskState.PENDING)
    }

    ////////////////////////////////////////
    // SESSION

    /**
     * Перезапускает сессию, если она не запускается и не остановлена
     */
    private fun onSessionExpired() {
        // A start already in progress is left alone, and the Sentry session is not marked expired
        // in that case.
        if (sessionQueue.state == SessionApi.State.STARTING) {
            Log.d(TAG, "Запуск новой сессии уже выполняется")
            return
        }
        SentryStartSession.active()?.expired()
        // A stopped session is still reported as expired to Sentry but is not restarted.
        if (sessionQueue.state == SessionApi.State.STOPPED) return
        Log.d(TAG, "#onSessionExpired")
        // The polling sid is cleared so the new session does not resume polling from the expired
        // one.
        clearPollingSid()
        stopActionsQueueWithDelay()
        performSessionStart(false)
    }

    /**
     * Сохранить новый id в pollingNextSid и, если он отличается от "старого", в sessionState.pollingResumeSid
     */
    private fun updatePollingSid(newValue: String) {
        // pollingNextSid is always replaced, while sessionState is written only when the value
        // actually changes.
        pollingNextSid = newValue
        if (sessionState.pollingResumeSid != newValue)
            sessionState.pollingResumeSid = newValue
    }

    private fun updateOfflineEventsSid(newValue: String) {
        // An empty value never overwrites the stored offline events sid. Resetting it to empty
        // needs a direct assignment, as eraseAll does.
        if (sessionState.offlineEventsSid != newValue && newValue.isNotEmpty())
            sessionState.offlineEventsSid = newValue
    }

    private fun clearPollingSid() {
        // This sets both pollingNextSid and sessionState.pollingResumeSid to an empty string.
        updatePollingSid("")
    }

    ////////////////////////////////////////
    // SESSION -> SESSION EXECUTE RESPONSE

    /**
     * Пересчитывает непрочитанные для чатов и вебчатов, если их значения нарушены
     */
    private fun checkChatsUnread() {
        if (chatStorage.isUnreadBroken())
            chatStorage.updateUnread()
        // Webchat unread counts are checked only when the server enables the WEBCHAT feature.
        if (config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.WEBCHAT) && webchatStorage.isUnreadBroken()) {
            webchatStorage.updateUnread()
        }
    }

    private fun handleExecuteResponseData(data: Responses.Execute?, startSession: Boolean) {
        // A null response is only reported, and only debug builds break here. In release,
        // data?.let below skips all processing.
        if (data == null) {
            Log.wtf("assert", "Ответ сервера не соответствует схеме Responses.Execute\n$currentStackTrace")
            breakInDebug()
        }
        data?.let {
            Log.d(TAG, "#handleExecuteResponse ============= startSession=$startSession")

            it.vcards?.let {  vcards ->
                vcardStorage.addAll(vcards.mapNotNull { vcard ->
                    if (vcard.account.isNotEmpty() && vcard.vcard != null) {
                        vcard.account to vcard.vcard.toVcard(vcard.account, vcard.deleted)
                    } else {
                        Log.wtf("assert", "Invalid member.vcard: ${vcard.account}\n$currentStackTrace")
                        breakInDebug()
                        null
                    }
                }.toMap()) {
                    // initVcards is cleared only when addAll invokes this completion callback.
                    sessionState.initVcards = false
                }
            }
            Log.d(TAG, "#handleExecuteResponse vcards done")
            // Statuses are replaced wholesale only while syncing. Outside that state the
            // response's statuses are ignored.
            if (sessionQueue.state == SessionApi.State.SYNCING) {
                statusStorage.update(mutableMapOf<String, Status?>().apply {
                    set(myAccount, statusStorage[myAccount]) // do not reset current self status
                    it.statuses?.forEach { item ->
                        if (item.account.isNotEmpty() && item.status != null) {
                            set(item.account, item.status.toStatus())
                        } else {
                            Log.wtf("assert", "Invalid status: ${item.account}\n$currentStackTrace")
                            breakInDebug()
                        }
                    }
                    it.onlineAnonyms?.forEach { item ->
                        if (item.account.isNotEmpty() && item.status != null) {
                            set(item.account, item.status.toStatus())
                        } else {
                            Log.wtf("assert", "Invalid status: ${item.account}\n$currentStackTrace")
                            breakInDebug()
                        }
                    }
                })
                Log.d(TAG, "#handleExecuteResponse statusStorage done")
            }
            it.roster?.let {roster ->
                rosterStorage.setItems(roster)
            }
            Log.d(TAG, "#handleExecuteResponse rosterStorage done")
            it.devices?.let { devices ->
                userDeviceStorage.setDevices(devices)
            }
            Log.d(TAG, "#handleExecuteResponse userDeviceStorage done")
            it.personal?.let { data ->
                personalContactsStorage.set(data.map { it.toPersonalContact() })
            }
            Log.d(TAG, "#handleExecuteResponse personalContactsStorage done")
            it.confrooms?.let { data ->
                roomsStorage.set(data.mapNotNull { it.toConferenceRoom() })
            }
            Log.d(TAG, "#handleExecuteResponse roomsStorage done")
            it.chats?.let { data ->
                chatStorage.setDataSyncBroken(false, null)
                chatStorage.setItems(data)
            }
            Log.d(TAG, "#handleExecuteResponse chatStorage done")
            it.webchats?.let { data ->
                val webchats = arrayListOf<JsonChat>()
                // Webchats under "my" are marked ACTIVE and those under "all" INACTIVE. "my"
                // entries are added first, and both lists go into one array with no merging.
                data.my?.forEach { webchats.add(JsonChat(
                    account = it.account,
                    type = it.type,
                    isChannel = it.isChannel,
                    channelType = it.channelType,
                    number = it.number,
                    topic = it.topic,
                    description = it.description,
                    avatarId = it.avatarId,
                    creator = it.creator,
                    created = it.created,
                    markRemoteRead = it.markRemoteRead,
                    markDelivered = it.markDelivered,
                    markRead = it.markRead,
                    chatPresence = ChatPresence.ACTIVE.value,
                    options = it.options,
                    ignored = false,
                    isMuteAll = false,
                    draft = it.draft,
                    lastMessage = it.lastMessage,
                    outgoingMessagesCount = null,
                    anonymousInfo = it.anonymousInfo,
                    mute = it.mute,
                    muteOptions = it.muteOptions,
                    pinned = it.pinned,
                    joinLink = it.joinLink,
                    permissions = null,
                )) }
                data.all?.forEach { webchats.add(JsonChat(
                    account = it.account,
                    type = it.type,
                    isChannel = it.isChannel,
                    channelType = it.channelType,
                    number = it.number,
                    topic = it.topic,
                    description = it.description,
                    avatarId = it.avatarId,
                    creator = it.creator,
                    created = it.created,
                    markRemoteRead = it.markRemoteRead,
                    markDelivered = it.markDelivered,
                    markRead = it.markRead,
                    chatPresence = ChatPresence.INACTIVE.value,
                    options = it.options,
                    ignored = false,
                    isMuteAll = false,
                    draft = it.draft,
                    lastMessage = it.lastMessage,
                    outgoingMessagesCount = null,
                    anonymousInfo = it.anonymousInfo,
                    mute = it.mute,
                    muteOptions = it.muteOptions,
                    pinned = it.pinned,
                    joinLink = it.joinLink,
                    permissions = null,
                )) }
                webchatStorage.setDataSyncBroken(false, null)
                webchatStorage.setItems(webchats.toTypedArray())
            }
            Log.d(TAG, "#handleExecuteResponse webchatStorage done")
            // This runs after both chat and webchat storages have been replaced, so the unread
            // check sees the new items.
            checkChatsUnread()
            // The device account is synced only when the response changed the roster or vcards.
            if (it.roster != null || it.vcards != null) {
                accountManager.syncDeviceAccount(true)
            }
            // The aggregated book is reset only during a sync, matching the status replacement
            // above.
            if (sessionQueue.state == SessionApi.State.SYNCING) {
                aggregatedBook.resetAndClear()
            }
        }
    }

    private fun stopActionsQueueWithDelay() {
        // Only one delayed stop is pending at a time. A repeat call does not push the two-minute
        // deadline back.
        if (taskStopActionsQueue != null) return
        Log.d(TAG, "#stopActionsQueue")
        taskStopActionsQueue = Runnable {
            Log.d(TAG, "#taskStopActionsQueue sessionQueue.running = ${sessionQueue.running}")
            if (!sessionQueue.running) {
                actionsQueue.stop(false)
            }
            taskStopActionsQueue = null
        }
        // 120 * 1000 ms is a two-minute grace period. When it ends, the actions queue stops only
        // if the session queue is not running by then. The task clears its own reference either
        // way.
        handler.postDelayed(taskStopActionsQueue!!, 120 * 1000)
    }

    private fun startActionsQueue() {
        Log.d(TAG, "#startActionsQueue")
        // Starting the queue cancels any pending delayed stop, so a session that restarts within
        // the grace period keeps the actions queue alive.
        taskStopActionsQueue?.let {
            handler.removeCallbacks(it)
            taskStopActionsQueue = null
        }
        actionsQueue.start()
    }

}
