package ellevio.push

import com.pelmebex.sip.IAccount
import com.pelmebex.talker.CallService
import com.pelmebex.talker.R
import ellevio.api.tickets.accountFromTicketId
import ellevio.config.BuildType
import ellevio.mango.vkcalls.VksCallId
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.DisconnectReasons
import ellevio.messenger.FullName
import ellevio.messenger.MsgKind
import ellevio.messenger.Profile
import ellevio.messenger.RemovedMessage
import ellevio.messenger.SipConnectivityMonitor
import ellevio.messenger.VcardStorage
import ellevio.notifications.NotificationType
import ellevio.notifications.notificationCenter
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.sentry.actions.SentryVoiceCall
import ellevio.settings
import ellevio.singletons.BriefLog
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.extractNormalizedPhoneOrSip
import ellevio.utils.isPhoneNumberInternalOrSip
import ellevio.utils.uiHandler
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.api.getOrNull

/**
 * Handles incoming push messages.
 */
object PushService {

    private val TAG = PushService::class.java.simpleName

    private fun handleServiceMessagePush(
        profile: Profile,
        sp: ServiceMessagePush
    ): String? {
        val messageSettings =
            notificationCenter.settingForNotificationType(NotificationType.N11_SYSTEM)
        if (messageSettings.enabled && !profile.isDndMode) {
            // A missing or unparsable message, and one without sid, return before updateBadge, so
            // the shortcut badge keeps its old value.
            val m = sp.message?.let { jsonMessage ->
                jsonMessage.toMessage()?.let { jsonMessage to it }
            } ?: return null

            val message = m.second
            val chatId = message.chatId

            // a message without a server id gets no notification
            if (message.sid == null) return chatId

            val name = sp.nick ?: resources.getString(R.string.app_name)
            val text = if (messageSettings.showContent) {
                message.text(ChatType.PRIVATE_CHAT, Injekt.get<VcardStorage>())
            } else {
                resources.getString(R.string.message_new)
            }
            // Stored unread count plus one for this message: 3 stored unread gives 4, no
            // ChatStorage gives 1.
            var badge = Injekt.getOrNull<ChatStorage>()?.getUnreadCount(message.chatId) ?: 0
            badge += 1
            val previewUrl =
                if (messageSettings.showContent && message.kind == MsgKind.IMAGE)
                    getPreviewUrl(message)
                else null
            // The notification is added later on the UI thread, while the badge below is updated
            // right away.
            uiHandler.post {
                notificationCenter.chatNotificationsList
                    .addChatIncomingMessage(
                        type = NotificationType.N11_SYSTEM,
                        sid = message.chatId,
                        ct = ChatType.PRIVATE_CHAT,
                        name = FullName(name),
                        null,
                        null,
                        null,
                        null,
                        text = text,
                        smid = message.sid,
                        stime = message.stime,
                        count = badge,
                        pictureUrl = previewUrl
                    )
            }
            updateBadge(sp.badge, sp.badgeWebChat)
            return chatId
        }
        // With system notifications disabled or DND on, only the badge changes and null is
        // returned.
        updateBadge(sp.badge, sp.badgeWebChat)
        return null
    }

    private fun handleSupportTicketUpdatePush(profile: Profile, payload: SupportTicketUpdatePush) {
        if (notificationCenter.settingForNotificationType(NotificationType.N16_BPM_TICKET_UPDATE).enabled && !profile.isDndMode) {
            val title = resources.getString(R.string.support_tickets_notification_title, payload.number ?: "")
            val text = resources
                .getString(
                    R.string.support_tickets_notification_title,
                    resources.getString(R.string.support_tickets_mango_talker)
                )
            val timeStamp = Clock.utc()
            uiHandler.post {
                notificationCenter.chatNotificationsList
                    .addChatEvent(
                        NotificationType.N16_BPM_TICKET_UPDATE,
                        sid = accountFromTicketId(payload.ticketId),
                        ChatType.SUPPORT_TICKET,
                        FullName(title),
                        avatar = null,
                        text = text,
                        stime = Long.MAX_VALUE,
                        timeStamp = timeStamp,
                        0
                    )
            }
        }
        // The badge is updated even when the notification is skipped.
        updateBadge(payload.badge, payload.badgeWebChat)
    }

    private fun handleMessageRemovedPush(profile: Profile, pushSettings: PushTokenInfo, mr: MessageRemovedPush) {
        mr.message?.toMessage()?.let { message ->
            message.sid?.let { sid ->
                if (message !is RemovedMessage) {
                    Log.d(TAG, "Unknown message received: ${message.kind}")
                    if (!BuildType.devFeatures.push.handleUnknownMessages) return
                }
                val mp = MessagePush(nick = mr.nick, my = mr.my, badge = mr.badge, badgeWebChat = mr.badgeWebChat, channelType = mr.channelType, message = mr.message)
                // A null isLastMessage counts as true. The push is rebuilt as a MessagePush and
                // handled with action "msg-rm".
                if (mr.isLastMessage == null || mr.isLastMessage) {
                    handleMessagePush(profile, "msg-rm", pushSettings, mp)
                }
            }
        }
    }

