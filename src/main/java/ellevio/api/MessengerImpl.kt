/*
 * Runs the messaging client's session layer: one object owns the HTTP queues, drives the session
 * lifecycle, and turns user actions and server events into local storage updates. Foreground,
 * background and connectivity callbacks call resumeSession and suspendSession. A full start sends
 * StartSession, and its reply moves to SYNCING, which sends execute, chat video sessions and
 * offline events requests. When all three finish, checkSyncAllDone starts history sync and then
 * long polling, whose events handleEvents dispatches by numeric type. Most user operations change
 * local storage at once and enqueue an action on actionsQueue, commandsQueue or detachedQueue, and
 * progress lives in sessionQueue.state, the sync TaskState fields, pollingNextSid and
 * sessionState.
 */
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
import ellevio.messenger.CompanyInfo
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
import com.pelmebex.talker.CallService
import com.pelmebex.talker.R
import java.util.Date
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer
import ellevio.log.BaseLogger
import ellevio.mango.vkcalls.ChatVideoSessions
import ellevio.mango.vkcalls.VideoCalls
import ellevio.messenger.AggregatedBook
import ellevio.messenger.CallsTechInfo
import ellevio.messenger.FullName
import ellevio.messenger.LocalHistoryStorage
import ellevio.singletons.Clock
import ellevio.utils.isInternetAvailable
import ellevio.utils.throwInDebug
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt
import android.net.Uri
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import ellevio.messenger.BaseContact
import ellevio.messenger.ChannelType
import ellevio.messenger.Chat
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatType
import ellevio.messenger.MuteOptions
import ellevio.messenger.OutgoingLines
import ellevio.messenger.PersonalContact
import ellevio.push.PushTokenInfo
import ellevio.utils.openContentInputStream
import ellevio.utils.randomCleanUUID
import ellevio.utils.simpleHash
import kotlinx.coroutines.channels.Channel
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.MsgKind
import ellevio.messenger.Reaction
import ellevio.utils.trySendValueOrError
import ellevio.utils.uiHandler
import com.pelmebex.talker.sip.KeepAliveService
import ellevio.config.BuildType
import ellevio.messenger.AppSettings
import ellevio.messenger.ContactMessage
import ellevio.messenger.FileMessage
import ellevio.messenger.GeolocationMessage
import ellevio.messenger.ImageMessage
import ellevio.messenger.MsgFlags
import ellevio.messenger.PollMessage
import ellevio.messenger.SmsMessage
import ellevio.messenger.VideoMessage
import ellevio.messenger.VoiceMessage
import ellevio.messenger.mutableCopy
import ellevio.messenger.copy
import ellevio.notifications.notificationCenter
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.md5
import ellevio.messenger.CallMessage
import ellevio.messenger.CallRecordMessage
import ellevio.messenger.FaxMessage
import ellevio.messenger.myAccountDomain
import ellevio.messenger.getCountNotNull
import ellevio.utils.getAsNormalizedPhone
import ellevio.utils.getContainsLetters
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.getFindPhone
import ellevio.utils.senderAccount
import uy.kohesive.injekt.Injekt
import ellevio.mango.AddressBook.AB
import ellevio.utils.getNameTag
import ellevio.api.SessionApi.Execute.Data.CHATS
import ellevio.api.SessionApi.Execute.Data.DEVICES
import ellevio.api.SessionApi.Execute.Data.PERSONAL
import ellevio.api.SessionApi.Execute.Data.ROOMS
import ellevio.api.SessionApi.Execute.Data.ROSTER
import ellevio.api.SessionApi.Execute.Data.STATUSES_ANONYM
import ellevio.api.SessionApi.Execute.Data.VCARDS
import ellevio.api.SessionApi.Execute.Data.WEBCHATS
import ellevio.utils.enableVpnNotice
import ellevio.utils.toDate
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import ellevio.sentry.ServiceName
import ellevio.serialization.get
import ellevio.serialization.getJson
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.RosterContact
import ellevio.messenger.UserDeviceActions
import ellevio.messenger.VcardType
import ellevio.messenger.ChatMember
import ellevio.notifications.NotificationType
import ellevio.utils.generateUniqueInt
import ellevio.messenger.RemovedMessage
import ellevio.serialization.serializer
import ellevio.mango.vkcalls.VksCallId
import ellevio.messenger.CallItem
import ellevio.messenger.ServerHistory
import ellevio.messenger.SessionHistory
import ellevio.messenger.VideoSessionMessage
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.utils.launchOnIO

/**
 * One object implements all eleven listed interfaces, so the session, chat, call, settings and
 * web-chat APIs share one set of queues and one session state. The parameters historyStorage,
 * pinnedStorage and mangoAddressBook have no val. They are read only during construction: by
 * historyStorages, by the init block and by addressBookNumberResolver.
 */
