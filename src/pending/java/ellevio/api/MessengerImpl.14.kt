package ellevio.api

import android.os.Handler
import ellevio.config
import ellevio.api.history.ServerHistoryManager
import ellevio.classes.Foreground
import ellevio.http.HttpQueue
import ellevio.mango.Calls.MangoCalls
import ellevio.mango.vkcalls.VksCallId
import ellevio.messenger.AuthStorage
import ellevio.messenger.CallItem
import ellevio.messenger.CallMessage
import ellevio.messenger.Calling
import ellevio.messenger.CallsRepository
import ellevio.messenger.ChatFolders
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.Chatting
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.HistoryStore
import ellevio.messenger.Message
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.Profile
import ellevio.messenger.ServerHistory
import ellevio.messenger.ServerMiscInfo
import ellevio.messenger.ServerSettings
import ellevio.messenger.Session
import ellevio.messenger.SessionHistory
import ellevio.messenger.SessionState
import ellevio.messenger.StatusStorage
import ellevio.messenger.UserProfile
import ellevio.messenger.VcardStorage
import ellevio.messenger.VideoSessionMessage
import ellevio.messenger.WebChatting
import ellevio.messenger.WebchatStorage
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.singletons.BriefLog
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.utils.launchOnIO

/**
 * Single endpoint that consumes server events and routes each one to the chat, webchat, call,
 * status or history store it affects.
 */
