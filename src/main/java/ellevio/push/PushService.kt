/*
 * Turns raw push payload strings into notifications, chat-storage updates, call startup and
 * launcher badge updates. handleMessage is the entry point for payloads. It first decodes every
 * payload as BasePush with kotlinx.serialization. It then drops pushes addressed to another
 * account and reports delivery. Next it decodes the payload again into the class matching its
 * action and hands it to one private handle method. Afterwards it may enqueue a HistorySyncWorker
 * for a chat id that some handlers return. Dependencies are resolved from Injekt on each access,
 * and most notification work is posted to uiHandler. handleVoipPush writes VoIP timing metrics
 * into a bounded map, the two metricsFor methods read them, and every access locks on that map.
 */
package ellevio.push

import android.content.Context
import android.content.res.Resources
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import ellevio.api.toAvatarUri
import ellevio.classes.Foreground
import ellevio.config.BuildType
import ellevio.mango.vkcalls.VideoCalls
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.AuthStorage
import ellevio.messenger.CallsTechInfo
import ellevio.messenger.ChannelType
import ellevio.messenger.Chat
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.FullName
import ellevio.messenger.Profile
import ellevio.messenger.Session
import ellevio.messenger.SipConnectivityMonitor
import ellevio.messenger.VcardStorage
import ellevio.notifications.NotificationType
import ellevio.notifications.notificationCenter
import ellevio.serialization.json
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.uiHandler
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.api.getOrNull
import ellevio.messenger.ChatEventMessage
import ellevio.messenger.ChatPresence
import ellevio.messenger.ImageMessage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.UnknownMessage
import ellevio.messenger.Vcard
import ellevio.messenger.VcardType
import ellevio.messenger.VoiceMessage
import ellevio.singletons.BriefLog
import ellevio.utils.assertInDebugWithDefault
import ellevio.utils.groupOrRosterDisplayName
import ellevio.utils.senderAccount
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.truncateWithEllipsis
import ellevio.utils.webchatDisplayName
import com.pelmebex.sip.IAccount
import com.pelmebex.talker.CallService
import ellevio.api.tickets.accountFromTicketId
import ellevio.mango.vkcalls.VksCallId
import ellevio.messenger.DisconnectReasons
import ellevio.messenger.RemovedMessage
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.sentry.actions.SentryVoiceCall
import ellevio.settings
import ellevio.utils.extractNormalizedPhoneOrSip
import ellevio.utils.isPhoneNumberInternalOrSip
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import ellevio.api.StatisticsApi
import ellevio.api.myAccountAbonentId
import ellevio.api.myProductId
import ellevio.api.mySipAccount
import ellevio.config
import ellevio.sentry.SentryHub
import ellevio.serverApi
import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.pelmebex.talker.TrampolineActivity
import com.pelmebex.talker.sip.CallServiceNotifications
import kotlinx.serialization.Serializable
import ellevio.messenger.AggregatedContact
import ellevio.messenger.sipUriDisplayName
import ellevio.notifications.CallNotifications
import ellevio.notifications.NotificationBroadcastReceiver
import ellevio.utils.generateUniqueInt
import unnamed.PushServiceConfiguration
import ellevio.api.JsonMessage
import ellevio.api.Events
import kotlinx.serialization.SerialName

/**
 * A singleton whose only stored mutable state is voipPushMetrics; every other property is a getter
 * that looks its value up again on each read.
 */
object PushService {
    private const val TAG = "PushService"

    /**
     * метрики VoIP-пуша
     */
    class VoipPushMetrics(
        val callId: String,
        val sipReceiveTime: Long,
        val pushSendTime: Long,
        val pushReceiveTime: Long,
    )

