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
         * Entries keep insertion order, so once an 11th put arrives the first-inserted call is
         * dropped and the map never holds more than 10.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, VoipPushMetrics>?): Boolean =
            size > 10
    }

    val context: Context get() = com.pelmebex.talker.App.instance

    val resources: Resources get() = App.instance.resources

    /**
     * Each of these is looked up in Injekt on every access rather than held by this object.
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
     * Returns null for null or empty input and for any decode failure; the failure is logged under
     * the target type name and not rethrown.
     */
    private inline fun <reified T> toPushEvent(data: String?): T? {
        if (data.isNullOrEmpty()) {
            return null
        }
        return try {
            json.decodeFromString<T?>(data)
        } catch (e: Exception) {
            Log.w("${T::class.java.name}", e)
            if (BuildType.devFeatures.logs.showValidationExceptions) {
            }
            null
        }
    }

    /**
     * Only pb_added and pb_removed notify, and only while the N11_SYSTEM setting is enabled.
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
                notificationType = NotificationType.N11_SYSTEM,
                title = pb.dev_name,
                message = event,
                sid = pb.sid,
                notificationIntent = devicesIntent,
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
        // Either may be unavailable; without storage the chat is handled as unknown and the unread
        // count is 0.
        val chatStorage: ChatStorage? = Injekt.getOrNull()
        val chatting: Chatting? = Injekt.getOrNull()
        val chatData = chatStorage?.get(chat.account)
        val mutes = chatData?.mutes
        // A muted chat or DND mode suppresses only the notification; the badge is still updated
        // below.
        if ((chatData == null || mutes == null || !mutes.muteMessages) && !profile.isDndMode) {
            // With isWebChatEvent false, WEB_CHAT can only come from the stored chat.
            val chatType = getChatType(chat.account, chatData, chat.channelType, false, profile)
            val notificationType = getNotificationType(chatType, false)
            val setting = notificationCenter.settingForNotificationType(notificationType)
            if (setting.enabled) {
                val event =
                    when {
                        chatType == ChatType.OPEN_CHANNEL || chatType == ChatType.CLOSED_CHANNEL -> {
                            // Actions other than chatinvite and chatkick return here, skipping the
                            // badge update at the end of this method.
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
                // Without showContent the message is empty, the title is the app name and no
                // avatar is shown.
                val message = if (setting.showContent) resources.getString(event, chat.nick, chat.topic) else ""
                // Runs later on the UI thread, using the chatData, setting and chatType taken when
                // the push arrived.
                uiHandler.post {
                    // A stub is made only for an invite to a chat not yet in storage, and it is
                    // created before the event is added in the same posted block.
                    if (chatData == null && action == "chatinvite" && chatting != null) {
                        // чата ещё нет — создаём заглушку
                        chatting.createChatStub(chat.account, chat.topic, chatType, ChannelType.byOrdinal(chat.channelType))
                    }
                    val title = if (setting.showContent) chat.topic else resources.getString(R.string.app_name)
                    notificationCenter.chatNotificationsList.addChatEvent(
                        notificationType = notificationType,
                        chatId = chat.account,
                        chatType = chatType,
                        title = FullName(title),
                        avatarUri = if (setting.showContent) chat.avatarId.toAvatarUri() else null,
                        message = message,
                        sid = chat.sid,
                        stime = chat.stime ?: Clock.utc(),
                        unread = chatStorage?.getUnreadCount(chat.account) ?: 0,
                    )
                }
            }
        }
        updateBadge(chat.badge, chat.badgeWebChat)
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
                        chatId.contains(profile.externalAccountDomain) -> ChatType.EXTERNAL_CHAT
                        else -> ChatType.PRIVATE_CHAT
                    }
                }
        }
    }

    private fun getNotificationType(
        chatType: ChatType,
        myWebChat: Boolean?,
    ): NotificationType {
        // A null myWebChat counts as false and gives N09_WEBCHAT; any type not listed falls back
        // to N06_PRIVATE.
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

}