internal class MessengerImpl : Session, UserProfile, ConnectivityMonitor.Listener, Foreground.Listener,
    Chatting, ChatFolders, Calling, ServerSettings, ServerMiscInfo, WebChatting, OnlineHistoryController {

    internal val profile: Profile
    private val authStorage: AuthStorage
    private val sessionState: SessionState
    private val statusStorage: StatusStorage
    private val vcardStorage: VcardStorage

    private val chatStorage: ChatStorage
    private val webchatStorage: WebchatStorage

    private val missedRepository: CallsRepository.MissedRepository
    private val callsSessionHandler: CallsRepository.SessionHandler

    private val callbacks: EndpointCallbacksImpl

    private val mangoCalls: MangoCalls

    private fun handleEventFeatureToggles(event: Events.FeatureToggles) {
        // Null features leave the current toggles unchanged.
        event.features?.let { config.serverToggles.change(it) }
    }

    override fun logout() {}

    private fun handleEventMessageDelivered(event: Events.MessageDelivered, isWebchat: Boolean) {
        Log.d(TAG, "#event #MessageDelivered[wc=$isWebchat]: ${event.account} > ${event.till}")
        val account = event.account ?: return
        val storage: ChatStorage = if (isWebchat) webchatStorage else chatStorage
        // Deliveries reported from this account are ignored; only other parties' delivery marks
        // are stored. An event without an account is dropped after logging.
        if (event.from != myAccount) storage.updateRemoteDelivered(account, event.till)
    }

    private fun handleEventMessageRead(event: Events.MessageRead, isWebchat: Boolean) {
        Log.p(TAG, "#event #MessageRead[wc=$isWebchat]: $event")
        val storage: ChatStorage = if (isWebchat) webchatStorage else chatStorage
        // A read from this account comes from one of its sessions and moves the own read mark. Any
        // other sender moves that participant's remote read mark.
        if (event.from == myAccount) storage.updateMyRead(event.account, event.till)
        else storage.updateRemoteRead(event.account, event.from, event.till)
    }

    private fun handleEventMessageTyping(event: Events.MessageTyping, isWebchat: Boolean) {
        Log.p(TAG, "#event #MessageTyping[wc=$isWebchat]: $event")
        val storage: ChatStorage = if (isWebchat) webchatStorage else chatStorage
        storage.startStopTyping(event.account, event.from, isTyping = true)
    }

    private fun handleEventMessageEndTyping(event: Events.MessageEndTyping, isWebchat: Boolean) {
        Log.p(TAG, "#event #MessageEndTyping[wc=$isWebchat]: $event")
        val storage: ChatStorage = if (isWebchat) webchatStorage else chatStorage
        storage.startStopTyping(event.account, event.from, isTyping = false)
    }

    private fun handleEventCallRemoved(event: Events.CallRemoved) {
        Log.d(TAG, "#event #callRemoved: ${event.deleted}")
        // The event carries a single id, which is passed both as session id and as ext.
        callsSessionHandler.handleRemove(sid = event.deleted, ext = event.deleted)
    }

    private fun handleEventCallsRemovedAll(event: Events.CallsRemovedAll) {
        Log.p(TAG, "#event #callsRemovedAll: $event")
        doHandleRemoveAll(event.toId)
    }

    private fun handleEventCallsMissedCountUpdated(event: Events.CallsMissedCountUpdated) {
        Log.d(TAG, "#event #missedCallsCount: ${event.missedCallsCount}")
        // The same count is kept as the value at session start and as the live missed-calls count.
        sessionState.setMissedCallsCountAtSessionStart(event.missedCallsCount)
        missedRepository.setMissedCallsCount(event.missedCallsCount)
    }

    private fun handleEventCallsCtiUpdated(event: Events.CallsCtiUpdated) {
        val message: Message = event.message.toMessage()
        Log.d(TAG, "#event #callsCtiUpdated: ${message.sid}")
        if (message is CallMessage) {
            mangoCalls.handleCtiEvent(message)
            callsSessionHandler.handleUpdate(CallItem.fromMessage(message))
            // The calls sync point advances only when the event carries a sid. The call itself has
            // already been handled above either way.
            val sid = event.message.sid ?: return
            sessionHistory.updateSyncSid(HistoryStore.CALLS, sid)
        } else {
            Log.e(TAG, "event.message is NOT CallMessage")
        }
    }

    private fun handleEventVideoSessionUpdated(event: Events.VideoSessionUpdated) {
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

    private val handler: Handler

    private var statusTimeoutAction: Runnable? = null

    // Restores the previous status once the status due time has passed.
    private fun waitStatusTimeout() {
        unwaitStatusTimeout()
        // Without a due time the status does not expire, and nothing is scheduled.
        val due = profile.statusDue ?: return
        val delay = due - Clock.utc()
        val action = Runnable {
            // The action clears its own reference, so a later unwaitStatusTimeout does nothing.
            unwaitStatusTimeout()
            profile.statusDue = null
            profile.status = profile.previousStatus
            statusStorage.set(authStorage.myAccount, profile.status)
        }
        statusTimeoutAction = action
        if (delay > 0) handler.postDelayed(action, delay) else action.run()
    }

    private fun unwaitStatusTimeout() {
        val action = statusTimeoutAction ?: return
        handler.removeCallbacks(action)
        statusTimeoutAction = null
    }

    private fun handleEventLogRequest(event: Events.LogRequest) {
        BriefLog.w(TAG, "#event #LogRequest: $event")
        // Name and email are trimmed and may be null when the vcard lacks them.
        val email = vcardStorage.vcardOrNull(myAccount)?.mangoInfo?.general?.email?.trim()
        val name = vcardStorage.vcardOrNull(myAccount)?.mangoInfo?.general?.name?.trim()
        // The callback runs on the IO dispatcher. The metric is reported without waiting for it.
        launchOnIO { callbacks.onLogRequest(event, name, email) }
        Metrica.reportEvent(Metrica.Events.ACTION_BUGREPORT)
    }

    private fun handleEventWebchatUserStatusChanged(event: Events.WebchatUserStatusChanged) {
        Log.p(TAG, "#event #webchat status: $event")
        statusStorage.set(event.account, event.status.toStatus())
    }

    private fun handleEventWebchatAdded(event: Events.WebChatAdded) {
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
            presence = (if (event.my == true) ChatPresence.ACTIVE else ChatPresence.INACTIVE).value,
            draft = event.chat.draft,
            lastMessage = event.chat.lastMessage,
            personal = null,
            personalContact = event.chat.anonymousInfo,
            mute = event.chat.mute,
            muteOptions = event.chat.muteOptions,
            pinned = event.chat.pinned,
            joinLink = event.chat.joinLink,
        )

        // No sender, sid or local id accompanies a server-side add.
        handleChatAddOrUpdate(isWebChat = true, chatJson = chat, from = null, sid = null, localId = null)
    }

    private fun handleEventWebchatRemoved(event: Events.WebChatRemoved) {
        handleEventChatRemoved(event.account, isWebchat = true, reason = event.reason)
    }

    private fun handleEventWebchatListChanged() {
        Log.d(TAG, "#event #webchatListChanged")
        // The whole webchat list is fetched again instead of applying a diff.
        performExecute(listOf(ActionsApi.Execute.Data.WEBCHATS))
    }

    private fun handleEventWebchatWidgetNameChanged(event: Events.WebChatWidgetNameChanged) {
        Log.p(TAG, "#event #webchatWidgetNameChanged: $event")
        // An event without a widget id is ignored. A missing name is stored as an empty string.
        webchatStorage.updateWidgetName(event.widgetId ?: return, event.widgetName ?: "")
    }

    private fun handleEventWebChatHistoryReady(event: Events.WebChatHistoryReady) {
        Log.p(TAG, "#event #webChatHistoryReady: $event")
        // History is requested only for webchats already present locally.
        val chatId = webchatStorage[event.account]?.chatId ?: return
        serverHistory.requestWebchatHistory(chatId)
    }

    private fun handleEventVksEvent(event: Events.VksEvent) {
        val id = VksCallId(event.accessKey, event.sessionId)
        // A tracking record is fetched or created for every event, including types not handled
        // below.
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
                // The device that answered needs no dismiss. Only other devices close their
                // incoming-call UI.
                if (event.answeredBy != profile.deviceId) videoCalls.handleDismiss(event.ts, id)
            }
        }
    }

    private fun handleEventChatVksEvent(event: Events.ChatVksEvent) {
        // Type values other than these two are ignored.
        when (event.type) {
            1_404 -> chatVideoSessions.handleStart(event)
            1_405 -> chatVideoSessions.handleEnd(event)
        }
    }

    private fun handleEventVksRecord(event: Events.VksRecordEvent) {
        callbacks.onVideocallRecordEvent(event.type, event.sessionId, event.recordId)
    }

    private val serverHistoryManager: ServerHistoryManager

    /**
     * These read through serverHistoryManager on every access instead of holding their own
     * references.
     */
    private val serverHistory: ServerHistory
        get() = serverHistoryManager.serverHistory

    private val sessionHistory: SessionHistory
        get() = serverHistoryManager.sessionHistory

    private val historySessionQueue: HttpQueue
        get() = serverHistoryManager.sessionQueue

    private val historyOutOfSessionQueue: HttpQueue
        get() = serverHistoryManager.outOfSessionQueue

    private val callsSessionQueue: HttpQueue
        get() = serverHistoryManager.callsQueue

    companion object {
        private val TAG = MessengerImpl::class.java.name
    }
}
