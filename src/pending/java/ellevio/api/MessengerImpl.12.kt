package ellevio.api

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import ellevio.classes.Foreground
import ellevio.config.BuildType
import ellevio.http.HttpQueue
import ellevio.messenger.Avatars
import ellevio.messenger.Calling
import ellevio.messenger.Chat
import ellevio.messenger.ChatFolders
import ellevio.messenger.ChatMember
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.FullName
import ellevio.messenger.HistoryStore
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.RosterStorage
import ellevio.messenger.ServerMiscInfo
import ellevio.messenger.ServerSettings
import ellevio.messenger.Session
import ellevio.messenger.StatusStorage
import ellevio.messenger.UserProfile
import ellevio.messenger.VcardStorage
import ellevio.messenger.WebChatting
import ellevio.messenger.WebchatStorage
import ellevio.notifications.NotificationType
import ellevio.notifications.notificationCenter
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.generateUniqueInt

class MessengerImpl: Session,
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

    private val statusStorage: StatusStorage = di { the() }
    private val vcardStorage: VcardStorage = di { the() }
    private val avatars: Avatars = di { the() }
    private val rosterStorage: RosterStorage = di { the() }
    private val chatStorage: ChatStorage = di { the() }
    private val webchatStorage: WebchatStorage = di { the() }
    private val actionsQueue: HttpQueue = di { the() }

    /**
     * Writes member statuses and vcards before the chat itself, then picks the web chat or regular
     * store by isWebChat. Members without a vcard are left out by mapNotNull, and for a repeated
     * account toMap keeps the last pair.
     */
    private fun handleChatAddOrUpdate(isWebChat: Boolean, chatJson: JsonChat, from: String?, sid: Long?, localId: String?) {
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
            // This runs before addOrSet, so the vcard store already holds the members when the
            // chat is saved and the notification name is read.
            vcardStorage.addAll(vcardPairs)
        }
        val chat = chatJson.toChat()
        chatStorage.addOrSet(chat, localId)
        // показать уведы о нововведении в чат
        if (sid != null && !isWebChat && from != null && from != myAccount && from != "mango@telecom.service" && from != "mango@telecom.favorite.service") {
            when (chat.type) {
                ChatType.GROUP_CHAT -> {
                    val name = vcardStorage.vcard(from).displayName.toString()
                    // The chat is read back after addOrSet. If the store holds no entry under this
                    // account, a placeholder with topic "?" is used, so the notification still
                    // shows.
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
        Log.p(TAG, "#event #chatInvited: $event")
        if (event.chat == null) {
            Log.wtf("assert", "ChatInvited event contains no `chat` object\n$currentStackTrace")
            breakInDebug()
            return
        }
        // The server has reported the chat created from this localId, so queued ChatCreate actions
        // with the same localId are dropped from the queue.
        if (event.localId != null) {
            actionsQueue.removeObsoleteActionsByEndpoint {
                it is ActionsApi.ChatCreate && it.parameters?.localId == event.localId
            }
        }
        // event.chat was checked for null above.
        handleChatAddOrUpdate(false, event.chat!!, event.from, event.sid, event.localId)
    }

    private fun handleOfflineEventChatInvited(event: OfflineEvents.ChatInvited) {
        Log.p(TAG, "#offline #event #chatInvited: $event")
        handleChatAddOrUpdate(false, event.chat, event.from, event.sid, null)
    }

    private fun handleOfflineEventChatRemoved(event: OfflineEvents.ChatRemoved) {
        Log.p(TAG, "#offline event #remove: $event")
        if (event.account.isEmpty()) return
        // удаляем из локального стора
        chatStorage.remove(event.account, 0)
    }

    private fun handleOfflineEventAllChatsRemoved(event: OfflineEvents.AllChatsRemoved, isWebChat: Boolean) {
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
            presence = (if (event.my) ChatPresence.ACTIVE else ChatPresence.INACTIVE).value,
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
        // Muted chats get no invite notification, whatever the per-type setting.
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
        // With showContent off, the title is the app name, the text is empty and no avatar is
        // shown.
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
        Log.p(TAG, "#event #chatKicked: $event")
        // получаем существующий чат
        val chat = chatStorage[event.account] ?: return
        val memberMap = LinkedHashMap<String, ChatMember>()
        chat.members?.forEach { m -> memberMap[m.account] = m }
        // If my account is in the list, the chat is marked KICKED and the method returns. The
        // member list is then not saved, even for accounts removed earlier in the loop.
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
            // My own offline event changes the chat presence, not a member presence.
            chatStorage.updatePresence(event.account, ChatPresence.INACTIVE)
            return
        }
        Log.d(TAG, "member ${event.from} makes chat ${event.account} online")
        chatStorage.updateMemberPresence(event.account, event.from, true)
    }

    private fun handleEventChatOnline(event: Events.ChatOnline) {
        Log.p(TAG, "#event #chatOnline: $event")
        val myEvent = (event.from == myAccount)
        // событие от меня самого?
        if (myEvent) {
            // локальные данные об существующем чате
            val chat = chatStorage[event.account] ?: return
            // определить, с какого sid нужно подгружать историю
            val localLastSid = chat.lastMessage?.sid
            // Requests one latest local message. Server history starts from the smaller of its sid
            // and chat.lastMessage's sid, and from 0 if neither is known. For example, local 120
            // and last 100 give 100, and null and 100 give 100.
            localHistory.getLatest(chat.chatId, null, 1) { _, _, messages ->
                val localInfo = (if (messages.size == 1) messages.firstOrNull() else null)
                val sid = localInfo?.sid ?: (localLastSid ?: 0L)
                // берём наименьший из локального и последнего известного sid
                val actualSid =
                    if (localLastSid != null && sid > localLastSid) localLastSid else sid
                serverHistory.requestChatHistory(HistoryStore.CHAT, chat.chatId, actualSid, generateUniqueInt())
            }
            // When the event carries members, the member list is replaced by the event's list, not
            // merged as in ChatJoined. Without members, the stored list is kept and only presence,
            // topic and avatar change.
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

}
