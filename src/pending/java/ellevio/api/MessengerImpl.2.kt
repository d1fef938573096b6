package ellevio.api

import android.os.Handler
import com.pelmebex.talker.App
import com.pelmebex.talker.CallService
import com.pelmebex.talker.R
import com.pelmebex.talker.main.master.contacts.device.AccountManager
import java.util.Date
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer
import ellevio.config
import ellevio.serverApi
import ellevio.api.tickets.SupportTicketsApi
import ellevio.classes.Foreground
import ellevio.classes.TaskState
import ellevio.config.ServerTogglesPreferences
import ellevio.http.HttpQueue
import ellevio.log.BaseLogger
import ellevio.mango.AddressBook.AddressBookNumberResolverImpl
import ellevio.mango.vkcalls.ChatVideoSessions
import ellevio.mango.vkcalls.VideoCalls
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AppDataController
import ellevio.messenger.AuthStorage
import ellevio.messenger.Calling
import ellevio.messenger.CallsRepository
import ellevio.messenger.CallsTechInfo
import ellevio.messenger.ChatFolders
import ellevio.messenger.ChatStorage
import ellevio.messenger.Chatting
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.FullName
import ellevio.messenger.HistoryStore
import ellevio.messenger.LinkInfo
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.OnlineHistory
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.Profile
import ellevio.messenger.ServerMiscInfo
import ellevio.messenger.ServerSettings
import ellevio.messenger.Session
import ellevio.messenger.SessionState
import ellevio.messenger.Statistics
import ellevio.messenger.Status
import ellevio.messenger.UserProfile
import ellevio.messenger.VcardStorage
import ellevio.messenger.WebChatting
import ellevio.messenger.WebchatStorage
import ellevio.sentry.SentryHub
import ellevio.sentry.actions.SentryStartSession
import ellevio.serialization.json
import ellevio.singletons.BriefLog
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.isInternetAvailable
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.throwInDebug
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class MessengerImpl : Session, WebChatting, Chatting, Calling,
        ChatFolders, UserProfile, ServerSettings, ServerMiscInfo,
        ConnectivityMonitor.Listener, Foreground.Listener,
        OnlineHistoryController {

    companion object {
        private val TAG = MessengerImpl::class.java.name
    }

    private val connectivityMonitor: ConnectivityMonitor = injekt.get()
    private val profile: Profile = injekt.get()
    private val vcardStorage: VcardStorage = injekt.get()
    private val historyStorages: HistoryStorages = injekt.get() // registered storages
    private val authStorage: AuthStorage = injekt.get()
    private val linker: LinkInfo = injekt.get()
    private val statistics: Statistics = injekt.get()
    private val sessionState: SessionState
    private val callsRepository: CallsRepository.MediatorRepository

    private val chatStorage: ChatStorage = injekt.get()
    private val webchatStorage: WebchatStorage = injekt.get()
    private val accountManager: AccountManager = injekt.get()
    val addressBookNumberResolver: AddressBookNumberResolverImpl = injekt.get()

    val callbacks: EndpointCallbacksImpl = injekt.get()
    private val supportTicketsApi: SupportTicketsApi = injekt.get()

    /**
     * An empty value means there is no point to resume polling from, which forces a full session
     * start.
     */
    private var pollingNextSid = ""
    private val handler: Handler
    private val delayedSuspendSessionTask : Runnable = Runnable {
        suspendSession(true) }

    private val actionsQueue: HttpQueue
    private val commandsQueue: CommandsApi
    private val detachedQueue: DetachedApi
    private val sessionQueue: SessionApi

    private val videoCalls: VideoCalls get() = injekt.get()
    private val chatVideoSessions: ChatVideoSessions get() = injekt.get()
    private val localHistory: LocalHistoryStorage get() = injekt.get()
    private val callsTechInfo: CallsTechInfo get() = injekt.get()
    private val aggregatedBook: AggregatedBook get() = injekt.get()

    private var syncExecute: TaskState = TaskState.PENDING
    private var syncChatVideoCalls: TaskState = TaskState.PENDING
    private var syncOfflineEvents: TaskState = TaskState.PENDING

    override fun registerStorage(storage: OnlineHistory) = historyStorages.addListener(storage)
    override fun unregisterStorage(storage: OnlineHistory) = historyStorages.removeListener(storage)

    private inline fun <reified T> JsonElement.toEvent(): T =
            json.decodeFromJsonElement(json.serializersModule.serializer(), this)

    override fun resumeSession() {
        if (AppDataController.restarting) {
            throwInDebug("#resume#Session невозможен во время перезапуска")
            return
        }

        Log.i(TAG, "#resume#Session resuming")

        waitStatusTimeout()
        cancelDelayedSuspendSession()

        // A session that is not STOPPED is not started again; only the call service and pending
        // session actions are kicked.
        if (sessionQueue.state != SessionApi.State.STOPPED) {
            Log.w(TAG, "#resume#Session invalid resuming state ${sessionQueue.state}")
            CallService.start(false)
            if (sessionQueue.running) {
                sessionQueue.runActions()
            }

            return
        }

        if (!authStorage.isAuthorized) {
            Log.d(TAG, "#resume#Session failed, no credentials")
            return
        }

        SentryHub.setEnvironment(myAccountAbonentId, myProductId, mySipAccount, serverApi.NAME)
        // An empty product id is logged as 0.
        BriefLog.i("#app", "#user: ${myProductId.takeIfNotEmpty() ?: 0}/" +
                "${myAccountAbonentId}/${profile.deviceId}")

        // a profile without a version starts from clean local storages
        if (profile.version <= 0) {
            historyStorages.resetAndClear()
            callsRepository.cleanUp()
            chatStorage.resetAndClear()
            webchatStorage.resetAndClear()
            vcardStorage.resetAndClear()
            sessionState.initVcards = true
            sessionState.initHistory = true
            sessionState.initWebchatHistory = true
            sessionState.initCallsHistory = true
            sessionState.initChatFolders = true
            sessionState.pollingResumeSid = ""
            sessionState.syncHistoryFromSid = 0
            sessionState.syncWebchatHistoryFromSid = 0
            sessionState.syncCallsHistoryFromSid = 0
            sessionState.firstRunAfterUpdate = false
        }

        // Set after the check above, so the clean reset runs only while the profile version is 0
        // or less.
        profile.version = 1
        // Removing first means a repeated resume cannot leave this listener registered twice.
        connectivityMonitor.removeListener(this)
        connectivityMonitor.addListener(this)
        linker.addListener(linkerListener)
        accountManager.registerDeviceAccount(authStorage.myAccount)

        pollingNextSid = sessionState.pollingResumeSid
        Log.i(TAG, "#resume#Session with pollingNextSid = $pollingNextSid")

        configureApi()
        CallService.start(false)

        checkForUpgrade()

        // Webchat problems count only while the server enables the WEBCHAT feature.
        val webChatHanges = config.serverToggles.hasServerFeature(
            ServerTogglesPreferences.ToggleName.WEBCHAT)
                && (webchatStorage.isDbBroken || webchatStorage.isDataSyncBroken)

        val chatProblems = chatStorage.isDbBroken || chatStorage.isDataSyncBroken
        // An empty vcard storage forces vcards to be initialised again.
        val vcardProblems = vcardStorage.isEmpty
        if (vcardProblems)
            sessionState.initVcards = true

        // A full session start runs when there is no product id, chat or enabled webchat data is
        // broken, vcards are empty or there is no saved polling sid. Otherwise polling resumes
        // from the saved sid.
        if (profile.productId.isEmpty()
                || chatProblems || webChatHanges
                || vcardProblems || pollingNextSid.isEmpty()) {

            // My contacts are reloaded only when chat storage is broken and vcards are empty at
            // the same time.
            val myContactsLoadRequired = chatProblems && vcardProblems
            performSessionStart(myContactsLoadRequired)
        }
        else {
            sessionQueue.state = SessionApi.State.RESUME

            // On the resume path every initial sync task is marked DONE, so none of them runs
            // again for this session.
            syncExecute = TaskState.DONE
            syncChatVideoCalls = TaskState.DONE
            syncOfflineEvents = TaskState.DONE
            sessionHistory.setSyncState(HistoryStore.CHAT, TaskState.DONE)
            sessionHistory.setSyncState(HistoryStore.WEBCHAT, TaskState.DONE)
            sessionHistory.setSyncState(HistoryStore.CALLS, TaskState.DONE)
            chatStorage.initialized = true
            webchatStorage.initialized = true

            checkChatsUnread()
            performEventsPolling()

            statistics.openSpeedType = false
            statistics.setOpenSpeedDuration(Clock.system(), null)
        }

        connectivityMonitor.refreshConnectionState()
    }

    override fun synchronize() {
        if (AppDataController.restarting) return

        if (sessionQueue.state != SessionApi.State.STOPPED) {
            Log.i(TAG, "#synchronize invalid resuming state ${sessionQueue.state}")
            return
        }

        if (!authStorage.isAuthorized) {
            Log.w(TAG, "#synchronize failed, no credentials")
            return
        }

        if (!isInternetAvailable(App.instance)) {
            Log.i(TAG, "#synchronize no internet connection")
            return
        }

        // resumeSession can still return without starting, so the state is checked again. A
        // started sync session is force-suspended after 30 s.
        resumeSession()
        if (sessionQueue.state != SessionApi.State.STOPPED) {
            handler.postDelayed(delayedSuspendSessionTask, 30_000L)
        }
    }

    // вызывается чтобы дошли отправленные сообщения, даже если сессии нет
    override fun enforceSessionlessQueuedActions() {
        // Runs only without a session and with authorisation. The API is reconfigured only when
        // the detached queue has no credentials, and the actions queue is then run forced.
        if (sessionQueue.state == SessionApi.State.STOPPED && authStorage.isAuthorized) {
            if (detachedQueue.credentialsProvider.hasCredentials()) {
                Log.w(TAG, "#enforceSessionlessQueuedActions has credentials")
            }
            else {
                Log.w(TAG, "#enforceSessionlessQueuedActions update credentials")
                configureApi()
            }

            actionsQueue.runActions(forced = true)
        }
    }

    private fun suspendSession(forceStop:Boolean) {
        // Refused only when a restart is under way and the session is already stopped; a running
        // session is still suspended during a restart.
        if (AppDataController.restarting && sessionQueue.state == SessionApi.State.STOPPED) {
            throwInDebug("#suspend#Session невозможен во время перезапуска")
            return
        }

        // Drops any pending delayed suspend, so a suspend run directly is not followed by a second
        // one.
        cancelDelayedSuspendSession()

        // A non-forced suspend during SYNCING waits 30 s. The delayed task calls
        // suspendSession(true), so the retry always stops the session and there is at most one
        // such delay.
        if (!forceStop && sessionQueue.state == SessionApi.State.SYNCING) {
            Log.d(TAG, "#suspend#Session -- delayed due to syncing")
            handler.postDelayed(delayedSuspendSessionTask, 30_000L)
            return
        }

        Log.d(TAG, "#suspend#Session, forced – $forceStop")
        unwaitStatusTimeout()
        linker.removeListener(linkerListener)
        connectivityMonitor.removeListener(this)
        accountManager.stopDeviceListener()

        // Captured before the state is overwritten with STOPPED below; after that it can no longer
        // be told whether the suspend interrupted a start or a sync.
        val runningBeforeMe = sessionQueue.state == SessionApi.State.STARTING
                || sessionQueue.state == SessionApi.State.SYNCING

        sessionQueue.state = SessionApi.State.STOPPED

        // The polling sid is cleared only when the session was still starting or syncing; a
        // session stopped after that keeps its sid to resume from.
        if (runningBeforeMe) {
            clearPollingSid()
        }

        sessionQueue.reset(true)

        historySessionQueue.reset(true)
        callsSessionQueue.reset(true)
        supportTicketsApi.actionsQueue.reset(true)

        CallService.shutdownIfBackground()

        stopActionsQueueWithDelay()

        SentryStartSession.active()?.let { it.suspend() }
        BaseLogger.flushAll()
    }

    private fun cancelDelayedSuspendSession() {
        handler.removeCallbacks(delayedSuspendSessionTask)
    }

    override fun deauthorize(deviceId: String) {
        commandsQueue.enqueueAction(CommandsApi.RemoveDevice(deviceId))
    }

    override fun changeStatus(status: Status, due: Date?) {
        Log.i(TAG,"#changeStatus to $status, ${due?.time}")

        // The current status is saved as previous unless a timed status of the same type replaces
        // it. For example, Available then Busy until 15:00 saves Available; a later Busy until
        // 16:00 keeps Available as previous.
        if (due == null || profile.status.type != status.type) {
            profile.previousStatus = profile.status
        }

        profile.apply {
            this.status = status
            statusDue = due?.time
        }

        actionsQueue.enqueueAction(ActionsApi.ChangeStatus.build(status, profile.previousStatus, due))
        waitStatusTimeout()
    }

    override fun changeWorktime(enabled: Boolean, startMinutes: Int,
                       endMinutes: Int, workingDays: BooleanArray) {

        actionsQueue.enqueueAction(ActionsApi.SetWorkingHours.build(actionsQueue.serializer,
                enabled, startMinutes, endMinutes, workingDays))
    }

    /**
     * Webchat updating keeps the client offline only while the WEBCHAT feature is enabled.
     */
    override val isOnline: Boolean get() {
        return if (config.serverToggles.hasServerFeature(
                        ServerTogglesPreferences.ToggleName.WEBCHAT)) sessionQueue.stateIsOnline
                && !chatStorage.isUpdating && !webchatStorage.isUpdating
            else sessionQueue.stateIsOnline && !chatStorage.isUpdating
    }

    /**
     * Order matters: a missing network wins over any session state. States not listed here fall
     * back to "connecting".
     */
    override val connectingStateText: String get() {
        val stateResId = when {
            !connectivityMonitor.isConnected -> R.string.connecting_state_waiting_network
            sessionQueue.state == SessionApi.State.RESUME || sessionQueue.state == SessionApi.State.STARTING -> R.string.connecting_state_connecting
            sessionQueue.state == SessionApi.State.SYNCING || chatStorage.isUpdating ||
                    (config.serverToggles.hasServerFeature(
                            ServerTogglesPreferences.ToggleName.WEBCHAT) && webchatStorage.isUpdating) -> R.string.connecting_state_updating
            else -> R.string.connecting_state_connecting
        }
        return App.instance.getString(stateResId)
    }

    /**
     * The user status change is notified on every change. On reconnect only the queues that are
     * already running are re-run, and none is started.
     */
    override fun onConnectivityStateChanged(connected: Boolean) {
        sessionListener.notifyUserStatusChange()
        if (connected) {
            Log.i(TAG, "#session#connectivity connected, proto.state=${sessionQueue.state}")
            if (sessionQueue.running) sessionQueue.runActions()
            if (actionsQueue.running) actionsQueue.runActions()
            if (commandsQueue.running) commandsQueue.runActions()
            if (detachedQueue.running) detachedQueue.runActions()
            if (historySessionQueue.running) historySessionQueue.runActions()
            if (callsSessionQueue.running) callsSessionQueue.runActions()
            if (historyOutOfSessionQueue.running) historyOutOfSessionQueue.runActions()
        }
    }

    /**
     * Foreground and background transitions are ignored while the app is restarting.
     */
    override fun onBecameForeground() {
        if (AppDataController.restarting) return
        resumeSession()
        statistics.startAppUsage()
    }

    override fun onBecameBackground() {
        if (AppDataController.restarting) return
        suspendSession(false)
        statistics.stopAppUsage()
    }

    override fun changeName(name: FullName) {
        // The local vcard is updated before the change is queued for the server.
        vcardStorage.update(authStorage.myAccount, name)

        actionsQueue.enqueueAction(ActionsApi.ChangeName.build(name))
    }
}
