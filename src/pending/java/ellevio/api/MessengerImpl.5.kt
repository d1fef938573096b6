package ellevio.api

import com.pelmebex.talker.App
import com.pelmebex.talker.sip.KeepAliveService
import ellevio.classes.Foreground
import ellevio.config
import ellevio.config.BuildType
import ellevio.config.ServerTogglesPreferences
import ellevio.http.HttpQueue
import ellevio.messenger.AppSettings
import ellevio.messenger.BaseContact
import ellevio.messenger.Calling
import ellevio.messenger.CallsRepository
import ellevio.messenger.ChatFolders
import ellevio.messenger.ChatStorage
import ellevio.messenger.Chatting
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.ContactMessage
import ellevio.messenger.FileMessage
import ellevio.messenger.GeolocationMessage
import ellevio.messenger.ImageMessage
import ellevio.messenger.Message
import ellevio.messenger.MsgFlags
import ellevio.messenger.MsgKind
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.PollMessage
import ellevio.messenger.ServerMiscInfo
import ellevio.messenger.ServerSettings
import ellevio.messenger.Session
import ellevio.messenger.SessionState
import ellevio.messenger.SmsMessage
import ellevio.messenger.TextMessage
import ellevio.messenger.UserProfile
import ellevio.messenger.VideoMessage
import ellevio.messenger.VoiceMessage
import ellevio.messenger.WebChatting
import ellevio.messenger.WebchatStorage
import ellevio.messenger.mutableCopy
import ellevio.messenger.copy
import ellevio.notifications.notificationCenter
import ellevio.serialization.json
import ellevio.serverApi
import ellevio.settings
import ellevio.singletons.BriefLog
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.md5
import ellevio.utils.randomCleanUUID
import ellevio.utils.takeIfNotEmpty

/**
 * Most user actions here update local storage first and then queue a server request on
 * actionsQueue, so the change is visible before the server answers.
 */
