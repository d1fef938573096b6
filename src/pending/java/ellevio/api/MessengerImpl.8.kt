package ellevio.api

import ellevio.api.SessionApi.Execute.Data.CHATS
import ellevio.api.SessionApi.Execute.Data.DEVICES
import ellevio.api.SessionApi.Execute.Data.PERSONAL
import ellevio.api.SessionApi.Execute.Data.ROOMS
import ellevio.api.SessionApi.Execute.Data.ROSTER
import ellevio.api.SessionApi.Execute.Data.STATUSES_ANONYM
import ellevio.api.SessionApi.Execute.Data.VCARDS
import ellevio.api.SessionApi.Execute.Data.WEBCHATS
import ellevio.api.tickets.SupportTicketsApi
import ellevio.classes.Foreground
import ellevio.classes.TaskState
import ellevio.config
import ellevio.config.ServerTogglesPreferences
import ellevio.http.HttpQueue
import ellevio.mango.AddressBook.AddressBookNumberResolverImpl
import ellevio.messenger.AppDataController
import ellevio.messenger.AuthStorage
import ellevio.messenger.Calling
import ellevio.messenger.CallsRepository
import ellevio.messenger.Chat
import ellevio.messenger.ChatFolders
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.HistoryStore
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.Profile
import ellevio.messenger.ServerMiscInfo
import ellevio.messenger.ServerSettings
import ellevio.messenger.Session
import ellevio.messenger.SessionState
import ellevio.messenger.Statistics
import ellevio.messenger.Status
import ellevio.messenger.UserProfile
import ellevio.messenger.WebChatting
import ellevio.messenger.WebchatStorage
import ellevio.sentry.actions.SentryStartSession
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.enableVpnNotice
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.toDate

