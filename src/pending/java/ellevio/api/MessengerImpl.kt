package ellevio.api

import android.os.Handler
import android.os.Looper
import com.pelmebex.talker.App
import com.pelmebex.talker.main.master.contacts.device.AccountManager
import com.pelmebex.talker.main.master.contacts.device.checkABSources
import kotlinx.serialization.encodeToString
import ellevio.api.history.ServerHistoryManager
import ellevio.api.tickets.SupportTicketsApi
import ellevio.classes.Foreground
import ellevio.classes.TaskState
import ellevio.config
import ellevio.config.ServerTogglesPreferences
import ellevio.errors.NetworkException
import ellevio.errors.EllevioApiException
import ellevio.http.HttpQueue
import ellevio.http.QueueEndpoint
import ellevio.mango.AddressBook.AddressBookNumberResolverImpl
import ellevio.mango.AddressBook.MangoAddressBook
import ellevio.mango.Calls.MangoCalls
import ellevio.messenger.AppDataController
import ellevio.messenger.AuthStorage
import ellevio.messenger.Avatars
import ellevio.messenger.CallSettings
import ellevio.messenger.Calling
import ellevio.messenger.CallsRepository
import ellevio.messenger.ChatFolders
import ellevio.messenger.ChatStorage
import ellevio.messenger.Chatting
import ellevio.messenger.CloudStorageInfo
import ellevio.messenger.ConferenceRoomStorage
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.DeletedMessage
import ellevio.messenger.FileTransferService
import ellevio.messenger.HistoryStore
import ellevio.messenger.LinkInfo
import ellevio.messenger.Message
import ellevio.messenger.OnlineHistory
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.PersonalContactsStorage
import ellevio.messenger.PinnedStorage
import ellevio.messenger.Profile
import ellevio.messenger.RosterStorage
import ellevio.messenger.ServerHistoryDelegate
import ellevio.messenger.ServerMiscInfo
import ellevio.messenger.ServerSettings
import ellevio.messenger.Session
import ellevio.messenger.SessionState
import ellevio.messenger.Statistics
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.TextMessage
import ellevio.messenger.UserDeviceStorage
import ellevio.messenger.UserProfile
import ellevio.messenger.VatsServices
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.messenger.WebChatting
import ellevio.messenger.WebchatStorage
import ellevio.push.PushService
import ellevio.sentry.SentryConfig
import ellevio.sentry.SentryHub
import ellevio.sentry.actions.SentryStartSession
import ellevio.serialization.json
import ellevio.serverApi
import ellevio.settings
import ellevio.singletons.BriefLog
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.utils.takeIfNotEmpty

