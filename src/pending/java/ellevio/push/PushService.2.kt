package ellevio.push

import com.pelmebex.talker.R
import ellevio.config.BuildType
import ellevio.messenger.ChatEventMessage
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.FullName
import ellevio.messenger.ImageMessage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.Profile
import ellevio.messenger.UnknownMessage
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.messenger.VcardType
import ellevio.messenger.VoiceMessage
import ellevio.notifications.notificationCenter
import ellevio.singletons.BriefLog
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.assertInDebugWithDefault
import ellevio.utils.groupOrRosterDisplayName
import ellevio.utils.senderAccount
import ellevio.utils.takeIfNotEmpty
import ellevio.utils.truncateWithEllipsis
import ellevio.utils.uiHandler
import ellevio.utils.webchatDisplayName
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.api.getOrNull

class PushService {

    companion object {
        private val TAG = PushService::class.java.simpleName
    }

    // Shows a notification for an incoming message push unless the chat is muted, already read,
    // written by the user or open right now; returns the chat id of the message.
    private fun handleMessagePush(profile: Profile, action: String, pushSettings: PushTokenInfo, message: MessagePush): String? {
        if(message.message == null) return null
        val msg: Message = message.message.toMessage() ?: return null

        // No sid or an outgoing message ends here without a notification or a badge update. This
        // check also lets the read check below use msg.sid!!.
        if(msg.sid == null || msg.flags.outgoing) return msg.chatId

        // Unknown kinds only refresh the badge, unless the dev feature flag lets them go on to the
        // normal notification path.
        if(msg is UnknownMessage) {
            Log.d(TAG, "Unknown message received: ${msg.kind}")
            if(!BuildType.devFeatures.push.handleUnknownMessages) {
                updateBadge(message.badge, message.badgeWebChat)
                return msg.chatId
            }
        }

        val tokenAccount = pushSettings.tokenAccount
        val isWebChatMsg = action == "webchat_msg"
        val chatStorage: ChatStorage? = if(isWebChatMsg) Injekt.getOrNull<ChatStorage>() else Injekt.getOrNull<ChatStorage>()
        val chat = chatStorage?.get(msg.chatId)

        Log.d(TAG, "message.chat.lastMyRead = ${chat?.lastMyRead}")

        val chatType = getChatType(msg.chatId, chat, message.channelType, isWebChatMsg, profile)
        val msgSender = msg.senderAccount(chatType)

        BriefLog.d(TAG, "#handleMessagePush sid:${msg.sid}, chatId:${chat?.chatId}")

        // The first matching condition suppresses the notification. Every suppressed case still
        // falls through to the badge update at the end.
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
        } else if(chatStorage != null && chatStorage.activeChat == msg.chatId) {
            BriefLog.d(TAG, "Беседа ${msg.chatId} открыта в данный момент, не показываем push уведомление")
        } else {
            // Of chat events, only a pinned message produces a notification. Any other event
            // updates the badge and returns early.
            if (msg.kind == MsgKind.CHAT_EVENT) {
                val chatEventType = (msg as? ChatEventMessage)?.data?.type
                if (chatEventType != ChatEventMessage.EventType.MESSAGE_PINNED.value) {
                    BriefLog.d(TAG, "Не показываем уведомления на сообщения-чатособытия")
                    updateBadge(message.badge, message.badgeWebChat)
                    return msg.chatId
                }
            }

            // Only a private chat looks up a vcard by chatId.
            val senderVcard = when(chatType) {
                ChatType.PRIVATE_CHAT -> vcardStorage.vcardOrNull(msg.chatId)
                else -> null
            }

            // An explicit my flag wins. When it is absent, an active web chat counts as mine.
            val myChatFromEvent = message.my == true
                    || (message.my == null && chat != null && chat.type == ChatType.WEB_CHAT && chat.presence == ChatPresence.ACTIVE)
            val notificationType = getNotificationType(chatType, myWebChat = myChatFromEvent)
            val notificationSetting = notificationCenter.settingForNotificationType(notificationType)
            // With content hidden, the title is the app name rather than the sender.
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
                    // This returns from handleMessagePush itself, so support tickets get neither a
                    // notification nor a badge update.
                    ChatType.SUPPORT_TICKET -> return assertInDebugWithDefault(null, false)
                    ChatType.EXTERNAL_CHAT -> FullName(message.nick)
                }
            }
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
            // A sender vcard is built only when content is shown and the sender id is non-empty.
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
                        // This relies on VOICE messages being VoiceMessage instances; any other
                        // type makes the cast throw.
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

            // A preview is attached only for images whose content may be shown.
            val messagePreviewUrl = when {
                notificationSetting.showContent && msg.kind == MsgKind.IMAGE -> getPreviewUrl(msg)
                else -> null
            }

            // The notification is added later on the UI handler, after this function has already
            // returned. It is skipped when the setting is disabled or the text is empty.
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

        updateBadge(message.badge, message.badgeWebChat)
        return msg.chatId
    }

    /**
     * preview_url is preferred over url, and an empty URI gives null.
     */
    private fun getPreviewUrl(message: Message): String? = (message as? ImageMessage)
            ?.let { (it.data.preview_url ?: it.data.url).toUri().takeIfNotEmpty() }

}