class MessengerImpl :
    Session,
    UserProfile,

    ConnectivityMonitor.Listener,
    Foreground.Listener,

    Chatting,
    ChatFolders,
    Calling,
    ServerSettings,
    ServerMiscInfo,
    WebChatting,

    OnlineHistoryController {

    companion object {
        private val TAG = MessengerImpl::class.java.name
    }

    private val sessionState: SessionState
    private val chatStorage: ChatStorage
    private val webchatStorage: WebchatStorage
    private val callsRepository: CallsRepository.MediatorRepository
    private val historyStorages: HistoryStorages
    private var pollingNextSid: String? = null

    private val actionsQueue: HttpQueue


    private fun checkForUpgrade() {
        // Every nested check compares against this captured value, so each step still sees the
        // version from before this update even though the stored version is overwritten just
        // below.
        val previousVersion: String = BuildType.getPreviousVersion(true)

        if (BuildType.isBuildLater(previousVersion, "1.0.10514")) {
            // The new version is stored before any migration runs, so the migrations are not
            // repeated on later starts even if one of them throws.
            BuildType.updatePreviousVersion("1.0.10514")
            // The timestamp is set only while it is still zero, so an existing registration time
            // is never overwritten.
            if (config.ui.shouldRateApp && config.ui.registrationTimestamp == 0L) {
                config.ui.registrationTimestamp = Clock.system()
                Log.i(TAG, "#shouldRateApp set registrationTimestamp = ${config.ui.registrationTimestamp}")
            }

            sessionState.firstRunAfterUpdate = true
            actionsQueue.enqueueAction(ActionsApi.GetChangelog(previousVersion, "1.0.10514"))

            // Resets both polling sids and clears chat, webchat and call data, so history is
            // rebuilt from the server after the upgrade.
            scheduleFullExecute()

            if (BuildType.isBuildLater(previousVersion, "1.0.7976")) {
                config.run { migrateToggles(App.instance); migrateUI(App.instance) }
            }
            if (BuildType.isBuildLater(previousVersion, "1.0.7666")) {
                notificationCenter.applySettings()
            }
            if (BuildType.isBuildLater(previousVersion, "1.0.6595")) {
                if (serverApi.MANGO_AB_BASE.isEmpty()) {
                    // An existing non-empty value is kept. The default is filled in only when
                    // nothing is set.
                    serverApi.MANGO_AB_BASE = "https://ab.telephony.example"
                }
            }
            if (BuildType.isBuildLater(previousVersion, "1.0.6755") && settings.appSettings.sip.keepAlive) {
                config.serverToggles.sipKeepAliveByUser = true
            }
            // This step runs after the 1.0.6755 step, so when both apply, sipKeepAliveByUser ends
            // up false even if it was just set to true there.
            if (BuildType.isBuildLater(previousVersion, "1.0.9430")) {
                config.serverToggles.sipKeepAliveByUser = false
                // Keep-alive is turned off and auto-config switched to a random local port, and
                // the running service is stopped to match.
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
                // Replaces any stored Opus settings with the defaults.
                settings.appSettings = settings.appSettings.copy(
                    opus = AppSettings.OpusSettings()
                )
            }
        }
    }

    private fun scheduleFullExecute() {
        Log.i(TAG, "#scheduleFullExecute")
        // The in-memory sid and the persisted resume sid are reset together, so neither can resume
        // from a sid that belongs to the cleared data.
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
        if (chatId.isBlank()) {
            Log.wtf("assert", "No account specified\n$currentStackTrace")
            breakInDebug()
        }
        // The assertion above only reports the problem. This return is what keeps a blank chatId
        // from ever being queued.
        if (chatId.isBlank()) return

        val action = ActionsApi.MessageRemoveByType.build(chatId, kind, beforeSid)
        actionsQueue.enqueueAction(action)
    }

    override fun removeAllByType(kind: MsgKind, beforeSid: Long?) {
        val action = ActionsApi.MessageRemoveAllByType.build(kind, beforeSid)
        actionsQueue.enqueueAction(action)
    }

    override fun removeMessage(message: Message, isWebChat: Boolean) {
        // Local removal happens first, so a message with neither sid nor localId disappears
        // locally even though no request is queued for it.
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
        val first = messages.firstOrNull() ?: return
        // All messages are sent under the first message's chatId. An empty list or a first message
        // without chatId leaves everything untouched, including local state.
        val chatId = first.chatId ?: return

        val sidList = mutableListOf<String>()
        val localIds = mutableListOf<String>()

        messages.forEach { message ->
            handleMessageRemoved(message, isWebChat)
            // When a message has a sid, add() returns a non-null Boolean, so the elvis branch is
            // skipped. localId is used only when sid is null, and a message with neither is
            // dropped from the request.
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


    /**
     * The message is added to history before the send is queued, so it shows locally at once,
     * identified only by its localId.
     */
    private fun sendMessage(message: Message, isWebChat: Boolean) {
        historyStorages.addOutgoingMessage(message)
        BriefLog.d(
            TAG,
            "#event #chatmsg #sendMessage: ${message.sid}, ${message.localId}, ${message.chatId}, hash=${message.toString().md5()}"
        )
        actionsQueue.enqueueAction(ActionsApi.MessageSend.build(actionsQueue.serializer, message, isWebChat))
    }

    override fun sendText(chatId: String, payload: TextMessage.Payload, isWebChat: Boolean, replyTo: Message?) {
        // An empty body sends nothing. A body of only whitespace is still sent.
        if (payload.body.isEmpty()) return
        sendMessage(
            message = TextMessage(
                sid = null,
                localId = randomCleanUUID(),
                timestamp = Clock.utc(),
                chatId = chatId,
                deliveredAt = null,
                payload = json.encodeToString(TextMessage.Payload.serializer(), payload),
                flags = TextMessage.payloadFlags(null, 2, payload),
                forward = replyTo?.toJson(),
                readAt = null,
                originPayload = null
            ),
            isWebChat = isWebChat
        )
    }

    override fun sendSms(chatId: String, number: String, body: String) {
        if (body.isEmpty()) return
        val message = SmsMessage(
            sid = null,
            localId = randomCleanUUID(),
            timestamp = Clock.utc(),
            chatId = chatId,
            deliveredAt = null,
            payload = json.encodeToString(
                SmsMessage.Payload.serializer(),
                SmsMessage.Payload(
                    number,
                    body,
                    status = null
                )
            ),
            flags = MsgFlags(2)
        )
        // SMS is stored locally like other messages but queued as an SmsSend action rather than
        // through sendMessage.
        historyStorages.addOutgoingMessage(message)
        actionsQueue.enqueueAction(ActionsApi.SmsSend.build(message))
    }

    override fun sendContact(chatId: String, contact: BaseContact) {
        sendMessage(
            message = ContactMessage(
                sid = null,
                localId = randomCleanUUID(),
                timestamp = Clock.utc(),
                chatId = chatId,
                deliveredAt = null,
                payload = json.encodeToString(ContactMessage.Payload.serializer(), contact.toPayload()),
                flags = MsgFlags(2),
                forward = null,
                readAt = null,
                originPayload = null
            ),
            isWebChat = false
        )
    }

    override fun sendGeo(chatId: String, name: String, address: String, latitude: Double, longitude: Double) {
        sendMessage(
            message = GeolocationMessage(
                sid = null,
                localId = randomCleanUUID(),
                timestamp = Clock.utc(),
                chatId = chatId,
                deliveredAt = null,
                payload = json.encodeToString(
                    GeolocationMessage.Payload.serializer(),
                    GeolocationMessage.Payload(
                        name,
                        address,
                        latitude,
                        longitude
                    )
                ),
                flags = MsgFlags(2),
                forward = null,
                readAt = null,
                originPayload = null
            ),
            isWebChat = false
        )
    }

    override fun sendPoll(chatId: String, payload: PollMessage.Payload) {
        // Without the polls server feature, the call only logs an error and sends nothing.
        if (!config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.POLLS)) {
            Log.e(TAG, "#sendPoll server has no feature 'polls'")
            return
        }
        sendMessage(
            message = PollMessage(
                sid = null,
                localId = randomCleanUUID(),
                timestamp = Clock.utc(),
                chatId = chatId,
                deliveredAt = null,
                payload = json.encodeToString(PollMessage.Payload.serializer(), payload),
                flags = MsgFlags(2),
                forward = null,
                readAt = null,
                originPayload = null
            ),
            isWebChat = false
        )
    }

    override fun votePoll(message: PollMessage, index: Int) {
        if (!config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.POLLS)) {
            Log.e(TAG, "#votePoll server has no feature 'polls'")
            return
        }
        // A null result from vote means nothing changes and no request is queued.
        val update = message.vote(index) ?: return
        // The local vote is shown before the server confirms it.
        handleMessageUpdated(update, isWebChat = false)

        actionsQueue.enqueueAction(ActionsApi.VotePoll.build(update, index))
    }

    override fun editMessage(message: Message, isWebChat: Boolean) {
        // The local copy is updated before the link check and the server patch run.
        handleMessageUpdated(message, isWebChat)
        checkLink(message, isWebChat)
        patchMessage(message, isWebChat)
    }

    override fun editMessageComment(message: Message, newReplyTo: Message?, newComment: TextMessage.Payload, isWebChat: Boolean) {
        // Only messages the server has assigned a sid can have their comment edited.
        if (message.sid == null) {
            Log.wtf("check", currentStackTrace)
            return
        }

        // Only file, image, video and voice messages carry a comment. Any other kind asserts and
        // is left unchanged.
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

                forward = newReplyTo?.toJson(),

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

        // The request is built from the original message, not the updated copy, and only the reply
        // sid is passed for the new reply target.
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
        // Without the pin feature the call is a no-op apart from the log.
        if (!config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.MESSAGE_PIN)) {
            Log.e(TAG, "#pinMessage server has no feature ${ServerTogglesPreferences.ToggleName.MESSAGE_PIN.value}")
            return
        }
        // Messages without a server sid cannot be pinned.
        val sid = message.sid ?: return

        // If the pinned state already matches, the unchanged message is still refreshed locally
        // and the pin request is still queued.
        val update = if (message.flags.pinned == pin) message
            else message.copy(sid = sid, flags = MsgFlags(message.flags.intValue).apply { pinned = pin })

        handleMessageUpdated(update, isWebChat = false)
        actionsQueue.enqueueAction(ActionsApi.MessagePin(message.chatId, sid, pin, notify))
    }
}