    private fun handleMarkReadPush(action: String, mark: MarkReadPush, pushSettings: PushTokenInfo) {
        val chatStorage = if (action == "webchat_markread") Injekt.getOrNull<ChatStorage>() else Injekt.getOrNull<ChatStorage>()
        chatStorage?.let { storage ->
            if (mark.from.isNotEmpty()) {
                uiHandler.post {
                    // The chat is read before the read marks change, while the unread count below
                    // is read after them.
                    val chat = storage.get(mark.account)
                    Log.d(TAG, "#handleMarkReadPush mark.till = ${mark.till}, chat[mark.account].lastMyRead = ${chat?.lastMyRead}, chat[mark.account].lastMessage = ${chat?.lastMessage?.sid}")
                    if (mark.from == pushSettings.tokenAccount) {
                        storage.updateMyRead(mark.account, mark.till)
                        notificationCenter.chatNotificationsList.setChatLastRead(mark.account, mark.till)
                    } else storage.updateRemoteRead(mark.account, mark.from, mark.till)
                    // the chat is unknown and has no unread messages left
                    val notificationsBroken = chat == null && (storage.getUnreadCount(mark.account) == 0)
                    // Notifications are cancelled only for reads made by this token's account.
                    if (mark.from == pushSettings.tokenAccount && (mark.isLastMessage == true || notificationsBroken)
                    ) {
                        if (mark.isLastMessage == true) {
                            Log.d(TAG, "#handleMarkReadPush cancel lastMessage read notifications ${mark.till}")
                        } else {
                            Log.d(TAG, "#handleMarkReadPush cancel new chat notifications")
                        }
                        notificationCenter.chatNotificationsList
                            .cancelChatNotification(mark.account)
                    }
                }
            }
        }
        updateBadge(mark.badge, mark.badgeWebChat)
    }

    private fun updateBadge(badge: Int?, badgeWebChat: Int?) {
        Log.i("PUSH", "#badge : badge=$badge, badgeWebChat=$badgeWebChat")
        // badgeWebChat is only logged; a null badge leaves the shortcut badge unchanged.
        if (badge != null) {
            notificationCenter.updateShortcutBadge(badge)
        }
    }

    private fun handleBadgePush(push: BadgePush) {
        updateBadge(push.badge, push.badgeWebChat)
    }

    private fun handleVoipPush(profile: Profile, push: VoipPush) {
        prepareVoipPushMetrics(push)
        // Metrics are prepared first, so a push ignored here still reaches them.
        if (!settings.callNotifications(foreground).enabled) {
            BriefLog.w(TAG, "#voippush ignore [contextId:${push.payload.contextId}]: notifications.call.enabled == false")
            return
        }
        // Both statuses are read here, not in the posted block, so the sentry record shows the
        // state when the push arrived.
        val netStatus = connectivityMonitor.isConnected
        val sipStatus = sipConnectivityMonitor.status
        // In the background with SIP not yet online, the notification is shown at once, before the
        // posted block runs.
        if (!foreground.isForeground && sipStatus != SipConnectivityMonitor.OnlineStatus.ONLINE) {
            newCallNotification(push)
        }
        // Taken before posting to the UI handler, so the queue delay is not counted in the push
        // timing.
        val receivedTime = Clock.utc()
        BriefLog.w(TAG, "#voippush #handleVoipPush contextId:${push.payload.contextId}, callId:${push.payload.callId}")
        uiHandler.post {
            var callIdToExecute: String? = null
            push.payload.contextId?.let { contextId ->
                activeCalls.addPendingCall(contextId, push.payload.callId ?: "")
                callsTechInfo.setPushTime(contextId, receivedTime)

                val phoneOrSip = push.payload.from.extractNormalizedPhoneOrSip()
                // This when is exhaustive over OnlineStatus, so a new status needs a branch here.
                val sipState = when (sipStatus) {
                    SipConnectivityMonitor.OnlineStatus.OFFLINE -> IAccount.State.UNREGISTERED
                    SipConnectivityMonitor.OnlineStatus.REGISTERING -> IAccount.State.REGISTERING
                    SipConnectivityMonitor.OnlineStatus.ONLINE -> IAccount.State.REGISTERED
                }
                val callAlreadyHandled = activeCalls.isCallHandled(contextId)
                val existingSentryCall = SentryVoiceCall.existingCall(contextId)
                val sentryCall =
                    SentryVoiceCall.newCall(
                        contextId,
                        callId = push.payload.callId ?: "",
                        connectAction = SentryVoiceCall.Actions.Push,
                        inviteTimeExceeded = false,
                        invitePhoneOrSip = phoneOrSip.isPhoneNumberInternalOrSip,
                        pushCreateTime = push.payload.sipReceiveTime,
                        pushReceivedTime = receivedTime,
                        pushSendTime = push.pushSendTime,
                        dnd = profile.isDndMode,
                        netOnline = netStatus,
                        sipStatus = sipState
                    )
                // A push received more than 10_000 after sipReceiveTime is flagged as too late but
                // is still processed.
                if (receivedTime - push.payload.sipReceiveTime > 10_000) {
                    sentryCall.addTooLatePush()
                }
                // Only a push without an earlier sentry record for this contextId is closed here
                // with 487. A call already handled takes precedence over DND, so the two reasons
                // never both apply.
                if (callAlreadyHandled && existingSentryCall == null) {
                    sentryCall.finishCall(
                        false,
                        DisconnectReasons(487, "push after call"),
                        Clock.utc()
                    )
                } else if (existingSentryCall == null && profile.isDndMode) {
                    sentryCall.finishCall(
                        false,
                        DisconnectReasons(487, "dnd == true"),
                        Clock.utc()
                    )
                }
                // Only an unhandled call passes its callId on to CallService.start. A handled
                // call, or a push without contextId, starts SIP with a null callId.
                if (!callAlreadyHandled) {
                    callIdToExecute = push.payload.callId
                    CallService.firstHttpCheckCallState(context, push.payload.callId, contextId, push.payload.commId)
                }
            }
            // Under DND the sentry record is still written, but SIP is not started.
            if (!profile.isDndMode) {
                BriefLog.i(TAG, "#voippush makes SIP startup")
                CallService.start(true, callIdToExecute)
            } else {
                BriefLog.w(TAG, "#voippush is ignored, OCCUPIED")
            }
        }
    }

