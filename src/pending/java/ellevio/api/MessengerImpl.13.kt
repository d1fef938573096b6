package ellevio.api

import kotlinx.serialization.encodeToString
import ellevio.classes.Foreground
import ellevio.messenger.Avatars
import ellevio.messenger.Calling
import ellevio.messenger.ChannelType
import ellevio.messenger.ChatFolders
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.ChatStorage
import ellevio.messenger.ChatType
import ellevio.messenger.Chatting
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.DeletedMessage
import ellevio.messenger.FileTransferService
import ellevio.messenger.HistoryStore
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.MuteOptions
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.RemovedMessage
import ellevio.messenger.ServerMiscInfo
import ellevio.messenger.ServerSettings
import ellevio.messenger.Session
import ellevio.messenger.UserProfile
import ellevio.messenger.WebChatting
import ellevio.messenger.WebchatStorage
import ellevio.sentry.SentryHub
import ellevio.sentry.ServiceName
import ellevio.serialization.json
import ellevio.serialization.serializer
import ellevio.singletons.BriefLog
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.md5

// This file shows part of the MessengerImpl class: its handlers for chat, message and
// deletion events, which route each event to the matching storage, history and file transfer code.
// Members used here but declared in other parts of the class:
//   private fun ensureChatExists(chatId: String)
//   private fun checkLink(message: Message, isWebChat: Boolean)
//   private fun getSessionHistory(): SessionHistory
class MessengerImpl : Session, UserProfile, ConnectivityMonitor.Listener, Foreground.Listener,
    Chatting, ChatFolders, Calling, ServerSettings, ServerMiscInfo, WebChatting, OnlineHistoryController
{
    companion object {
        private val TAG = MessengerImpl::class.java.name
    }

    private val avatars: Avatars
    private val chatStorage: ChatStorage
    private val webchatStorage: WebchatStorage
    private val fileTransferService: FileTransferService
    private val forwardRetryList: MutableMap<String, Long>
    private val callbacks: EndpointCallbacksImpl
    private val historyStorages: HistoryStorages

    private fun handleEventChatRemoved(event: Events.ChatRemoved) {
        // This event always targets a regular chat, with reason 0.
        handleEventChatRemoved(event.account, false, 0)
    }

    private fun handleEventChatRemoved(chatId: String, isWebchat: Boolean, reason: Int) {
        Log.d(TAG, "#event #chatRemoved[isWebchat=$isWebchat]: $chatId @ $reason")

        (if (!isWebchat) chatStorage else webchatStorage).remove(chatId, reason)
        historyStorages.removeAll(chatId)
        fileTransferService.removeAll(chatId)
    }

    private fun handleEventChatsRemovedAll(event: Events.ChatsRemovedAll, isWebchat: Boolean) {
        Log.p(TAG, "#event #chatsRemovedAll[isWebchat=$isWebchat]: $event")

        val storage = (if (!isWebchat) chatStorage else webchatStorage)
        // Chat ids are collected before setItems clears the storage, because afterwards they can
        // no longer be listed.
        val chats = storage.items(ChatStorage.ItemFilter.ALL).values.map { it.chatId }
        storage.setItems(emptyArray())
        for (chatId in chats) {
            historyStorages.removeAll(chatId)
            fileTransferService.removeAll(chatId)
        }
        callbacks.onChatsHistoryRemoved(true)
    }


    private fun handleEventChatUpdated(event: Events.ChatUpdated) {
        Log.p(TAG, "#event #chatUpdated: $event")
        val current = chatStorage.get(event.chatId)
        val oldAvatarUri = current?.avatarUri ?: ""
        val avatarUri = event.updated.avatarId?.let { toAvatarUri(it) }
        val type = ChannelType.byOrdinal(event.updated.channelType)
        chatStorage.update(event.chatId, event.updated.topic, event.updated.description, avatarUri,event.updated.pinned, type, event.updated.isPublic, event.updated.showPreviousHistory, event.updated.vksLink)
        // Cached avatars are invalidated only if the chat had an avatar before. If the event
        // carries no avatar id, the old uri is passed as both the old and the new value.
        if (oldAvatarUri.isNotEmpty())
            avatars.invalidateCached(event.chatId, avatarUri ?: oldAvatarUri, oldAvatarUri)
    }

    private fun handleEventChatMute(event: Events.ChatMute, isWebChat: Boolean) {
        Log.p(TAG, "#event #chatMute: ${serializer.encodeToString(event)}")
        val store = if (!isWebChat) chatStorage else webchatStorage
        val chat = store.get(event.account) ?: return
        // A muted flag from muteOptions takes precedence over the plain mute flag. With neither
        // present the chat is treated as unmuted, and mentions and replies default to false.
        val muted = event.muteOptions?.muted ?: event.mute ?: false
        val mentions = event.muteOptions?.mentions ?: false
        val replies = event.muteOptions?.replies ?: false
        val options = MuteOptions(muted, mentions, replies)
        store.updateMute(chat.chatId, options)
    }

    private fun handleEventChatRolesUpdate(event: Events.ChatRolesUpdate) {
        Log.p(TAG, "#event #chatRolesUpdate: $event")
        val chat = chatStorage.get(event.account) ?: return
        if (chat.type !in listOf(ChatType.GROUP_CHAT, ChatType.OPEN_CHANNEL, ChatType.CLOSED_CHANNEL)) {
            return
        }
        // Members are keyed by account, and the map keeps insertion order, so replacing a member
        // keeps its position. If an account appears twice, only its last entry survives.
        val members = chat.members.orEmpty().associateBy { it.account }.toMutableMap()
        for (role in event.roles) {
            // Roles for accounts that are not members of the chat are ignored.
            val member = members[role.account] ?: continue
            members[role.account] = member.copy(role = ChatMemberRole.byOrdinal(role.role))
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
        Log.d(TAG, "#event #ChatDraftUpdated: ${event.account}")
        val store = if (!isWebChat) chatStorage else webchatStorage
        val chat = store.get(event.account) ?: return
        val draftEditTime = chat.draft?.editTime ?: 0L
        // A draft with no edit time, or a null draft, is stamped with the current time, so it
        // normally wins. It loses only to a stored draft whose editTime is at or after now.
        val eventDraftEditTime = event.draft?.editTime ?: Clock.utc()
        // The comparison is strict, so an event with the same edit time as the stored draft leaves
        // the stored one in place.
        if (eventDraftEditTime > draftEditTime) {
            // A null draft is stored as a JsonDraft with no content but with the edit time, so
            // later comparisons still have a time to check against.
            store.updateDraft(event.account, event.draft ?: JsonDraft(eventDraftEditTime, null))
        } else {
            Log.i(TAG, "#event #ChatDraftUpdated: черновик не обновлён т.к. draftEditTime[$eventDraftEditTime] <= current[$draftEditTime]")
        }
    }

    private fun handleEventChatLink(event: Events.ChatLinkUpdated) {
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
        Log.p(TAG, "#event #chatmsg #messageAdded: ${event.message}")

        val message = event.message.toMessage()
        BriefLog.d(TAG, "#event #chatmsg #messageAdded: ${message.sid}, ${message.chatId}, hash=${message.toString().md5()}")
        if (!isWebchat) {
            // Only regular chats are created on demand. Webchats are not.
            ensureChatExists(message.chatId)
        }
        historyStorages.addPollMessage(message)
        // Both ids are needed to tie the pending local transfer to the message id the server
        // assigned.
        if (message.localId != null && message.sid != null) {
            fileTransferService.markMessageSent(message.chatId, message.localId, message.sid)
        }
        if (event.message.sid != null) {
            // The sync point for the matching history store advances only when the message carries
            // a sid.
            getSessionHistory().updateSyncSid(if (!isWebchat) HistoryStore.CHAT else HistoryStore.WEBCHAT, event.message.sid)
        }

        val storage = (if (!isWebchat) chatStorage else webchatStorage)
        if (message.authorAccount != null) {
            // A new message from its author ends that author's typing indicator in the chat.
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
        historyStorages.remove(chatId, messageId, localId)
        fileTransferService.remove(chatId, messageId, localId)
    }

    private fun handleMessageRemoved(
        message: Message,
        isWebChat: Boolean
    ) {
        val chatId = message.chatId
        val messageId = message.sid
        val localId = message.localId
        // A removal is stored as a RemovedMessage in place of the message. Its payload records who
        // removed it and when.
        val payload = RemovedMessage.Payload(myAccount, Clock.system()).let { json.encodeToString(it) }
        handleMessageUpdated(RemovedMessage(messageId, localId, message.stime, chatId, message.authorAccount, payload, message.flags), isWebChat)
        // Once the message is removed, its pending forward retry is dropped as well.
        if (localId != null) forwardRetryList.remove(localId)
    }

    private fun handleEventMessageRemoved(
        event: Events.MessageRemoved
    ) {
        Log.p(TAG, "#event #messageRemoved: $event")
        for (deleted in event.deleted) {
            // Each entry is handled on its own, so one failure, such as a sid that does not parse
            // as a Long, is logged and reported without stopping the remaining deletions.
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
        // An empty chatId is only reported here. Processing still goes on with it as an ordinary
        // chat id.
        if (deletion.chatId.isEmpty()) {
            val message = "Invalid argument 'deletion.chatId' = '${deletion.chatId}'"
            Log.wtf("assert", message + "\n" + currentStackTrace)
            breakInDebug()
        }

        // The literal "all" means every chat in the chosen storage, so it maps to null and takes
        // the loop branch.
        val chatId = deletion.chatId.takeIf { it != "all" }
        val storage = if (!isWebchat) chatStorage else webchatStorage
        if (chatId != null) {
            val theChat = storage.get(chatId)
            // If the chat is not in storage, lastMyRead falls back to 0.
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
        val messageType = MsgKind.byOrdinal(event.messageType).takeIf { it != MsgKind.UNKNOWN }
        // Subtracting 1 keeps beforeSid itself: with beforeSid = 100 the range is sids 0..99. An
        // UNKNOWN type becomes a null filter, so every kind in that range is removed.
        val deletion = DeletedMessage(event.account, null, messageType, 0, event.beforeSid - 1L)
        processDeletion(deletion, isWebChat)
    }

    private fun handleMessageUpdated(message: Message, isWebChat: Boolean) {
        val messageId = message.sid
        val chatId = message.chatId
        BriefLog.d(TAG, "#event #chatmsg #handleMessageUpdated: $messageId, $chatId, hash=${message.toString().md5()}")

        val chat = (if (!isWebChat) chatStorage else webchatStorage).get(message.chatId)
        // An unknown chat is passed 0 as its last read position.
        historyStorages.update(message, chat?.lastMyRead ?: 0L)

        if (message is RemovedMessage) {
            fileTransferService.remove(message.chatId, message.sid, message.localId)
        }
    }

    private fun handleEventMessageUpdated(event: Events.MessageUpdated, isWebChat: Boolean) {
        Log.p(TAG, "#event #MessageUpdated: $event")
        try {
            // A missing message is ignored. Conversion or update failures are logged and reported
            // instead of being rethrown.
            event.message?.toMessage()?.also { handleMessageUpdated(it, isWebChat) }
        } catch (e: Throwable) {
            Log.e(TAG, e)
            SentryHub.capture(e, ServiceName.Talker)
        }
    }

}