class MessengerImpl(
    private val connectivityMonitor: ConnectivityMonitor,
    private val profile: Profile,
    private val authStorage: AuthStorage,
    private val sessionState: SessionState,
    private val foreground: Foreground,
    private val statusStorage: StatusStorage,
    private val vcardStorage: VcardStorage,
    private val avatars: Avatars,
    private val userDeviceStorage: UserDeviceStorage,
    private val rosterStorage: RosterStorage,
    private val personalContactsStorage: PersonalContactsStorage,
    private val roomsStorage: ConferenceRoomStorage,
    private val linker: LinkInfo,
    private val statistics: Statistics,
    private val chatStorage: ChatStorage,
    private val webchatStorage: WebchatStorage,
    historyStorage: OnlineHistory,
    private val supportTicketsApi: SupportTicketsApi,
    private val missedRepository: CallsRepository.MissedRepository,
    private val callsRepository: CallsRepository.MediatorRepository,
    private val callsSessionHandler: CallsRepository.SessionHandler,
    private val serverHistoryManager: ServerHistoryManager,
    pinnedStorage: PinnedStorage,
    private val mangoCalls: MangoCalls,
    mangoAddressBook: MangoAddressBook,
    private val fileTransferService: FileTransferService,
    private val accountManager: AccountManager
): Session, UserProfile, ConnectivityMonitor.Listener, Foreground.Listener, Chatting, ChatFolders, Calling, ServerSettings,
    ServerMiscInfo, WebChatting, OnlineHistoryController {

    companion object {
        private val TAG = MessengerImpl::class.java.name
        /**
         * 120000 ms, i.e. two minutes.
         */
        private const val NOSESSION_ACTIONS_TIMEOUT: Long = 120000
    }

    private var saveOutgoingLineRequestId = 0
    private var statusTimeoutAction: Runnable? = null
    private var taskStopActionsQueue: Runnable? = null

    private val addressBookNumberResolver = AddressBookNumberResolverImpl(mangoAddressBook, this)

    // Listeners

    override val callbacks = EndpointCallbacksImpl()

    // History storage
    private val historyStorages = HistoryStorages(historyStorage)

    // Bound to the main looper, so all delayed tasks posted here run on the main thread.
    private val handler = Handler(Looper.getMainLooper())

    // Empty until the first startSession response sets it.
    private var pollingNextSid: String = ""

    // Kept as a single instance so the same Runnable can be posted and removed by reference.
    private val delayedSuspendSessionTask = Runnable { suspendSession(true) }

    private val linkedMessages = mutableListOf<TextMessage>()
    private val linkerListener = object: LinkInfo.Listener {
        override fun onGotLink(normalizedUrl: String, info: TextMessage.Link) {
            // Link info with no title, description and preview adds nothing, so messages keep
            // their current link.
            if (info.title.isNullOrEmpty() && info.description.isNullOrEmpty() && info.preview_url.isNullOrEmpty()) {
                return
            }
            Log.p(TAG, "#onGotLink updating message.link for $normalizedUrl")
            // URLs are matched ignoring case.
            linkedMessages.filter { it.link?.uri.equals(normalizedUrl, true) }.forEach { message ->
                val messageLink = message.link
                // Only messages whose link text actually differs are patched. Each is dropped from
                // linkedMessages so it is patched once.
                if (messageLink != null && (messageLink.title != info.title || messageLink.description != info.description || messageLink.preview_url != info.preview_url)) {
                    // filter returns a new list, so removing from linkedMessages inside forEach
                    // does not disturb the iteration.
                    linkedMessages.remove(message)
                    Log.d(TAG, "#onGotLink updating ${message.sid} / ${message.localId}")
                    val repairedLink = TextMessage.Link(messageLink.uri, info.title, info.description, info.preview_url)
                    val payload = message.parsePayload()
                    // parsePayload must return non-null for a message that carries a link, or this
                    // throws.
                    val repairedPayload = TextMessage.Payload(payload!!.body, payload.attributes, repairedLink)
                    // broadcast = false keeps this link repair from being sent out as a new
                    // change.
                    patchMessage(
                        message.copy(
                            sid = message.sid,
                            flags = TextMessage.payloadFlags(
                                message.sid,
                                message.flags.apply { pending = true }.intValue,
                                repairedPayload
                            ),
                            payload = json.encodeToString(repairedPayload),
                        ),
                        broadcast = false
                    )
                }
            }
        }
    }

    private val forwardRetryList = mutableMapOf<String, Long>()

    private val togglesListener = ServerTogglesPreferences.Listener { old, new ->
        if (authStorage.isAuthorized && old.contains(ServerTogglesPreferences.ToggleName.WEBCHAT) != new.contains(
                ServerTogglesPreferences.ToggleName.WEBCHAT
            )
        ) {
            Log.d(TAG, "toggle WEBCHATS changed")
            performExecute(listOf(ActionsApi.Execute.Data.WEBCHATS))
        }
        // в любом случае проверяем изменился ли сервер
        SentryConfig.checkServerConfigChanged(App.getInstance()) {
            SentryHub.setSentryConfig(it)
        }
    }

    private val onAfterStartSessionTask: Runnable = Runnable {
        // Product features are requested only while the server lacks the
        // PRODUCT_REQUEST_DEPRECATED feature.
        if (!config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.PRODUCT_REQUEST_DEPRECATED)) {
            getProductIdFeatures(profile.productId)
        }
        checkVatsServices(VatsServices.ROOMS)
        checkABSources()
    }

    // Declared before the queues because they receive it in their constructors. Kotlin initializes
    // properties in declaration order, so moving it below them would hand them null.
    private val sessionListener = object : CommandsApi.EventListener, ActionsApi.EventListener,
        SessionApi.EventListener, DetachedApi.EventListener {

        // API Callbacks
        override fun onNonAuthorized() {
            // Deauthorizes without a user notification, unlike a removed device.
            authStorage.deauthorize(withNotification = false)
        }

        override fun onSessionExpired() {
            this@MessengerImpl.onSessionExpired()
        }

        override fun handleDeviceRemoved(deviceId: String) {
            // Deauthorizes, with notification, only when the removed device is this one and the
            // actions queue is not running.
            if (!actionsQueue.running && deviceId == profile.deviceId) {
                authStorage.deauthorize(true)
            }
        }

        override fun onChatLinkFailed(localId: String, error: Throwable) {
            callbacks.onChatLinkFailed(localId, error)
        }

        override fun onWebchatTakeoverFailed(chatId: String, error: Throwable) {
            callbacks.onWebchatTakeoverFailed(chatId, error)
        }

        override fun onSaveOutgoingLineFailed(requestId: Int, account: String, error: String){
            callbacks.onSaveOutgoingLineFailed(requestId, account, error)
        }
        override fun onChatsHistoryRemoved(success: Boolean){
            callbacks.onChatsHistoryRemoved(success)
        }

        override fun onStateChange(oldState: SessionApi.State, newState: SessionApi.State) {
            notifyUserStatusChange()
            when (newState) {
                SessionApi.State.POLLING -> {
                    // Queues start only when POLLING is reached from RESUME or SYNCING. The push
                    // token check runs 2000 ms later on the main thread.
                    if (oldState == SessionApi.State.RESUME || oldState == SessionApi.State.SYNCING) {
                        handler.postDelayed({ PushService.checkPushToken(App.getInstance()) }, 2000)
                        startActionsQueue()
                        getHistorySessionQueue().start()
                        getCallsSessionQueue().start()
                        supportTicketsApi.actionsQueue.start()
                        avatars.retryStalledQueries()
                    }
                }
                else -> {}
            }
        }

        override fun notifyUserStatusChange(){
            statusStorage.notifyUserStatusChange()
        }

        override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
            // если сессия неактивна, то разрешаем только запросы из списка
            if (sessionQueue.running) {
                return true
            }
            val availableEndpoints = mapOf(
                "/removeDevice" to true,
                "/roster/getList" to true,
                "/roster/addBySipId" to true,
                "/devicesInfo" to true,
                "/setVoipToken" to true,
                "/setToken" to true,
                "/execute" to true,
                "/message/send" to true,
                "/message/edit" to true,
                "/message/remove" to true,
                "/message/notifyDelivered" to true,
                "/message/notifyRead" to true,
                "/message/search" to true,
                "/message/forward" to true,
                "/message/resendFax" to true,
                "/chat/public/search" to true,
                "/message/history" to true,
                "/history/latest" to true,
                "/history/frame" to true,
                "/history/calls" to true,
                "/webchat/history/get" to true,
                "/webchat/history/sync" to true,
                "/webchat/history/send" to true,
                "/webchat/history/notifyDelivered" to true,
                "/webchat/history/notifyRead" to true,
                "/settings/get" to true,
                "/settings/save" to true,
                "/personal/save" to true,
                "/personal/add" to true,
                "/personal/getList" to true,
                "/personal/update" to true,
                "/personal/remove" to true,
                "/getCompanyByPhone" to true,
                "/startSession" to true,
                "/register" to true,
                "/pollEvents" to true,
                "/offlineEvents" to false,
                "/chat/getVks" to false,
                "/changeName" to false,
                "/vks/v1/token/get" to true,
                "/vks/v1/conference/create" to true,
                "/vks/v1/conference/connect" to true,
                "/vks/v1/conference/disconnect" to true,
                "/vks/v1/conference/members/get" to true,
                "/vks/v1/conference/guest/connect" to true,
                "/vks/v1/conference/guest/disconnect" to true,
                "/vks/v1/conference/members/guest/get" to true,
                "/calls/resetMissedCount" to true,
                "/calls/notifyStarted" to true,
                "/calls/notifyAnswered" to true,
                "/chat/get" to true
            )
            // Only the key is looked up. Any path absent from the map is refused while the session
            // queue is not running.
            return availableEndpoints.containsKey(endpoint.urlPath)
        }

        override fun handleStartSessionResponse(response: Responses.StartSession) {
            val externalAccountHost = response.externalAccountHost
            if (externalAccountHost != null) {
                // The host gets an "@" prefix, e.g. host example.org becomes "@example.org".
                profile.setExternalAccountDomain("@$externalAccountHost")
            }
            // A resync request cancels the Sentry session and wipes settings and local data. It
            // returns before any sid, vcard or profile value from this response is applied.
            if (response.isResyncRequired == true) {
                BriefLog.w(TAG, "#startSession isResyncRequired")
                // сразу отменяем сессию
                val s = SentryStartSession.active()
                s?.cancel()
                // сбрасываем настройки и данные
                AppDataController.resetAllSettingsAndLocalData()
                return
            }
            if (sessionState.offlineEventsSid.isEmpty()) {
                // use sid of startSession for the first one, but only if offlineEvents are not yet requested
                sessionState.offlineEventsSid = response.lastSid
            }
            pollingNextSid = response.lastSid
            val vcard = response.user.vcard?.toVcard(
                authStorage.myAccount,
                isSMS = false,
            ) ?: Vcard.EMPTY
            vcardStorage.update(authStorage.myAccount, vcard)
            // update telephony settings
            CallSettings.fromVcard(vcard)?.let { settings ->
                profile.setTelephonySettings(settings)
            }
            profile.setOutgoingLines(null)

            response.user.status?.toStatus()?.let {
                if (it != Status.EMPTY) {
                    handleSessionStartStatus(it)
                }
            }
            profile.setBalance(response.user.balance.toReadableString())
            if (response.user.permissions != null) {
                profile.setPermissions(response.user.permissions)
            }
            // 0 when the server omits missedCallsCount.
            sessionState.missedCallsCountAtSessionStart = response.user.missedCallsCount?.toInt() ?: 0
            // Falls back to the stored abonent id when the vcard has no mango info.
            val myAbonentId = vcard.mangoInfo?.general?.abonentId ?: myAccountAbonentId
            profile.checkAbonentId(myAbonentId)
            // если профиль сменился, переинициаллизируем аналитику
            val prevProductId = profile.productId
            profile.setProductId(response.user.productId ?: prevProductId)
            if (profile.productId != prevProductId) {
                Metrica.newProfile(
                        profile.productId,
                        myAccount,
                        myAccountAbonentId,
                        settings.appSettings.toMetricaProfileSettings(config.serverToggles.sipShowTCP)
                )
                SentryHub.setEnvironment(
                    abonentId = myAccountAbonentId,
                    productId = myProductId,
                    login = mySipAccount,
                    server = serverApi.NAME
                )
                BriefLog.i(
                    "#app",
                    "#user: ${myProductId.takeIfNotEmpty() ?: 0}/${myAccountAbonentId}/${profile.deviceId}"
                )
            }
            // добавим значение фичи чтобы оно было доступно с сервера сразу
            val features = response.features ?: arrayOf()
            // Always called, with an empty array when the server sends no features, so toggles are
            // available right after start.
            handleEventFeatureToggles(Events.FeatureToggles(features))

            // storage
            response.user.run {
                profile.setCloudStorageInfo(
                    CloudStorageInfo(
                        diskSpaceLimit,
                        faxSpaceLimit,
                        maxFileSize,
                        maxBpmFileSize,
                        maxFaxSize
                    )
                )

                // -1 when the server omits maxFolderCount.
                profile.setMaxFolderCount(maxFolderCount?.toInt() ?: -1)
            }
            settings.migrate()

            // The StartSession action ends only after the response has been fully applied.
            val s = SentryStartSession.active()
            s?.endAction(SentryStartSession.Actions.StartSession)

            // Sync starts only after the profile, toggles and settings migration above are
            // applied.
            performSync()

            // Product features, VATS rooms and address book sources run 2000 ms after
            // startSession, not during sync.
            handler.postDelayed(onAfterStartSessionTask, 2000)
        }

        override fun handleExecuteResponse(value: Any?) {
            // Responses that arrive after the session has left SYNCING are dropped, so a late
            // reply cannot overwrite newer state.
            if (sessionQueue.state != SessionApi.State.SYNCING) {
                return
            }
            try {
                handleExecuteResponseData(value as? Responses.Execute, startSession = true)
                val s = SentryStartSession.active()
                s?.endAction(SentryStartSession.Actions.Execute)
            } catch (exception: Throwable) {
                val s = SentryStartSession.active()
                s?.endAction(SentryStartSession.Actions.Execute, "error", exception)
                throw exception
            } finally {
                // Set in finally so the flag reaches DONE even when handling throws. Otherwise
                // checkSyncAllDone would wait forever. The exception is still rethrown after
                // Sentry records it.
                syncExecute = TaskState.DONE
                checkSyncAllDone()
            }
        }

        @Throws(NetworkException.MalformedResponse::class)
        override fun handleOfflineEventsResponse(value: Any?) {
            if (sessionQueue.state != SessionApi.State.SYNCING) {
                return
            }
            try {
                // A response of the wrong type becomes MalformedResponse. finally still marks
                // offline events as done.
                @Suppress("NAME_SHADOWING") val value = value as? Responses.OfflineEvents
                    ?: throw NetworkException.MalformedResponse(
                        "Ответ сервера не соответствует схеме ${Responses.OfflineEvents::class.java.simpleName}",
                        value?.toString()
                    )
                handleOfflineEvents(value.history)

                val s = SentryStartSession.active()
                s?.endAction(SentryStartSession.Actions.OfflineEvents, "size: ${value.history.size}")
            } catch (exception: Throwable) {
                val s = SentryStartSession.active()
                s?.endAction(SentryStartSession.Actions.OfflineEvents, "error", exception)
                throw exception
            } finally {
                syncOfflineEvents = TaskState.DONE
                checkSyncAllDone()
            }
        }

        override fun handleChatVideoSessionsResponse(value: Any?) {
            if (sessionQueue.state != SessionApi.State.SYNCING) {
                return
            }
            try {
                // A null response counts as no video sessions. The list is cleared and the action
                // is reported as a not-found error rather than thrown.
                if (value == null) {
                    getChatVideoSessions().update(emptyList())
                    val s = SentryStartSession.active()
                    val ex = EllevioApiException.NotFound(1003, null)
                    s?.endAction(SentryStartSession.Actions.GetChatVideoSessions, "error", ex)
                } else {
                    @Suppress("NAME_SHADOWING") val value = value as? Responses.GetChatVideoSessions
                        ?: throw NetworkException.MalformedResponse(
                            "Ответ сервера не соответствует схеме ${Responses.GetChatVideoSessions::class.java.simpleName}",
                            value.toString()
                        )
                    getChatVideoSessions().update(value.sessions)
                    val s = SentryStartSession.active()
                    s?.endAction(SentryStartSession.Actions.GetChatVideoSessions, "size: ${value.sessions.size}")
                }
            } catch (exception: Throwable) {
                val s = SentryStartSession.active()
                s?.endAction(SentryStartSession.Actions.GetChatVideoSessions, "error", exception)
                throw exception
            } finally {
                syncChatVideoCalls = TaskState.DONE
                checkSyncAllDone()
            }
        }

        override fun handleExecuteResponseData(value: Responses.Execute?) {
            this@MessengerImpl.handleExecuteResponseData(value, startSession = false)
        }

        override fun handlePollEventsResponse(response: Responses.PollEvents) {
            // process received events
            handleEvents(response.history)
            avatars.retryStalledQueries()
            // turn off state::resume
            if (sessionQueue.state == SessionApi.State.RESUME) {
                sessionQueue.state = SessionApi.State.POLLING
            }
            // save next sid for app start and for next polling
            updatePollingSid(response.lastSid)
            updateOfflineEventsSid(response.lastSid)
            // continue polling
            if (sessionQueue.state != SessionApi.State.STOPPED) {
                performEventsPolling()
            }
        }

        override fun handleEventChatLink(event: Events.ChatLinkUpdated) {
            this@MessengerImpl.handleEventChatLink(event)
        }

        override fun onChatFolderSynced() {
        }
        override fun handleEventChatRemoved(event: Events.ChatRemoved) {
            this@MessengerImpl.handleEventChatRemoved(event)
        }

        override fun handleEventPersonalRemoved(event: Events.PersonalRemoved) {
            this@MessengerImpl.handleEventPersonalRemoved(event)
        }
    }

    // Each sync step starts PENDING and is set to DONE in its response handler's finally block.
    private var syncExecute = TaskState.PENDING
    private var syncChatVideoCalls = TaskState.PENDING
    private var syncOfflineEvents = TaskState.PENDING

    private val pinnedStorageListener = object : PinnedStorage.Listener {
        override fun onAdded(message: Message) {
            chatStorage.setShowPinnedMessages(message.chatId, true)
        }

        override fun onChanged(chatId: String, pinned: List<Message>) {
        }

        override fun onRemoved(chatId: String, sid: Long) {
        }
    }

    // queues
    private val actionsQueue: HttpQueue = ActionsApi(
        sessionListener,
        App.getInstance(),
        authStorage,
        profile,
        chatStorage,
        historyStorages,
        forwardRetryList,
    )
    private val commandsQueue: CommandsApi = CommandsApi(sessionListener, App.getInstance(), authStorage)
    private val detachedQueue: DetachedApi = DetachedApi(sessionListener, App.getInstance(), authStorage, profile)
    private val sessionQueue: SessionApi = SessionApi(sessionListener, App.getInstance(), authStorage, connectivityMonitor, statusStorage)

    // Store type is turned into a webchat flag: true only for HistoryStore.WEBCHAT.
    private val historyDelegate = object : ServerHistoryDelegate, EllevioApiHttpQueue.SessionListener {
        override fun onSessionExpired() {
            this@MessengerImpl.onSessionExpired()
        }

        override fun onNonAuthorized() {
            authStorage.deauthorize(false)
        }

        // Uses the same endpoint allow-list as the session listener.
        override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
            return sessionListener.onCanRunEndpoint(endpoint)
        }

        override fun onEnsureChatExists(chatId: String) {
            ensureChatExists(chatId)
        }

        override fun processDeletion(deletion: DeletedMessage, store: HistoryStore) {
            this@MessengerImpl.processDeletion(deletion, store == HistoryStore.WEBCHAT)
        }

        override fun onCheckSyncAllDone() {
            checkSyncAllDone()
        }

        override fun markDelivered(sids: Map<String, Long>, store: HistoryStore) {
            this@MessengerImpl.markDelivered(sids, store == HistoryStore.WEBCHAT)
        }
    }

    // Runs after all property initializers, so the delegate, queues and listeners exist before
    // they are registered.
    init {
        serverHistoryManager.setDelegate(historyDelegate)
        fileTransferService.setSessionDelegate(historyDelegate)
        foreground.addListener(this)
        pinnedStorage.addListener(pinnedStorageListener)
        config.serverToggles.addListener(togglesListener)
    }
}