class MessengerImpl(
    private val connectivityMonitor: ConnectivityMonitor,
    internal val profile: Profile,
    private val authStorage: AuthStorage,
    private val sessionState: SessionState,
    private val foreground: Foreground,
    private val statusStorage: StatusStorage,
    private val vcardStorage: VcardStorage,
    internal val avatars: Avatars,
    private val userDeviceStorage: UserDeviceStorage,
    private val rosterStorage: RosterStorage,
    private val personalContactsStorage: PersonalContactsStorage,
    private val roomsStorage: ConferenceRoomStorage,
    private val linker: LinkInfo,
    private val statistics: Statistics,
    internal val chatStorage: ChatStorage,
    internal val webchatStorage: WebchatStorage,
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
        /**
         * Full class name, used as the tag of the log lines written here.
         */
        internal val TAG = MessengerImpl::class.java.name
        private const val NOSESSION_ACTIONS_TIMEOUT: Long = 120000


        /**
         * Prints one line per input: the input in quotes, right-aligned in a 34-character field,
         * then ">>" and the quoted result of numberToExternalChatId for that input.
         */
        private fun testNumberToExternalChatIdTest(impl: MessengerImpl, number: String) {
            val numberS = "\"$number\""
            val line = "${String.format("%34s", numberS)} >> \"${impl.numberToExternalChatId(number)}\""
            println(line)
        }
    }

    // Counter behind saveOutgoingLine. It is incremented before each request, so the first request
    // gets 1 and each later one the next integer. The caller gets the same number back and can
    // match it with onSaveOutgoingLineFailed(requestId, ...).
    private var saveOutgoingLineRequestId = 0
    // The single pending runnable that restores the previous status after profile.statusDue.
    // waitStatusTimeout cancels any earlier one before storing a new one, and unwaitStatusTimeout
    // cancels and clears it, so at most one is posted.
    private var statusTimeoutAction: Runnable? = null
    // Non-null exactly while a delayed stop of actionsQueue is posted on handler.
    // stopActionsQueueWithDelay checks it to avoid posting twice. The runnable clears it when it
    // fires, and startActionsQueue and eraseAll cancel and clear it.
    private var taskStopActionsQueue: Runnable? = null

    // Built with this instance as its second argument. Its data is erased at the start of every
    // performSync and again in eraseAll.
    internal val addressBookNumberResolver = AddressBookNumberResolverImpl(mangoAddressBook, this)

    // Listeners

    val callbacks = EndpointCallbacksImpl()

    // History storage
    private val historyStorages = HistoryStorages(historyStorage)

    // Main-looper handler. Every delayed task here (suspend, status restore, actions-queue stop,
    // post-start task, push-token check) runs on the main thread and is cancelled through this
    // same handler.
    private val handler = Handler(Looper.getMainLooper())

    // Sid for the next PollEvents request. It is loaded from sessionState.pollingResumeSid on
    // resume, set from the lastSid of the StartSession reply and of every PollEvents reply, and
    // emptied by clearPollingSid and scheduleFullExecute. An empty value sends the poll with a
    // null sid and initVcards true, and it makes resumeSession choose a full session start.
    private var pollingNextSid: String = ""

    // Forced suspend. It is posted 30 s after synchronize() and again whenever a non-forced
    // suspend finds the session SYNCING. resumeSession and suspendSession remove it before going
    // on, so only one copy is pending at a time.
    private val delayedSuspendSessionTask = Runnable { suspendSession(true) }

    // Outgoing chat text messages whose link has no title, description or preview URL yet.
    // checkLink adds and removes them, and onGotLink removes each one it patches.
    private val linkedMessages = mutableListOf<TextMessage>()
    // Receives link metadata from linker. It is registered in resumeSession and removed in
    // suspendSession, and checkLink also calls it directly when the linker already holds data for
    // a link.
    private val linkerListener = object: LinkInfo.Listener {
        override fun onGotLink(normalizedUrl: String, info: TextMessage.Link?) {
            // A result with none of title, description or preview URL changes nothing. Matching
            // messages stay in linkedMessages and can be patched by a later, fuller result.
            if (info == null || info.title.isNullOrEmpty() && info.description.isNullOrEmpty() && info.preview_url.isNullOrEmpty()) {
                return
            }
            Log.p(TAG, "#onGotLink updating message.link for $normalizedUrl")
            // The URI match ignores case, and filter returns a new list, so removing entries from
            // linkedMessages inside forEach does not disturb the iteration. Several messages
            // sharing one URL are all handled by one result.
            linkedMessages.filter { it.link?.uri.equals(normalizedUrl, true) }.forEach { message ->
                val messageLink = message.link
                // Only messages whose stored link differs in at least one of the three fields are
                // patched. Each is dropped from linkedMessages before its edit is queued, so a
                // later identical result does not patch it again.
                if (messageLink != null && (messageLink.title != info.title || messageLink.description != info.description || messageLink.preview_url != info.preview_url)) {
                    linkedMessages.remove(message)
                    Log.d(TAG, "#onGotLink updating ${message.sid} / ${message.localId}")
                    // The repaired link keeps the message's own uri and takes title, description
                    // and preview URL from the linker result. The body and attributes of the
                    // parsed payload are carried over unchanged.
                    val repairedLink = TextMessage.Link(messageLink.uri, info.title, info.description, info.preview_url)
                    val payload = message.parsePayload()
                    val repairedPayload = TextMessage.Payload(payload!!.body, payload.attributes, repairedLink)
                    // The link repair is patched as a chat (not webchat) message.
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
                        isWebChat = false
                    )
                }
            }
        }
    }

    // Maps the localId of each forwarded copy to the sid of its source message. forwardMessage
    // fills it, retryMessageForward reads it to resend, and handleMessageRemoved drops the entry.
    // actionsQueue receives the same map object at construction.
    private val forwardRetryList = mutableMapOf<String, Long>()

    // Runs on every server-toggle change. A WEBCHATS execute is queued only when the user is
    // authorized and the WEBCHAT toggle was turned on or off. The server-config check below runs
    // on every call either way.
    private val togglesListener = ServerTogglesPreferences.Listener { old, new ->
        if (authStorage.isAuthorized && old.contains(ServerTogglesPreferences.ToggleName.WEBCHAT) != new.contains(
                ServerTogglesPreferences.ToggleName.WEBCHAT
            )
        ) {
            Log.d(TAG, "toggle WEBCHATS changed")
            performExecute(listOf(ActionsApi.Execute.Data.WEBCHATS))
        }
        // в любом случае проверяем изменился ли сервер
        SentryConfig.checkServerConfigChanged(App.instance) {
            SentryHub.setSentryConfig(it)
        }
    }

    // Posted 2 s after a StartSession reply and removed in eraseAll. Product features are
    // requested only when the server lacks the PRODUCT_REQUEST_DEPRECATED toggle. The ROOMS
    // services and the address-book sources are then checked.
    private val onAfterStartSessionTask: Runnable = Runnable {
        if (!config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.PRODUCT_REQUEST_DEPRECATED)) {
            getProductIdFeatures(profile.productId)
        }
        checkVatsServices(VatsServices.ROOMS)
        checkABSources()
    }

    // One listener object serves the commands, actions, session and detached queues. Its methods
    // read sessionQueue and actionsQueue, which are declared further down. This works because the
    // methods run only when a queue calls back, after construction has finished.
    private val sessionListener = object : CommandsApi.EventListener, ActionsApi.EventListener,
        SessionApi.EventListener, DetachedApi.EventListener {

        // API Callbacks
        override fun onNonAuthorized() {
            authStorage.deauthorize(false)
        }

        override fun onSessionExpired() {
            this@MessengerImpl.onSessionExpired()
        }

        // A device-removed notice logs out only when it names this device and actionsQueue is not
        // running. Every other case is ignored here.
        override fun handleDeviceRemoved(deviceId: String) {
            if (!actionsQueue.running && deviceId == profile.deviceId) {
                authStorage.deauthorize(true)
            }
        }

        // This failure override and the ones below pass their arguments on to callbacks unchanged.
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

        // Every state change refreshes the user status. Entering POLLING from RESUME or SYNCING
        // restarts the actions, history, calls and support-ticket queues, retries stalled avatar
        // loads, and checks the push token 2 s later. POLLING reached from any other state, and
        // every other new state, does nothing more.
        override fun onStateChange(oldState: SessionApi.State, newState: SessionApi.State) {
            notifyUserStatusChange()
            when (newState) {
                SessionApi.State.POLLING -> {
                    if (oldState == SessionApi.State.RESUME || oldState == SessionApi.State.SYNCING) {
                        handler.postDelayed({ PushService.checkPushToken(App.instance) }, 2000)
                        startActionsQueue()
                        historySessionQueue.start()
                        callsSessionQueue.start()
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

        // Decides which endpoints may run. While sessionQueue is running, every endpoint may.
        // Otherwise only paths mapped to true below may, so a pollEvents request passes but an
        // offlineEvents request does not.
        override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
            // если сессия неактивна, то разрешаем только запросы из списка
            if (sessionQueue.running) {
                return true
            }
            // The map is rebuilt on every call made while the session queue is not running. The
            // lookup uses endpoint.urlPath exactly as written, including the leading slash.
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
            // Any path absent from the map or mapped to false is refused while the session
            // queue is not running.
            return availableEndpoints[endpoint.urlPath] == true
        }

        // Applies the StartSession reply in a fixed order: external domain, resync check, sids,
        // own vcard and call settings, status, balance, permissions, missed calls, product id,
        // feature toggles, storage limits and settings migration. performSync then switches to
        // SYNCING, and the post-start task is posted. A resync reply stops after the reset, so
        // none of the later steps runs for it.
        override fun handleStartSessionResponse(response: Responses.StartSession) {
            val externalAccountHost = response.externalAccountHost
            if (externalAccountHost != null) {
                // Stored with a leading @, because numberToExternalChatId appends this value
                // directly to the id. For host h the suffix becomes "@h".
                profile.externalAccountDomain = "@$externalAccountHost"
            }
            // isResyncRequired must be exactly true; null or false continues. The reset happens
            // before any sid is stored, so nothing from this reply is kept.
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
            // Polling continues from this lastSid. checkSyncAllDone copies the value into
            // pollingResumeSid when POLLING begins after the sync.
            pollingNextSid = response.lastSid
            // A reply without a vcard stores Vcard.EMPTY for the own account, and the abonent id
            // below then falls back to myAccountAbonentId.
            val vcard = response.user.vcard?.toVcard(
                authStorage.myAccount.orEmpty(),
                deletedFromRoster = false,
            ) ?: Vcard.EMPTY
            vcardStorage.update(authStorage.myAccount.orEmpty(), vcard)
            // update telephony settings
            CallSettings.fromVcard(vcard)?.let { settings ->
                profile.telephonySettings = settings
            }
            // Clears any outgoing lines cached from an earlier session.
            profile.outgoingLines = null

            // Only a non-empty status reaches handleSessionStartStatus. That method also ignores
            // it when its type equals the current one, so the local status of the same type is not
            // overwritten.
            response.user.status?.toStatus()?.let {
                if (it != Status.EMPTY) {
                    handleSessionStartStatus(it)
                }
            }
            profile.balance = response.user.balance.toReadableString()
            if (response.user.permissions != null) {
                profile.permissions = response.user.permissions
            }
            // The server count is converted with toInt(). When the count is absent, 0 is stored.
            sessionState.missedCallsCountAtSessionStart = response.user.missedCallsCount?.toInt() ?: 0
            // Prefers the abonent id from the fresh vcard and falls back to the one already known
            // for this account.
            val myAbonentId = vcard.mangoInfo?.general?.abonentId ?: myAccountAbonentId
            profile.checkAbonentId(myAbonentId)
            // если профиль сменился, переинициаллизируем аналитику
            val prevProductId = profile.productId
            profile.productId = response.user.productId ?: prevProductId
            // Analytics and error reporting are re-initialized only when the product id actually
            // changes. A missing product id keeps the previous one, so that case never enters this
            // block.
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
                    sip = mySipAccount,
                    apiConfig = serverApi.NAME
                )
                BriefLog.i(
                    "#app",
                    "#user: ${myProductId.takeIfNotEmpty() ?: 0}/${myAccountAbonentId}/${profile.deviceId}"
                )
            }
            // добавим значение фичи чтобы оно было доступно с сервера сразу
            val features = response.features ?: arrayOf()
            // A missing features array becomes an empty one and is still passed on, so
            // config.serverToggles.change receives an empty set in that case.
            handleEventFeatureToggles(Events.FeatureToggles(features))

            // storage
            response.user.run {
                profile.cloudStorageInfo = CloudStorageInfo(
                        diskSpaceLimit,
                        faxSpaceLimit,
                        maxFileSize,
                        maxBpmFileSize,
                        maxFaxSize
                    )

                // An absent maxFolderCount is stored as -1.
                profile.maxFolderCount = maxFolderCount?.toInt() ?: -1
            }
            settings.migrate()

            val s = SentryStartSession.active()
            // Closes the StartSession trace step only after all profile data above has been
            // written.
            s?.endAction(SentryStartSession.Actions.StartSession)

            // performSync switches to SYNCING and queues the execute, chat video sessions and
            // offline events requests. Their replies are handled by the three methods that follow.
            performSync()

            handler.postDelayed(onAfterStartSessionTask, 2000)
        }

        // Ignored unless the session is SYNCING, so a late reply after a suspend or restart does
        // nothing. The finally block marks syncExecute DONE and calls checkSyncAllDone even when
        // handling throws, so a bad execute reply cannot stall the sync. The exception is still
        // rethrown afterwards.
        override fun handleExecuteResponse(value: Any?) {
            if (sessionQueue.state != SessionApi.State.SYNCING) {
                return
            }
            try {
                // A reply of another type becomes null here, and handleExecuteResponseData only
                // reports a null reply and skips it.
                handleExecuteResponseData(value as? Responses.Execute, startSession = true)
                val s = SentryStartSession.active()
                s?.endAction(SentryStartSession.Actions.Execute)
            } catch (exception: Throwable) {
                val s = SentryStartSession.active()
                s?.endAction(SentryStartSession.Actions.Execute, "error", exception)
                throw exception
            } finally {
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

        // A null reply does not stop the sync. chatVideoSessions is emptied, the trace step is
        // closed with a NotFound error, and finally marks syncChatVideoCalls DONE as for any other
        // reply.
        override fun handleChatVideoSessionsResponse(value: Any?) {
            if (sessionQueue.state != SessionApi.State.SYNCING) {
                return
            }
            try {
                if (value == null) {
                    chatVideoSessions.update(emptyList())
                    val s = SentryStartSession.active()
                    val ex = EllevioApiException.NotFound(1003, null)
                    s?.endAction(SentryStartSession.Actions.GetChatVideoSessions, "error", ex)
                } else {
                    @Suppress("NAME_SHADOWING") val value = value as? Responses.GetChatVideoSessions
                        ?: throw NetworkException.MalformedResponse(
                            "Ответ сервера не соответствует схеме ${Responses.GetChatVideoSessions::class.java.simpleName}",
                            value.toString()
                        )
                    chatVideoSessions.update(value.sessions)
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

        // Entry for execute replies outside the session start, such as those queued by
        // performExecute. startSession=false is only logged by the handler, which still applies
        // statuses and the book reset only in the SYNCING state.
        override fun handleExecuteResponseData(value: Responses.Execute?) {
            this@MessengerImpl.handleExecuteResponseData(value, startSession = false)
        }

        // Drives the polling loop. Each reply is processed, and then the next PollEvents is queued
        // unless the session was stopped in the meantime. The first reply received in RESUME moves
        // the state to POLLING.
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
            // The same lastSid is also stored as offlineEventsSid unless it is empty. The next
            // session start therefore fetches offline events from where polling stopped.
            updateOfflineEventsSid(response.lastSid)
            // continue polling
            if (sessionQueue.state != SessionApi.State.STOPPED) {
                performEventsPolling()
            }
        }

        fun handleEventChatLink(event: Events.ChatLinkUpdated) {
            this@MessengerImpl.handleEventChatLink(event)
        }

        // Clears initChatFolders, so later performSync calls no longer request the folder list.
        override fun onChatFolderSynced() {
            sessionState.initChatFolders = false
        }
        fun handleEventChatRemoved(event: Events.ChatRemoved) {
            this@MessengerImpl.handleEventChatRemoved(event)
        }

        fun handleEventPersonalRemoved(event: Events.PersonalRemoved) {
            this@MessengerImpl.handleEventPersonalRemoved(event)
        }
    }

    // Completion flags of the three requests that must finish before history sync starts.
    // performSync resets them to PENDING and marks each one it sends RUNNING, and the reply
    // handlers set them to DONE. checkSyncAllDone starts history sync only when all three are
    // DONE. The fast resume path marks them DONE at once.
    private var syncExecute = TaskState.PENDING
    private var syncChatVideoCalls = TaskState.PENDING
    private var syncOfflineEvents = TaskState.PENDING

    // Only additions react: a newly pinned message turns on the pinned-message display of its
    // chat. Changes and removals do nothing here.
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
    internal val actionsQueue: HttpQueue = ActionsApi(
        sessionListener,
        App.instance,
        authStorage,
        profile,
        chatStorage,
        historyStorages,
        forwardRetryList,
    )
    // The commands, detached and session queues share sessionListener. All three are started in
    // both performSessionStart and performEventsPolling.
    internal val commandsQueue: CommandsApi = CommandsApi(sessionListener, App.instance, authStorage)
    private val detachedQueue: DetachedApi = DetachedApi(sessionListener, App.instance, authStorage, profile)
    // Holds the session state (STOPPED, STARTING, SYNCING, RESUME, POLLING) that most methods here
    // check or set.
    private val sessionQueue: SessionApi = SessionApi(sessionListener, App.instance, authStorage, connectivityMonitor, statusStorage)

    // Connects the history manager and the file transfer service back to this class. Their
    // HistoryStore value is turned into the isWebChat flag by comparing it with WEBCHAT. Endpoint
    // permission uses the same decision as the other queues.
    private val historyDelegate = object : ServerHistoryDelegate, EllevioApiHttpQueue.SessionListener {
        override fun onSessionExpired() {
            this@MessengerImpl.onSessionExpired()
        }

        override fun onNonAuthorized() {
            authStorage.deauthorize(false)
        }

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

    // Registers the history delegate and the foreground, pinned-storage and server-toggle
    // listeners once, for the life of the object. The connectivity and linker listeners are added
    // per session in resumeSession instead.
    init {
        serverHistoryManager.delegate = historyDelegate
        fileTransferService.setSessionDelegate(historyDelegate)
        foreground.addListener(this)
        pinnedStorage.addListener(pinnedStorageListener)
        config.serverToggles.addListener(togglesListener)
    }


    // This getter and the four below ask the injector on every access instead of caching the
    // object.
    private val videoCalls: VideoCalls get() = injekt.get()

    private val chatVideoSessions: ChatVideoSessions get() = injekt.get()

    private val localHistory: LocalHistoryStorage get() = injekt.get()

    private val callsTechInfo: CallsTechInfo get() = injekt.get()

    private val aggregatedBook: AggregatedBook get() = injekt.get()


    override fun registerStorage(storage: OnlineHistory) = historyStorages.addListener(storage)

    override fun unregisterStorage(storage: OnlineHistory) = historyStorages.removeListener(storage)


    // Decodes a JSON element into T with the serializer found for T in the json module's
    // serializersModule.
    private inline fun <reified T> JsonElement.toEvent(): T =
            json.decodeFromJsonElement(json.serializersModule.serializer(), this)


    // Starts or resumes the session. Below it chooses between a full start (StartSession, then
    // sync) and a fast resume that goes straight to polling. A call while the session is not
    // STOPPED only nudges the existing queues.
    override fun resumeSession() {
        // Refused while the app data is being restarted.
        if (AppDataController.restarting) {
            throwInDebug("#resume#Session невозможен во время перезапуска")
            return
        }

        Log.i(TAG, "#resume#Session resuming")

        // Re-arms the status expiry timer and drops a pending delayed suspend first, so an earlier
        // synchronize() cannot stop the session being resumed.
        waitStatusTimeout()
        cancelDelayedSuspendSession()

        // The session is already running or starting. The call service is started, and the session
        // queue is told to run its actions only if it is running; no new session is created.
        if (sessionQueue.state != SessionApi.State.STOPPED) {
            Log.w(TAG, "#resume#Session invalid resuming state ${sessionQueue.state}")
            CallService.start(false)
            if (sessionQueue.running) {
                sessionQueue.runActions()
            }

            return
        }

        // Without credentials nothing starts and the state stays STOPPED.
        if (!authStorage.isAuthorized) {
            Log.d(TAG, "#resume#Session failed, no credentials")
            return
        }

        SentryHub.setEnvironment(myAccountAbonentId, myProductId, mySipAccount, serverApi.NAME)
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
            sessionState.isFirstRunAfterUpdate = false
        }

        // Version 1 records that the local storages were prepared, so the reset above runs only
        // while the profile version is 0 or less.
        profile.version = 1
        // Removing before adding keeps the connectivity listener registered only once, even after
        // repeated resumes.
        connectivityMonitor.removeListener(this)
        connectivityMonitor.addListener(this)
        linker.addListener(linkerListener)
        accountManager.registerDeviceAccount(authStorage.myAccount.orEmpty())

        // The resume sid saved by the last poll. An empty value forces the full start below.
        pollingNextSid = sessionState.pollingResumeSid
        Log.i(TAG, "#resume#Session with pollingNextSid = $pollingNextSid")

        configureApi()
        CallService.start(false)

        // checkForUpgrade may call scheduleFullExecute, which empties pollingNextSid. An upgrade
        // run therefore always leads to the full-start branch.
        checkForUpgrade()

        // Web-chat problems count only while the WEBCHAT toggle is on.
        val webChatHanges = config.serverToggles.hasServerFeature(
            ServerTogglesPreferences.ToggleName.WEBCHAT)
                && (webchatStorage.isDbBroken() || webchatStorage.isDataSyncBroken())

        val chatProblems = chatStorage.isDbBroken() || chatStorage.isDataSyncBroken()
        // An empty vcard store makes the coming sync request vcards.
        val vcardProblems = vcardStorage.isEmpty()
        if (vcardProblems)
            sessionState.initVcards = true

        // A full start is chosen when any of these holds: no product id, broken chat data, broken
        // web-chat data, no vcards, or no resume sid. A first launch, for example, has no sid and
        // goes here.
        if (profile.productId.isEmpty()
                || chatProblems || webChatHanges
                || vcardProblems || pollingNextSid.isEmpty()) {

            // Passed to performSessionStart as firstSync. It is true only when both the chat data
            // and the vcard store are bad.
            val myContactsLoadRequired = chatProblems && vcardProblems
            performSessionStart(myContactsLoadRequired)
        }
        else {
            // Fast resume: the state becomes RESUME and every sync task is marked DONE. Polling
            // then continues from pollingNextSid, and the first poll reply moves RESUME to
            // POLLING.
            sessionQueue.state = SessionApi.State.RESUME

            syncExecute = TaskState.DONE
            syncChatVideoCalls = TaskState.DONE
            syncOfflineEvents = TaskState.DONE
            sessionHistory.setSyncState(HistoryStore.CHAT, TaskState.DONE)
            sessionHistory.setSyncState(HistoryStore.WEBCHAT, TaskState.DONE)
            sessionHistory.setSyncState(HistoryStore.CALLS, TaskState.DONE)
            chatStorage.setInitialized(true)
            webchatStorage.setInitialized(true)

            checkChatsUnread()
            performEventsPolling()

            // Records the open-speed measurement with type false here. The full-sync path records
            // it with true in checkSyncAllDone.
            statistics.setOpenSpeedType(false)
            statistics.setOpenSpeedDuration(Clock.system(), null)
        }

        connectivityMonitor.refreshConnectionState()
    }


    // Short background sync. It starts the session as a resume does and, if the state left
    // STOPPED, schedules a forced suspend 30 s later. It is skipped during a restart, when a
    // session already exists, without credentials, and without internet.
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

        resumeSession()
        if (sessionQueue.state != SessionApi.State.STOPPED) {
            handler.postDelayed(delayedSuspendSessionTask, 30_000L)
        }
    }


    // вызывается чтобы дошли отправленные сообщения, даже если сессии нет
    override fun enforceSessionlessQueuedActions() {
        // Acts only while no session runs and the user is authorized. Credentials are refreshed
        // through configureApi only when the detached queue has none. actionsQueue then runs its
        // pending actions with ignoreRunningState, even though the session is stopped.
        if (sessionQueue.state == SessionApi.State.STOPPED && authStorage.isAuthorized) {
            if (detachedQueue.credentialsProvider.hasCredentials()) {
                Log.w(TAG, "#enforceSessionlessQueuedActions has credentials")
            }
            else {
                Log.w(TAG, "#enforceSessionlessQueuedActions update credentials")
                configureApi()
            }

            actionsQueue.runActions(ignoreRunningState = true)
        }
    }


    // Stops the session. With forceStop=false a SYNCING session is not stopped; the delayed forced
    // suspend is reposted instead. Otherwise the listeners are removed, the state becomes STOPPED
    // and the session-bound queues are reset, while the actions queue is stopped only after a
    // delay.
    private fun suspendSession(forceStop:Boolean) {
        // During a restart a suspend is refused only when the session is already STOPPED. A
        // running session is still stopped.
        if (AppDataController.restarting && sessionQueue.state == SessionApi.State.STOPPED) {
            throwInDebug("#suspend#Session невозможен во время перезапуска")
            return
        }

        cancelDelayedSuspendSession()

        // Going to background during sync does not cut the sync short. The suspend is retried as a
        // forced one in 30 s.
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

        // Checked before the state is overwritten. Stopping while STARTING or SYNCING clears the
        // polling sid, so the next resumeSession sees an empty sid and performs a full start
        // instead of resuming from a half-finished sync.
        val runningBeforeMe = sessionQueue.state == SessionApi.State.STARTING
                || sessionQueue.state == SessionApi.State.SYNCING

        sessionQueue.state = SessionApi.State.STOPPED

        if (runningBeforeMe) {
            clearPollingSid()
        }

        // The session, history, calls and support-ticket queues are reset with true. The commands
        // and detached queues are not touched here.
        sessionQueue.reset(true)

        historySessionQueue.reset(true)
        callsSessionQueue.reset(true)
        supportTicketsApi.actionsQueue.reset(true)

        CallService.shutdownIfBackground()

        // The actions queue keeps running for 120 s so queued sends can still go out. It is
        // stopped then only if no new session is running.
        stopActionsQueueWithDelay()

        SentryStartSession.active()?.let { it.suspend() }
        BaseLogger.flushAll()
    }


    private fun cancelDelayedSuspendSession() {
        handler.removeCallbacks(delayedSuspendSessionTask)
    }


    // Removes the given device from the account through the commands queue. Nothing local changes
    // here.
    override fun deauthorize(deviceId: String) {
        commandsQueue.enqueueAction(CommandsApi.RemoveDevice(deviceId))
    }


    // Sets a status, optionally until due. previousStatus is replaced unless a due time is given
    // for a status of the current type. For example, with current type A and a new timed status of
    // type A, previousStatus keeps the status from before A, and that is the one waitStatusTimeout
    // restores at the due time.
    override fun changeStatus(status: Status, due: Date?) {
        Log.i(TAG,"#changeStatus to $status, ${due?.time}")

        if (due == null || profile.status.type != status.type) {
            profile.previousStatus = profile.status
        }

        profile.apply {
            this.status = status
            statusDue = due?.time
        }

        // The action carries the new status, the previous status and the due date.
        actionsQueue.enqueueAction(ActionsApi.ChangeStatus.build(status, profile.previousStatus, due))
        // Re-arms the expiry timer. With due null the old timer is cancelled and no new one is
        // posted.
        waitStatusTimeout()
    }


    override fun changeWorktime(enabled: Boolean, startMinutes: Int,
                       endMinutes: Int, workingDays: BooleanArray) {

        // The working hours are sent as given; nothing is stored locally here.
        actionsQueue.enqueueAction(ActionsApi.SetWorkingHours.build(actionsQueue.serializer,
                enabled, startMinutes, endMinutes, workingDays))
    }


    // Online means the session queue reports an online state and the chat store is not updating.
    // With the WEBCHAT toggle on, the web-chat store must not be updating either.
    override val isOnline: Boolean get() {
        return if (config.serverToggles.hasServerFeature(
                        ServerTogglesPreferences.ToggleName.WEBCHAT)) sessionQueue.stateIsOnline
                && !chatStorage.isUpdating() && !webchatStorage.isUpdating()
            else sessionQueue.stateIsOnline && !chatStorage.isUpdating()
    }


    override fun getConnectingStateText(): String {
        // Branches are tried in order. No network wins over any session state. RESUME and STARTING
        // read as connecting, and SYNCING or any store update reads as updating. Everything else,
        // including POLLING, falls back to the connecting text.
        val stateResId = when {
            !connectivityMonitor.isConnected() -> R.string.connecting_state_waiting_network
            sessionQueue.state == SessionApi.State.RESUME || sessionQueue.state == SessionApi.State.STARTING -> R.string.connecting_state_connecting
            sessionQueue.state == SessionApi.State.SYNCING || chatStorage.isUpdating() ||
                    (config.serverToggles.hasServerFeature(
                            ServerTogglesPreferences.ToggleName.WEBCHAT) && webchatStorage.isUpdating()) -> R.string.connecting_state_updating
            else -> R.string.connecting_state_connecting
        }
        return App.instance.getString(stateResId)
    }


    override fun onConnectivityStateChanged(connected: Boolean) {
        // Every connectivity change refreshes the user status. On reconnect, each queue that is
        // marked running is told to run its pending actions, while stopped queues stay stopped.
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


    // Foreground resumes the session and background requests a non-forced suspend. Both are
    // ignored during a data restart.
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


    // The own vcard gets the new name at once, and the server update follows through the actions
    // queue.
    override fun changeName(name: FullName) {
        vcardStorage.update(authStorage.myAccount.orEmpty(), name)

        actionsQueue.enqueueAction(ActionsApi.ChangeName.build(name))
    }


    // Returns without changes when the photo URI cannot be opened. If the own vcard has no avatar
    // URI, a pseudo URI built from a hash of the account is stored first. The avatar cache then
    // has a key before the upload finishes.
    override fun changeAvatar(photo: Uri) {
        try {
            photo.openContentInputStream().close()
        } catch (e: Exception) {
            Log.e(TAG, "#changeavatar enqueue-avatar no avatar at $photo")
            return
        }

        val myAccount = authStorage.myAccount.orEmpty()
        var avatarUri = vcardStorage.vcard(myAccount).avatarUri
        if (avatarUri.isEmpty()) {
            avatarUri = "content://avatar-pseudo-uri/${myAccount.simpleHash()}"
            vcardStorage.update(myAccount, null, avatarUri)
        }

        Log.vP(TAG, "#changeavatar enqueue-avatar: $photo $avatarUri #avatar")
        avatars.setAvatar(myAccount, avatarUri, photo)

        val action = ActionsApi.ChangeAvatar.build(photo)
        actionsQueue.enqueueAction(action)
    }


    override fun removeAvatar() {
        // Clears the own vcard avatar locally and invalidates the cached image under the old URI
        // before the server removal is queued.
        Log.v(TAG, "#removeavatar")
        val myAccount = authStorage.myAccount.orEmpty()
        val avatarUri = vcardStorage.vcard(myAccount).avatarUri

        vcardStorage.update(myAccount, null, "")
        avatars.invalidateCached(myAccount, "", avatarUri)

        val action = ActionsApi.RemoveAvatar()
        actionsQueue.enqueueAction(action)
    }


    // Saves a personal contact locally and queues it for the server. A contact whose account
    // yields no local id is new: it gets a random id and is sent as PersonalAdd. Any other contact
    // is sent as PersonalUpdate.
    override fun savePersonalContact(contact: PersonalContact, avatar: Uri?) {
        // Server id taken from the account. It is null when the contact has not been stored on the
        // server yet.
        val serverContactId = BaseContact.getServerContactId(contact.account)

        val existingId = PersonalContact.getIdFromAccount(contact.account)
        val prevLocalId = existingId.takeIf { it.isNotEmpty() }
        val localId = prevLocalId ?: randomCleanUUID()

        // Uri.EMPTY requests removal of the avatar
        val nonNullAvatar = avatar.takeIf { it != Uri.EMPTY }
        // Only a new contact receives the generated local id; an existing one keeps its own.
        val contactToAdd = if (prevLocalId == null) {
            contact.copy(newId = localId)
        } else {
            contact
        }

        // A new avatar for a contact without an avatar URI gets a pseudo URI from a hash of the
        // account, the same scheme changeAvatar uses.
        val contactWithAvatarUri =
            if (contactToAdd.avatarUri.isEmpty() && nonNullAvatar != null) {
                contactToAdd.copy(newAvatar = "content://avatar-pseudo-uri/${contactToAdd.account.simpleHash()}")
            } else contactToAdd

        // A null avatar leaves the avatar alone. Uri.EMPTY invalidates the cached image, and any
        // other URI is set as the new image.
        if (avatar != null) {
            if (nonNullAvatar != null) {
                avatars.setAvatar(
                    contactWithAvatarUri.account,
                    contactWithAvatarUri.avatarUri,
                    nonNullAvatar
                )
            }
            else {
                avatars.invalidateCached(
                    contactWithAvatarUri.account,
                    "",
                    contactWithAvatarUri.avatarUri
                )
            }
        }

        // existingId is empty for a new contact. The storage receives it together with the contact
        // that carries the fresh id.
        personalContactsStorage.insertOrUpdate(existingId, contactWithAvatarUri)

        // An update is sent with the server id. When the server id is unknown, it is sent with an
        // empty id and forceDeviceId set to the local id. needDeleteAvatar is true only for
        // Uri.EMPTY. An add always sends an empty id, with the local id passed separately.
        val action =
            if (prevLocalId != null) {
                ActionsApi.PersonalUpdate.build(
                    serializer = actionsQueue.serializer,
                    contact = contactWithAvatarUri.copy(newId = serverContactId?.toString() ?: ""),
                    forceDeviceId = if (serverContactId == null) localId else null,
                    localId = localId,
                    avatarUri = nonNullAvatar,
                    needDeleteAvatar = avatar == Uri.EMPTY
                )
            } else {
                ActionsApi.PersonalAdd.build(
                    serializer = actionsQueue.serializer,
                    contact = contactWithAvatarUri.copy(newId = ""),
                    localId = localId,
                    avatarUri = nonNullAvatar
                )
            }

        actionsQueue.enqueueAction(action)
    }


    // Removes the contact locally at once. On the server it is removed by the server id when the
    // account contains one, otherwise by the local id.
    override fun removePersonalContact(account: String) {
        val localId = PersonalContact.getIdFromAccount(account)
        val serverContactId = BaseContact.getServerContactId(account)
        personalContactsStorage.remove(localId)

        val action =
            if (serverContactId != null) {
                ActionsApi.PersonalRemoveById(serverContactId)
            } else {
                ActionsApi.PersonalRemoveByLocalId(localId)
            }

        actionsQueue.enqueueAction(action)
    }

    override fun editRosterContact(account: String, pinned: Boolean) {
        Log.v(TAG, "#editrostercontact: $account, $pinned")
        val contact = ActionsApi.EditRosterContact(account, pinned)
        actionsQueue.enqueueAction(contact)
    }


    override fun saveCallSettings(callsSettings: CallSettings) {
        // The settings are written to the profile before the save is queued, so readers see them
        // immediately.
        profile.telephonySettings = callsSettings
        val action = ActionsApi.SaveCallSettings.build(actionsQueue.serializer, callsSettings)
        actionsQueue.enqueueAction(action)
    }


    // Updates the outgoing line in the local vcard when possible, then always queues the server
    // request and returns its request id. The local step is skipped when the vcard or its info
    // block is missing, or when encoding the new extra fails. A vcard without telephony data keeps
    // telephony null.
    override fun saveOutgoingLine(account: String, outgoingLine: String): Int {
        val vcard = vcardStorage.vcardOrNull(account)
        if (vcard != null) {
            vcard.mangoInfo
                ?.let { mangoInfo ->
                    val updatedMangoInfo = mangoInfo.copy(
                        telephony = mangoInfo.telephony?.copy(
                            outgoingline = outgoingLine
                        )
                    )

                    val updatedVcard = runCatching {
                        vcard.copy(
                            extra = json.encodeToJsonElement(
                                updatedMangoInfo
                            ).jsonObject
                        )
                    }.getOrNull()
                        ?: return@let

                    vcardStorage.update(account, updatedVcard)
                }
        }

        saveOutgoingLineRequestId += 1
        val action = ActionsApi.SetOutgoingLine(saveOutgoingLineRequestId, account, outgoingLine)
        actionsQueue.enqueueAction(action)
        return saveOutgoingLineRequestId
    }

    override val outgoingLines: OutgoingLines get() {
        // When the profile marks the lines invalid, a fetch is queued and the cached value is
        // cleared, so that call returns an empty OutgoingLines. Later calls return the fetched
        // lines once the profile holds them.
        if (!profile.outgoingLinesValid) {
            updateOutgoingLines()
        }

        return profile.outgoingLines ?: OutgoingLines(emptyList())
    }


    private fun updateOutgoingLines() {
        profile.outgoingLines = null
        val action = ActionsApi.GetOutgoingLines()
        actionsQueue.enqueueAction(action)
    }


    override fun updatePushToken(service: String, appId: String, token: String) {
        // Ignored when not authorized. The account the token is sent for is recorded before the
        // command is queued.
        if (!authStorage.isAuthorized) {
            return
        }
        PushTokenInfo(App.instance).tokenAccount = authStorage.myAccount
        Log.i(
            TAG,
            "sending $service token to app-server: myAcc: ${authStorage.myAccount}, service: $service, appId: $appId"
        )
        val action = CommandsApi.SetPushToken(
            service = service,
            appId = appId,
            token = token
        )
        commandsQueue.enqueueAction(action)
    }


    override fun checkSrtpIsEnabled() {
        // SRTP support is checked through the same services request as other features.
        // performEventsPolling calls this when a poll carries initVcards.
        checkVatsServices(listOf("SRTP_ENCRYPTION"))
    }


    // The chat id is generated here and returned at once, before the server confirms. The same id
    // goes into the create action, and createChannel below does the same with a channel type.
    override fun createChat(topic: String, description: String, avatar: Uri?, members: Array<String>, isPublic: Boolean): String {
        val chatId = randomCleanUUID()
        val action = ActionsApi.ChatCreate.build(
            serializer = actionsQueue.serializer,
            chatId = chatId,
            topic = topic,
            description = description,
            avatar = avatar,
            members = members,
            channelType = null,
            isPublic = isPublic
        )
        actionsQueue.enqueueAction(action)
        return chatId
    }


    override fun createChannel(topic: String, description: String, avatar: Uri?, members: Array<String>, channelType: ChannelType, isPublic: Boolean): String {
        val chatId = randomCleanUUID()
        val action = ActionsApi.ChatCreate.build(
            serializer = actionsQueue.serializer,
            chatId = chatId,
            topic = topic,
            description = description,
            avatar = avatar,
            members = members,
            channelType = channelType,
            isPublic = isPublic
        )
        actionsQueue.enqueueAction(action)
        return chatId
    }


    // Creates a local private chat only and sends nothing to the server. An existing chat is
    // returned unchanged, and lastMessage is not applied to it.
    override fun createChat(contactId: String, lastMessage: Message?, createdBy: String): Chat {
        val existing = chatStorage.get(contactId)
        if (existing != null) {
            return existing
        }

        val chat = Chat.EMPTY.copy(
            chatId = contactId,
            type = ChatType.PRIVATE_CHAT,
            topic = "",
            presence = ChatPresence.ACTIVE,
            creator = createdBy,
            created = Clock.utc(),
            lastMessage = lastMessage,
        )

        chatStorage.addOrSet(chat, null)

        return chat
    }


    // Local placeholder chat with no creator and no last message. An existing chat with the same
    // id is returned instead.
    override fun createChatStub(chatId: String, topic: String, type: ChatType, channelType: ChannelType?): Chat {
        val existing = chatStorage.get(chatId)
        if (existing != null) {
            return existing
        }

        val chat = Chat.EMPTY.copy(
            chatId = chatId,
            type = type,
            topic = topic,
            presence = ChatPresence.ACTIVE,
            creator = "",
            created = Clock.utc(),
            lastMessage = null,
        )

        chatStorage.addOrSet(chat, null)

        return chat
    }


    // The id is derived from the number by numberToExternalChatId, so a repeated call with the
    // same number finds the chat made earlier. A new chat is stored locally only, with the own
    // account as creator.
    override fun createExternalChat(number: String): Chat {
        val chatId = numberToExternalChatId(number)

        val existing = chatStorage.get(chatId)
        if (existing != null) {
            return existing
        }

        val chat = Chat(
            chatId = chatId,
            type = ChatType.EXTERNAL_CHAT,
            number = number,
            topic = "",
            description = "",
            avatarUri = "",
            members = null,
            presence = ChatPresence.ACTIVE,
            creator = ellevio.api.myAccount,
            created = Clock.utc(),
            options = null,
            isPublic = false,
            showPreviousHistory = false,
            lastRemoteRead = 0L,
            lastRemoteDelivered = 0L,
            lastMyRead = 0L,
            lastMessage = null,
            anonymousInfo = null,
            pinned = null,
            mutes = MuteOptions.NO_MUTES,
            draft = null,
            joinLink = null,
            vksLink = null,
        )

        chatStorage.addOrSet(chat, null)

        return chat
    }


    // Creates a local private chat only when none exists, the id is not the own account, and the
    // id is either the hard-coded favorites service account or present in the roster. Any other id
    // is ignored.
    private fun ensureChatExists(chatId: String) {
        val existing = chatStorage.get(chatId)
        if (existing != null || (
                    chatId != "mango@telecom.favorite.service" &&
                    rosterStorage.items()[chatId] == null
                )
        ) {
            return
        }

        if (chatId == ellevio.api.myAccount) {
            return
        }

        Log.i(TAG, "ensure private #chat exists $chatId")
        createChat(chatId, null, ellevio.api.myAccount)
    }


    // Same flow as changeAvatar, for a chat. An unreadable image returns early, and a missing
    // avatar URI is replaced by a hash-based pseudo URI stored on the chat. The image is then
    // cached and the upload queued.
    override fun changeChatAvatar(chatId: String, avatar: Uri) {
        try {
            avatar.openContentInputStream().close()
        } catch (e: Exception) {
            Log.e(TAG, "#changechatavatar enqueue-avatar no avatar at $avatar")
            return
        }

        var avatarUri = chatStorage.get(chatId)?.avatarUri ?: ""
        if (avatarUri.isEmpty()) {
            avatarUri = "content://avatar-pseudo-uri/${chatId.simpleHash()}"
            chatStorage.update(chatId, null, null, avatarUri, null, null, null, null, null)
        }

        Log.v(TAG, "#changechatavatar enqueue-avatar: $avatar $avatarUri #avatar")
        avatars.setAvatar(chatId, avatarUri, avatar)

        val action = ActionsApi.ChatSetAvatar.build(chatId, avatar)
        actionsQueue.enqueueAction(action)
    }


    override fun removeChatAvatar(chatId: String) {
        // Chats unknown to the store are ignored. The cached image is invalidated with an empty
        // new URI before the removal is queued.
        val avatarUri = chatStorage.get(chatId)?.avatarUri ?: return

        Log.v(TAG, "#removechatavatar enqueue-avatar: $avatarUri")
        avatars.invalidateCached(chatId, "", avatarUri)

        val action = ActionsApi.ChatRemoveAvatar(chatId)
        actionsQueue.enqueueAction(action)
    }


    override fun editChat(
        chatId: String,
        topic: String,
        description: String,
        isPublic: Boolean?
    ) {
        val action =
            ActionsApi.ChatSetTopic(
                chatId = chatId,
                topic = topic,
                description = description,
                isPublic = isPublic
            )
        actionsQueue.enqueueAction(action)
        // Analytics report publicity only when isPublic is given.
        if (isPublic != null) {
            Metrica.reportEvent(
                event =
                    if (isPublic) Metrica.Events.CHAT_PUBLIC_ON
                    else Metrica.Events.CHAT_PUBLIC_OFF
            )
        }
    }


    override fun changeChatPublicity(chatId: String, isPublic: Boolean) {
        val action = ActionsApi.ChatIsPublic(chatId = chatId, isPublic = isPublic)
        actionsQueue.enqueueAction(action)

        Metrica.reportEvent(
            event =
                if (isPublic) Metrica.Events.CHAT_PUBLIC_ON
                else Metrica.Events.CHAT_PUBLIC_OFF
        )
    }


    override fun changeHistoryVisibility(chatId: String, showPreviousHistory: Boolean) {
        val action = ActionsApi.ChatHistoryVisibility(
            chatId = chatId,
            showPreviousHistory = showPreviousHistory
        )
        actionsQueue.enqueueAction(action)

        Metrica.reportEvent(
            event =
                if (showPreviousHistory) Metrica.Events.CHAT_HISTORY_VISIBILITY_ON
                else Metrica.Events.CHAT_HISTORY_VISIBILITY_OFF
        )
    }


    override fun changeChannelType(chatId: String, channelType: ChannelType) {
        val action = ActionsApi.ChatSetChannelType.build(chatId, channelType)
        actionsQueue.enqueueAction(action)
    }


    override fun removeChat(chatId: String) {
        val action = ActionsApi.ChatRemove(chatId)
        actionsQueue.enqueueAction(action)
    }


    // removeChannel and leaveChannel both send ChannelLeave. They differ only in
    // removeFromMyChannels, which is true here and false in leaveChannel.
    override fun removeChannel(chatId: String) {
        val action = ActionsApi.ChannelLeave(chatId = chatId, removeFromMyChannels = true)
        actionsQueue.enqueueAction(action)
    }


    override fun leaveChannel(chatId: String) {
        val action = ActionsApi.ChannelLeave(chatId = chatId, removeFromMyChannels = false)
        actionsQueue.enqueueAction(action)
    }


    override fun leaveChat(chatId: String) {
        val action = ActionsApi.ChatLeave(chatId)
        actionsQueue.enqueueAction(action)
    }


    override fun enterChat(chatId: String) {
        val action = ActionsApi.ChatEnter(chatId)
        actionsQueue.enqueueAction(action)
    }


    override fun kickFromChat(chatId: String, member: String) {
        val action = ActionsApi.ChatKick.build(actionsQueue.serializer, chatId, member)
        actionsQueue.enqueueAction(action)
    }


    // Returns a random request uid that travels with the action, so the caller can match the later
    // result. renewChatLink, getChatByLink, joinChatByUrl and joinPublicChat follow the same
    // pattern.
    override fun inviteToChat(chatId: String, member: String): String {
        val requestUid = randomCleanUUID()
        val invite = ActionsApi.ChatInvite.build(actionsQueue.serializer, chatId, member, requestUid)
        actionsQueue.enqueueAction(invite)
        return requestUid
    }


    override fun renewChatLink(chatId: String, revokeLink: String): String {
        val requestUid = randomCleanUUID()
        val url = ActionsApi.ChatNewUrl(chatId, revokeLink, requestUid)
        actionsQueue.enqueueAction(url)
        return requestUid
    }


    override fun getChatByLink(chatLink: String): String {
        val requestUid = randomCleanUUID()
        val link = ActionsApi.ChatByLink(chatLink, requestUid)
        actionsQueue.enqueueAction(link)
        return requestUid
    }


    override fun joinChatByUrl(chatId: String, chatUrl: String): String {
        val requestUid = randomCleanUUID()
        val join = ActionsApi.ChatJoin(chatId, chatUrl, requestUid)
        actionsQueue.enqueueAction(join)
        return requestUid
    }


    // Looks for a queued ChatJoin with this URL. The answer is delivered on the UI thread through
    // uiHandler.
    override fun isJoinInProgress(chatUrl: String, callback: (Boolean) -> Unit) {
        actionsQueue.containsAction({ it is ActionsApi.ChatJoin && it.link == chatUrl }) {
            uiHandler.post {
                callback(it)
            }
        }
    }


    // Suspends until the search action reports. Its callback hands the chats, with null turned
    // into an empty list, and the error to trySendValueOrError, and receive waits for what that
    // sends. Any exception is logged and rethrown.
    override suspend fun searchPublicChat(text: String): List<Chat> {
        try {
            Log.d(TAG, "searchPublicChat: $text")

            val channel = Channel<List<Chat>>()
            val search = ActionsApi.ChatPublicSearch(text) { chats, error ->
                channel.trySendValueOrError(chats.orEmpty(), error)
            }
            actionsQueue.enqueueAction(search)
            return channel.receive()
        } catch (e: Throwable) {
            Log.e(TAG, "exception: ${e.message}")
            throw e
        }
    }


    override fun joinPublicChat(chatId: String): String {
        val requestUid = randomCleanUUID()
        val cjp = ActionsApi.ChatJoinPublic(chatId, requestUid)
        actionsQueue.enqueueAction(cjp)
        return requestUid
    }


    override fun changeRole(chatId: String, member: String, role: ChatMemberRole) {
        val update = ActionsApi.ChatRoleUpdate.build(actionsQueue.serializer, chatId, member, role)
        actionsQueue.enqueueAction(update)
    }


    override fun muteChat(chatId: String, isWebChat: Boolean, mutes: MuteOptions) {
        val mute = ActionsApi.ChatMute(chatId, isWebChat, mutes)
        actionsQueue.enqueueAction(mute)
    }


    override fun muteChat(chatId: String, isWebChat: Boolean, muteMessages: Boolean)
    {
        muteChat(chatId, isWebChat, MuteOptions(muteMessages, muteMessages, muteMessages))
    }


    override fun pinChat(chatId: String, pinned: Boolean) {
        val pin = ActionsApi.ChatPin(chatId, pinned)
        actionsQueue.enqueueAction(pin)
    }


    // Suspends until the folder request reports. A null value received from the channel becomes
    // MalformedResponse with the connection-failed text.
    @Throws(NetworkException.MalformedResponse::class)
    override suspend fun createChatFolder(name: String?, chats: Set<String>?): String {
        val channel = Channel<String?>()
        val create = ActionsApi.ChatFolderCreate(name, chats, randomCleanUUID()) { denormalized, error ->
            channel.trySendValueOrError(denormalized, error)
        }
        actionsQueue.enqueueAction(create)
        return channel.receive()
            ?: throw NetworkException.MalformedResponse(
                App.resources.getString(R.string.error_connection_failed),
                "malformed response"
            )
    }


    // Suspends until the predefined folder request reports. Only completion or the error passes
    // through the channel.
    override suspend fun createPredefinedChatFolder(predefinedId: String?) {
        val channel = Channel<Unit>()
        val predefined = ActionsApi.ChatFolderCreatePredefined(listOf(predefinedId)) { error ->
            channel.trySendValueOrError(Unit, error)
        }
        actionsQueue.enqueueAction(predefined)
        channel.receive()
    }


    // The local folder list changes first and the server update is queued after. deleteChatFolder
    // and reorderChatFolders follow the same order.
    override fun updateChatFolder(id: String, name: String?, chats: Collection<String>?) {
        chatStorage.updateChatFolders(JsonChatFolder(id, name, chats?.toSet()))
        val update = ActionsApi.ChatFolderUpdate(id, name, chats?.toList())
        actionsQueue.enqueueAction(update)
    }


    override fun deleteChatFolder(id: String) {
        chatStorage.updateChatFolders(null, arrayOf(id))
        val delete = ActionsApi.ChatFolderDelete(id)
        actionsQueue.enqueueAction(delete)
    }


    // Asks the server for the folder list. performSync calls it while sessionState.initChatFolders
    // is set.
    override fun syncChatFolders() {
        val read = ActionsApi.ChatFolderRead()
        actionsQueue.enqueueAction(read)
    }


    override fun reorderChatFolders(ids: List<String>) {
        chatStorage.updateChatFolders(null, null, ids.toTypedArray())
        val reorder = ActionsApi.ChatFolderReorder(ids)
        actionsQueue.enqueueAction(reorder)
    }


    // Accepts a draft only when it is newer than the stored one and differs from it. Example: the
    // stored editTime is 100 and a changed draft has editTime 150; it is stored and, if it is TEXT
    // or SMS, sent and returned. A newer draft of another kind is stored locally but not sent, and
    // the previously stored draft is returned.
    override fun updateDraftMessage(chatId: String, draft: JsonDraft, isWebChat: Boolean): JsonDraft {
        val storage = if (isWebChat) webchatStorage else chatStorage
        val existingDraft = storage[chatId]?.draft ?: JsonDraft(0L, null)
        if (draft.editTime > existingDraft.editTime && draft.isChanged(existingDraft)) {
            // A private chat is ensured only for regular chats; web chats are not created here.
            if (!isWebChat) {
                ensureChatExists(chatId)
            }
            storage.updateDraft(chatId, draft)
            return if (draft.kind in arrayOf(MsgKind.TEXT, MsgKind.SMS)) {
                val draftAction = ActionsApi.ChatUpdateDraft.build(actionsQueue.serializer, chatId, draft, isWebChat)
                actionsQueue.enqueueAction(draftAction)
                draft
            } else {
                Log.d(
                    TAG,
                    "#updateDraftMessage не отправляем черновик т.к. сервер не поддерживает тип ${draft.payload?.type}"
                )
                existingDraft
            }
        } else {
            Log.d(TAG, "#updateDraftMessage не отправляем черновик т.к. он не изменился")
            return existingDraft
        }
    }


    // Optimistic: the reaction is applied to local history right after queuing, without waiting
    // for the server. removeReaction does the same in reverse.
    override fun addReaction(chatId: String, sid: Long, reaction: String) {
        Log.p(TAG, "#addReaction: $chatId, $sid = $reaction")
        val add = ActionsApi.MessageReactionAdd(sid, reaction)
        actionsQueue.enqueueAction(add)
        historyStorages.setReaction(chatId, sid, reaction, true)
        Metrica.reportEvent(Metrica.Events.REACTIONS_REACT)
    }


    override fun removeReaction(chatId: String, sid: Long, reaction: String) {
        Log.p(TAG, "#removeReaction: $chatId, $sid = $reaction")
        val remove = ActionsApi.MessageReactionRemove(sid, reaction)
        actionsQueue.enqueueAction(remove)
        historyStorages.setReaction(chatId, sid, reaction, false)
    }


    override fun getReactions(sid: Long, callback: (Array<Reaction>?) -> Unit) {
        Log.d(TAG, "#getReactions: $sid")
        // The callback comes from the caller and is handed to the action. Nothing local is read or
        // changed.
        val get = ActionsApi.MessageReactionGet(sid, callback)
        actionsQueue.enqueueAction(get)
    }


    @Throws(NetworkException.MalformedResponse::class)
    override suspend fun newVksLinkForChat(chatId: String): String {
        try {
            Log.d(TAG, "newVksLinkForChat")

            val channel = Channel<String?>()
            val link = ActionsApi.ChatNewVksLink(chatId) { url, error ->
                channel.trySendValueOrError(url, error)
            }
            actionsQueue.enqueueAction(link)
            // A null link becomes MalformedResponse, so this function never returns null.
            val url = channel.receive()
                ?: throw NetworkException.MalformedResponse(
                    App.resources.getString(R.string.error_connection_failed),
                    "failed to create new chat.vksLink"
                )
            Log.p(TAG, "got new chat.vksLink = $url")
            return url
        } catch (e: Throwable) {
            Log.e(TAG, "exception: ${e.message}")
            throw e
        }
    }



    // Runs when isBuildLater holds for the stored previous version and the top gate string. The
    // stored previous version is then set to that same string, a changelog for the range is
    // requested and a full execute is scheduled. The nested gates apply setting migrations, each
    // comparing the version read at the start of this call.
    private fun checkForUpgrade() {
        val previousVersion: String = BuildType.getPreviousVersion(true)

        if (BuildType.isBuildLater(previousVersion, "1.0.10514")) {
            BuildType.updatePreviousVersion("1.0.10514")
            // The registration timestamp is set only once: when rating is enabled and no timestamp
            // exists yet.
            if (config.ui.shouldRateApp && config.ui.registrationTimestamp == 0L) {
                config.ui.registrationTimestamp = Clock.system()
                Log.i(TAG, "#shouldRateApp set registrationTimestamp = ${config.ui.registrationTimestamp}")
            }

            sessionState.isFirstRunAfterUpdate = true
            actionsQueue.enqueueAction(ActionsApi.GetChangelog(previousVersion, "1.0.10514"))

            // Empties the polling sids and chat stores, which makes the calling resumeSession
            // perform a full session start.
            scheduleFullExecute()

            if (BuildType.isBuildLater(previousVersion, "1.0.7976")) {
                config.run { migrateToggles(App.instance); migrateUI(App.instance) }
            }
            if (BuildType.isBuildLater(previousVersion, "1.0.7666")) {
                notificationCenter.applySettings()
            }
            if (BuildType.isBuildLater(previousVersion, "1.0.6595")) {
                // Only an empty base address is filled in; a configured one is kept.
                if (serverApi.MANGO_AB_BASE.isEmpty()) {
                    serverApi.MANGO_AB_BASE = "https://ab.telephony.example"
                }
            }
            if (BuildType.isBuildLater(previousVersion, "1.0.6755") && settings.appSettings.sip.keepAlive) {
                config.serverToggles.sipKeepAliveByUser = true
            }
            // This gate turns keep-alive off, switches SIP to auto configuration on a random local
            // port, and stops the keep-alive service. It runs after the earlier keep-alive gate,
            // so when both apply the flag ends up false.
            if (BuildType.isBuildLater(previousVersion, "1.0.9430")) {
                config.serverToggles.sipKeepAliveByUser = false
                settings.appSettings = settings.appSettings.modifySip {
                    it.keepAlive = false
                    it.useAutoConfig = true
                    it.autoConfig = AppSettings.ConnectionConfig(
                        AppSettings.Port.RANDOM_LOCAL
                    ).applyRandomLocal().mutableCopy()
                }
                KeepAliveService.stop(App.instance)
            }
            if (BuildType.isBuildLater(previousVersion, "1.0.10188")) {
                settings.appSettings = settings.appSettings.copy(
                    attachments = settings.appSettings.attachments.mutableCopy().apply {
                        cacheLimit = -1L
                    }.copy()
                )
            }
            if (BuildType.isBuildLater(previousVersion, "1.0.10357")) {
                settings.appSettings = settings.appSettings.copy(
                    opusSettings = AppSettings.OpusSettings()
                )
            }
        }
    }


    // Forces the next resume to rebuild from the server. The polling sids are emptied and chat,
    // web-chat and call data cleared, so resumeSession finds pollingNextSid empty and starts a
    // full session.
    internal fun scheduleFullExecute() {
        Log.i(TAG, "#scheduleFullExecute")
        pollingNextSid = ""
        sessionState.pollingResumeSid = ""
        chatStorage.resetAndClear()
        webchatStorage.resetAndClear()
        callsRepository.cleanUp()
    }


    override fun removeChatsHistory() {
        actionsQueue.enqueueAction(ActionsApi.RemoveChatsHistory())
    }


    override fun removeByType(chatId: String, kind: MsgKind, beforeSid: Long?) {
        // A blank chat id is reported, and the call is then dropped by the second check.
        if (chatId.isBlank()) {
            Log.wtf("assert", "No account specified\n$currentStackTrace")
            breakInDebug()
        }
        if (chatId.isBlank()) return

        val action = ActionsApi.MessageRemoveByType.build(chatId, kind, beforeSid)
        actionsQueue.enqueueAction(action)
    }


    override fun removeAllByType(kind: MsgKind, beforeSid: Long?) {
        val action = ActionsApi.MessageRemoveAllByType.build(kind, beforeSid)
        actionsQueue.enqueueAction(action)
    }


    // The message is first replaced locally by a RemovedMessage. If it has neither sid nor
    // localId, the server action is skipped and only the local change remains.
    override fun removeMessage(message: Message, isWebChat: Boolean) {
        handleMessageRemoved(message, isWebChat)
        val action = ActionsApi.MessagesRemove(
            message.chatId,
            message.sid?.let { listOf(it.toString()) },
            message.localId?.let { listOf(it) }
        )
        if (action.messages == null && action.localIds == null) {
            Log.wP(TAG, "Не удалось удалить сообщение ${message.toJson()}")
            return
        }
        actionsQueue.enqueueAction(action)
    }


    override fun removeMessages(messages: List<Message>, forAll: Boolean, isWebChat: Boolean) {
        // All messages are removed under the first message's chat id. An empty list, or a first
        // message without chat id, returns before any local change.
        val first = messages.firstOrNull() ?: return
        val chatId = first.chatId ?: return

        val sidList = mutableListOf<String>()
        val localIds = mutableListOf<String>()

        messages.forEach { message ->
            handleMessageRemoved(message, isWebChat)
            // add returns true, so the localId branch runs only when sid is null. Each message is
            // therefore removed by sid when it has one, and otherwise by localId.
            message.sid?.let { sidList.add(it.toString()) } ?: message.localId?.let { localIds.add(it) }
        }

        actionsQueue.enqueueAction(
            ActionsApi.MessagesRemove(
                chatId,
                messages = sidList.takeIfNotEmpty(),
                localIds = localIds.takeIfNotEmpty(),
                deleteForAll = forAll
            )
        )
    }



    private fun sendMessage(message: Message, isWebChat: Boolean) {
        // The message enters local history as outgoing before the send is queued, so the UI shows
        // it at once. Every sender below except sendSms goes through here.
        historyStorages.addOutgoingMessage(message)
        BriefLog.d(
            TAG,
            "#event #chatmsg #sendMessage: ${message.sid}, ${message.localId}, ${message.chatId}, hash=${message.toString().md5()}"
        )
        actionsQueue.enqueueAction(ActionsApi.MessageSend.build(actionsQueue.serializer, message, isWebChat))
    }


    override fun sendText(chatId: String, payload: TextMessage.Payload, isWebChat: Boolean, replyTo: Message?) {
        // An empty body sends nothing. The localId is random, stime is the current UTC time, and
        // sid stays null until the server assigns one.
        if (payload.body.isEmpty()) return
        sendMessage(
            message = TextMessage(
                sid = null,
                localId = randomCleanUUID(),
                stime = Clock.utc(),
                chatId = chatId,
                authorAccount = null,
                payload = json.encodeToString(TextMessage.Payload.serializer(), payload),
                flags = TextMessage.payloadFlags(null, 2, payload),
                replyTo = replyTo?.toJson(),
                originalAuthor = null,
                reactions = null
            ),
            isWebChat = isWebChat
        )
    }


    override fun sendSms(chatId: String, number: String, body: String) {
        if (body.isEmpty()) return
        val message = SmsMessage(
            sid = null,
            localId = randomCleanUUID(),
            stime = Clock.utc(),
            chatId = chatId,
            authorAccount = null,
            payload = json.encodeToString(
                SmsMessage.Payload.serializer(),
                SmsMessage.Payload(
                    number,
                    body,
                    status = null
                )
            ),
            flags = MsgFlags(MsgFlags.OUTGOING)
        )
        // SMS does not go through sendMessage and uses the SmsSend action, but it is added to
        // history the same way first.
        historyStorages.addOutgoingMessage(message)
        actionsQueue.enqueueAction(ActionsApi.SmsSend.build(message))
    }


    override fun sendContact(chatId: String, contact: BaseContact) {
        sendMessage(
            message = ContactMessage(
                sid = null,
                localId = randomCleanUUID(),
                stime = Clock.utc(),
                chatId = chatId,
                authorAccount = null,
                payload = json.encodeToString(ContactMessage.Payload.serializer(), contact.toPayload()),
                flags = MsgFlags(MsgFlags.OUTGOING),
                replyTo = null,
                originalAuthor = null,
                reactions = null
            ),
            isWebChat = false
        )
    }


    override fun sendGeo(chatId: String, name: String, address: String, latitude: Double, longitude: Double) {
        sendMessage(
            message = GeolocationMessage(
                sid = null,
                localId = randomCleanUUID(),
                stime = Clock.utc(),
                chatId = chatId,
                authorAccount = null,
                payload = json.encodeToString(
                    GeolocationMessage.Payload.serializer(),
                    GeolocationMessage.Payload(
                        name,
                        address,
                        latitude,
                        longitude
                    )
                ),
                flags = MsgFlags(MsgFlags.OUTGOING),
                replyTo = null,
                originalAuthor = null,
                reactions = null
            ),
            isWebChat = false
        )
    }


    override fun sendPoll(chatId: String, payload: PollMessage.Payload) {
        // Refused without the server POLLS feature. Polls, like contacts and geolocation, always
        // go to regular chats.
        if (!config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.POLLS)) {
            Log.e(TAG, "#sendPoll server has no feature 'polls'")
            return
        }
        sendMessage(
            message = PollMessage(
                sid = null,
                localId = randomCleanUUID(),
                stime = Clock.utc(),
                chatId = chatId,
                authorAccount = null,
                payload = json.encodeToString(PollMessage.Payload.serializer(), payload),
                flags = MsgFlags(MsgFlags.OUTGOING),
                replyTo = null,
                originalAuthor = null,
                reactions = null
            ),
            isWebChat = false
        )
    }


    override fun votePoll(message: PollMessage, index: Int) {
        if (!config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.POLLS)) {
            Log.e(TAG, "#votePoll server has no feature 'polls'")
            return
        }
        // A null result from vote stops the call. Otherwise the local copy is updated before the
        // vote is queued.
        val update = message.vote(index) ?: return
        handleMessageUpdated(update, isWebChat = false)

        actionsQueue.enqueueAction(ActionsApi.VotePoll.build(update, index))
    }


    override fun editMessage(message: Message, isWebChat: Boolean) {
        // Applies the edit locally, updates link tracking for it, then queues the whole message as
        // a MessageEdit.
        handleMessageUpdated(message, isWebChat)
        checkLink(message, isWebChat)
        patchMessage(message, isWebChat)
    }


    override fun editMessageComment(message: Message, newReplyTo: Message?, newComment: TextMessage.Payload?, isWebChat: Boolean) {
        // Changes only the comment and reply of a file, image, video or voice message that has a
        // sid; other kinds are reported and ignored. The local copy is updated first. The server
        // edit carries the original message with the new reply sid and comment.
        if (message.sid == null) {
            Log.wtf("check", currentStackTrace)
            return
        }

        val payload = when (message) {
            is FileMessage ->
                json.encodeToString(
                    FileMessage.Payload.serializer(),
                    FileMessage.Payload(
                        url = message.data.url,
                        name = message.data.name,
                        size = message.data.size,
                        isRemote = message.data.isRemote,
                        comment = newComment
                    )
                )
            is ImageMessage ->
                json.encodeToString(
                    ImageMessage.Payload.serializer(),
                    ImageMessage.Payload(
                        url = message.data.url,
                        name = message.data.name,
                        size = message.data.size,
                        isRemote = message.data.isRemote,
                        comment = newComment,
                        preview_url = message.data.preview_url,
                        width = message.data.width,
                        height = message.data.height,
                    )
                )
            is VideoMessage ->
                json.encodeToString(
                    VideoMessage.Payload.serializer(),
                    VideoMessage.Payload(
                        url = message.data.url,
                        name = message.data.name,
                        size = message.data.size,
                        isRemote = message.data.isRemote,
                        comment = newComment,
                        preview_url = message.data.preview_url,
                        width = message.data.width,
                        height = message.data.height,
                        duration = message.data.duration,
                    )
                )
            is VoiceMessage ->
                json.encodeToString(
                    VoiceMessage.Payload.serializer(),
                    VoiceMessage.Payload(
                        url = message.data.url,
                        name = message.data.name,
                        size = message.data.size,
                        isRemote = message.data.isRemote,
                        comment = newComment,
                        duration = message.data.duration,
                    )
                )
            else -> {
                Log.wtf("assert", "\n$currentStackTrace")
                breakInDebug()
                return
            }
        }

        handleMessageUpdated(
            message.copy(
                sid = message.sid,
                payload = payload,

                replyTo = newReplyTo?.toJson(),

                // the message's own flags are marked edited and pending in place
                flags = TextMessage.payloadFlags(
                    message.sid,
                    message.flags.apply {
                        edited = true
                        pending = true
                    }.intValue,
                    newComment
                )
            ),
            isWebChat = isWebChat
        )

        actionsQueue.enqueueAction(
            ActionsApi.MessageEdit.meta(
                serializer = actionsQueue.serializer,
                message = message,
                forwardId = newReplyTo?.sid,
                comment = newComment,
                isWebChat = isWebChat
            )
        )
    }


    override fun pinMessage(message: Message, pin: Boolean, notify: Boolean) {
        // Ignored without the MESSAGE_PIN feature or without a sid. The flags are copied before
        // pinned is set, so the original message object is not modified. The local update always
        // targets regular chats.
        if (!config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.MESSAGE_PIN)) {
            Log.e(TAG, "#pinMessage server has no feature ${ServerTogglesPreferences.ToggleName.MESSAGE_PIN.value}")
            return
        }
        val sid = message.sid ?: return

        val update = if (message.flags.pinned == pin) message
            else message.copy(sid = sid, flags = MsgFlags(message.flags.intValue).apply { pinned = pin })

        handleMessageUpdated(update, isWebChat = false)
        actionsQueue.enqueueAction(ActionsApi.MessagePin(message.chatId, sid, pin, notify))
    }



    /**
     * Запоминает исходящее message с Link без данных линкера (или забывает, если данные уже есть)
     * и отдаёт слушателю уже известные линкеру данные
     */
    private fun checkLink(message: Message, isWebChat: Boolean) {
        val m = message
        // Tracks only outgoing text messages in regular chats that have a link. If the linker
        // already knows the link, the patch is applied at once through linkerListener.
        if (!isWebChat && m.flags.outgoing && m is TextMessage) {
            val tm = m as TextMessage?
            if (tm!!.link != null) {
                val link = tm.link
                if (link!!.title == null && link.description == null && link.preview_url == null) {
                    Log.d(TAG, "#checkLink add message ${m.sid} / ${m.localId}")
                    linkedMessages.add(m)

                    val info = linker[link.uri]
                    if (info != null)
                        linkerListener.onGotLink(link.uri, info)
                } else {
                    // A link that already carries data needs no repair and is dropped from
                    // tracking.
                    Log.d(TAG, "#checkLink remove message ${m.sid} / ${m.localId}")
                    linkedMessages.remove(m)
                }
            }
        }
    }


    override fun patchMessage(message: Message, isWebChat: Boolean) {
        // Queues the whole message as a MessageEdit; no local change is made here.
        val action = ActionsApi.MessageEdit.message(actionsQueue.serializer, message, isWebChat)
        actionsQueue.enqueueAction(action)
    }


    override fun retryMessageSend(message: Message, isWebChat: Boolean) {
        // Only unsent messages (no sid) can be retried. The old entry is removed, and a copy with
        // a new localId, the current time and failed cleared is added and queued. The failed flag
        // is cleared on the original flags object, which the copy shares.
        if (message.sid != null) {
            return
        }

        historyStorages.remove(message.chatId, null, message.localId)

        val outgoingMessage = message.copy(
            sid = null,
            localId = randomCleanUUID(),
            stime = Clock.utc(),
            flags = message.flags.apply { failed = false }
        )

        historyStorages.addOutgoingMessage(outgoingMessage)

        val action = ActionsApi.MessageSend.build(actionsQueue.serializer, outgoingMessage, isWebChat)
        actionsQueue.enqueueAction(action)
    }


    override fun resendFax(message: FaxMessage) {
        // Only faxes with a server sid are resent, and resendSms below follows the same rule.
        if (message.sid == null) {
            return
        }

        val action = ActionsApi.FaxResend.build(message)
        actionsQueue.enqueueAction(action)

    }


    override fun resendSms(message: SmsMessage) {
        if (message.sid == null) {
            return
        }

        val action = ActionsApi.SmsResend.build(message)
        actionsQueue.enqueueAction(action)
    }



    // Forwards each message that has a sid to chat to. A fax becomes a file message, a call
    // becomes a call-record message, and any other kind keeps its raw kind and payload. Each copy
    // gets a random localId, recorded in forwardRetryList with the source sid. Messages without a
    // sid are reported and skipped.
    override fun forwardMessage(messages: List<Message>, to: String) {
        val pairs = messages.map messageFor@{ message ->
            if (message.sid == null) {
                val errorMessage = "#forwardMessage message[${message.toJson()}].sid == null".toString()
                Log.wtf("check", "$errorMessage\n${getCurrentStackTrace()}")
                return@messageFor null
            }
            val localId = randomCleanUUID()

            forwardRetryList[localId] = message.sid


            val chat = chatStorage[message.chatId] ?: webchatStorage[message.chatId]
            // An existing original author is kept across repeated forwards. Otherwise the sender
            // of the source message, or the chat id when no sender is found, is used with its
            // vcard display name.
            val originalAuthor = message.originalAuthor ?: run {
                val account = senderAccount(message, chat?.type ?: ChatType.PRIVATE_CHAT)

                OriginalAuthor(account ?: message.chatId, vcardStorage.vcard(account ?: message.chatId).displayName)
            }

            val forwardedMessage = when (message) {
                is FaxMessage -> {
                    FileMessage(
                        null,
                        localId,
                        Clock.utc(),
                        to,
                        myAccount,
                        json.encodeToString(FileMessage.Payload(message.data.url, message.data.name, message.data.size, false)),
                        MsgFlags(MsgFlags.OUTGOING),
                        null,
                        originalAuthor,
                        null
                    )
                }

                is CallMessage -> {
                    CallRecordMessage(
                        null,
                        localId,
                        Clock.utc(),
                        to,
                        myAccount,
                        json.encodeToString(CallRecordMessage.Payload(message.data.callRecord.type?.value)),
                        MsgFlags(MsgFlags.OUTGOING),
                        null,
                        originalAuthor,
                        null
                    )
                }

                else -> {
                    Message.newInstance(
                        to,
                        null,
                        localId,
                        Clock.utc(),
                        message.rawKind,
                        MsgFlags(MsgFlags.OUTGOING).intValue,
                        myAccount,
                        message.payload,
                        null,
                        originalAuthor,
                        null
                    )
                }
            }
            // sid is non-null here after the check above. The pair links the source sid to the
            // outgoing copy for the forward action.
            message.sid to forwardedMessage
        }.filterNotNull()

        historyStorages.addOutgoingMessages(pairs.map { it.second })

        val action = ActionsApi.MessageForward.build(actionsQueue.serializer, pairs, to)
        actionsQueue.enqueueAction(action)
    }


    override fun retryMessageForward(message: Message, to: String, isWebChat: Boolean): Boolean {
        // Returns false when the copy's localId is missing or absent from forwardRetryList.
        // Otherwise the copy is marked pending, updated locally and forwarded again from the
        // recorded source sid.
        val messagesId = message.localId
        val sid = forwardRetryList[message.localId]

        if (messagesId == null || sid == null) {
            Log.w(TAG, "#retryMessageForward forward message is not found in forwardRetryList")
            return false
        }


        val messages = message.copy(
            sid = message.sid,
            flags = message.flags.apply {
                failed = false
                pending = true
            }
        )

        handleMessageUpdated(messages, isWebChat)

        val action = ActionsApi.MessageForward.build(actionsQueue.serializer, listOf(sid to messages), to)
        actionsQueue.enqueueAction(action)

        return true
    }



    override fun markRead(chatId: String, sid: Long, isWebChat: Boolean) {
        Log.d(TAG, "#markread $sid in $chatId")

        // Sends the read mark and moves the own read position in the chosen store without waiting
        // for the server.
        actionsQueue.enqueueAction(ActionsApi.MessageRead(chatId, sid, isWebChat))

        if (isWebChat) {
            webchatStorage.updateMyRead(chatId, sid)
        } else {
            chatStorage.updateMyRead(chatId, sid)
        }
    }


    override fun markRead(chatId: String, isWebChat: Boolean) {
        // Does nothing when the chat has no unread messages. Otherwise it marks read up to the
        // largest sid in local history, which arrives through a callback.
        val localHistory = Injekt.get<LocalHistoryStorage>()
        val unreadCount = if (isWebChat) {
            webchatStorage.getUnreadInfo(chatId)
        } else {
            chatStorage.getUnreadInfo(chatId)
        }.getCountNotNull()

        if (unreadCount == 0) return

        localHistory.getLargest(chatId) { id, largest ->
            if (largest != null) {
                markRead(id, largest, isWebChat)
            }
        }
    }


    private fun markChatsRead(storage: ChatStorage) {
        // Applies the same rule to every chat of a store. The web-chat flag comes from the store's
        // type.
        storage.items(ChatStorage.ItemFilter.ALL).forEach { (t, _) ->
            val unreadCount = storage.getUnreadInfo(t).getCountNotNull()
            if (unreadCount > 0) {
                localHistory.getLargest(t) { id, largest ->
                    if (largest != null) {
                        markRead(id, largest, storage is WebchatStorage)
                    }
                }
            }

        }
    }


    override fun markAllRead() {
        // Marks regular and web chats read, then resets missed calls up to the value the
        // repository reports, if it reports one.
        Log.d(TAG, "#markAllRead")
        markChatsRead(chatStorage)
        markChatsRead(webchatStorage)

        missedRepository.resetMissedCallsCount {
            if (it != null) {
                resetMissedCallsCount(it)
            }
        }
    }


    override fun markDelivered(sids: Map<String, Long>, isWebChat: Boolean) {
        Log.d(TAG, "#markdelivered $sids")

        // An empty map queues nothing.
        if (sids.isNotEmpty()) {
            actionsQueue.enqueueAction(ActionsApi.MessageDelivered.build(actionsQueue.serializer, sids, isWebChat))
        }
    }



    override fun startTyping(chatId: String, isWebChat: Boolean) {
        // Typing notices are sent only while a session is running; otherwise they are dropped, not
        // queued. endTyping follows the same rule.
        if (!sessionQueue.running) {
            return
        }

        actionsQueue.enqueueAction(ActionsApi.StartTyping(chatId, isWebChat))
    }


    override fun endTyping(chatId: String, isWebChat: Boolean) {
        if (!sessionQueue.running) {
            return
        }
        actionsQueue.enqueueAction(ActionsApi.EndTyping(chatId, isWebChat))
    }



    override fun notifyCallAnswered(contextId: String, commId: String) {
        // Both ids are required, and an empty one drops the notice. notifyCallStarted below
        // follows the same rule.
        if (contextId.isEmpty()) return
        if (commId.isEmpty()) return

        Log.d(TAG, "#notifyCallAnswered contextId = $contextId, commId = $commId")

        commandsQueue.enqueueAction(CommandsApi.CallAnswered(contextId, commId))
    }


    override fun notifyCallStarted(contextId: String, commId: String) {
        if (contextId.isEmpty()) return
        if (commId.isEmpty()) return

        Log.d(TAG, "#notifyCallStarted contextId = $contextId, commId = $commId")

        commandsQueue.enqueueAction(CommandsApi.CallStarted(contextId, commId))
    }


    override fun resetMissedCallsCount(upTo: Long) {
        commandsQueue.enqueueAction(CommandsApi.CallsResetMissedCount(upTo))
    }


    override fun getCallRecordLink(msgSid: Long, callback: (sid: Long, link: String?, error: String?) -> Unit) {
        commandsQueue.enqueueAction(CommandsApi.GetCallRecordLink(msgSid, callback))
    }


    /**
     * Преобразовывает number в external chat id с external-доменом профиля;
     * адреса без префикса fmc:/tel:, не сводящиеся к номеру телефона, получают префикс sip:
     */
    override fun numberToExternalChatId(number: String): String {
        // Input ending in the own or external domain is reported as misuse, but the conversion
        // still goes on.
        if (myAccountDomain.isNotEmpty() && (number.endsWith(myAccountDomain) || number.endsWith(profile.externalAccountDomain))) {
            Log.wtf("assert", "Попытка использования account/chatId для создания external-id: $number\n${getCurrentStackTrace()}")
            breakInDebug()
        }

        // A phone number found in the text wins. Otherwise the whole input is normalized as a
        // phone.
        val normalizedNumber = number.getFindPhone() ?: number.getAsNormalizedPhone()
        // The first four characters, lowercased, form the prefix; input of three characters or
        // fewer is used whole. For "TEL:123" the prefix is "tel:".
        val prefix = if (number.length > 3) number.substring(0, 4).lowercase() else number.lowercase()
        // Without a fmc: or tel: prefix, a normalized result that is empty or contains letters is
        // marked with sip:. Example: if normalization yields "user@h", the id becomes
        // "sip:user@h".
        val id = if (prefix != "fmc:" && prefix != "tel:" && (normalizedNumber.isEmpty() || normalizedNumber.getContainsLetters())) {
            "sip:${normalizedNumber}"
        } else {
            normalizedNumber
        }

        // Every @ in the id becomes _ before the external domain is appended, so the appended
        // domain holds the only @. Continuing the example with domain "@x", the result is
        // "sip:user_h@x".
        return "${id.replace("@", "_")}${profile.externalAccountDomain}"
    }


    private fun testNumberToExternalChatId() {
        // Overwrites profile.externalAccountDomain before printing the conversions, so running it
        // changes that domain for the profile.
        profile.externalAccountDomain = "@remote.example"
        testNumberToExternalChatIdTest(this, "+7 927 012-34-56")
        testNumberToExternalChatIdTest(this, "fmc:79270123456")
        testNumberToExternalChatIdTest(this, "tel:79270123456")
        testNumberToExternalChatIdTest(this, "+79270123456@host-a.example")
        testNumberToExternalChatIdTest(this, "fmc:79270123456@host-a.example")
        testNumberToExternalChatIdTest(this, "1.555.12(345)6@host-a.example")
        testNumberToExternalChatIdTest(this, "14@host-a.example")
        testNumberToExternalChatIdTest(this, "*100#@boba.buba.mu")
        testNumberToExternalChatIdTest(this, "sip:*100#@host-b.example")
        testNumberToExternalChatIdTest(this, "sip:tester@host-a.example")
        testNumberToExternalChatIdTest(this, "user@host-a.example")
        testNumberToExternalChatIdTest(this, "user@chatting.zu")
    }


    override fun removeCallsHistoryMessage(sid: Long) {
        // Removes the call locally as a range of one sid, then queues the server removal.
        callsSessionHandler.handleRemove(sid,sid)
        actionsQueue.enqueueAction(ActionsApi.CallRemove(sid))
    }


    override fun clearCallsHistory() {
        // Clears calls up to the last synced calls sid, locally and on the server, using the same
        // bound for both.
        val syncCallsHistoryFromSid = sessionState.syncCallsHistoryFromSid
        doHandleRemoveAll(syncCallsHistoryFromSid)
        val action = ActionsApi.CallsRemoveAll(syncCallsHistoryFromSid)
        actionsQueue.enqueueAction(action)
    }


    private fun doHandleRemoveAll(toId: Long) {
        // Removes calls from sid 0 up to toId and drops all call tech info.
        callsSessionHandler.handleRemove(0, toId)
        callsTechInfo.removeAll()
    }


    override fun saveSettings() {
        val action = ActionsApi.SaveSettings.build(actionsQueue.serializer, settings.appSettings)
        actionsQueue.enqueueAction(action)
    }


    override fun loadSettings() {
        // Settings are loaded through the session queue, while saves go through the actions queue.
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
        // Lookups by number use the detached queue and answer through the callback.
        // fetchCompanyByPhone below works the same way.
        val action = DetachedApi.ContactsGetByPhone(callContextId, numbers, callback)
        detachedQueue.enqueueAction(action)
    }

    override fun fetchCompanyByPhone(phone: String, callback: (CompanyInfo) -> Unit) {
        detachedQueue.enqueueAction(DetachedApi.CompanyGetByPhone(phone, callback))
    }


    override fun takeover(chatId: String) {
        Log.d(TAG, "#webchat takeover $chatId")
        // Takeover is sent as a command; failures come back through onWebchatTakeoverFailed.
        val action = CommandsApi.WebChatTakeover(chatId)
        commandsQueue.enqueueAction(action)
    }


    override fun isTakeoverInProgress(chatId: String, callback: ((Boolean) -> Unit)?) {
        // Checks the commands queue for a pending takeover of this chat. The callback, which may
        // be null, is posted to the UI thread.
        val check: (QueueEndpoint) -> Boolean = {
            it is CommandsApi.WebChatTakeover && it.chatId == chatId
        }
        commandsQueue.containsAction(check) {
            uiHandler.post {
                callback?.invoke(it)
            }
        }
    }


    private fun checkVatsServices(services: List<String>) {
        // Builds a services request for the given names with the detached queue's serializer.
        val action = DetachedApi.GetVatsServices
            .build(services, detachedQueue.serializer)
        detachedQueue.enqueueAction(action)
    }


    ////////////////////////////////////////
    // GLOBAL
    fun eraseAll() {
        // Tears down all session state: stops calls, forces a suspend, cancels the pending tasks,
        // erases resolver data and the three main queues, and resets every sync sid and history
        // sync state so the next start begins from scratch. A failure while erasing resolver data
        // is logged and does not stop the rest.
        CallService.shutdown(true)
        suspendSession(true)
        taskStopActionsQueue?.let { task ->
            handler.removeCallbacks(task)
            taskStopActionsQueue = null
        }
        handler.removeCallbacks(onAfterStartSessionTask)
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
        sessionState.isFirstRunAfterUpdate = false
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
        // A start already in progress absorbs the expiry. Otherwise the trace is marked expired
        // and a stopped session ends here. A live session clears the polling sid, schedules the
        // actions-queue stop and starts a fresh session.
        if (sessionQueue.state == SessionApi.State.STARTING) {
            Log.d(TAG, "Запуск новой сессии уже выполняется")
            return
        }
        SentryStartSession.active()?.expired()
        if (sessionQueue.state == SessionApi.State.STOPPED) return
        Log.d(TAG, "#onSessionExpired")
        clearPollingSid()
        stopActionsQueueWithDelay()
        performSessionStart(false)
    }


    /**
     * Сохранить новый id в pollingNextSid и, если он отличается от "старого", в sessionState.pollingResumeSid
     */
    private fun updatePollingSid(newValue: String) {
        pollingNextSid = newValue
        if (sessionState.pollingResumeSid != newValue)
            sessionState.pollingResumeSid = newValue
    }


    private fun updateOfflineEventsSid(newValue: String) {
        // An empty sid never overwrites the stored offline-events sid.
        if (sessionState.offlineEventsSid != newValue && newValue.isNotEmpty())
            sessionState.offlineEventsSid = newValue
    }


    private fun clearPollingSid() {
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
        if (config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.WEBCHAT) && webchatStorage.isUnreadBroken()) {
            webchatStorage.updateUnread()
        }
    }


    // Applies an execute reply part by part. Each part is applied only when present, so a partial
    // execute such as WEBCHATS alone leaves the other stores as they are. A null reply is only
    // reported.
    private fun handleExecuteResponseData(data: Responses.Execute?, startSession: Boolean) {
        if (data == null) {
            Log.wtf("assert", "Ответ сервера не соответствует схеме Responses.Execute\n$currentStackTrace")
            breakInDebug()
        }
        data?.let {
            Log.d(TAG, "#handleExecuteResponse ============= startSession=$startSession")

            // Entries without an account or vcard are reported and dropped. initVcards is cleared
            // in the completion callback of addAll.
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
                    sessionState.initVcards = false
                }
            }
            Log.d(TAG, "#handleExecuteResponse vcards done")
            // Statuses are replaced only during the session sync. Execute replies at other times
            // leave the status store as it is.
            if (sessionQueue.state == SessionApi.State.SYNCING) {
                statusStorage.update(mutableMapOf<String, Status>().apply {
                    statusStorage[myAccount]?.let { set(myAccount, it) } // do not reset current self status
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
            // A chat list marks the chat data as no longer broken before replacing the stored
            // list.
            it.chats?.let { data ->
                chatStorage.setDataSyncBroken(false, emptyMap())
                chatStorage.setItems(data)
            }
            Log.d(TAG, "#handleExecuteResponse chatStorage done")
            // My web chats are stored as ACTIVE and all others as INACTIVE, with publicity,
            // history visibility, members and video link cleared. The combined list then replaces
            // the stored web chats.
            it.webchats?.let { data ->
                val webchats = arrayListOf<JsonChat>()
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
                    chatStatus = ChatPresence.ACTIVE.value,
                    options = it.options,
                    isPublic = false,
                    showPreviousHistory = false,
                    draft = it.draft,
                    lastMessage = it.lastMessage,
                    members = null,
                    anonymousInfo = it.anonymousInfo,
                    mute = it.mute,
                    muteOptions = it.muteOptions,
                    pinned = it.pinned,
                    joinLink = it.joinLink,
                    vksLink = null,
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
                    chatStatus = ChatPresence.INACTIVE.value,
                    options = it.options,
                    isPublic = false,
                    showPreviousHistory = false,
                    draft = it.draft,
                    lastMessage = it.lastMessage,
                    members = null,
                    anonymousInfo = it.anonymousInfo,
                    mute = it.mute,
                    muteOptions = it.muteOptions,
                    pinned = it.pinned,
                    joinLink = it.joinLink,
                    vksLink = null,
                )) }
                webchatStorage.setDataSyncBroken(false, emptyMap())
                webchatStorage.setItems(webchats.toTypedArray())
            }
            Log.d(TAG, "#handleExecuteResponse webchatStorage done")
            checkChatsUnread()
            // The device account is synced only when roster or vcards arrived.
            if (it.roster != null || it.vcards != null) {
                accountManager.syncDeviceAccount(true)
            }
            // The aggregated contact book is reset only during the session sync.
            if (sessionQueue.state == SessionApi.State.SYNCING) {
                aggregatedBook.resetAndClear()
            }
        }
    }


    private fun stopActionsQueueWithDelay() {
        // Posts one delayed stop 120 s ahead; a second call while one is pending does nothing.
        // When it fires, actionsQueue stops only if the session queue is not running by then.
        if (taskStopActionsQueue != null) return
        Log.d(TAG, "#stopActionsQueue")
        taskStopActionsQueue = Runnable {
            Log.d(TAG, "#taskStopActionsQueue sessionQueue.running = ${sessionQueue.running}")
            if (!sessionQueue.running) {
                actionsQueue.stop(false)
            }
            taskStopActionsQueue = null
        }
        handler.postDelayed(taskStopActionsQueue!!, 120 * 1000)
    }


    private fun startActionsQueue() {
        Log.d(TAG, "#startActionsQueue")
        // Cancels any pending delayed stop before starting, so a session that comes back within
        // the delay keeps the queue running.
        taskStopActionsQueue?.let {
            handler.removeCallbacks(it)
            taskStopActionsQueue = null
        }
        actionsQueue.start()
    }


    private fun configureApi() {
        // Does nothing without authorization; otherwise it only asks statistics to resend old
        // events.
        if (!authStorage.isAuthorized) return
        statistics.resendOldEvents()
    }


    private fun performSessionStart(firstSync: Boolean) {
        // Starts a session and is refused without authorization or while already STARTING. The
        // state becomes STARTING, the resume sid is cleared, missed calls are recorded, and the
        // session queue is reset. The commands, detached and session queues are then started
        // before StartSession is queued with the current status and device name.
        if (!authStorage.isAuthorized) return
        if (sessionQueue.state == SessionApi.State.STARTING) {//run once
            val message = "Попытка повторного запуска startSession"
            Log.wtf("assert", message + "\n" + getCurrentStackTrace())
            breakInDebug()
            return
        }
        enableVpnNotice(true)
        SentryStartSession.new(firstSync)
        sessionQueue.state = SessionApi.State.STARTING
        sessionState.pollingResumeSid = ""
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


    private fun handleSessionStartStatus(status: Status) {
        // A status of the current type changes nothing. Otherwise it becomes both current and
        // previous status, loses its due time, and the expiry timer is cancelled.
        if (status.type == profile.status.type) return
        profile.status = status
        profile.previousStatus = status
        profile.statusDue = null
        unwaitStatusTimeout()
    }


    internal fun performExecute(data: List<ActionsApi.Execute.Data>) {
        // Queued on the actions queue. The reply comes back through handleExecuteResponseData with
        // startSession=false.
        val body = ActionsApi.Execute.build(actionsQueue.serializer, data)
        actionsQueue.enqueueAction(body)
    }


    private fun performSync() {
        // Enters SYNCING and queues the sync requests. Roster, anonymous statuses, devices, rooms
        // and personal are always requested; vcards, chats and web chats only when needed.
        // Execute, chat video sessions and offline events are each sent only while their flag is
        // PENDING.
        sessionQueue.state = SessionApi.State.SYNCING

        val sentrySession = SentryStartSession.active()
        syncExecute = TaskState.PENDING
        syncChatVideoCalls = TaskState.PENDING
        syncOfflineEvents = TaskState.PENDING
        sessionHistory.setSyncState(HistoryStore.CHAT, TaskState.PENDING)
        sessionHistory.setSyncState(HistoryStore.WEBCHAT, TaskState.PENDING)
        sessionHistory.setSyncState(HistoryStore.CALLS, TaskState.PENDING)
        // Resolver data is erased at every sync start.
        addressBookNumberResolver.eraseAll()
        // Settings are loaded only while history is still to be initialized.
        if (sessionState.initHistory) loadSettings()

        val commands = mutableListOf(
                ROSTER,
                STATUSES_ANONYM,
                DEVICES,
                ROOMS,
                PERSONAL
        )
        if (sessionState.initVcards)
            commands += VCARDS
        val chatsBroken = chatStorage.isDbBroken() || chatStorage.isDataSyncBroken()
        // Chats are requested when the store has no chats or its data is broken.
        if (chatStorage.items(ChatStorage.ItemFilter.CHATS).isEmpty() || chatsBroken) {
            Log.i(TAG, "#performSync #csu chatStorage.isDbBroken() = $chatsBroken")
            commands += CHATS
        }
        val webchatsBroken = webchatStorage.isDbBroken() || webchatStorage.isDataSyncBroken()
        // Web chats are requested on the same conditions, and only with the WEBCHAT toggle on.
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
        if (sessionState.offlineEventsSid.isNotBlank()) {
            if (syncOfflineEvents == TaskState.PENDING) {
                syncOfflineEvents = TaskState.RUNNING
                sentrySession?.startAction(SentryStartSession.Actions.OfflineEvents)
                val body = SessionApi.OfflineEvents(sessionState.offlineEventsSid)
                sessionQueue.enqueueAction(body)
            }
        } else {
            // With no offline-events sid there is nothing to fetch. The trace step is opened and
            // closed at once, the flag set DONE, and the sync check run immediately.
            sentrySession?.startAction(SentryStartSession.Actions.OfflineEvents)
            sentrySession?.endAction(SentryStartSession.Actions.OfflineEvents, "empty sid")
            syncOfflineEvents = TaskState.DONE
            checkSyncAllDone()
        }
    }


    internal fun reloadBrokenHistory(storage: LocalHistoryStorage, chats_: Map<String, TaskState>) {
        // Handles chats whose history reload is PENDING or RUNNING. PENDING chats lose their local
        // history first. Each chat is sorted into the chat or web-chat group, and unread history
        // is requested per group. A chat missing from both stores is marked DONE so it is not
        // requested again, and DONE entries are only logged.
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
                    // The web-chat store is searched first, and the chat type then decides the
                    // group.
                    val chat: Chat? = webchatStorage.get(chatJid) ?: chatStorage.get(chatJid)
                    if (chat != null) {
                        if (chat.type == ChatType.WEB_CHAT) {
                            webchats.put(chatJid, chat)
                        } else {
                            chats.put(chatJid, chat)
                        }
                    } else {
                        Log.e(TAG, "#reloadBrokenHistory #csu запрошена история для чата отсутствующего в локальном списке чатов / вебчатов: $chatJid")
                        storage.setChatState(chatJid, TaskState.DONE)
                    }
                }
                TaskState.DONE -> {
                    Log.w(TAG, "#reloadBrokenHistory #csu неверное значение state: $state, в чате $chatJid")
                }
            }
        }
        if (chats.isNotEmpty()) {
            sessionHistory.requestUnreadHistory(storage, HistoryStore.CHAT, chats)
        }
        if (webchats.isNotEmpty()) {
            sessionHistory.requestUnreadHistory(storage, HistoryStore.WEBCHAT, webchats)
        }
    }


    override fun restartSession() {
        // Acts only outside a data restart and only for a session that is not STOPPED. It forces a
        // suspend, clears the polling sid and resumes; the empty sid then makes resumeSession
        // perform a full start.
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
        // Until execute, offline events and chat video sessions are all DONE, nothing happens.
        // Then a PENDING chat-history state starts chat, web-chat and calls history sync and
        // returns, and RUNNING waits. DONE continues only when web-chat and calls history are DONE
        // too.
        if (syncExecute == TaskState.DONE && syncOfflineEvents == TaskState.DONE && syncChatVideoCalls == TaskState.DONE) {
            when (sessionHistory.getSyncState(HistoryStore.CHAT)) {
                TaskState.RUNNING -> return
                TaskState.PENDING -> {
                    val sentrySession = SentryStartSession.active()
                    sentrySession?.startAction(SentryStartSession.Actions.History)
                    sessionHistory.requestSync(HistoryStore.CHAT)
                    sentrySession?.startAction(SentryStartSession.Actions.WebchatHistory)
                    // Without web chats, web-chat history is marked DONE at once, so the later
                    // all-DONE check can pass.
                    if (config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.WEBCHAT)) {
                        sessionHistory.requestSync(HistoryStore.WEBCHAT)
                    } else {
                        sentrySession?.endAction(SentryStartSession.Actions.WebchatHistory, "no webchat")
                        sessionHistory.setSyncState(HistoryStore.WEBCHAT, TaskState.DONE)
                    }
                    sentrySession?.startAction(SentryStartSession.Actions.Calls)
                    sessionHistory.requestSync(HistoryStore.CALLS)
                    historySessionQueue.start()
                    callsSessionQueue.start()
                    return
                }
                TaskState.DONE -> {
                    if (sessionHistory.getSyncState(HistoryStore.WEBCHAT) == TaskState.DONE && sessionHistory.getSyncState(HistoryStore.CALLS) == TaskState.DONE) {
                        val sentrySession = SentryStartSession.active()
                        sentrySession?.endSync()
                    } else return
                }
            }

            // all sync tasks are done: switch to polling
            if (sessionQueue.state == SessionApi.State.SYNCING) {
                // The resume sid is set to pollingNextSid only on this SYNCING-to-POLLING switch,
                // so an interrupted sync leaves no resume point.
                sessionQueue.state = SessionApi.State.POLLING
                sessionState.pollingResumeSid = pollingNextSid
                Log.d(TAG, "#session starting polling from ${sessionQueue.state}, $pollingNextSid")
                statistics.setOpenSpeedType(true)
                statistics.setOpenSpeedDuration(Clock.system(), null)
            }
            // A sync that ends while the app is in background is suspended at once with force
            // instead of polling.
            if (foreground.isForeground) {
                performEventsPolling()
            } else {
                suspendSession(true)
            }
        }
    }


    private fun performEventsPolling() {
        // Sends one PollEvents request. It is allowed only from SYNCING, RESUME or POLLING; in any
        // other state the call is reported and nothing is sent. A SYNCING state is moved to
        // POLLING here.
        if (sessionQueue.state != SessionApi.State.POLLING) {
            Log.d(TAG, "#session started polling from ${sessionQueue.state}")
        }
        if (sessionQueue.state != SessionApi.State.SYNCING && sessionQueue.state != SessionApi.State.RESUME && sessionQueue.state != SessionApi.State.POLLING) {
            val message = "#session unexpected state ${sessionQueue.state} on polling"
            Log.wtf("assert", message + "\n" + getCurrentStackTrace())
            breakInDebug()
            return
        }
        val sentrySession = SentryStartSession.active()
        sentrySession?.startPolling()
        // initVcards is true when there is no sid or on the first poll after a resume, and SRTP
        // support is then checked too. Example: after a fast resume with sid s, the poll carries s
        // and initVcards true; the next one, sent in POLLING, carries false.
        val initVcards = pollingNextSid.isEmpty() || sessionQueue.state == SessionApi.State.RESUME
        val sid = if (pollingNextSid.isEmpty()) null else pollingNextSid
        if (sessionQueue.state == SessionApi.State.SYNCING) {
            sessionQueue.state = SessionApi.State.POLLING
        }
        if (initVcards) {
            checkSrtpIsEnabled()
        }
        commandsQueue.start()
        detachedQueue.start()
        sessionQueue.start()
        sessionQueue.enqueueAction(SessionApi.PollEvents(sid, initVcards))
    }


    // Routes raw server events to their handlers by the "type" code; unknown codes are ignored.
    private fun handleEvents(pack: Array<JsonElement>) {
        // An empty pack is a no-op.
        if (pack.isEmpty()) {
            return
        }

        try {
            for (obj in pack) {
                // A missing or non-integer type yields null, which matches no branch.
                val type = obj.get("type")?.jsonPrimitive?.intOrNull
                // The inner try isolates events: a decoding or handling failure is logged and
                // captured, and the loop moves on to the next event.
                try {
                    when (type) {
                        101 -> json.decodeFromJsonElement<Events.StatusChanged>(obj).let {
                            handleEventStatus(it)
                        }
                        102 -> json.decodeFromJsonElement<Events.VcardNameChanged>(obj).let {
                            handleEventVcardNameChanged(it)
                        }
                        103 -> json.decodeFromJsonElement<Events.AvatarChanged>(obj).let {
                            handleEventAvatarChanged(it)
                        }
                        105 -> json.decodeFromJsonElement<Events.VcardChanged>(obj).let {
                            handleEventVcardChanged(it)
                        }
                        106 -> json.decodeFromJsonElement<Events.BalanceChanged>(obj).let {
                            handleEventBalanceChanged(it)
                        }
                        107 -> json.decodeFromJsonElement<Events.OutgoingLinesChanged>(obj).let {
                            handleEventOutgoingLinesChanged(it)
                        }
                        108 -> json.decodeFromJsonElement<Events.PermissionsChanged>(obj).let {
                            handleEventPermissionsChanged(it)
                        }
                        109 -> json.decodeFromJsonElement<Events.PermissionChanged>(obj).let {
                            handleEventPermissionChanged(it)
                        }
                        112 -> json.decodeFromJsonElement<Events.FeatureToggles>(obj).let {
                            handleEventFeatureToggles(it)
                        }
                        308 -> json.decodeFromJsonElement<Events.UserDevicesChanged>(obj).let {
                            handleEventUserDevicesChanged(it)
                        }
                        304 -> json.decodeFromJsonElement<Events.RosterContactRemoved>(obj).let {
                            handleEventRosterContactRemoved(it)
                        }
                        306 -> json.decodeFromJsonElement<Events.RosterChanged>(obj).let {
                            handleEventRosterChanged(it)
                        }
                        307 -> json.decodeFromJsonElement<Events.RosterFlagsChanged>(obj).let {
                            handleEventRosterFlagsChanged(it)
                        }
                        311 -> json.decodeFromJsonElement<Events.PersonalSaved>(obj).let {
                            handleEventPersonalSaved(it)
                        }
                        310 -> json.decodeFromJsonElement<Events.PersonalRemoved>(obj).let {
                            handleEventPersonalRemoved(it)
                        }
                        312 -> json.decodeFromJsonElement<Events.PersonalListChanged>(obj).let {
                            handleEventPersonalListChanged(it)
                        }
                        313 -> json.decodeFromJsonElement<Events.PersonalListRemoved>(obj).let {
                            handleEventPersonalListRemoved(it)
                        }
                        315 -> json.decodeFromJsonElement<Events.RosterRoleChanged>(obj).let {
                            handleEventRosterRoleChanged(it)
                        }
                        201 -> json.decodeFromJsonElement<Events.ChatInvited>(obj).let {
                            handleEventChatInvited(it)
                        }
                        202 -> json.decodeFromJsonElement<Events.ChatJoined>(obj).let {
                            handleEventChatJoined(it)
                        }
                        203 -> json.decodeFromJsonElement<Events.ChatKicked>(obj).let {
                            handleEventChatKicked(it)
                        }
                        205 -> json.decodeFromJsonElement<Events.ChatOnline>(obj).let {
                            handleEventChatOnline(it)
                        }
                        204 -> json.decodeFromJsonElement<Events.ChatOffline>(obj).let {
                            handleEventChatOffline(it)
                        }
                        207 -> json.decodeFromJsonElement<Events.ChatRemoved>(obj).let {
                            handleEventChatRemoved(it)
                        }
                        208 -> json.decodeFromJsonElement<Events.ChatsRemovedAll>(obj).let {
                            handleEventChatsRemovedAll(it, false)
                        }
                        206 -> json.decodeFromJsonElement<Events.ChatUpdated>(obj).let {
                            handleEventChatUpdated(it)
                        }
                        209 -> json.decodeFromJsonElement<Events.ChatMute>(obj).let {
                            handleEventChatMute(it, false)
                        }
                        210 -> json.decodeFromJsonElement<Events.ChatRolesUpdate>(obj).let {
                            handleEventChatRolesUpdate(it)
                        }
                        211 -> json.decodeFromJsonElement<Events.ChatPinned>(obj).let {
                            handleEventChatPinned(it)
                        }
                        213 -> json.decodeFromJsonElement<Events.ChatDraftUpdated>(obj).let {
                            handleEventChatDraft(it, false)
                        }
                        214 -> json.decodeFromJsonElement<Events.ChatLinkUpdated>(obj).let {
                            handleEventChatLink(it)
                        }
                        1501 -> json.decodeFromJsonElement<Events.ChatFolderCreated>(obj).let {
                            handleEventChatFolderCreated(it)
                        }
                        1502 -> json.decodeFromJsonElement<Events.ChatFolderUpdated>(obj).let {
                            handleEventChatFolderUpdated(it)
                        }
                        1503 -> json.decodeFromJsonElement<Events.ChatFolderDeleted>(obj).let {
                            handleEventChatFolderDeleted(it)
                        }
                        1504 -> json.decodeFromJsonElement<Events.ChatFolderReordered>(obj).let {
                            handleEventChatFolderReordered(it)
                        }
                        // message CRUD
                        401 -> json.decodeFromJsonElement<Events.MessageAdded>(obj).let {
                            handleEventMessageAdded(it, false)
                        }
                        403 -> json.decodeFromJsonElement<Events.MessageRemoved>(obj).let {
                            handleEventMessageRemoved(it)
                        }
                        410 -> json.decodeFromJsonElement<Events.MessagesRemovedByType>(obj).let {
                            handleEventMessagesRemovedByType(it, false)
                        }
                        402 -> json.decodeFromJsonElement<Events.MessageUpdated>(obj).let {
                            handleEventMessageUpdated(it, false)
                        }
                        405 -> json.decodeFromJsonElement<Events.MessageDelivered>(obj).let {
                            handleEventMessageDelivered(it, false)
                        }
                        406 -> json.decodeFromJsonElement<Events.MessageRead>(obj).let {
                            handleEventMessageRead(it, false)
                        }
                        407 -> json.decodeFromJsonElement<Events.MessageTyping>(obj).let {
                            handleEventMessageTyping(it, false)
                        }
                        408 -> json.decodeFromJsonElement<Events.MessageEndTyping>(obj).let {
                            handleEventMessageEndTyping(it, false)
                        }
                        // calls
                        603 -> json.decodeFromJsonElement<Events.CallRemoved>(obj).let {
                            handleEventCallRemoved(it)
                        }
                        604 -> json.decodeFromJsonElement<Events.CallsRemovedAll>(obj).let {
                            handleEventCallsRemovedAll(it)
                        }
                        605 -> json.decodeFromJsonElement<Events.CallsMissedCountUpdated>(obj).let {
                            handleEventCallsMissedCountUpdated(it)
                        }
                        608 -> json.decodeFromJsonElement<Events.CallsCtiUpdated>(obj).let {
                            handleEventCallsCtiUpdated(it)
                        }
                        610 -> json.decodeFromJsonElement<Events.VideoSessionUpdated>(obj).let {
                            handleEventVideoSessionUpdated(it)
                        }
                        // conference events
                        701 -> json.decodeFromJsonElement<Events.ConferenceRoomsUpdated>(obj).let {
                            handleConferenceRoomsUpdated(it)
                        }
                        702 -> json.decodeFromJsonElement<Events.ConferenceRoomAdded>(obj).let {
                            handleConferenceRoomAdded(it)
                        }
                        703 -> json.decodeFromJsonElement<Events.ConferenceRoomUpdated>(obj).let {
                            handleConferenceRoomUpdated(it)
                        }
                        704 -> json.decodeFromJsonElement<Events.ConferenceRoomDeleted>(obj).let {
                            handleConferenceRoomDeleted(it)
                        }
                        705 -> json.decodeFromJsonElement<Events.ConferenceRoomCallMembers>(obj).let {
                            handleConferenceRoomCallMembers(it)
                        }

                        // web chats
                        804 -> json.decodeFromJsonElement<Events.MessageTyping>(obj).let {
                            // The web-chat typing, read, delivered, added, mute and draft codes
                            // reuse the regular-chat handlers with the flag set to true.
                            handleEventMessageTyping(it, true)
                        }
                        805 -> json.decodeFromJsonElement<Events.MessageEndTyping>(obj).let {
                            handleEventMessageEndTyping(it, true)
                        }
                        806 -> json.decodeFromJsonElement<Events.MessageRead>(obj).let {
                            handleEventMessageRead(it, true)
                        }
                        807 -> json.decodeFromJsonElement<Events.MessageDelivered>(obj).let {
                            handleEventMessageDelivered(it, true)
                        }
                        808 -> json.decodeFromJsonElement<Events.MessageAdded>(obj).let {
                            handleEventMessageAdded(it, true)
                        }
                        802 -> json.decodeFromJsonElement<Events.WebChatAdded>(obj).let {
                            handleEventWebchatAdded(it)
                        }
                        803 -> json.decodeFromJsonElement<Events.WebChatRemoved>(obj).let {
                            handleEventWebchatRemoved(it)
                        }
                        801 -> json.decodeFromJsonElement<Events.WebchatUserStatusChanged>(obj).let {
                            handleEventWebchatUserStatusChanged(it)
                        }
                        809 -> json.decodeFromJsonElement<Events.ChatsRemovedAll>(obj).let {
                            handleEventChatsRemovedAll(it, true)
                        }
                        810 -> handleEventWebchatListChanged()
                        811 -> json.decodeFromJsonElement<Events.WebChatWidgetNameChanged>(obj).let {
                            handleEventWebchatWidgetNameChanged(it)
                        }
                        812 -> json.decodeFromJsonElement<Events.WebChatHistoryReady>(obj).let {
                            handleEventWebChatHistoryReady(it)
                        }
                        813 -> json.decodeFromJsonElement<Events.ChatMute>(obj).let {
                            handleEventChatMute(it, true)
                        }
                        814 -> json.decodeFromJsonElement<Events.ChatDraftUpdated>(obj).let {
                            handleEventChatDraft(it, true)
                        }

                        // vks
                        1401, 1402, 1403 -> json.decodeFromJsonElement<Events.VksEvent>(obj).let {
                            // Codes 1401 to 1403 share one event shape, and handleEventVksEvent
                            // branches on the type again.
                            handleEventVksEvent(it)
                        }
                        1404, 1405 -> json.decodeFromJsonElement<Events.ChatVksEvent>(obj).let {
                            handleEventChatVksEvent(it)
                        }
                        1701, 1702, 1703, 1704, 1705, 1706, 1707 -> json.decodeFromJsonElement<Events.VksRecordEvent>(obj).let {
                            handleEventVksRecord(it)
                        }

                        // ticket update
                        1300, 1301 -> json.decodeFromJsonElement<Events.SupportTicketUpdated>(obj).let {
                            supportTicketsApi.handleSupportTicketUpdate(it)
                        }
                        1201 -> json.decodeFromJsonElement<Events.LogRequest>(obj).let {
                            handleEventLogRequest(it)
                        }
                    }
                } catch (e: Throwable) {
                    Log.eP(TAG, "#event #error json failure: $obj", e)
                    SentryHub.capture(e, ServiceName.Talker)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, e)
            SentryHub.capture(e, ServiceName.Talker)
        }
    }


// Applies the events fetched during sync, each decoded with its own serializer from getJson().
// Several codes reuse the live-event shapes and handlers, such as drafts, folders, widget names
// and log requests. An empty array is a no-op.
private fun handleOfflineEvents(events: Array<JsonElement>) {
    if (events.isEmpty()) {
        return
    }

    try {
        for (event in events) {
            // Elements without an integer type match no branch and are skipped.
            val type = event["type"]?.jsonPrimitive?.intOrNull

            // Each event is decoded and handled on its own, so one bad event does not stop the rest
            runCatching {
                when (type) {


                    103 -> {
                        handleOfflineEventAvatarChanged(getJson().decodeFromJsonElement(OfflineEvents.AvatarUpdated.serializer(), event))
                    }
                    314 -> {
                        handleOfflineEventPersonalContactAvatarChanged(
                            getJson().decodeFromJsonElement(OfflineEvents.PersonalContactAvatarUpdated.serializer(), event)
                        )
                    }
                    201 -> {
                        handleOfflineEventChatInvited(getJson().decodeFromJsonElement(OfflineEvents.ChatInvited.serializer(), event))
                    }
                    502 -> handleOfflineEventChatRemoved(getJson().decodeFromJsonElement(OfflineEvents.ChatRemoved.serializer(), event))
                    503 -> {
                        handleOfflineEventAllChatsRemoved(getJson().decodeFromJsonElement(OfflineEvents.AllChatsRemoved.serializer(), event), isWebChat = false)
                    }
                    501 -> handleOfflineEventChatUpdated(getJson().decodeFromJsonElement(OfflineEvents.ChatUpdated.serializer(), event))
                    504 -> {
                        handleOfflineEventChatMarksUpdated(getJson().decodeFromJsonElement(OfflineEvents.ChatMarksUpdated.serializer(), event), isWebChat = false)
                    }
                    505 -> {
                        handleOfflineEventChatRemoteReadUpdated(getJson().decodeFromJsonElement(OfflineEvents.ChatRemoteReadUpdated.serializer(), event), isWebChat = false)
                    }
                    506 -> {
                        handleEventChatDraft(getJson().decodeFromJsonElement(Events.ChatDraftUpdated.serializer(), event), isWebChat = false)
                    }
                    507 -> {
                        handleOfflineEventRosterChanged(getJson().decodeFromJsonElement(OfflineEvents.RosterChanged.serializer(), event))
                    }
                    OfflineEvents.ChatFolderCreated_code -> {
                        handleEventChatFolderCreated(getJson().decodeFromJsonElement(Events.ChatFolderCreated.serializer(), event))
                    }
                    OfflineEvents.ChatFolderUpdated_code -> {
                        handleEventChatFolderUpdated(getJson().decodeFromJsonElement(Events.ChatFolderUpdated.serializer(), event))
                    }
                    OfflineEvents.ChatFolderDeleted_code -> {
                        handleEventChatFolderDeleted(getJson().decodeFromJsonElement(Events.ChatFolderDeleted.serializer(), event))
                    }
                    OfflineEvents.ChatFolderReordered_code -> {
                        handleEventChatFolderReordered(getJson().decodeFromJsonElement(Events.ChatFolderReordered.serializer(), event))
                    }
                    901 -> {
                        handleOfflineEventWebChatUpdated(getJson().decodeFromJsonElement(OfflineEvents.WebChatUpdated.serializer(), event))
                    }
                    902 -> {
                        handleOfflineEventWebChatRemoved(getJson().decodeFromJsonElement(OfflineEvents.WebChatRemoved.serializer(), event))
                    }
                    903 -> {
                        handleOfflineEventAllChatsRemoved(getJson().decodeFromJsonElement(OfflineEvents.AllChatsRemoved.serializer(), event), isWebChat = true)
                    }
                    904 -> {
                        handleOfflineEventChatMarksUpdated(getJson().decodeFromJsonElement(OfflineEvents.ChatMarksUpdated.serializer(), event), isWebChat = true)
                    }
                    905 -> {
                        handleEventWebchatListChanged()
                    }
                    906 -> {
                        handleEventWebchatWidgetNameChanged(getJson().decodeFromJsonElement(Events.WebChatWidgetNameChanged.serializer(), event))
                    }
                    907 -> {
                        handleEventWebChatHistoryReady(getJson().decodeFromJsonElement(Events.WebChatHistoryReady.serializer(), event))
                    }
                    908 -> {
                        handleEventChatDraft(getJson().decodeFromJsonElement(Events.ChatDraftUpdated.serializer(), event), isWebChat = true)
                    }
                    1202 -> {
                        handleEventLogRequest(getJson().decodeFromJsonElement(Events.LogRequest.serializer(), event))
                    }
                    1300, 1301 -> {
                        supportTicketsApi.handleSupportTicketUpdate(getJson().decodeFromJsonElement(Events.SupportTicketUpdated.serializer(), event))
                    }
                }
            }.onFailure {
                Log.eP(TAG, "#offline event #error json failure: $event", it)
                SentryHub.capture(it, ServiceName.Talker)
            }
        }
    } catch (t: Throwable) {
        Log.e(TAG, t)
        SentryHub.capture(t, ServiceName.Talker)
    }
}


    private fun handleEventStatus(event: Events.StatusChanged) {
        // Updates the sender's status and, when the event carries a device, that device's record
        // too.
        Log.p(TAG,"#event #status: $event")

        statusStorage.set(event.from, event.status.toStatus())

        if (event.device != null) {
            userDeviceStorage.setDevice(event.device.toUserDevice())
        }
    }


    private fun handleEventVcardNameChanged(event: Events.VcardNameChanged) {
        // A missing first name is only reported, the update still goes on with an empty one
        if (event.firstName == null) {
            Log.wtf("check", "firstName should be not null" + "\n" + getCurrentStackTrace())
        }
        // An event without an account is taken as a name change of the own account.
        val account = event.account
        if (account != null) {
            vcardStorage.update(event.account, FullName(event.firstName ?: "", event.lastName))
        } else {
            vcardStorage.update(myAccount, FullName(event.firstName ?: "", event.lastName))
        }
    }


    private fun handleEventAvatarChanged(event: Events.AvatarChanged) {
        // The new avatar URI replaces the vcard's one, and then the image cached under the old URI
        // is invalidated in favour of the new one.
        val account = event.account
        val old = vcardStorage.vcard(account).avatarUri
        val avatarUri = event.avatarId.toAvatarUri()
        vcardStorage.update(account, null, avatarUri)
        Log.p(TAG, "#event #avatar: $account, $avatarUri, old: $old")
        avatars.invalidateCached(account, avatarUri, old)
    }


    private fun handleEventVcardChanged(event: Events.VcardChanged) {
        // A missing vcard stores Vcard.EMPTY. For the own account, the call settings are also
        // refreshed from the new vcard when it yields any.
        Log.p(TAG, "#event #vcard: $event")
        val account = event.account
        val vcard = event.vcard?.toVcard(event.account, event.deleted) ?: Vcard.EMPTY
        vcardStorage.update(account, vcard)
        if (account == myAccount) {
            CallSettings.fromVcard(vcard)?.let {
                profile.telephonySettings = it
            }
        }
    }


    private fun handleEventBalanceChanged(event: Events.BalanceChanged) {
        Log.p(TAG, "#balance event: $event")
        // The balance is stored as readable text, as at session start.
        profile.balance = event.balance.toReadableString()
    }



    private fun handleEventOutgoingLinesChanged(event: Events.OutgoingLinesChanged) {
        // The line list in the event is only logged; the lines themselves are fetched again.
        Log.p(TAG, "#event: outgoing lines: ${event.outgoinglines}")
        updateOutgoingLines()
    }


    private fun handleEventPermissionsChanged(event: Events.PermissionsChanged) {
        // The whole permission set is replaced, then the address-book sources are rechecked.
        Log.d(TAG, "#event: permissions: ${event.permissions}")
        profile.permissions = event.permissions
        checkABSources()
    }


    private fun handleEventPermissionChanged(event: Events.PermissionChanged) {
        // Partial update: each permission the event leaves null keeps its current value. An event
        // with only faxSend set changes only faxSend.
        Log.d(TAG, "#event: permission: ${event.permission}")
        val permissions = profile.permissions
        profile.permissions = permissions
            .copy(
                telephonyModify = event.permission.telephonyModify ?: permissions.telephonyModify,
                faxSend = event.permission.faxSend ?: permissions.faxSend,
                balanceView = event.permission.balanceView ?: permissions.balanceView,
                balancePayment = event.permission.balancePayment ?: permissions.balancePayment,
                callRecordsStatus = event.permission.callRecordsStatus
                    ?: permissions.callRecordsStatus,
                callRecordsListen = event.permission.callRecordsListen
                    ?: permissions.callRecordsListen,
                outgoingLineModify = event.permission.outgoingLineModify
                    ?: permissions.outgoingLineModify,
                webchatOperatorActions = event.permission.webchatOperatorActions
                    ?: permissions.webchatOperatorActions,
                addressbookAccess = event.permission.addressbookAccess
                    ?: permissions.addressbookAccess,
                addressbookCanCreate = event.permission.addressbookCanCreate
                    ?: permissions.addressbookCanCreate,
                addressbookCanDelete = event.permission.addressbookCanDelete
                    ?: permissions.addressbookCanDelete,
                memberscardAutosecretaryManage = event.permission.memberscardAutosecretaryManage
                    ?: permissions.memberscardAutosecretaryManage,
                paidServicesAccess = event.permission.paidServicesAccess
                    ?: permissions.paidServicesAccess,
                conferenceRoomsAccess = event.permission.conferenceRoomsAccess
                    ?: permissions.conferenceRoomsAccess,
                publicChannelCreate = event.permission.publicChannelCreate
                    ?: permissions.publicChannelCreate,
                publicChatCreate = event.permission.publicChatCreate
                    ?: permissions.publicChatCreate,
                publicChannelSearch = event.permission.publicChannelSearch
                    ?: permissions.publicChannelSearch,
                publicChatSearch = event.permission.publicChatSearch
                    ?: permissions.publicChatSearch,
                chatAccess = event.permission.chatAccess ?: permissions.chatAccess,
                vksChatAccess = event.permission.vksChatAccess ?: permissions.vksChatAccess,
                voiceMessagesSettingsAccess = event.permission.voiceMessagesSettingsAccess
                    ?: permissions.voiceMessagesSettingsAccess
            )
        checkABSources()
    }


    private fun handleOfflineEventAvatarChanged(event: OfflineEvents.AvatarUpdated) {
        // Offline form of the avatar change. The old vcard is read before the update, so its
        // avatar URI can be passed as the one to invalidate.
        Log.p(TAG, "#offline event #avatar: $event")
        val oldVcard = vcardStorage.vcard(event.account)
        vcardStorage.update(
            account = event.account,
            avatarUri = event.avatarId.toAvatarUri()
        )
        avatars.invalidateCached(
            account = event.account,
            cachedUri = event.avatarId.toAvatarUri(),
            avatarUri = oldVcard.avatarUri
        )
    }


    private fun handleOfflineEventPersonalContactAvatarChanged(event: OfflineEvents.PersonalContactAvatarUpdated) {
        // The contact is read asynchronously. Without a stored contact, the new personal avatar
        // URI serves as both the new and the old URI.
        Log.p(TAG, "#offline event #avatar personal: $event")
        personalContactsStorage.getContact(event.contactId) { contact ->
            avatars.invalidateCached(
                account = event.contactId,
                cachedUri = event.avatarId.toPersonalAvatarUri(),
                avatarUri = contact?.avatarUri ?: event.avatarId.toPersonalAvatarUri()
            )
        }
    }


    private fun handleEventUserDevicesChanged(event: Events.UserDevicesChanged) {
        // Events without a device are ignored, and so are actions other than REMOVE, ADD and
        // UPDATE.
        Log.p(TAG, "#event #device: $event")
        if (event.device == null) return
        when {
            event.action == UserDeviceActions.REMOVE.value -> {
                userDeviceStorage.removeDevice(event.device.deviceId)
            }

            event.action == UserDeviceActions.ADD.value -> {
                userDeviceStorage.addDevice(event.device.toUserDevice())
            }

            event.action == UserDeviceActions.UPDATE.value -> {
                userDeviceStorage.setDevice(event.device.toUserDevice())
            }
        }
    }


    private fun handleRosterChange(from: String?, vcard: JsonVcard?, flags: Int?) {
        // Shared by live and offline roster changes. A null account is ignored, and null flags
        // keep the stored ones, or 0 for a contact not yet in the roster.
        if (from == null) return
        Log.d(TAG, "#event #rosterChanged: $from, hasVcard: ${vcard != null}")
        val oldContact = rosterStorage.get(from)
        val oldFlags = oldContact?.flags ?: 0
        rosterStorage.addOrUpdate(
            RosterContact(
                account = from,
                flags = flags ?: oldFlags
            )
        )
        // The vcard is only written when the event carries one, and the contact is not marked as
        // deleted from the roster.
        if (vcard != null) {
            vcardStorage.update(from, vcard.toVcard(from, deletedFromRoster = false))
        }
    }


    private fun handleEventRosterChanged(event: Events.RosterChanged) {
        handleRosterChange(event.from, event.vcard, event.flags)
    }


    private fun handleEventRosterContactRemoved(event: Events.RosterContactRemoved) {
        // The contact leaves the roster. Its vcard, when stored, is kept but marked DELETED with
        // the avatar cleared.
        Log.d(TAG, "#event #rosterContactRemoved: ${event.account}")
        event.account?.let {
            rosterStorage.remove(it)
            val oldVcard = vcardStorage.vcardOrNull(it)
            if (oldVcard != null) {
                vcardStorage.update(
                    it,
                    oldVcard.copy(
                        type = VcardType.DELETED,
                        avatarUri = ""
                    )
                )
            }
        }
    }


    private fun handleEventRosterFlagsChanged(event: Events.RosterFlagsChanged) {
        Log.d(TAG, "#event #rosterFlagsChanged: ${event.account} - ${event.flags}")
        rosterStorage.updateFlags(
            event.account,
            event.flags
        )
    }


    private fun handleEventPersonalSaved(event: Events.PersonalSaved) {
        Log.p(TAG, "#event #personalSaved: $event")
        val contact = event.contact.toPersonalContact()
        val localId = if (event.fromDeviceId == profile.deviceId) {
            // данные созданы на этом устройстве, можем использовать есть желание.
            event.contact.localId
        } else {
            // данные приехали с другого устройства.
            // Мы не можем использовать localId.
            null
        }
        // Avatars are invalidated only for saves from other devices that changed the avatar; saves
        // made on this device already set the avatar in savePersonalContact.
        if (event.avatarUpdated && event.fromDeviceId != profile.deviceId) {
            personalContactsStorage.getContact(contact.account) { oldContact ->
                avatars.invalidateCached(
                    account = contact.account,
                    cachedUri = contact.avatarUri,
                    avatarUri = oldContact?.avatarUri ?: contact.avatarUri
                )
            }
        }
        personalContactsStorage.insertOrUpdate(
            oldId = localId,
            contact = contact
        )
    }


    private fun handleEventPersonalRemoved(event: Events.PersonalRemoved) {
        // Removes the contact under its server id and under its local id, whichever the event
        // carries.
        Log.d(TAG, "#event #personalRemoved: ${event.contact.id},${event.contact.localId}")
        val id = event.contact.id
        if (id != null) {
            personalContactsStorage.remove(id)
        }
        val localId = event.contact.localId
        if (localId != null) {
            personalContactsStorage.remove(localId)
        }
    }


    private fun handleEventPersonalListChanged(event: Events.PersonalListChanged) {
        // The list is reloaded with a PERSONAL execute instead of being patched.
        Log.p(TAG, "#event #personalListChanged: $event")
        performExecute(listOf(ActionsApi.Execute.Data.PERSONAL))
    }


    private fun handleEventPersonalListRemoved(event: Events.PersonalListRemoved) {
        // All local personal contacts are dropped.
        Log.p(TAG, "#event #personalListRemoved: $event")
        personalContactsStorage.set(emptyList())
    }


    private fun handleEventRosterRoleChanged(event: Events.RosterRoleChanged) {
        Log.d(
            TAG,
            "#event #rosterRoleChanged: ${event.chatPermission}, ${event.updatedAccounts.size}"
        )
        if (event.updatedAccounts.isEmpty()) return
        val map = rosterStorage.items().toMutableMap()
        event.updatedAccounts.forEach { account ->
            val contact = map[account]
            if (contact != null) {
                // the lowest flag bit mirrors the chat permission
                val flags = if (event.chatPermission)
                    contact.flags.or(1)
                else
                    contact.flags.and(1.inv())
                rosterStorage.updateFlags(account, flags)
            }
        }
    }


    private fun handleConferenceRoomsUpdated(event: Events.ConferenceRoomsUpdated) {
        // Rooms that fail conversion are left out of the replacement list.
        Log.p(TAG, "#event #conferenceRoomsUpdated: $event")
        roomsStorage.set(event.confrooms.mapNotNull { it.toConferenceRoom() })
    }


    private fun handleConferenceRoomUpdated(event: Events.ConferenceRoomUpdated) {
        // An unconvertible room is only logged, and the stored room stays.
        // handleConferenceRoomAdded below behaves the same way.
        val room = event.room.toConferenceRoom()
        if (room == null) {
            Log.wP(TAG, "#event #conferenceRoomUpdated invalid data !: $event")
        } else {
            Log.p(TAG, "#event #conferenceRoomUpdated: $event")
            roomsStorage.set(room)
        }
    }


    private fun handleConferenceRoomAdded(event: Events.ConferenceRoomAdded) {
        val room = event.room.toConferenceRoom()
        if (room == null) {
            Log.wP(TAG, "#event #conferenceRoomAdded invalid data !: $event")
        } else {
            Log.p(TAG, "#event #conferenceRoomAdded: $event")
            roomsStorage.set(room)
        }
    }


    private fun handleConferenceRoomDeleted(event: Events.ConferenceRoomDeleted) {
        Log.p(TAG, "#event #conferenceRoomDeleted: $event")
        roomsStorage.remove(event.account)
    }


    private fun handleConferenceRoomCallMembers(event: Events.ConferenceRoomCallMembers) {
        // The event's member list is used only when the room itself has no members; a room that
        // has members is stored as it is.
        Log.p(TAG, "#event #handleConferenceRoomCallMembers: $event")
        val room = event.room.toConferenceRoom()
        if (room == null) {
            Log.wP(TAG, "#event #handleConferenceRoomCallMembers invalid data !: $event")
        } else {
            val roomCopy = if (room.members == null) {
                ConferenceRoom(
                    account = room.account,
                    name = room.name,
                    number = room.number,
                    roomSize = room.roomSize,
                    usageStrategy = room.usageStrategy,
                    authStrategy = room.authStrategy,
                    creatorAccount = room.creatorAccount,
                    members = event.members
                )
            } else {
                room
            }
            roomsStorage.set(roomCopy)
        }
    }


    // Adds or updates a chat from server data in the chosen store. Member statuses and vcards in
    // the payload are stored first; a member outside the roster is flagged through the second
    // toVcard argument.
    private fun handleChatAddOrUpdate(isWebChat: Boolean, chatJson: JsonChat, from: String?, sid: Long?, localId: String?) {
        // This local chatStorage shadows the property, so in the rest of the method the name means
        // the web-chat store when isWebChat is true.
        val chatStorage: ChatStorage = if (isWebChat) webchatStorage else chatStorage
        if (!chatJson.members.isNullOrEmpty()) {
            val vcardPairs = chatJson.members.mapNotNull { member ->
                // также попутно заполним member-статусы
                if (member.status != null) {
                    val status = member.status.toStatus()
                    statusStorage[member.account] = status
                }
                // а также member-визитки
                member.vcard?.let { jv ->
                    val notInRoster = rosterStorage[member.account] == null
                    member.account to jv.toVcard(member.account, notInRoster)
                }
            }.toMap()
            vcardStorage.addAll(vcardPairs)
        }
        val chat = chatJson.toChat()
        chatStorage.addOrSet(chat, localId)
        // показать уведы о нововведении в чат
        if (sid != null && !isWebChat && from != null && from != myAccount && from != "mango@telecom.service" && from != "mango@telecom.favorite.service") {
            when (chat.type) {
                ChatType.GROUP_CHAT -> {
                    val name = vcardStorage.vcard(from).displayName.toString()
                    val updatedChat = chatStorage[chatJson.account] ?: Chat.EMPTY.copy(
                        chatId = chatJson.account,
                        topic = "?"
                    )
                    showNewChatNotify(updatedChat, sid, name)
                }
                else -> {}
            }
        }
        // сбросить имеющийся аватар из кэша, если необходимо
        avatars.invalidateCached(chat.chatId, chat.avatarUri, chat.avatarUri)
    }


    private fun handleEventChatInvited(event: Events.ChatInvited) {
        // A chat-less event is reported and dropped. With a localId, any queued ChatCreate
        // carrying the same localId is removed from the actions queue before the chat is stored.
        Log.p(TAG, "#event #chatInvited: $event")
        if (event.chat == null) {
            Log.wtf("assert", "ChatInvited event contains no `chat` object\n$currentStackTrace")
            breakInDebug()
            return
        }
        if (event.localId != null) {
            actionsQueue.removeObsoleteActionsByEndpoint {
                it is ActionsApi.ChatCreate && it.parameters?.localId == event.localId
            }
        }
        handleChatAddOrUpdate(false, event.chat!!, event.from, event.sid, event.localId)
    }


    private fun handleOfflineEventChatInvited(event: OfflineEvents.ChatInvited) {
        Log.p(TAG, "#offline #event #chatInvited: $event")
        handleChatAddOrUpdate(false, event.chat, event.from, event.sid, null)
    }


    private fun handleOfflineEventChatRemoved(event: OfflineEvents.ChatRemoved) {
        // Removal uses reason 0, and an empty account is ignored.
        Log.p(TAG, "#offline event #remove: $event")
        if (event.account.isEmpty()) return
        // удаляем из локального стора
        chatStorage.remove(event.account, 0)
    }


    private fun handleOfflineEventAllChatsRemoved(event: OfflineEvents.AllChatsRemoved, isWebChat: Boolean) {
        // Empties the whole chosen store. Local histories are not touched here, unlike in the live
        // remove-all event.
        Log.p(TAG, "#offline event #removeAll[isWebChat=$isWebChat]: $event")
        // удаляем из локального стора
        (if (isWebChat) webchatStorage else chatStorage).setItems(emptyArray())
    }


    private fun handleOfflineEventChatUpdated(event: OfflineEvents.ChatUpdated) {
        Log.p(TAG, "#offline event #updated: $event")
        // добавляем/обновляем чат в локальном стору
        handleChatAddOrUpdate(false, event.chat, null, null, null)
    }


    private fun handleOfflineEventChatMarksUpdated(event: OfflineEvents.ChatMarksUpdated, isWebChat: Boolean) {
        Log.p(TAG, "#offline event #markread[isWebChat=$isWebChat]: $event")
        // определяем, нет ли искомого чата локально
        // (если такой чат отсутствует, то создаём для него пустой клон отсюда):
        if (!isWebChat) ensureChatExists(event.account)
        // обновляем чат в локальном стору на базе полученных данных
        (if (isWebChat) webchatStorage else chatStorage)
            .updateChatMarks(event.account, event.markDelivered, event.markRead, event.markRemoteRead)
    }


    private fun handleOfflineEventChatRemoteReadUpdated(event: OfflineEvents.ChatRemoteReadUpdated, isWebChat: Boolean) {
        Log.p(TAG, "#offline event #markread[isWebChat=$isWebChat]: $event")
        // определяем, нет ли искомого чата локально
        // (если такой чат отсутствует, то создаём для него пустой клон отсюда):
        if (!isWebChat) ensureChatExists(event.account)
        // обновляем чат в локальном стору на базе полученных данных
        (if (isWebChat) webchatStorage else chatStorage)
            .updateRemoteRead(event.account, event.from, event.markRead)
    }


    private fun handleOfflineEventWebChatUpdated(event: OfflineEvents.WebChatUpdated) {
        // Rebuilds the web chat as JsonChat, ACTIVE for my chats and INACTIVE otherwise. The sid
        // is passed, but no notice follows because the chat is a web chat.
        Log.p(TAG, "#offline event #updated webchat: $event")
        // добавляем/обновляем чат в локальном стору
        handleChatAddOrUpdate(true, JsonChat(
            account = event.chat.account,
            type = event.chat.type,
            isChannel = event.chat.isChannel,
            channelType = event.chat.channelType,
            number = event.chat.number,
            topic = event.chat.topic,
            description = event.chat.description,
            avatarId = event.chat.avatarId,
            creator = event.chat.creator,
            created = event.chat.created,
            options = event.chat.options,
            markRemoteRead = event.chat.markRemoteRead,
            markDelivered = event.chat.markDelivered,
            markRead = event.chat.markRead,
            chatStatus = (if (event.my) ChatPresence.ACTIVE else ChatPresence.INACTIVE).value,
            draft = event.chat.draft,
            lastMessage = event.chat.lastMessage,
            members = null,
            anonymousInfo = event.chat.anonymousInfo,
            mute = event.chat.mute,
            muteOptions = event.chat.muteOptions,
            pinned = event.chat.pinned,
            joinLink = event.chat.joinLink
        ), null, event.sid, null)
    }


    private fun handleOfflineEventWebChatRemoved(event: OfflineEvents.WebChatRemoved) {
        // An empty account is ignored. A missing reason throws when dev exception alerts are on,
        // and otherwise defaults to 0.
        Log.p(TAG, "#offline event #remove webchat: $event")
        if (event.account.isEmpty()) return
        // удаляем из локального стора
        if (BuildType.devFeatures.logs.showExceptionAlerts && event.reason == null) {
            throw IllegalArgumentException("Отсутствует поле reason в 902 offline event")
        }
        webchatStorage.remove(event.account, event.reason ?: 0)
    }


    private fun handleOfflineEventRosterChanged(event: OfflineEvents.RosterChanged) {
        handleRosterChange(event.account, event.vcard, event.flags)
    }


    private fun showNewChatNotify(
        chat: Chat,
        eventSid: Long,
        addedBy: String
    ) {
        // No notice when the chat mutes messages or its notification type is disabled. With
        // showContent off, the title is the app name, the text is empty and no image is shown. The
        // chat's unread count is attached.
        if (chat.mutes.muteMessages) return
        val notifyType = when {
            chat.type == ChatType.GROUP_CHAT -> NotificationType.N07_GROUP
            chat.type == ChatType.OPEN_CHANNEL || chat.type == ChatType.CLOSED_CHANNEL -> NotificationType.N08_CHANNEL
            else -> NotificationType.N06_PRIVATE
        }
        val notifySetting = notificationCenter.settingForNotificationType(notifyType)
        if (!notifySetting.enabled) return
        val stringId = if (chat.type == ChatType.OPEN_CHANNEL || chat.type == ChatType.CLOSED_CHANNEL) {
            R.string.channel_push_invited
        } else {
            R.string.chat_push_invited
        }
        val visibleTitle = if (notifySetting.showContent) chat.topic else App.resources.getString(R.string.app_name)
        val visibleText = if (!notifySetting.showContent) "" else App.resources.getString(stringId, addedBy, chat.topic)
        val visibleImage = if (notifySetting.showContent) chat.avatarUri else null
        notificationCenter.chatNotificationsList.addChatEvent(
            notifyType,
            chat.chatId,
            chat.type,
            FullName(visibleTitle),
            visibleImage,
            visibleText,
            eventSid,
            Clock.utc(),
            chatStorage.getUnreadCount(chat.chatId)
        )
    }


    private fun handleEventChatJoined(event: Events.ChatJoined) {
        // Known chats only. Member vcards are stored, then members are merged by account: existing
        // members keep their order, and a joiner replaces its old entry or is appended.
        Log.p(TAG, "#event #chatJoined: $event")
        // получаем существующий чат
        val chat = chatStorage[event.account] ?: return
        // сохраняем к себе js-визитки участников
        event.members?.forEach { member ->
            if (member.vcard != null) {
                val notInRoster = rosterStorage[member.account] == null
                val vcard = member.vcard.toVcard(member.account, notInRoster)
                vcardStorage.update(member.account, vcard)
            }
        }
        // создаём для обновлённого объекта нового участника
        val memberMap = LinkedHashMap<String, ChatMember>()
        chat.members?.forEach { m -> memberMap[m.account] = m }
        event.members?.forEach { memberMap[it.account] = it.toChatMember() }
        val updatedMembers = memberMap.map { it.value }
        // обновляем чат в локальном стору на базе полученных данных
        val updatedChat = chat.copy(members = updatedMembers)
        chatStorage.addOrSet(updatedChat, null)
    }


    private fun handleEventChatKicked(event: Events.ChatKicked) {
        // If the own account is among the kicked, the chat becomes KICKED and the member list is
        // left as it was. Otherwise the listed members are removed and the chat is saved.
        Log.p(TAG, "#event #chatKicked: $event")
        // получаем существующий чат
        val chat = chatStorage[event.account] ?: return
        val memberMap = LinkedHashMap<String, ChatMember>()
        chat.members?.forEach { m -> memberMap[m.account] = m }
        for (account in event.members ?: emptyArray()) {
            // меня исследнули из группового чата?
            if (account == myAccount) {
                // ...больше не участник группового чата
                chatStorage.updatePresence(event.account, ChatPresence.KICKED)
                return
            } else if (memberMap.containsKey(account)) {
                memberMap.remove(account)
            }
        }
        val updatedMembers = memberMap.map { it.value }
        // обновляем чат в локальном стору на базе полученных данных
        val updatedChat = chat.copy(members = updatedMembers)
        chatStorage.addOrSet(updatedChat, null)
    }


    private fun handleEventChatOffline(event: Events.ChatOffline) {
        Log.p(TAG, "#event #chatOffline: $event")
        // событие от меня самого?
        if (event.from == myAccount) {
            // An event from the own account marks the chat INACTIVE.
            chatStorage.updatePresence(event.account, ChatPresence.INACTIVE)
            return
        }
        Log.d(TAG, "member ${event.from} makes chat ${event.account} online")
        chatStorage.updateMemberPresence(event.account, event.from, true)
    }


    private fun handleEventChatOnline(event: Events.ChatOnline) {
        // From the own account: history is reloaded and the chat and its avatars are refreshed.
        // From any other account, only that member's presence is updated.
        Log.p(TAG, "#event #chatOnline: $event")
        val myEvent = (event.from == myAccount)
        // событие от меня самого?
        if (myEvent) {
            // локальные данные об существующем чате
            val chat = chatStorage[event.account] ?: return
            // определить, с какого sid нужно подгружать историю
            val localLastSid = chat.lastMessage?.sid
            localHistory.getLatest(chat.chatId, null, 1) { _, _, messages ->
                val localInfo = (if (messages.size == 1) messages.firstOrNull() else null)
                // Example: local history ends at sid 120 and the chat's last message has sid 100.
                // sid is 120, and the smaller value, 100, is requested. With neither value,
                // history is requested from 0.
                val sid = localInfo?.sid ?: (localLastSid ?: 0L)
                // берём наименьший из локального и последнего известного sid
                val actualSid =
                    if (localLastSid != null && sid > localLastSid) localLastSid else sid
                serverHistory.requestChatHistory(HistoryStore.CHAT, chat.chatId, actualSid, generateUniqueInt())
            }
            // When the event lists members, they replace the chat's members; otherwise only
            // presence, topic and avatar change.
            val updatedChat = if (event.chat != null && event.chat.members != null) {
                val memberMap = LinkedHashMap<String, ChatMember>()
                event.chat.members.forEach { p -> memberMap[p.account] = p.toChatMember() }
                chat.copy(
                    presence = ChatPresence.ACTIVE,
                    topic = event.chat.topic ?: chat.topic,
                    avatarUri = event.chat.avatarId?.toAvatarUri() ?: chat.avatarUri,
                    members = memberMap.map { it.value }
                )
            } else chat.copy(
                presence = ChatPresence.ACTIVE,
                topic = event.chat?.topic ?: chat.topic,
                avatarUri = event.chat?.avatarId?.toAvatarUri() ?: chat.avatarUri
            )
            // добавляем/обновляем чат в локальном стору на базе полученных данных
            chatStorage.addOrSet(updatedChat, null)
            // так же, как в handleChatAddOrUpdate, проверим необходимость сброса ранее скачанных аватаров
            avatars.invalidateCached(updatedChat.chatId, updatedChat.avatarUri, chat.avatarUri)
            // а теперь нужно сбросить state аватаров участников/собеседника
            chat.members?.forEach { m ->
                vcardStorage.vcardOrNull(m.account)?.avatarUri?.let { oldName ->
                    avatars.invalidateCached(m.account, oldName, oldName)
                }
            }
            return
        }
        Log.d(TAG, "member ${event.from} makes chat ${event.account} offline")
        chatStorage.updateMemberPresence(event.account, event.from, false)
    }


    private fun handleEventChatRemoved(event: Events.ChatRemoved) {
        handleEventChatRemoved(event.account, false, 0)
    }


    private fun handleEventChatRemoved(chatId: String, isWebchat: Boolean, reason: Int) {
        // Removes the chat from its store with the given reason, then drops its local history and
        // file transfers.
        Log.d(TAG, "#event #chatRemoved[isWebchat=$isWebchat]: $chatId @ $reason")

        (if (!isWebchat) chatStorage else webchatStorage).remove(chatId, reason)
        historyStorages.removeAll(chatId)
        fileTransferService.removeAll(chatId)
    }


    private fun handleEventChatsRemovedAll(event: Events.ChatsRemovedAll, isWebchat: Boolean) {
        // Chat ids are collected before the store is cleared, because histories and transfers are
        // removed per chat afterwards. The callback then reports success.
        Log.p(TAG, "#event #chatsRemovedAll[isWebchat=$isWebchat]: $event")

        val storage = (if (!isWebchat) chatStorage else webchatStorage)
        val chats = storage.items(ChatStorage.ItemFilter.ALL).values.map { it.chatId }
        storage.setItems(emptyArray())
        for (chatId in chats) {
            historyStorages.removeAll(chatId)
            fileTransferService.removeAll(chatId)
        }
        callbacks.onChatsHistoryRemoved(true)
    }



    private fun handleEventChatUpdated(event: Events.ChatUpdated) {
        // The store update takes every field from the event. The cached avatar is invalidated only
        // when the chat had an avatar before, and a missing new avatar passes the old URI in that
        // call.
        Log.p(TAG, "#event #chatUpdated: $event")
        val current = chatStorage.get(event.chatId)
        val oldAvatarUri = current?.avatarUri ?: ""
        val avatarUri = event.updated.avatarId?.toAvatarUri()
        val type = ChannelType.byOrdinal(event.updated.channelType)
        chatStorage.update(event.chatId, event.updated.topic, event.updated.description, avatarUri,event.updated.pinned, type, event.updated.isPublic, event.updated.showPreviousHistory, event.updated.vksLink)
        if (oldAvatarUri.isNotEmpty())
            avatars.invalidateCached(event.chatId, avatarUri ?: oldAvatarUri, oldAvatarUri)
    }


    private fun handleEventChatMute(event: Events.ChatMute, isWebChat: Boolean) {
        // muteOptions.muted wins over the older mute flag, and mentions and replies default to
        // false. Unknown chats are ignored.
        Log.p(TAG, "#event #chatMute: ${serializer.encodeToString(event)}")
        val store = if (!isWebChat) chatStorage else webchatStorage
        val chat = store.get(event.account) ?: return
        val muted = event.muteOptions?.muted ?: event.mute ?: false
        val mentions = event.muteOptions?.mentions ?: false
        val replies = event.muteOptions?.replies ?: false
        val options = MuteOptions(muted, mentions, replies)
        store.updateMute(chat.chatId, options)
    }


    private fun handleEventChatRolesUpdate(event: Events.ChatRolesUpdate) {
        // Only group chats and channels are updated, and roles for accounts that are not members
        // are skipped.
        Log.p(TAG, "#event #chatRolesUpdate: $event")
        val chat = chatStorage.get(event.account) ?: return
        if (chat.type !in listOf(ChatType.GROUP_CHAT, ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL)) {
            return
        }
        val members = chat.members.orEmpty().associateBy { it.account }.toMutableMap()
        for (role in event.roles) {
            val member = members[role.account] ?: continue
            members[role.account] = member.copy(chatRole = ChatMemberRole.byOrdinal(role.role))
        }
        val newMembers = members.values.toList()
        chatStorage.addOrSet(chat.copy(members = newMembers), null)
    }


    private fun handleEventChatPinned(event: Events.ChatPinned) {
        Log.p(TAG, "#event #chatPinned: $event")
        val chat = chatStorage.get(event.account) ?: return
        chatStorage.updatePinned(chat.chatId, event.pinned)
    }


    private fun handleEventChatDraft(event: Events.ChatDraftUpdated, isWebChat: Boolean) {
        // A draft is applied only when it is newer than the stored one. A null draft counts as
        // edited now and is stored as an empty draft with that time. Example: a stored time of 100
        // and an event editTime of 90 keep the stored draft.
        Log.d(TAG, "#event #ChatDraftUpdated: ${event.account}")
        val store = if (!isWebChat) chatStorage else webchatStorage
        val chat = store.get(event.account) ?: return
        val draftEditTime = chat.draft?.editTime ?: 0L
        val eventDraftEditTime = event.draft?.editTime ?: Clock.utc()
        if (eventDraftEditTime > draftEditTime) {
            store.updateDraft(event.account, event.draft ?: JsonDraft(eventDraftEditTime, null))
        } else {
            Log.i(TAG, "#event #ChatDraftUpdated: черновик не обновлён т.к. draftEditTime[$eventDraftEditTime] <= current[$draftEditTime]")
        }
    }


    private fun handleEventChatLink(event: Events.ChatLinkUpdated) {
        // Only chats already in the store get the new join link.
        Log.p(TAG, "#event #chatLinkUpdated: $event")
        val chat = chatStorage.get(event.account) ?: return
        chatStorage.updateLink(chat.chatId, event.joinLink)
    }


    private fun handleEventChatFolderCreated(event: Events.ChatFolderCreated) {
        chatStorage.updateChatFolders(folder = event.folder)
    }


    private fun handleEventChatFolderUpdated(event: Events.ChatFolderUpdated) {
        chatStorage.updateChatFolders(folder = event.folder)
    }


    private fun handleEventChatFolderDeleted(event: Events.ChatFolderDeleted) {
        chatStorage.updateChatFolders(removedFolderIds = event.ids)
    }


    private fun handleEventChatFolderReordered(event: Events.ChatFolderReordered) {
        chatStorage.updateChatFolders(orderIds = event.ids)
    }


    private fun handleEventMessageAdded(event: Events.MessageAdded, isWebchat: Boolean) {
        // For regular chats the chat is ensured first. The message is then added to history, a
        // sent upload is matched by localId and sid, the sync sid is advanced, the author's typing
        // is cleared and link tracking updated. Incoming regular-chat messages are counted in
        // analytics by kind and chat type.
        Log.p(TAG, "#event #chatmsg #messageAdded: ${event.message}")

        val message = event.message.toMessage()
        BriefLog.d(TAG, "#event #chatmsg #messageAdded: ${message.sid}, ${message.chatId}, hash=${message.toString().md5()}")
        if (!isWebchat) {
            ensureChatExists(message.chatId)
        }
        historyStorages.addPollMessage(message)
        if (message.localId != null && message.sid != null) {
            fileTransferService.markMessageSent(message.chatId, message.localId, message.sid)
        }
        // The sid of each live message moves the history sync position of its store.
        if (event.message.sid != null) {
            sessionHistory.updateSyncSid(if (!isWebchat) HistoryStore.CHAT else HistoryStore.WEBCHAT, event.message.sid)
        }

        val storage = (if (!isWebchat) chatStorage else webchatStorage)
        if (message.authorAccount != null) {
            storage.startStopTyping(message.chatId, message.authorAccount, false)
        }

        checkLink(message, isWebchat)

        if (!isWebchat && !message.flags.outgoing) {
            //метрики приёма сообщений только в не-вебчате и кроме исходящих
            val chat = storage.get(message.chatId)
            if (chat != null) when (message.kind) {
                MsgKind.TEXT, MsgKind.POLL, MsgKind.SMS, MsgKind.GEO, MsgKind.CONTACT, MsgKind.VIDEO_CALL -> when (chat.type) {
                    ChatType.PRIVATE_CHAT -> Metrica.reportEvent(Metrica.Events.INCOMING_MSG_PRIVATE)
                    ChatType.THREAD, ChatType.VKS_THREAD, ChatType.GROUP_CHAT -> Metrica.reportEvent(Metrica.Events.INCOMING_MSG_GROUP)
                    ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> Metrica.reportEvent(Metrica.Events.INCOMING_MSG_CHANNEL)
                    ChatType.EXTERNAL_CHAT, ChatType.SUPPORT_TICKET, ChatType.WEB_CHAT -> {}
                }
                MsgKind.FILE, MsgKind.IMAGE, MsgKind.VIDEO, MsgKind.FAX -> when (chat.type) {
                    ChatType.PRIVATE_CHAT -> Metrica.reportEvent(Metrica.Events.INCOMING_FILE_PRIVATE)
                    ChatType.THREAD, ChatType.VKS_THREAD, ChatType.GROUP_CHAT -> Metrica.reportEvent(Metrica.Events.INCOMING_FILE_GROUP)
                    ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL -> Metrica.reportEvent(Metrica.Events.INCOMING_FILE_CHANNEL)
                    ChatType.EXTERNAL_CHAT, ChatType.SUPPORT_TICKET, ChatType.WEB_CHAT -> {}
                }
                MsgKind.VOICE -> Metrica.reportEvent(Metrica.Events.VOICE_RECIEVED)
                else -> {}
            }
        }
    }


    private fun handleMessageRemoved(
        chatId: String,
        messageId: Long?,
        localId: String?
    ) {
        // Drops the message from local history and its file transfer by sid or localId.
        historyStorages.remove(chatId, messageId, localId)
        fileTransferService.remove(chatId, messageId, localId)
    }


    private fun handleMessageRemoved(
        message: Message,
        isWebChat: Boolean
    ) {
        // Used for local deletions: the message is replaced by a RemovedMessage stamped with the
        // own account and current time, keeping its ids, time, author and flags. Its forward-retry
        // entry is then dropped.
        val chatId = message.chatId
        val messageId = message.sid
        val localId = message.localId
        val payload = RemovedMessage.Payload(myAccount, Clock.system()).let { json.encodeToString(it) }
        handleMessageUpdated(RemovedMessage(messageId, localId, message.stime, chatId, message.authorAccount, payload, message.flags), isWebChat)
        if (localId != null) forwardRetryList.remove(localId)
    }


    private fun handleEventMessageRemoved(
        event: Events.MessageRemoved
    ) {
        // Each deleted entry is handled on its own. A failure, such as a sid that is not a number,
        // is logged and the rest continue.
        Log.p(TAG, "#event #messageRemoved: $event")
        for (deleted in event.deleted) {
            try {
                handleMessageRemoved(event.account, deleted.sid.toLong(), deleted.localId)
            } catch (e: Throwable) {
                Log.e(TAG, e)
                SentryHub.capture(e, ServiceName.Talker)
            }
        }
    }


    private fun processDeletion(
        deletion: DeletedMessage,
        isWebchat: Boolean
    ) {
        // An empty chat id is reported but still processed as a chat id.
        if (deletion.chatId.isEmpty()) {
            val message = "Invalid argument 'deletion.chatId' = '${deletion.chatId}'"
            Log.wtf("assert", message + "\n" + currentStackTrace)
            breakInDebug()
        }

        // The chat id "all" applies the deletion to every chat in the store. History removal takes
        // the chat's own read position, or 0 for a chat not in the store.
        val chatId = deletion.chatId.takeIf { it != "all" }
        val storage = if (!isWebchat) chatStorage else webchatStorage
        if (chatId != null) {
            val theChat = storage.get(chatId)
            historyStorages.removeAll(chatId, deletion.kindFilter, deletion.sidFrom, deletion.sidTo, theChat?.lastMyRead ?: 0L)
            fileTransferService.removeAll(chatId, deletion.kindFilter, deletion.sidFrom, deletion.sidTo)
        } else /*deletion.chatId == "all"*/ {
            val chats = storage.items(ChatStorage.ItemFilter.ALL)
            for ((_, chat) in chats) {
                historyStorages.removeAll(chat.chatId, deletion.kindFilter, deletion.sidFrom, deletion.sidTo, chat.lastMyRead)
                fileTransferService.removeAll(chat.chatId, deletion.kindFilter, deletion.sidFrom, deletion.sidTo)
            }
        }
    }


    private fun handleEventMessagesRemovedByType(event: Events.MessagesRemovedByType, isWebChat: Boolean) {
        Log.p(TAG, "#event #messagesRemovedByType: $event")
        // UNKNOWN becomes a null kind filter. The range is 0 to beforeSid - 1, so beforeSid 500
        // deletes sids 0 to 499 and keeps 500.
        val messageType = MsgKind.byOrdinal(event.messageType).takeIf { it != MsgKind.UNKNOWN }
        val deletion = DeletedMessage(event.account, null, messageType, 0, event.beforeSid - 1L)
        processDeletion(deletion, isWebChat)
    }


    private fun handleMessageUpdated(message: Message, isWebChat: Boolean) {
        // Updates history with the message and the chat's own read position, or 0 when the chat is
        // unknown. A RemovedMessage also drops its file transfer.
        val messageId = message.sid
        val chatId = message.chatId
        BriefLog.d(TAG, "#event #chatmsg #handleMessageUpdated: $messageId, $chatId, hash=${message.toString().md5()}")

        val chat = (if (!isWebChat) chatStorage else webchatStorage).get(message.chatId)
        historyStorages.update(message, chat?.lastMyRead ?: 0L)

        if (message is RemovedMessage) {
            fileTransferService.remove(message.chatId, message.sid, message.localId)
        }
    }


    private fun handleEventMessageUpdated(event: Events.MessageUpdated, isWebChat: Boolean) {
        // A message that fails to convert is logged and captured, and a null message does nothing.
        Log.p(TAG, "#event #MessageUpdated: $event")
        try {
            event.message?.toMessage()?.also { handleMessageUpdated(it, isWebChat) }
        } catch (e: Throwable) {
            Log.e(TAG, e)
            SentryHub.capture(e, ServiceName.Talker)
        }
    }


    private fun handleEventFeatureToggles(event: Events.FeatureToggles) {
        // Null features leave the toggles unchanged.
        event.features?.let { config.serverToggles.change(it) }
    }


    override fun logout() {}


    private fun handleEventMessageDelivered(event: Events.MessageDelivered, isWebchat: Boolean) {
        // Deliveries reported by the own account and events without an account are ignored.
        Log.d(TAG, "#event #MessageDelivered[wc=$isWebchat]: ${event.account} > ${event.till}")
        val account = event.account ?: return
        val storage: ChatStorage = if (isWebchat) webchatStorage else chatStorage
        if (event.from != myAccount) storage.updateRemoteDelivered(account, event.till)
    }


    private fun handleEventMessageRead(event: Events.MessageRead, isWebchat: Boolean) {
        // A read by the own account moves my read position; a read by anyone else moves that
        // member's remote read mark.
        Log.p(TAG, "#event #MessageRead[wc=$isWebchat]: $event")
        val storage: ChatStorage = if (isWebchat) webchatStorage else chatStorage
        if (event.from == myAccount) storage.updateMyRead(event.account, event.till)
        else storage.updateRemoteRead(event.account, event.from, event.till)
    }


    private fun handleEventMessageTyping(event: Events.MessageTyping, isWebchat: Boolean) {
        Log.p(TAG, "#event #MessageTyping[wc=$isWebchat]: $event")
        val storage: ChatStorage = if (isWebchat) webchatStorage else chatStorage
        storage.startStopTyping(event.account, event.from, start = true)
    }


    private fun handleEventMessageEndTyping(event: Events.MessageEndTyping, isWebchat: Boolean) {
        Log.p(TAG, "#event #MessageEndTyping[wc=$isWebchat]: $event")
        val storage: ChatStorage = if (isWebchat) webchatStorage else chatStorage
        storage.startStopTyping(event.account, event.from, start = false)
    }


    private fun handleEventCallRemoved(event: Events.CallRemoved) {
        Log.d(TAG, "#event #callRemoved: ${event.deleted}")
        // The event carries a single id, which is passed as both bounds of the removed range.
        callsSessionHandler.handleRemove(minSid = event.deleted, maxSid = event.deleted)
    }


    private fun handleEventCallsRemovedAll(event: Events.CallsRemovedAll) {
        Log.p(TAG, "#event #callsRemovedAll: $event")
        doHandleRemoveAll(event.toId)
    }


    private fun handleEventCallsMissedCountUpdated(event: Events.CallsMissedCountUpdated) {
        // The count is stored both as the session-start value and in the missed-calls repository.
        Log.d(TAG, "#event #missedCallsCount: ${event.missedCallsCount}")
        sessionState.missedCallsCountAtSessionStart = event.missedCallsCount
        missedRepository.setMissedCallsCount(event.missedCallsCount)
    }


    private fun handleEventCallsCtiUpdated(event: Events.CallsCtiUpdated) {
        // Only call messages are handled: they go to the call handler and the calls list, and the
        // calls sync sid advances when the event has one. Other types are logged.
        val message: Message = event.message.toMessage()
        Log.d(TAG, "#event #callsCtiUpdated: ${message.sid}")
        if (message is CallMessage) {
            mangoCalls.handleCtiEvent(message)
            callsSessionHandler.handleUpdate(CallItem.fromMessage(message))
            val sid = event.message.sid ?: return
            sessionHistory.updateSyncSid(HistoryStore.CALLS, sid)
        } else {
            Log.e(TAG, "event.message is NOT CallMessage")
        }
    }


    private fun handleEventVideoSessionUpdated(event: Events.VideoSessionUpdated) {
        // Only video-session messages are handled: they go to the calls list and video calls, and
        // the calls sync sid advances when present.
        val message: Message = event.message.toMessage()
        Log.d(TAG, "#event #VideoSessionUpdated: ${message.sid}")
        if (message is VideoSessionMessage) {
            callsSessionHandler.handleUpdate(CallItem.fromMessage(message))
            videoCalls.handleSessionUpdate(message)
            val sid = event.message.sid ?: return
            sessionHistory.updateSyncSid(HistoryStore.CALLS, sid)
        } else {
            Log.e(TAG, "event.message is NOT VideoSessionMessage")
        }
    }


    // Restores the previous status once the status due time has passed.
    private fun waitStatusTimeout() {
        // Replaces any earlier timer, and with no due time nothing is scheduled. The delay is due
        // minus now: a due time 60000 ms ahead posts the restore in a minute, and a due time
        // already past restores at once.
        unwaitStatusTimeout()
        val due = profile.statusDue ?: return
        val delay = due - Clock.utc()
        val action = Runnable {
            unwaitStatusTimeout()
            profile.statusDue = null
            profile.status = profile.previousStatus
            statusStorage.set(authStorage.myAccount.orEmpty(), profile.status)
        }
        statusTimeoutAction = action
        if (delay > 0) handler.postDelayed(action, delay) else action.run()
    }


    private fun unwaitStatusTimeout() {
        // Does nothing when no timer is pending.
        val action = statusTimeoutAction ?: return
        handler.removeCallbacks(action)
        statusTimeoutAction = null
    }


    private fun handleEventLogRequest(event: Events.LogRequest) {
        // Reads the own name and e-mail from the vcard, trimmed and empty when missing, and
        // uploads the requested log on an IO coroutine.
        BriefLog.w(TAG, "#event #LogRequest: $event")
        val email = vcardStorage.vcardOrNull(myAccount)?.mangoInfo?.general?.email?.trim()
        val name = vcardStorage.vcardOrNull(myAccount)?.mangoInfo?.general?.name?.trim()
        launchOnIO { EventLogRequestUploader(event, this@MessengerImpl, name.orEmpty(), email.orEmpty()).upload() }
        Metrica.reportEvent(Metrica.Events.ACTION_BUGREPORT)
    }


    private fun handleEventWebchatUserStatusChanged(event: Events.WebchatUserStatusChanged) {
        Log.p(TAG, "#event #webchat status: $event")
        statusStorage.set(event.account, event.status.toStatus())
    }


    private fun handleEventWebchatAdded(event: Events.WebChatAdded) {
        // Builds a JsonChat for the web chat, ACTIVE only when my is true, and stores it without a
        // notice.
        Log.p(TAG, "#event #webchat added: $event")
        val chat = JsonChat(
            account = event.chat.account,
            type = event.chat.type,
            isChannel = event.chat.isChannel,
            channelType = event.chat.channelType,
            number = event.chat.number,
            topic = event.chat.topic,
            description = event.chat.description,
            avatarId = event.chat.avatarId,
            creator = event.chat.creator,
            created = event.chat.created,
            options = event.chat.options,
            markRemoteRead = event.chat.markRemoteRead,
            markDelivered = event.chat.markDelivered,
            markRead = event.chat.markRead,
            chatStatus = (if (event.my == true) ChatPresence.ACTIVE else ChatPresence.INACTIVE).value,
            draft = event.chat.draft,
            lastMessage = event.chat.lastMessage,
            members = null,
            anonymousInfo = event.chat.anonymousInfo,
            mute = event.chat.mute,
            muteOptions = event.chat.muteOptions,
            pinned = event.chat.pinned,
            joinLink = event.chat.joinLink,
        )

        handleChatAddOrUpdate(isWebChat = true, chatJson = chat, from = null, sid = null, localId = null)
    }


    private fun handleEventWebchatRemoved(event: Events.WebChatRemoved) {
        handleEventChatRemoved(event.account, isWebchat = true, reason = event.reason)
    }


    private fun handleEventWebchatListChanged() {
        // Web chats are reloaded with a WEBCHATS execute.
        Log.d(TAG, "#event #webchatListChanged")
        performExecute(listOf(ActionsApi.Execute.Data.WEBCHATS))
    }


    private fun handleEventWebchatWidgetNameChanged(event: Events.WebChatWidgetNameChanged) {
        // Without a widget id nothing changes; a missing name is stored as empty.
        Log.p(TAG, "#event #webchatWidgetNameChanged: $event")
        webchatStorage.updateWidgetName(event.widgetId ?: return, event.widgetName ?: "")
    }


    private fun handleEventWebChatHistoryReady(event: Events.WebChatHistoryReady) {
        // History is requested only for a web chat that is already in the store.
        Log.p(TAG, "#event #webChatHistoryReady: $event")
        val chatId = webchatStorage[event.account]?.chatId ?: return
        serverHistory.requestWebchatHistory(chatId)
    }


    private fun handleEventVksEvent(event: Events.VksEvent) {
        // One trace per call id, created on first use. 1401 goes to handleInvite, 1402 to
        // handleMissed, and 1403 records the answer and dismisses the local call only when another
        // device answered.
        val id = VksCallId(event.accessKey, event.sessionId)
        val sentry = SentryVkVideoCall.getOrNewCall(id, event.ts)
        when (event.type) {
            1_401 -> {
                sentry.onlineEvent(event.ts)
                videoCalls.handleInvite(event.ts, id, event.from ?: "")
            }
            1_402 -> {
                sentry.missedEvent(event.ts)
                videoCalls.handleMissed(event.ts, id, event.from ?: "")
            }
            1_403 -> {
                sentry.answered(event.ts, event.answeredBy, answer = event.answer)
                if (event.answeredBy != profile.deviceId) videoCalls.handleDismiss(event.ts, id)
            }
        }
    }


    private fun handleEventChatVksEvent(event: Events.ChatVksEvent) {
        // 1404 starts and 1405 ends a chat video session; other codes do nothing.
        when (event.type) {
            1_404 -> chatVideoSessions.handleStart(event)
            1_405 -> chatVideoSessions.handleEnd(event)
        }
    }


    private fun handleEventVksRecord(event: Events.VksRecordEvent) {
        // Record events are passed straight to callbacks with their type and ids.
        callbacks.onVideocallRecordEvent(event.type, event.sessionId, event.recordId)
    }


    // These properties read the history manager on every access instead of caching its objects.
    internal val serverHistory: ServerHistory
        get() = serverHistoryManager.serverHistory


    private val sessionHistory: SessionHistory
        get() = serverHistoryManager.sessionHistory


    private val historySessionQueue: HttpQueue
        get() = serverHistoryManager.sessionQueue


    private val historyOutOfSessionQueue: HttpQueue
        get() = serverHistoryManager.outOfSessionQueue


    private val callsSessionQueue: HttpQueue
        get() = serverHistoryManager.callsQueue
}