class MessengerImpl : Session, UserProfile,
    ConnectivityMonitor.Listener, Foreground.Listener, Chatting, ChatFolders, Calling,
    ServerSettings, ServerMiscInfo, WebChatting, OnlineHistoryController {

    private lateinit var supportTicketsApi: SupportTicketsApi
    private lateinit var pollingNextSid: String

    private lateinit var syncExecute: TaskState
    private lateinit var syncChatVideoCalls: TaskState
    private lateinit var syncOfflineEvents: TaskState//Данные, которые упустили, пока приложение не было активным

    private lateinit var actionsQueue: HttpQueue
    private lateinit var commandsQueue: CommandsApi
    private lateinit var detachedQueue: DetachedApi
    private lateinit var sessionQueue: SessionApi

    internal lateinit var profile: Profile
    private lateinit var foreground: Foreground
    private lateinit var chatStorage: ChatStorage
    private lateinit var webchatStorage: WebchatStorage
    private lateinit var missedRepository: CallsRepository.MissedRepository

    private lateinit var sessionState: SessionState
    private lateinit var authStorage: AuthStorage
    private lateinit var historyStorages: HistoryStorages
    private lateinit var addressBookNumberResolver: AddressBookNumberResolverImpl
    private lateinit var statistics: Statistics

    private fun configureApi() {
        // Resending old statistics events is skipped while not authorized.
        if (!authStorage.isAuthorized) return
        statistics.resendOldEvents()
    }

    private fun performSessionStart(firstSync: Boolean) {
        if (!authStorage.isAuthorized) return
        // Guards against a second start while one is still in flight. It logs with the stack trace
        // and breaks in debug builds instead of resetting the queues again.
        if (sessionQueue.state == SessionApi.State.STARTING) {//run once
            val message = "Попытка повторного запуска startSession"
            Log.wtf("assert", message + "\n" + getCurrentStackTrace())
            breakInDebug()
            return
        }
        enableVpnNotice(true)
        SentryStartSession.new(firstSync)
        // State is set to STARTING before any queue starts or anything is enqueued, so a repeated
        // call hits the guard above.
        sessionQueue.state = SessionApi.State.STARTING
        // The resume sid stays empty until sync switches to polling in checkSyncAllDone, which
        // copies pollingNextSid into it.
        sessionState.pollingResumeSid = ""
        // The missed-call count is taken before the StartSession request is enqueued.
        sessionState.missedCallsCountAtSessionStart = missedRepository.getMissedCallsCount()
        sessionQueue.reset(true)
        commandsQueue.start()
        detachedQueue.start()
        sessionQueue.start()
        sessionQueue.enqueueAction(
                SessionApi.StartSession(
                        profile.status,
                        profile.previousStatus,
                        profile.statusDue?.toDate(),
                        profile.deviceName
                )
        )
    }

    /**
     * If the server reports the same status type, the local status, previous status and due time
     * are left as they are. Otherwise the server value replaces both current and previous status,
     * and any due time is dropped.
     */
    private fun handleSessionStartStatus(status: Status) {
        if (status.type == profile.status.type) return
        profile.status = status
        profile.previousStatus = status
        profile.statusDue = null
        unwaitStatusTimeout()
    }

    private fun performExecute(data: List<ActionsApi.Execute.Data>) {
        val body = ActionsApi.Execute.build(actionsQueue.serializer, data)
        actionsQueue.enqueueAction(body)
    }

    private fun performSync() {
        sessionQueue.state = SessionApi.State.SYNCING

        val sentrySession = SentryStartSession.active()
        // All three sync tasks and the three history stores go back to PENDING on every sync.
        // checkSyncAllDone waits for every one of them to reach DONE.
        syncExecute = TaskState.PENDING
        syncChatVideoCalls = TaskState.PENDING
        syncOfflineEvents = TaskState.PENDING
        getSessionHistory().setSyncState(HistoryStore.CHAT, TaskState.PENDING)
        getSessionHistory().setSyncState(HistoryStore.WEBCHAT, TaskState.PENDING)
        getSessionHistory().setSyncState(HistoryStore.CALLS, TaskState.PENDING)
        addressBookNumberResolver.eraseAll()
        if (sessionState.initHistory) loadSettings()

        // These five sections are requested on every sync. VCARDS, CHATS and WEBCHATS are added
        // only when needed.
        val commands = mutableListOf(
                ROSTER,
                STATUSES_ANONYM,
                DEVICES,
                ROOMS,
                PERSONAL
        )
        if (sessionState.initVcards)
            commands += VCARDS
        val chatsBroken = chatStorage.isDbBroken || chatStorage.isDataSyncBroken
        // The full chat list is requested only when no local chats exist or the storage is marked
        // broken.
        if (chatStorage.items(ChatStorage.ItemFilter.CHATS).isEmpty() || chatsBroken) {
            Log.i(TAG, "#performSync #csu chatStorage.isDbBroken() = $chatsBroken")
            commands += CHATS
        }
        val webchatsBroken = webchatStorage.isDbBroken || webchatStorage.isDataSyncBroken
        // Webchats also need the WEBCHAT server feature. Without it they are never requested, even
        // when local storage is empty.
        if ((webchatStorage.items(ChatStorage.ItemFilter.CHATS).isEmpty() || webchatsBroken)
                && config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.WEBCHAT)) {
            Log.i(TAG, "#performSync #csu webchatStorage.isDbBroken() = $webchatsBroken")
            commands += WEBCHATS
        }

        if (config.serverToggles.useBpm) {
            supportTicketsApi.ensureInitialized()
        }

        if (syncExecute == TaskState.PENDING) {
            syncExecute = TaskState.RUNNING
            sentrySession?.startAction(SentryStartSession.Actions.Execute)
            val body = SessionApi.Execute.build(sessionQueue.serializer, commands)
            sessionQueue.enqueueAction(body)
        }
        if (sessionState.initChatFolders) {
            syncChatFolders()
        }
        if (syncChatVideoCalls == TaskState.PENDING) {
            syncChatVideoCalls = TaskState.RUNNING
            sentrySession?.startAction(SentryStartSession.Actions.GetChatVideoSessions)
            val body = SessionApi.GetChatVideoSessions()
            sessionQueue.enqueueAction(body)
        }
        // With no offline events sid there is nothing to fetch. The Sentry action is opened and
        // closed at once so the step is still recorded, and the task is marked DONE.
        if (sessionState.offlineEventsSid.isNotBlank()) {
            if (syncOfflineEvents == TaskState.PENDING) {
                syncOfflineEvents = TaskState.RUNNING
                sentrySession?.startAction(SentryStartSession.Actions.OfflineEvents)
                val body = SessionApi.OfflineEvents(sessionState.offlineEventsSid)
                sessionQueue.enqueueAction(body)
            }
        } else {
            sentrySession?.startAction(SentryStartSession.Actions.OfflineEvents)
            sentrySession?.endAction(SentryStartSession.Actions.OfflineEvents, "empty sid")
            syncOfflineEvents = TaskState.DONE
            // This can finish the sync at once if the other tasks are already DONE.
            checkSyncAllDone()
        }
    }

    /**
     * chats_ maps a chat jid to its history load state. PENDING entries have their stored history
     * removed before the reload, while RUNNING entries keep it.
     */
    private fun reloadBrokenHistory(storage: LocalHistoryStorage, chats_: Map<String, TaskState>) {
        Log.i(TAG, "#reloadBrokenHistory #csu size=${chats_.size}")
        val chats = mutableMapOf<String, Chat>()
        val webchats = mutableMapOf<String, Chat>()
        chats_.forEach { entry: Map.Entry<String, TaskState> ->
            val chatJid = entry.key
            val state = entry.value
            when (state) {
                TaskState.PENDING, TaskState.RUNNING -> {
                    if (state == TaskState.PENDING) {
                        historyStorages.removeAll(chatJid)
                    }
                    // Webchat storage is checked first, and the chat type decides which history
                    // store the request goes to.
                    val chat: Chat? = webchatStorage.get(chatJid) ?: chatStorage.get(chatJid)
                    if (chat != null) {
                        if (chat.type == ChatType.WEB_CHAT) {
                            webchats.put(chatJid, chat)
                        } else {
                            chats.put(chatJid, chat)
                        }
                    } else {
                        Log.e(TAG, "#reloadBrokenHistory #csu запрошена история для чата отсутствующего в локальном списке чатов / вебчатов: $chatJid")
                        // A chat missing from both lists is marked DONE so its history is not
                        // requested again.
                        storage.setChatState(chatJid, TaskState.DONE)
                    }
                }
                TaskState.DONE -> {
                    // DONE entries are not expected here; they are logged and skipped.
                    Log.w(TAG, "#reloadBrokenHistory #csu неверное значение state: $state, в чате $chatJid")
                }
            }
        }
        if (chats.isNotEmpty()) {
            getSessionHistory().requestUnreadHistory(storage, HistoryStore.CHAT, chats)
        }
        if (webchats.isNotEmpty()) {
            getSessionHistory().requestUnreadHistory(storage, HistoryStore.WEBCHAT, webchats)
        }
    }

    override fun restartSession() {
        // This does nothing while app data is restarting or when the session is stopped. The
        // polling sid is cleared between suspend and resume.
        if (!AppDataController.restarting) {
            Log.w(TAG, "#restartSession")
            if (sessionQueue.state != SessionApi.State.STOPPED) {
                suspendSession(true)
                clearPollingSid()
                resumeSession()
            }
        }
    }

    private fun checkSyncAllDone() {
        Log.d(TAG, "#checkSyncAllDone $syncOfflineEvents, $syncChatVideoCalls")
        // Nothing happens until execute, offline events and video calls are all DONE.
        if (syncExecute == TaskState.DONE && syncOfflineEvents == TaskState.DONE && syncChatVideoCalls == TaskState.DONE) {
            // Chat history state drives the second phase. PENDING starts chat, webchat and calls
            // history sync and returns, and RUNNING keeps waiting. DONE goes on only once webchat
            // and calls history are DONE too.
            when (getSessionHistory().getSyncState(HistoryStore.CHAT)) {
                TaskState.RUNNING -> return
                TaskState.PENDING -> {
                    val sentrySession = SentryStartSession.active()
                    sentrySession?.startAction(SentryStartSession.Actions.History)
                    getSessionHistory().requestSync(HistoryStore.CHAT)
                    sentrySession?.startAction(SentryStartSession.Actions.WebchatHistory)
                    // Without the WEBCHAT feature, webchat history is marked DONE directly so the
                    // DONE branch is not left waiting for it.
                    if (config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.WEBCHAT)) {
                        getSessionHistory().requestSync(HistoryStore.WEBCHAT)
                    } else {
                        sentrySession?.endAction(SentryStartSession.Actions.WebchatHistory, "no webchat")
                        getSessionHistory().setSyncState(HistoryStore.WEBCHAT, TaskState.DONE)
                    }
                    sentrySession?.startAction(SentryStartSession.Actions.Calls)
                    getSessionHistory().requestSync(HistoryStore.CALLS)
                    getHistorySessionQueue().start()
                    getCallsSessionQueue().start()
                    return
                }
                TaskState.DONE -> {
                    if (getSessionHistory().getSyncState(HistoryStore.WEBCHAT) == TaskState.DONE && getSessionHistory().getSyncState(HistoryStore.CALLS) == TaskState.DONE) {
                        val sentrySession = SentryStartSession.active()
                        sentrySession?.endSync()
                    } else return
                }
            }

            // all sync tasks are done: switch to polling
            if (sessionQueue.state == SessionApi.State.SYNCING) {
                // Only the SYNCING to POLLING step here copies pollingNextSid into the resume sid.
                sessionQueue.state = SessionApi.State.POLLING
                sessionState.pollingResumeSid = pollingNextSid
                Log.d(TAG, "#session starting polling from ${sessionQueue.state}, $pollingNextSid")
                statistics.openSpeedType = true
                statistics.setOpenSpeedDuration(Clock.system(), null)
            }
            if (foreground.isForeground()) {
                performEventsPolling()
            } else {
                // If the app is in the background when sync ends, the session is suspended instead
                // of starting to poll.
                suspendSession(true)
            }
        }
    }

    private fun performEventsPolling() {
        if (sessionQueue.state != SessionApi.State.POLLING) {
            Log.d(TAG, "#session started polling from ${sessionQueue.state}")
        }
        // Polling is allowed only from SYNCING, RESUME or POLLING. Any other state is logged as an
        // assert and ignored.
        if (sessionQueue.state != SessionApi.State.SYNCING && sessionQueue.state != SessionApi.State.RESUME && sessionQueue.state != SessionApi.State.POLLING) {
            val message = "#session unexpected state ${sessionQueue.state} on polling"
            Log.wtf("assert", message + "\n" + getCurrentStackTrace())
            breakInDebug()
            return
        }
        val sentrySession = SentryStartSession.active()
        sentrySession?.startPolling()
        // Vcards are requested when there is no next sid yet or when resuming. For example, state
        // RESUME with sid "s1" gives PollEvents("s1", true).
        val initVcards = pollingNextSid.isEmpty() || sessionQueue.state == SessionApi.State.RESUME
        val sid = if (pollingNextSid.isEmpty()) null else pollingNextSid
        if (sessionQueue.state == SessionApi.State.SYNCING) {
            sessionQueue.state = SessionApi.State.POLLING
        }
        if (initVcards) {
            // The SRTP check runs only on polls that also request vcards.
            checkSrtpIsEnabled()
        }
        commandsQueue.start()
        detachedQueue.start()
        sessionQueue.start()
        sessionQueue.enqueueAction(SessionApi.PollEvents(sid, initVcards))
    }

    companion object {
        private val TAG: String = MessengerImpl::class.java.name
    }
}