    private fun handleMissedCallPush(push: MissedCallPush, sentTime: Long) {
        if (settings.callNotifications(foreground).enabled) {
            val id = push.context_id
            BriefLog.w(TAG, "#voippush #handleMissedCallPush contextId:${push.context_id}")
            missedCallNotification(id, push, sentTime)
        } else {
            Log.i(TAG, "#callmissed ignore [contextId:${push.context_id}]: notifications.call.enabled == false")
            BriefLog.w(TAG, "#callmissed ignore [contextId:${push.context_id}]: notifications.call.enabled == false")
        }
        // The badge is updated whether or not call notifications are enabled.
        updateBadge(push.badge, push.badgeWebChat)
    }

    private fun handleVksEventPush(profile: Profile, method: String, push: VksEventPush) {
        val vksInvite = settings.appSettings.notifications.vksInvite
        BriefLog.w(TAG, "#$method #handleVksEventPush")
        // Answered events are processed even when vksInvite is disabled.
        if (!vksInvite.enabled && method != "vks_invite_answered") {
            BriefLog.w(TAG, "#$method ignore: notifications.call.enabled == false")
            return
        }
        // DND drops only invites; missed and answered events still go through.
        if (profile.isDndMode && method == "vks_invite") {
            BriefLog.w(TAG, "#$method ignore: dnd mode")
            return
        }
        uiHandler.post {
            with(push.payload) {
                val id = VksCallId(accessKey, sessionId)
                val callStartTime = ts
                // The sentry call is fetched or created before the type check, so a type other
                // than 1401, 1402 or 1403 still gets one.
                val call = SentryVkVideoCall.getOrNewCall(id, callStartTime)
                when (type) {
                    1401 -> {
                        call.onlineEvent(callStartTime)
                        videoCalls.handleInvite(callStartTime, id, from ?: "")
                    }
                    1402 -> {
                        call.missedEvent(callStartTime)
                        videoCalls.handleMissed(callStartTime, id, from ?: "")
                    }
                    1403 -> {
                        call.answered(callStartTime, answeredBy, answer)
                        // An answer from this device leaves the call in place.
                        if (answeredBy != profile.deviceId) {
                            // Нужно погасить попап и убрать звонок.
                            // Звонок ушельв В другое устройство без нашего участия
                            videoCalls.handleDismiss(callStartTime, id)
                        }
                    }
                }
            }
            BriefLog.w(TAG, "#$method #handleVksEventPush handled")
        }
    }

    private fun handleVksRecordLinkPush(push: VksRecordLinkPush) {
        videoCalls.callRecords.resumeOnRecordLink(push.payload.recordId)
    }

    private fun handleDndTimeoutPush(dnd: DndTimeoutPush) {
        Log.i(TAG, "#badge - count = ${dnd.badge} dnd")
    }
}