    // хранит метрики только для последних 10 звонков
    private val voipPushMetrics = object : LinkedHashMap<String, VoipPushMetrics>() {
        /**
         * LinkedHashMap calls this after each put, and returning true evicts the entry inserted
         * first. When an 11th distinct call id is stored, size becomes 11 and the oldest id is
         * dropped, so reads for it return an empty map. Storing an id that is already present only
         * replaces the value, keeps its original position and evicts nothing. The map is not
         * thread-safe, so every read and write goes through synchronized(voipPushMetrics).
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, VoipPushMetrics>?): Boolean =
            size > 10
    }

    /**
     * Read from App.instance on every access, so nothing here holds on to a Context between
     * pushes.
     */
    val context: Context get() = com.pelmebex.talker.App.instance

    val resources: Resources get() = App.instance.resources

    /**
     * These getters call Injekt.get on every read and never cache the result. Handlers that must
     * keep working when ChatStorage or Chatting are not registered call Injekt.getOrNull directly
     * instead of using a getter like these.
     */
    private val vcardStorage: VcardStorage get() = Injekt.get()

    private val foreground: Foreground get() = Injekt.get()

    private val callsTechInfo: CallsTechInfo get() = Injekt.get()

    private val activeCalls: ActiveCallStorage get() = Injekt.get()

    private val videoCalls: VideoCalls get() = Injekt.get()

    private val authStorage: AuthStorage get() = Injekt.get()

    private val connectivityMonitor: ConnectivityMonitor get() = Injekt.get()

    private val sipConnectivityMonitor: SipConnectivityMonitor get() = Injekt.get()

    private val profile: Profile get() = Injekt.get()

    private val session: Session get() = Injekt.get()

    /**
     * Generic form of the decode step that handleMessage repeats for each action. A null or empty
     * string returns null without parsing, and a parse failure is logged and also returns null, so
     * callers only ever see a value or null.
     */
    private inline fun <reified T> toPushEvent(data: String?): T? {
        if (data.isNullOrEmpty()) {
            return null
        }
        return try {
            // Decoding into the nullable type T? lets a JSON literal null produce null instead of
            // throwing.
            json.decodeFromString<T?>(data)
        } catch (e: Exception) {
            // The warning is tagged with the target class name, so the log shows which push shape
            // failed to parse.
            Log.w("${T::class.java.name}", e)
            if (BuildType.devFeatures.logs.showValidationExceptions) {
            }
            null
        }
    }

    /**
     * Only the actions pb_added and pb_removed produce text; any other action returns before any
     * notification is built. The notification goes on the N11_SYSTEM channel with the device name
     * as its title and the push sid as its event id. Tapping it opens the device list. Nothing is
     * shown while that channel setting is disabled.
     */
    private fun handleDevicePush(action: String, pb: UserDevicePush) {
        val event =
            when (action) {
                "pb_added" -> resources.getString(R.string.push_device_added)
                "pb_removed" -> resources.getString(R.string.push_device_removed)
                else -> return
            }
        val devicesIntent = notificationCenter.buildOpenDeviceListIntent()
        val setting = notificationCenter.settingForNotificationType(NotificationType.N11_SYSTEM)
        if (setting.enabled) {
            notificationCenter.showEventNotification(
                channelType = NotificationType.N11_SYSTEM,
                title = pb.dev_name,
                message = event,
                eventSid = pb.sid,
                pendingIntent = devicesIntent,
            )
        }
    }

    /**
     * Обрабатываем пушу о событии с чатом
     *
     * @return chatId чата из хранилища или null
     */
    private fun handleChatPush(
        profile: Profile,
        action: String?,
        chat: ChatPush,
    ): String? {
        // Both lookups may yield null. In that case chatData is null, no stub is created on
        // invite, and the unread count passed on falls back to 0.
        val chatStorage: ChatStorage? = Injekt.getOrNull()
        val chatting: Chatting? = Injekt.getOrNull()
        val chatData = chatStorage?.get(chat.account)
        val mutes = chatData?.mutes
        // A notification is considered when the chat is unknown, has no mutes object, or does not
        // mute messages, and the profile is not in DND mode. For example, a stored chat with
        // muteMessages set skips straight to the badge update.
        if ((chatData == null || mutes == null || !mutes.muteMessages) && !profile.isDndMode) {
            // isWebChatEvent is false here, so an unknown chat without a channel type is
            // classified from its id: a group chat, an external chat or a private chat.
            val chatType = getChatType(chat.account, chatData, chat.channelType, false, profile)
            val notificationType = getNotificationType(chatType, false)
            val setting = notificationCenter.settingForNotificationType(notificationType)
            if (setting.enabled) {
                val event =
                    when {
                        // Channels and ordinary chats use different invite and kick strings. Any
                        // other action leaves the method through the inner return, which skips the
                        // updateBadge call below.
                        chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL -> {
                            when (action) {
                                "chatinvite" -> R.string.channel_push_invited
                                "chatkick" -> R.string.channel_push_kicked
                                else -> return chatData?.chatId
                            }
                        }
                        else ->
                            when (action) {
                                "chatinvite" -> R.string.chat_push_invited
                                "chatkick" -> R.string.chat_push_kicked
                                else -> return chatData?.chatId
                            }
                    }
                // The string resource is formatted with the inviter nick and the chat topic. With
                // content hidden, the text is an empty string and the event is still added.
                val message = if (setting.showContent) resources.getString(event, chat.nick, chat.topic) else ""
                // chatData and chatting were captured before posting, so the stub decision uses
                // the storage state at the moment the push arrived, not at the moment the posted
                // block runs.
                uiHandler.post {
                    // A stub is created only for an invite into a chat that storage does not know
                    // yet. A kick for an unknown chat only adds the event.
                    if (chatData == null && action == "chatinvite" && chatting != null) {
                        // чата ещё нет — создаём заглушку
                        chatting.createChatStub(chat.account, chat.topic, chatType, ChannelType.byOrdinal(chat.channelType))
                    }
                    // With content hidden, the app name replaces the topic as the title and the
                    // avatar is omitted, so neither reveals the chat.
                    val title = if (setting.showContent) chat.topic else resources.getString(R.string.app_name)
                    notificationCenter.chatNotificationsList.addChatEvent(
                        notificationChannel = notificationType,
                        chatId = chat.account,
                        chatType = chatType,
                        chatName = FullName(title),
                        chatAvatarUri = if (setting.showContent) chat.avatarId.toAvatarUri() else null,
                        text = message,
                        sid = chat.sid,
                        time = chat.stime ?: Clock.utc(),
                        unreadCount = chatStorage?.getUnreadCount(chat.account) ?: 0,
                    )
                }
            }
        }
        // Runs whether or not a notification was shown or suppressed. Only the early returns for
        // other actions bypass it.
        updateBadge(chat.badge, chat.badgeWebChat)
        // Returns the stored chat id rather than chat.account. For a chat that storage did not
        // know, this is null, so handleMessage schedules no history sync for it.
        return chatData?.chatId
    }

    private fun handleRemoveAllChatsPush(push: RemoveAllChatsPush) {
        updateBadge(push.badge, push.badgeWebChat)
    }

    private fun getChatType(
        chatId: String,
        chat: Chat?,
        channelType: String?,
        isWebChatEvent: Boolean,
        profile: Profile,
    ): ChatType {
        return if (channelType == ChannelType.OPEN.value) {
            ChatType.OPEN_CHANNEL
        } else if (channelType == ChannelType.CLOSED.value) {
            ChatType.CLOSED_CHANNEL
        } else {
            chat?.type
                ?: if (isWebChatEvent) {
                    ChatType.WEB_CHAT
                } else {
                    when {
                        chatId.contains("@conference") -> ChatType.GROUP_CHAT
                        // Checked after the conference test, so an id that matches both is still
                        // classified as a group chat.
                        chatId.contains(profile.externalAccountDomain) -> ChatType.EXTERNAL_CHAT
                        else -> ChatType.PRIVATE_CHAT
                    }
                }
        }
    }

    /**
     * myWebChat only matters for WEB_CHAT, and null is treated like false, which gives
     * N09_WEBCHAT. Thread and group types share the group channel, both channel kinds share N08,
     * and PRIVATE_CHAT, EXTERNAL_CHAT and any other type fall through to N06_PRIVATE.
     */
    private fun getNotificationType(
        chatType: ChatType,
        myWebChat: Boolean?,
    ): NotificationType {
        return when (chatType) {
            ChatType.WEB_CHAT ->
                if (myWebChat == true) {
                    NotificationType.N10_MY_WEBCHAT
                } else {
                    NotificationType.N09_WEBCHAT
                }
            ChatType.THREAD,
            ChatType.VKS_THREAD,
            ChatType.GROUP_CHAT,
            -> NotificationType.N07_GROUP
            ChatType.OPEN_CHANNEL,
            ChatType.CLOSED_CHANNEL,
            -> NotificationType.N08_CHANNEL
            ChatType.SUPPORT_TICKET -> NotificationType.N16_BPM_TICKET_UPDATE
            else -> NotificationType.N06_PRIVATE
        }
    }


    // Shows a notification for an incoming message push unless the chat is muted, already read,
    // written by the user or open right now; returns the chat id of the message.
    private fun handleMessagePush(profile: Profile, action: String, pushSettings: PushTokenInfo, message: MessagePush): String? {
        // A push without an embedded message returns null with no badge update, and so no history
        // sync follows.
        if(message.message == null) return null
        // A message that toMessage cannot convert also returns null at this point.
        val msg: Message = message.message.toMessage() ?: return null

        // A message without a server id, or one flagged outgoing, returns its chat id without a
        // notification or a badge update. handleMessage can still schedule a history sync for that
        // id.
        if(msg.sid == null || msg.flags.outgoing) return msg.chatId

        // Unknown kinds normally stop after the badge update. With the handleUnknownMessages dev
        // flag on, processing continues, and their preview text falls into the generic
        // message_text branch.
        if(msg is UnknownMessage) {
            Log.d(TAG, "Unknown message received: ${msg.kind}")
            if(!BuildType.devFeatures.push.handleUnknownMessages) {
                updateBadge(message.badge, message.badgeWebChat)
                return msg.chatId
            }
        }

        // The account of the push token identifies the user's own messages and read marks in the
        // checks below.
        val tokenAccount = pushSettings.tokenAccount
        val isWebChatMsg = action == "webchat_msg"
        val chatStorage: ChatStorage? = if(isWebChatMsg) Injekt.getOrNull<ChatStorage>() else Injekt.getOrNull<ChatStorage>()
        // May be null when storage is absent or the chat is not stored yet. Every check below
        // treats a null chat as not muted and not read.
        val chat = chatStorage?.get(msg.chatId)

        Log.d(TAG, "message.chat.lastMyRead = ${chat?.lastMyRead}")

        // Passing isWebChatMsg makes an unknown chat on a webchat_msg push resolve to WEB_CHAT
        // instead of being classified by its id.
        val chatType = getChatType(msg.chatId, chat, message.channelType, isWebChatMsg, profile)
        // The sender account is derived with the chat type, so the same message can yield
        // different senders for different chat types.
        val msgSender = msg.senderAccount(chatType)

        BriefLog.d(TAG, "#handleMessagePush sid:${msg.sid}, chatId:${chat?.chatId}")

        // The suppression checks run in order and the first match wins. Every branch, including
        // the ones that only log, still reaches updateBadge at the end. Mentions get through
        // muteMessages but not allMuted.
        if (chatType == ChatType.VKS_THREAD) {
            BriefLog.d(TAG, "Не показываем уведомлений о сообщениях в вкс-чат")
        } else if(profile.isDndMode) {
            BriefLog.d(TAG, "Не показываем push уведомления в статусе OCCUPIED")
        } else if(chat != null && chat.mutes.allMuted) {
            BriefLog.d(TAG, "Не показываем push уведомления при отключенных уведомлениях беседы")
        } else if(chat != null && !msg.flags.mention && chat.mutes.muteMessages) {
            BriefLog.d(TAG, "Не показываем push уведомления при отключенных уведомлениях о сообщениях")
        } else if((chat?.lastMyRead ?: 0L) >= msg.sid!!) {
            BriefLog.d(TAG,"Не показываем push уведомления для уже прочитанных сообщений")
        } else if(msgSender == tokenAccount) {
            BriefLog.d(TAG, "В сообщении в беседе ${msg.chatId} указан автор $msgSender")
        } else if(chatStorage != null && chatStorage.getActiveChat() == msg.chatId) {
            BriefLog.d(TAG, "Беседа ${msg.chatId} открыта в данный момент, не показываем push уведомление")
        } else {
            // Of the chat-event messages, only message-pinned events are notified. Every other
            // event updates the badge and returns here, before any name or avatar lookups.
            if (msg.kind == MsgKind.CHAT_EVENT) {
                val chatEventType = (msg as? ChatEventMessage)?.data?.type
                if (chatEventType != ChatEventMessage.EventType.MESSAGE_PINNED.value) {
                    BriefLog.d(TAG, "Не показываем уведомления на сообщения-чатособытия")
                    updateBadge(message.badge, message.badgeWebChat)
                    return msg.chatId
                }
            }

            // Only private chats look up a vcard, keyed by the chat id. It supplies both the title
            // and the avatar below.
            val senderVcard = when(chatType) {
                ChatType.PRIVATE_CHAT -> vcardStorage.vcardOrNull(msg.chatId)
                else -> null
            }

            // An explicit my flag from the push decides. Only when it is absent does a stored
            // WEB_CHAT with ACTIVE presence count as the user's own. For example, my=false gives
            // N09 even for an active web chat, while my=null with an active stored web chat gives
            // N10_MY_WEBCHAT.
            val myChatFromEvent = message.my == true
                    || (message.my == null && chat != null && chat.type == ChatType.WEB_CHAT && chat.presence == ChatPresence.ACTIVE)
            val notificationType = getNotificationType(chatType, myWebChat = myChatFromEvent)
            val notificationSetting = notificationCenter.settingForNotificationType(notificationType)
            // With content hidden, every chat type is titled with the app name, so neither the
            // sender nor the chat name appears in the notification.
            val displayName = if(!notificationSetting.showContent) {
                FullName(resources.getString(R.string.app_name))
            } else {
                when (chatType) {
                    ChatType.PRIVATE_CHAT -> senderVcard?.displayName ?: FullName(message.nick)
                    ChatType.WEB_CHAT -> chat?.webchatDisplayName() ?: FullName(message.nick).webchatDisplayName()
                    ChatType.THREAD,
                    ChatType.VKS_THREAD,
                    ChatType.GROUP_CHAT,
                    ChatType.OPEN_CHANNEL,
                    ChatType.CLOSED_CHANNEL
                            -> chat?.groupOrRosterDisplayName(vcardStorage) ?: FullName(message.nick)
                    // For support tickets, the method returns through assertInDebugWithDefault, so
                    // no notification is posted and the badge update at the end is skipped.
                    ChatType.SUPPORT_TICKET -> return assertInDebugWithDefault(null, false)
                    ChatType.EXTERNAL_CHAT -> FullName(message.nick)
                }
            }
            // The avatar follows the same showContent rule as the name. Private chats use the
            // sender vcard, and every other type uses the stored chat avatar, which is null for
            // unknown chats.
            val displayAvatarUri = if (notificationSetting.showContent) {
                when (chatType) {
                    ChatType.PRIVATE_CHAT -> senderVcard?.avatarUri
                    ChatType.THREAD,
                    ChatType.VKS_THREAD,
                    ChatType.GROUP_CHAT,
                    ChatType.OPEN_CHANNEL,
                    ChatType.CLOSED_CHANNEL,
                    ChatType.EXTERNAL_CHAT,
                    ChatType.SUPPORT_TICKET -> chat?.avatarUri
                    ChatType.WEB_CHAT -> chat?.avatarUri
                }
            } else null

            val senderId = msgSender
            // A per-sender line is built only when content is shown and a sender id exists. For
            // web chats it is a CHAT vcard made from the visitor display name and avatar, with an
            // empty string when there is no avatar. Thread and group types look the sender up in
            // vcardStorage, and all other types get null.
            val senderVcardDisplayName = if(notificationSetting.showContent && !senderId.isNullOrEmpty()) {
                when (chatType) {
                    // Для вебчата – имя гостя/посетителя
                    ChatType.WEB_CHAT -> Vcard(VcardType.CHAT, displayName, displayAvatarUri ?: "", null)
                    ChatType.THREAD,
                    ChatType.VKS_THREAD,
                    ChatType.GROUP_CHAT -> vcardStorage.vcard(senderId)
                    else -> null
                }
            } else null

            // The preview is an icon prefix plus text. For example, an image becomes "🏞 " followed
            // by the message_image string, and a voice note becomes "🎙 " followed by the voice
            // string and the duration in parentheses. Hidden content always becomes the
            // message_new string.
            val displayMessage = if (notificationSetting.showContent) {
                val kindIcon = when (msg.kind) {
                    MsgKind.CONTACT -> "👤 "
                    MsgKind.GEO -> "📍 "
                    MsgKind.FILE -> "📎 "
                    MsgKind.IMAGE -> "🏞 "
                    MsgKind.VIDEO -> "📹 "
                    MsgKind.VOICE -> "🎙 "
                    MsgKind.POLL -> "📊 "
                    MsgKind.VIDEO_CALL,
                    MsgKind.VIDEO_SESSION -> "👥 "
                    else -> ""
                }
                // Text-like kinds render the message body and cut it to 300 characters with
                // truncateWithEllipsis. CALL_RECORD text is rendered without that limit.
                val kindText = when (msg.kind) {
                    MsgKind.CONTACT,
                    MsgKind.GEO,
                    MsgKind.FILE,
                    MsgKind.TEXT,
                    MsgKind.SMS,
                    MsgKind.FAX,
                    MsgKind.CALL,
                    MsgKind.REMOVED,
                    MsgKind.CHAT_EVENT -> msg.text(chatType, Injekt.get<VcardStorage>()).truncateWithEllipsis(300)
                    MsgKind.IMAGE -> resources.getString(R.string.message_image)
                    MsgKind.VIDEO -> resources.getString(R.string.message_video)
                    MsgKind.VOICE -> {
                        // The cast relies on every VOICE-kind message being a VoiceMessage
                        // instance. Its duration is formatted with Clock.formatDurationMinutes.
                        val duration = Clock.formatDurationMinutes((msg as VoiceMessage).data.duration)
                        resources.getString(R.string.message_voice) + " ($duration)"
                    }
                    MsgKind.POLL -> resources.getString(R.string.attachments_poll)
                    MsgKind.VIDEO_CALL -> resources.getString(R.string.message_videocall)
                    MsgKind.VIDEO_SESSION -> resources.getString(R.string.message_videocall)
                    MsgKind.CALL_RECORD -> msg.text(chatType, Injekt.get<VcardStorage>())
                    else -> resources.getString(R.string.message_text)
                }

                "$kindIcon$kindText"
            } else {
                resources.getString(R.string.message_new)
            }

            // A preview image is attached only for image messages with content shown;
            // getPreviewUrl returns null for everything else.
            val messagePreviewUrl = when {
                notificationSetting.showContent && msg.kind == MsgKind.IMAGE -> getPreviewUrl(msg)
                else -> null
            }

            // An empty preview suppresses the notification. For example, a TEXT message with an
            // empty body yields an empty icon and an empty text, so nothing is posted.
            if (notificationSetting.enabled && displayMessage.isNotEmpty()) {
                uiHandler.post {
                    notificationCenter.chatNotificationsList.addChatIncomingMessage(
                            notificationType,
                            msg.chatId,
                            chatType,
                            displayName,
                            displayAvatarUri,
                            if(senderId != null && senderId != msg.chatId) senderId else null,
                            senderVcardDisplayName?.displayName,
                            senderVcardDisplayName?.avatarUri,
                            displayMessage,
                            msg.sid,
                            msg.stime,
                            chatStorage?.getUnreadCount(msg.chatId) ?: 0,
                            messagePreviewUrl
                    )
                }
            }
        }

        // Reached by every path that was not cut short above, whether or not a notification was
        // posted.
        updateBadge(message.badge, message.badgeWebChat)
        return msg.chatId
    }


    /**
     * Prefers the preview URL over the full URL of the image. The result is null when the message
     * is not an ImageMessage or when takeIfNotEmpty yields null for the URI.
     */
    private fun getPreviewUrl(message: Message): String? = (message as? ImageMessage)
            ?.let { (it.data.preview_url ?: it.data.url).toUri().takeIfNotEmpty() }


    /**
     * Service messages are shown on the N11_SYSTEM channel as a private chat, titled with the push
     * nick. A chat id is returned only when that channel is enabled and DND is off, so only then
     * can a history sync follow.
     */
    private fun handleServiceMessagePush(
        profile: Profile,
        sp: ServiceMessagePush
    ): String? {
        val messageSettings =
            notificationCenter.settingForNotificationType(NotificationType.N11_SYSTEM)
        if (messageSettings.enabled && !profile.isDndMode) {
            // Keeps the JSON message paired with its converted Message. A missing or unconvertible
            // message returns null here, before any badge update.
            val m = sp.message?.let { jsonMessage ->
                jsonMessage.toMessage()?.let { jsonMessage to it }
            } ?: return null

            val message = m.second
            val chatId = message.chatId

            // a message without a server id gets no notification
            if (message.sid == null) return chatId

            // Without a nick, the app name becomes the notification title.
            val name = sp.nick ?: resources.getString(R.string.app_name)
            val text = if (messageSettings.showContent) {
                // The body is always rendered as if the chat were PRIVATE_CHAT, whatever the real
                // chat id is.
                message.text(ChatType.PRIVATE_CHAT, Injekt.get<VcardStorage>())
            } else {
                resources.getString(R.string.message_new)
            }
            // The stored unread count plus one. For example, 3 stored unread messages give 4, and
            // an absent ChatStorage gives 0 + 1 = 1.
            var badge = Injekt.getOrNull<ChatStorage>()?.getUnreadCount(message.chatId) ?: 0
            badge += 1
            val previewUrl =
                if (messageSettings.showContent && message.kind == MsgKind.IMAGE)
                    getPreviewUrl(message)
                else null
            // The four positional nulls fill the avatar and sender fields, so a service message
            // shows no avatar or per-sender line.
            uiHandler.post {
                notificationCenter.chatNotificationsList
                    .addChatIncomingMessage(
                        notificationChannel = NotificationType.N11_SYSTEM,
                        chatId = message.chatId,
                        chatType = ChatType.PRIVATE_CHAT,
                        chatName = FullName(name),
                        null,
                        null,
                        null,
                        null,
                        text = text,
                        sid = message.sid,
                        time = message.stime,
                        unreadCount = badge,
                        previewUri = previewUrl
                    )
            }
            // The badge is updated on both paths, but only this path returns a chat id.
            updateBadge(sp.badge, sp.badgeWebChat)
            return chatId
        }
        updateBadge(sp.badge, sp.badgeWebChat)
        return null
    }


    /**
     * Adds a SUPPORT_TICKET event whose chat id comes from accountFromTicketId. The event uses sid
     * Long.MAX_VALUE and an unread count of 0. It is shown only when the N16 channel is enabled
     * and DND is off, while the badge is updated regardless.
     */
    private fun handleSupportTicketUpdatePush(profile: Profile, payload: SupportTicketUpdatePush) {
        if (notificationCenter.settingForNotificationType(NotificationType.N16_BPM_TICKET_UPDATE).enabled && !profile.isDndMode) {
            val title = resources.getString(R.string.support_tickets_notification_title, payload.number ?: "")
            val text = resources
                .getString(
                    R.string.support_tickets_notification_title,
                    resources.getString(R.string.support_tickets_mango_talker)
                )
            // The timestamp is taken before posting, so the event carries the time the push
            // arrived, not the time the posted block runs.
            val timeStamp = Clock.utc()
            uiHandler.post {
                notificationCenter.chatNotificationsList
                    .addChatEvent(
                        NotificationType.N16_BPM_TICKET_UPDATE,
                        chatId = accountFromTicketId(payload.ticketId),
                        ChatType.SUPPORT_TICKET,
                        FullName(title),
                        chatAvatarUri = null,
                        text = text,
                        sid = Long.MAX_VALUE,
                        time = timeStamp,
                        0
                    )
            }
        }
        updateBadge(payload.badge, payload.badgeWebChat)
    }


    /**
     * Nothing happens, not even a badge update, when the message is missing, cannot be converted
     * or has no sid. A message that is not a RemovedMessage stops here unless the
     * handleUnknownMessages dev flag is on.
     */
    private fun handleMessageRemovedPush(profile: Profile, pushSettings: PushTokenInfo, mr: MessageRemovedPush) {
        mr.message?.toMessage()?.let { message ->
            message.sid?.let { sid ->
                if (message !is RemovedMessage) {
                    Log.d(TAG, "Unknown message received: ${message.kind}")
                    if (!BuildType.devFeatures.push.handleUnknownMessages) return
                }
                // Repacks the removal push as a MessagePush so that it runs through the normal
                // message path with action "msg-rm". That path also performs the badge update.
                val mp = MessagePush(nick = mr.nick, my = mr.my, badge = mr.badge, badgeWebChat = mr.badgeWebChat, channelType = mr.channelType, message = mr.message)
                // A null isLastMessage counts as true. When it is false the message is not
                // processed further and the badge is not updated.
                if (mr.isLastMessage == null || mr.isLastMessage) {
                    handleMessagePush(profile, "msg-rm", pushSettings, mp)
                }
            }
        }
    }


    /**
     * An empty from field skips every storage and notification change, but the badge is still
     * updated. The storage work is posted to uiHandler.
     */
    private fun handleMarkReadPush(action: String, mark: MarkReadPush, pushSettings: PushTokenInfo) {
        val chatStorage = if (action == "webchat_markread") Injekt.getOrNull<ChatStorage>() else Injekt.getOrNull<ChatStorage>()
        chatStorage?.let { storage ->
            if (mark.from.isNotEmpty()) {
                uiHandler.post {
                    // The chat is read before the read marks are applied, so notificationsBroken
                    // reflects whether the chat existed when the posted block began.
                    val chat = storage.get(mark.account)
                    Log.d(TAG, "#handleMarkReadPush mark.till = ${mark.till}, chat[mark.account].lastMyRead = ${chat?.lastMyRead}, chat[mark.account].lastMessage = ${chat?.lastMessage?.sid}")
                    // A read mark from the user's own account moves the own read pointer and trims
                    // shown notifications up to till. A mark from any other account is stored as
                    // that member's remote read.
                    if (mark.from == pushSettings.tokenAccount) {
                        storage.updateMyRead(mark.account, mark.till)
                        notificationCenter.chatNotificationsList.setChatLastRead(mark.account, mark.till)
                    } else storage.updateRemoteRead(mark.account, mark.from, mark.till)
                    // the chat is unknown and has no unread messages left
                    val notificationsBroken = chat == null && (storage.getUnreadCount(mark.account) == 0)
                    // Notifications are cancelled only for the user's own read marks: either when
                    // the last message was read, or when the chat is unknown and no unread
                    // messages remain. A read by another member never cancels anything.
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


    /**
     * Only badge reaches the launcher shortcut, and badgeWebChat is logged but not applied. A null
     * badge leaves the current badge as it is.
     */
    private fun updateBadge(badge: Int?, badgeWebChat: Int?) {
        Log.i("PUSH", "#badge : badge=$badge, badgeWebChat=$badgeWebChat")
        if (badge != null) {
            notificationCenter.updateShortcutBadge(badge)
        }
    }


    private fun handleBadgePush(push: BadgePush) {
        updateBadge(push.badge, push.badgeWebChat)
    }


    private fun handleVoipPush(profile: Profile, push: VoipPush) {
        // Metrics are stored before the settings check, so pushes that are then ignored still have
        // timing entries for the metricsFor methods.
        prepareVoipPushMetrics(push)
        if (!settings.callNotifications(foreground).enabled) {
            BriefLog.w(TAG, "#voippush ignore [contextId:${push.payload.contextId}]: notifications.call.enabled == false")
            return
        }
        // Network and SIP status are read when the push is handled, before posting, and the same
        // values go into the call record.
        val netStatus = connectivityMonitor.isConnected()
        val sipStatus = sipConnectivityMonitor.status
        // The short connecting notification is shown only when the app is not in the foreground
        // and SIP is not ONLINE.
        if (!foreground.isForeground && sipStatus != SipConnectivityMonitor.OnlineStatus.ONLINE) {
            newCallNotification(push)
        }
        val receivedTime = Clock.utc()
        BriefLog.w(TAG, "#voippush #handleVoipPush contextId:${push.payload.contextId}, callId:${push.payload.callId}")
        uiHandler.post {
            var callIdToExecute: String? = null
            // Without a context id, the pending-call, call-record and HTTP-check steps are skipped
            // and callIdToExecute stays null. CallService can still start below.
            push.payload.contextId?.let { contextId ->
                activeCalls.addPendingCall(contextId, push.payload.callId ?: "")
                callsTechInfo.setPushTime(contextId, receivedTime)

                val phoneOrSip = push.payload.from.extractNormalizedPhoneOrSip()
                // Maps the monitor status onto the account state enum recorded with the call.
                val sipState = when (sipStatus) {
                    SipConnectivityMonitor.OnlineStatus.OFFLINE -> IAccount.State.UNREGISTERED
                    SipConnectivityMonitor.OnlineStatus.REGISTERING -> IAccount.State.REGISTERING
                    SipConnectivityMonitor.OnlineStatus.ONLINE -> IAccount.State.REGISTERED
                }
                // Both lookups run before SentryVoiceCall.newCall, so they reflect the state
                // before this push was processed.
                val callAlreadyHandled = activeCalls.isCallHandled(contextId)
                val existingSentryCall = SentryVoiceCall.existingCall(contextId)
                val sentryCall =
                    SentryVoiceCall.newCall(
                        contextId,
                        callId = push.payload.callId ?: "",
                        action = SentryVoiceCall.Actions.Push,
                        isOutgoing = false,
                        internal = phoneOrSip.isPhoneNumberInternalOrSip(),
                        callStartTime = push.payload.sipReceiveTime,
                        actionTime = receivedTime,
                        pushSent = push.pushSendTime,
                        dnd = profile.isDndMode,
                        hasConnection = netStatus,
                        sipState = sipState
                    )
                // Flags the push as late when it arrived more than 10_000 after sipReceiveTime in
                // Clock.utc units. For example, a difference of 12_000 is flagged and 9_000 is
                // not.
                if (receivedTime - push.payload.sipReceiveTime > 10_000) {
                    sentryCall.addTooLatePush()
                }
                // The new record is finished at once when the call was already handled and had no
                // earlier record, or when DND is on and there was no earlier record. A call that
                // already had a record is left open in both cases.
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
                // Only a call that has not been handled yet triggers the HTTP state check and
                // passes its call id to CallService.start.
                if (!callAlreadyHandled) {
                    callIdToExecute = push.payload.callId
                    CallService.firstHttpCheckCallState(context, push.payload.callId, contextId, push.payload.commId)
                }
            }
            // In DND mode CallService is never started, even for a call that was not handled
            // before.
            if (!profile.isDndMode) {
                BriefLog.i(TAG, "#voippush makes SIP startup")
                CallService.start(true, callIdToExecute)
            } else {
                BriefLog.w(TAG, "#voippush is ignored, OCCUPIED")
            }
        }
    }


    /**
     * The missed-call notification depends on the call notification setting. The badge is updated
     * regardless of that setting.
     */
    private fun handleMissedCallPush(push: MissedCallPush, sentTime: Long) {
        if (settings.callNotifications(foreground).enabled) {
            val id = push.context_id
            BriefLog.w(TAG, "#voippush #handleMissedCallPush contextId:${push.context_id}")
            missedCallNotification(id, push, sentTime)
        } else {
            Log.i(TAG, "#callmissed ignore [contextId:${push.context_id}]: notifications.call.enabled == false")
            BriefLog.w(TAG, "#callmissed ignore [contextId:${push.context_id}]: notifications.call.enabled == false")
        }
        updateBadge(push.badge, push.badgeWebChat)
    }


    private fun handleVksEventPush(profile: Profile, method: String, push: VksEventPush) {
        val vksInvite = settings.appSettings.notifications.vksInvite
        BriefLog.w(TAG, "#$method #handleVksEventPush")
        // vks_invite_answered bypasses the disabled vksInvite setting, so an invite answered
        // elsewhere can still be dismissed. Only vks_invite is blocked by DND.
        if (!vksInvite.enabled && method != "vks_invite_answered") {
            BriefLog.w(TAG, "#$method ignore: notifications.call.enabled == false")
            return
        }
        if (profile.isDndMode && method == "vks_invite") {
            BriefLog.w(TAG, "#$method ignore: dnd mode")
            return
        }
        uiHandler.post {
            with(push.payload) {
                // The call is keyed by accessKey and sessionId, and getOrNewCall reuses an
                // existing record for that key.
                val id = VksCallId(accessKey, sessionId)
                val callStartTime = ts
                val call = SentryVkVideoCall.getOrNewCall(id, callStartTime)
                // Payload types 1401, 1402 and 1403 lead to invite, missed and answered handling.
                // Any other type only reaches the final log line.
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
                        // The dismissal happens only when the answering device id differs from
                        // this profile's device id.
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
        // Only recordId from the payload is used.
        videoCalls.callRecords.resumeOnRecordLink(push.payload.recordId)
    }


    /**
     * Only logs the badge value. Unlike the other handlers, it does not call updateBadge.
     */
    private fun handleDndTimeoutPush(dnd: DndTimeoutPush) {
        Log.i(TAG, "#badge - count = ${dnd.badge} dnd")
    }


    /**
     * Any failure during handling is caught, logged and passed to defaultPushHandler. A push that
     * fails to decode as BasePush goes there too. Known actions received while not authorized are
     * ignored silently and do not reach the default handler.
     */
    @Suppress("TooGenericExceptionCaught", "LongMethod", "ComplexMethod", "CyclomaticComplexMethod")
    fun handleMessage(message: String, sentTime: Long) {
        try {
            // The whole payload is decoded as BasePush only to read action, to and pushEventId.
            // Each branch below decodes the same string again into its own class.
            val basePush: BasePush? = if (message.isNotEmpty()) {
                try {
                    json.decodeFromString<BasePush?>(message)
                } catch (e: Exception) {
                    Log.w(BasePush::class.java.name, e)
                    if (BuildType.devFeatures.logs.showValidationExceptions) {
                        // validation errors are only logged
                    }
                    null
                }
            } else {
                null
            }
            if (basePush == null) {
                defaultPushHandler(message)
                return
            }
            // A new PushTokenInfo is read for every push. Its tokenAccount drives the recipient
            // filter here and the own-message checks in the handlers.
            val pushToken = PushTokenInfo(context)

            @Suppress("ComplexCondition")
            if (!pushToken.tokenAccount.isNullOrEmpty() && basePush.to != pushToken.tokenAccount) {
                BriefLog.w(
                    TAG,
                    "Получен push для другого аккаунта: myAccount: ${pushToken.tokenAccount}, to: ${basePush.to}"
                )
                return
            }
            val isAuthorized = authStorage.isAuthorized
            // Delivery is reported only for authorized sessions and only for pushes that carry an
            // event id.
            if (isAuthorized && !basePush.pushEventId.isNullOrEmpty()) {
                StatisticsApi.oneShot(context, StatisticsApi.StatsPushDelivered(basePush.pushEventId), authStorage)
            }
            if (isAuthorized) {
                SentryHub.setEnvironment(myAccountAbonentId, myProductId, mySipAccount, serverApi.NAME)
            }
            // Set only by the msg, chatinvite, chatkick and systempush branches. webchat_msg and
            // msg-rm never schedule a history sync.
            var syncOnPushChatId: String? = null
            BriefLog.d(TAG, "#handleMessage ${basePush.action}, ${basePush.pushEventId}")
            // Gates the chat-related actions. Calls, badges, web chat, tickets and video events
            // only need authorization.
            val chatAccess = profile.permissions.chatAccess
            when (basePush.action) {
                "bpm_ticket_update" -> {
                    // Ticket updates additionally need the useBpm server toggle.
                    if (isAuthorized && config.serverToggles.useBpm) {
                        // When the branch-specific decode fails, the push is dropped after a
                        // warning, unlike a failed BasePush decode, which goes to
                        // defaultPushHandler.
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<SupportTicketUpdatePush?>(message)
                            } catch (e: Exception) {
                                Log.w(SupportTicketUpdatePush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleSupportTicketUpdatePush(profile, push)
                        }
                    }
                }
                "msg" -> {
                    if (isAuthorized && chatAccess) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<MessagePush?>(message)
                            } catch (e: Exception) {
                                Log.w(MessagePush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            // Captures the returned chat id for the history sync below.
                            syncOnPushChatId = handleMessagePush(profile, basePush.action, pushToken, push)
                        }
                    }
                }
                "msg-rm" -> {
                    if (isAuthorized && chatAccess) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<MessageRemovedPush?>(message)
                            } catch (e: Exception) {
                                Log.w(MessageRemovedPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleMessageRemovedPush(profile, pushToken, push)
                        }
                    }
                }
                "chatremoveall" -> {
                    if (isAuthorized && chatAccess) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<RemoveAllChatsPush?>(message)
                            } catch (e: Exception) {
                                Log.w(RemoveAllChatsPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleRemoveAllChatsPush(push)
                        }
                    }
                }
                "badgeupdate" -> {
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<BadgePush?>(message)
                            } catch (e: Exception) {
                                Log.w(BadgePush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleBadgePush(push)
                        }
                    }
                }
                "chatinvite", "chatkick" -> {
                    if (isAuthorized && chatAccess) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<ChatPush?>(message)
                            } catch (e: Exception) {
                                Log.w(ChatPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            syncOnPushChatId = handleChatPush(profile, basePush.action, push)
                        }
                    }
                }
                "pb_added", "pb_removed" -> {
                    if (isAuthorized && chatAccess) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<UserDevicePush?>(message)
                            } catch (e: Exception) {
                                Log.w(UserDevicePush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleDevicePush(basePush.action, push)
                        }
                    }
                }
                "callmissed" -> {
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<MissedCallPush?>(message)
                            } catch (e: Exception) {
                                Log.w(MissedCallPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleMissedCallPush(push, sentTime)
                        }
                    }
                }
                "voippush" -> {
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<VoipPush?>(message)
                            } catch (e: Exception) {
                                Log.w(VoipPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleVoipPush(profile, push)
                        }
                    }
                }
                "systempush" -> {
                    if (isAuthorized && chatAccess) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<ServiceMessagePush?>(message)
                            } catch (e: Exception) {
                                Log.w(ServiceMessagePush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            syncOnPushChatId = handleServiceMessagePush(profile, push)
                        }
                    }
                }
                "dndtimeout" -> {
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<DndTimeoutPush?>(message)
                            } catch (e: Exception) {
                                Log.w(DndTimeoutPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleDndTimeoutPush(push)
                        }
                    }
                }
                "markread" -> {
                    if (isAuthorized && chatAccess) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<MarkReadPush?>(message)
                            } catch (e: Exception) {
                                Log.w(MarkReadPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleMarkReadPush(basePush.action, push, pushToken)
                        }
                    }
                }
                "webchat_markread" -> {
                    // Web-chat read marks are not gated by chatAccess, unlike markread.
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<MarkReadPush?>(message)
                            } catch (e: Exception) {
                                Log.w(MarkReadPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleMarkReadPush(basePush.action, push, pushToken)
                        }
                    }
                }
                "webchat_msg" -> {
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<MessagePush?>(message)
                            } catch (e: Exception) {
                                Log.w(MessagePush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            // The returned chat id is discarded here, so web-chat messages never
                            // trigger a history sync.
                            handleMessagePush(profile, basePush.action, pushToken, push)
                        }
                    }
                }
                "vks_record_link_ready" -> {
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<VksRecordLinkPush?>(message)
                            } catch (e: Exception) {
                                Log.w(VksRecordLinkPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleVksRecordLinkPush(push)
                        }
                    }
                }
                "vks_invite", "vks_missed", "vks_invite_answered" -> {
                    if (isAuthorized) {
                        val push = if (message.isNotEmpty()) {
                            try {
                                json.decodeFromString<VksEventPush?>(message)
                            } catch (e: Exception) {
                                Log.w(VksEventPush::class.java.name, e)
                                if (BuildType.devFeatures.logs.showValidationExceptions) {
                                    // validation errors are only logged
                                }
                                null
                            }
                        } else {
                            null
                        }
                        if (push != null) {
                            handleVksEventPush(profile, basePush.action, push)
                        }
                    }
                }
                else -> defaultPushHandler(message)
            }
            // A sync is scheduled only for authorized sessions, when a handler returned a chat id
            // and the syncOnPush setting is on. An online session skips it.
            if (isAuthorized && syncOnPushChatId != null && settings.appSettings.chats.syncOnPush) {
                if (session.isOnline) {
                    Log.i(TAG, "#syncOnPush: session is online")
                } else {
                    uiHandler.post {

                        // One-shot work for the chat, delayed by 1000 ms, run only with a
                        // connected network and given the chat id as input data.
                        val workRequest = OneTimeWorkRequestBuilder<HistorySyncWorker>()
                            .setInitialDelay(1000L, TimeUnit.MILLISECONDS)
                            .setConstraints(
                                Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED)
                                    .build()
                            )
                            .addTag("HistorySyncWorker")
                            .setInputData(
                                Data.Builder()
                                    .putString("chatId", syncOnPushChatId)
                                    .build()
                            )
                            .build()
                        // The unique name is per chat, for example "HistorySyncWorker.chat1". With
                        // KEEP, a second push for the same chat while work is still pending adds
                        // no new work.
                        WorkManager.getInstance(context).enqueueUniqueWork(
                            "HistorySyncWorker.$syncOnPushChatId",
                            ExistingWorkPolicy.KEEP,
                            workRequest
                        )
                    }
                }
            }
        } catch (e: Throwable) {
            // This also catches failures after part of a push was handled, so defaultPushHandler
            // can run for a push that already changed storage or posted a notification.
            Log.e(TAG, "#onMessageReceived: ${e.message}", e)
            defaultPushHandler(message)
        }
    }


    private fun defaultPushHandler(message: String) {
        // With the dev flag on, the raw payload is shown as a system notification, provided the
        // N11 channel is enabled. Otherwise it is only logged.
        if (BuildType.devFeatures.push.handleUnknownMessages) {
            if (notificationCenter.settingForNotificationType(NotificationType.N11_SYSTEM).enabled) {
                notificationCenter.showEventNotification(
                    NotificationType.N11_SYSTEM, "PUSH unknown message", message,  Clock.utc(),
                    notificationCenter.buildOpenChatListIntent()
                )
            }
        } else {
            Log.iP(TAG, "#PUSH unknown message: $message")
        }
    }


    // Shows a short-lived "connecting" notification for an incoming VoIP push.
    private fun newCallNotification(push: VoipPush) {
        // The display name comes from the SIP from header of the push.
        val displayName = push.payload.from.sipUriDisplayName
        // Extracts the number by cutting after '<', then before '>', then after the first ':'. For
        // example, "Name <sip:1001@host>" gives "1001@host". A value without '<' is kept whole at
        // that step, so "sip:1001" gives "1001".
        val number = push.payload.from.substringAfter('<').substringBefore('>').substringAfter(':')

        // The contact is built and its avatar prepared on the calling thread. Inside the posted
        // block, contacts that are not of type ROOM are built again before the notification is
        // created.
        var contact = notificationCenter.callNotificationsList.contactFromCallNumber(
                number, push.payload.contextId?.toLongOrNull(), false, displayName
            )
        notificationCenter.callNotificationsList.notificationAvatar(contact)
        uiHandler.post {
            if (contact.type != AggregatedContact.AggregatedType.ROOM) {
                contact = notificationCenter.callNotificationsList.contactFromCallNumber(
                    number, push.payload.contextId?.toLongOrNull(), false, displayName
                )
            }
            Log.p(TAG, "#newCallNotification $number > ${contact.name}")
            val actionIntent = notificationCenter.buildShowRecentCallsIntent(context)
            // The builder lambda sets the status text, the tap intent to recent calls and a
            // big-text style. It does not make the notification ongoing or auto-cancel.
            val notification: CallNotifications.CallNotification = notificationCenter.callNotificationsList.newCallNotification(
                App.instance, number, contact,
                NotificationType.N05_SIP_CONNECTING, false
            ) { builder, title, contact ->
                val text = CallServiceNotifications.getNotificationText(context, contact,
                    R.string.call_status_init)
                val n = builder.setContentIntent(actionIntent)
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setContentText(text)
                val style = NotificationCompat.BigTextStyle()
                style.setBigContentTitle(title)
                style.bigText(text)
                n.setStyle(style)
            }
            Log.d(TAG, "#newCallNotification : show 'initialization' N05_SIP_CONNECTING")
            notificationCenter.callNotificationsList.showCallNotification("N05_SIP_CONNECTING", notification)
            // The connecting notification is cancelled by a block posted with a delay of 1000,
            // whatever happens to the call meanwhile.
            uiHandler.postDelayed({
                Log.d(TAG, "#newCallNotification : close 'initialization' N05_SIP_CONNECTING")
                notificationCenter.callNotificationsList.cancelCallNotification(
                    App.instance, "N05_SIP_CONNECTING")
            }, 1000)
        }
    }


    private fun missedCallNotification(notificationId: String, push: MissedCallPush, sentTime: Long) {
        // Keeps the text after the first ':'. For example, "sip:1001" gives "1001", and a number
        // without ':' is kept whole.
        val number = push.number.substringAfter(':')
        // The first lookup passes true as the third argument; the rebuild inside the posted block
        // passes false. ROOM contacts keep the first result.
        var contact = notificationCenter.callNotificationsList.contactFromCallNumber(
            number, push.context_id.toLongOrNull(), true, null)
        notificationCenter.callNotificationsList.notificationAvatar(contact)
        uiHandler.post {
            if (contact.type != AggregatedContact.AggregatedType.ROOM) {
                contact = notificationCenter.callNotificationsList.contactFromCallNumber(
                    number, push.context_id.toLongOrNull(), false, null)
            }
            Log.p(TAG, "#missedCallNotification $number > ${contact.name}")
            val actionIntent = notificationCenter.buildShowRecentCallsIntent(context)
            // The call-back action uses a fresh request code from nextRequestId, so it does not
            // replace the pending intent of another notification.
            val callBackIntent = PendingIntent.getActivity(context, CallServiceNotifications.nextRequestId(),
                TrampolineActivity.intentMakeCall(context, number, notificationId),
                PendingIntent.FLAG_UPDATE_CURRENT or NotificationBroadcastReceiver.immutableFlag)
            // Without a start_time from the push, the sentTime passed to handleMessage is used as
            // both the shown time and the when value.
            val time = push.start_time ?: sentTime
            val text = context.getString(R.string.call_service_missed_at, Clock.formatMissedCallPushTime(time))
            val notification: CallNotifications.CallNotification = notificationCenter.callNotificationsList.newCallNotification(
                App.instance, number, contact, NotificationType.N03_MISSED_CALL, false) { builder, title, contact ->
                val deleteIntent = PendingIntent.getBroadcast(context, generateUniqueInt(),
                    CallNotifications.getCancelIntent(context, notificationId),
                    PendingIntent.FLAG_CANCEL_CURRENT or NotificationBroadcastReceiver.immutableFlag)
                val n = builder.setContentIntent(actionIntent)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setShowWhen(true)
                    .setWhen(time)
                    .setDeleteIntent(deleteIntent)
                    .addAction(R.drawable.notification_center_icon_answer, context.getString(R.string.call_service_action_call_back), callBackIntent)
                    .setContentText(text)
                val style = NotificationCompat.InboxStyle()
                style.setBigContentTitle(title)
                style.addLine(text)
                n.setStyle(style)
            }
            // Shown under the context id, so a second missed-call push with the same context id
            // uses the same id.
            notificationCenter.callNotificationsList.showMissedCallNotification(notificationId, notification)
        }
    }


    /**
     * Unlike most push classes, badge is non-nullable here, so a badgeupdate payload without it
     * fails to decode and is dropped.
     */
    @Serializable
    class BadgePush(
        val badge: Int, val badgeWebChat: Int?
    ) {
        companion object {
            /**
             * Equals the literal matched in handleMessage, which compares against strings rather
             * than these constants.
             */
            const val ACTION = "badgeupdate"
        }
    }


    /**
     * Delegates to PushServiceConfiguration and keeps no state of its own.
     */
    fun checkPushToken(context: Context) {
        PushServiceConfiguration.checkPushToken(context)
    }


    private fun prepareVoipPushMetrics(push: VoipPush) {
        // A missing call id becomes the empty-string key, so every call without an id shares one
        // entry, and each new push overwrites it.
        val callId = push.payload.callId.orEmpty()
        synchronized(voipPushMetrics) {
            voipPushMetrics[callId] = VoipPushMetrics(callId, push.payload.sipReceiveTime,
                push.pushSendTime, Clock.utc())
        }
    }


    /**
     * Uses integer division by 100, which truncates. For example, a pushReceiveTime of 5_050 and a
     * sipReceiveTime of 2_500 give 2_550 / 100 = 25. A call id that was never stored or was
     * evicted gives an empty map.
     */
    fun metricsForIncomingCall(callId: String): Map<String, Any?> {
        val m = synchronized(voipPushMetrics) { voipPushMetrics[callId] } ?: return mapOf()
        return mapOf("diffSIPReceiveTime" to (m.pushReceiveTime - m.sipReceiveTime) / 100,
            "diffPushSendTime" to (m.pushReceiveTime - m.pushSendTime) / 100)
    }


    /**
     * Adds the gap from pushReceiveTime to incomingCallAppeared, scaled the same way. For example,
     * a gap of 1_290 gives 12.
     */
    fun metricsForHideIncomingCall(callId: String,
                                   incomingCallAppeared: Long): Map<String, Any> {
        val m = synchronized(voipPushMetrics) { voipPushMetrics[callId] } ?: return mapOf()
        return mapOf("diffSIPReceiveTime" to (m.pushReceiveTime - m.sipReceiveTime) / 100,
            "diffPushSendTime" to (m.pushReceiveTime - m.pushSendTime) / 100,
            "diffShowIncomingCallScreen" to (incomingCallAppeared - m.pushReceiveTime) / 100)
    }



    /**
     * Every payload is decoded into this class first. to is compared with the token account,
     * pushEventId feeds the delivery statistics, and action selects the branch.
     */
    @Serializable
    class BasePush(val action: String, val to: String, val pushEventId: String?)


    /**
     * Drives handleChatPush. account is the chat id, topic and nick fill the text, sid and stime
     * identify the event, and channelType can override the stored chat type.
     */
    @Serializable
    class ChatPush(
        val account: String,
        val topic: String,
        val avatarId: String?,
        val nick: String,
        val from: String,
        val channelType: String?,
        val sid: Long,
        val stime: Long?,
        val badge: Int?,
        val badgeWebChat: Int?
    ) {
        companion object {
            const val ACTION_INVITE = "chatinvite"
            const val ACTION_KICK = "chatkick"
        }
    }


    /**
     * badge is required, so a dndtimeout payload without it fails to decode.
     */
    @Serializable
    class DndTimeoutPush(val badge: Int) {
        companion object {
            const val ACTION = "dndtimeout"
        }
    }


    /**
     * till is the sid up to which the chat counts as read, and from is the account that read it.
     * An empty from makes handleMarkReadPush change nothing but the badge.
     */
    @Serializable
    class MarkReadPush(
        val badge:Int?,
        val badgeWebChat:Int?,
        val till: Long,
        val account: String,
        val from: String,
        val isLastMessage: Boolean?
    ) {
        companion object{
            const val ACTION = "markread"
        }
    }


    /**
     * Shared by msg and webchat_msg. It is also built in code from a MessageRemovedPush, which is
     * why handleMessagePush only reads these fields.
     */
    @Serializable
    class MessagePush(
        val nick:String,
        val my: Boolean?,
        val badge:Int?,
        val badgeWebChat:Int?,
        val channelType:String?,
        val message:JsonMessage?
    ) {
        companion object{
            const val ACTION = "msg"
        }
    }

    /**
     * Carries the same fields as MessagePush plus isLastMessage, which decides whether the removal
     * is processed at all.
     */
    @kotlinx.serialization.Serializable
    class MessageRemovedPush (
        val nick: String,
        val my: Boolean?,
        val badge: Int?,
        val badgeWebChat: Int?,
        val channelType: String?,
        val isLastMessage: Boolean?,
        val message: JsonMessage?
    ) {
        companion object {
            const val ACTION = "msg-rm"
        }
    }


    /**
     * The snake_case property names match the JSON keys directly, without SerialName annotations.
     * start_time may be absent, in which case the push send time is shown.
     */
    @kotlinx.serialization.Serializable
    class MissedCallPush (
        val from: String,
        val context_id: String,
        val number: String,
        val start_time: Long?,
        val badge: Int?,
        val badgeWebChat: Int?
    ) {
        companion object {
            const val ACTION = "callmissed"
        }
    }


    /**
     * number fills the notification title, and ticketId becomes the chat id through
     * accountFromTicketId.
     */
    @Serializable
    class SupportTicketUpdatePush(
            val ticketId: String,
            val number: String,
            val badge: Int?,
            val badgeWebChat: Int?
    ) {
        companion object {
            const val ACTION = "bpm_ticket_update"
        }
    }


    /**
     * Every field may be absent. A missing message makes handleServiceMessagePush return null
     * without a badge update.
     */
    @Serializable
    class ServiceMessagePush(
            val nick: String?,
            val badge: Int?,
            val badgeWebChat: Int?,
            val message: JsonMessage?
    ) {
        companion object {
            const val ACTION = "systempush"
        }
    }


    /**
     * Notify about deleting all chats
     */
    @Serializable
    class RemoveAllChatsPush(val badge: Int?, val badgeWebChat: Int?) {
        companion object {
            const val ACTION = "chatremoveall"
        }
    }

    /**
     * dev_name becomes the notification title and sid its event id.
     */
    @Serializable
    class UserDevicePush(
        val dev_name: String,
        val sid: Long
    ) {
        companion object {
            const val ACTION_ADD = "pb_added"
            const val ACTION_REMOVE = "pb_removed"
        }
    }


    /**
     * Only payload is read when handling. The three constants equal the actions routed to
     * handleVksEventPush.
     */
    @Serializable
    class VksEventPush(
        val pushSendTime: Long,
        val payload: Events.VksEvent
    ) {
        companion object {
            const val Answered = "vks_invite_answered"
            const val Invite = "vks_invite"
            const val Missed = "vks_missed"
        }
    }


    /**
     * The payload is decoded into the nested class, but only recordId is passed on to the call
     * records.
     */
    @Serializable
    class VksRecordLinkPush(
        val pushSendTime: Long,
        val payload: Payload
    ) {
        companion object {
            const val ACTION = "vks_record_link_ready"
        }

        @Serializable
        class Payload(
            val sessionId: String,
            val recordId: String,
            val sid: Long
        )
    }


    /**
     * Has no fields and only names the action. Its payload is decoded as MarkReadPush.
     */
    @Serializable
    class WebChatMarkReadPush {
        companion object { const val ACTION = "webchat_markread" }
    }


    /**
     * Has no fields and only names the action. Its payload is decoded as MessagePush.
     */
    @Serializable
    class WebChatMessagePush {
        companion object { const val ACTION = "webchat_msg" }
    }


    /**
     * pushSendTime is stored in the timing metrics and in the call record.
     */
    @Serializable
    internal class VoipPush(

        val pushSendTime: Long,
        val payload: Payload

    ) {
        companion object { const val ACTION = "voippush" }

        /**
         * SerialName maps the server JSON keys onto these properties. For example, call_id fills
         * callId and x_comm_context fills contextId, which keys the pending call and the call
         * record.
         */
        @Serializable
        class Payload(

            val from: String,
            val to: String,
            @SerialName("call_id") val callId: String?,
            @SerialName("SIPreceiveTime") val sipReceiveTime: Long,
            @SerialName("x_comm_id") val commId: String?,
            @SerialName("x_comm_context") val contextId: String?

        )
    }
}
