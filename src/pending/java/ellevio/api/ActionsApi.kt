package ellevio.api

import android.content.Context
import android.net.Uri

import com.pelmebex.talker.App

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement

import ellevio.errors.checkTokenExpired
import ellevio.http.ApiEndpoint
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.ProtectedHttpQueue
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.messenger.AppSettings
import ellevio.messenger.AuthStorage
import ellevio.messenger.CallSettings
import ellevio.messenger.ChannelType
import ellevio.messenger.Chat
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.ChatStorage
import ellevio.messenger.FaxMessage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.MuteOptions
import ellevio.messenger.PersonalContact
import ellevio.messenger.PollMessage
import ellevio.messenger.Profile
import ellevio.messenger.Reaction
import ellevio.messenger.SmsMessage
import ellevio.messenger.Status
import ellevio.serialization.xson.Serializer
import ellevio.singletons.Log
import java.util.Date

/**
 * Очередь действий пользователя: сообщения, чаты, папки, контакты и настройки. Действия с
 * canSave = true сохраняются и отправляются после перезапуска.
 */
class ActionsApi(
        private val eventListener: EventListener,
        context: Context,
        private val authStorage: AuthStorage,
        private val profile: Profile,
        private val chatStorage: ChatStorage,
        private val historyStorages: HistoryStorages,
        private val forwardRetryList: MutableMap<String, Long>)
    : EllevioApiHttpQueue(context, HttpQueueType.Name.ACTIONS, false, authStorage.ellevioCredentials) {

    interface EventListener : SessionListener {
        fun onChatLinkFailed(localId: String, error: Throwable)
        fun onSaveOutgoingLineFailed(requestId: Int, account: String, error: String)
        fun onChatsHistoryRemoved(success: Boolean)
        fun handleExecuteResponseData(value: Responses.Execute?)
    }

    override val internalListener = UiWrapper(TAG, object : Listener {
        override fun onNonAuthorized() = eventListener.onNonAuthorized()
        override fun onSessionExpired() = eventListener.onSessionExpired()
        override fun onCanRunEndpoint(endpoint: QueueEndpoint) = eventListener.onCanRunEndpoint(endpoint)

        override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
            when (endpoint) {
                is MessageSend -> (value as? Responses.SentMessage)?.let { sent ->
                    val localId = sent.localId ?: endpoint.localId
                    if (sent.sid != null && sent.stime != null) {
                        historyStorages.markMessageSent(endpoint.chatId, localId, sent.sid, sent.stime)
                    }
                }
                is SmsSend -> (value as? Responses.SentMessage)?.let { sent ->
                    if (sent.sid != null && sent.stime != null) {
                        historyStorages.markMessageSent(endpoint.chatId, sent.localId ?: endpoint.localId, sent.sid, sent.stime)
                    }
                }
                is MessageForward -> endpoint.localIds.forEach { forwardRetryList.remove(it) }
                is Execute -> eventListener.handleExecuteResponseData(value as? Responses.Execute)
                is GetOutgoingLines -> (value as? Responses.OutgoingLines)?.let { profile.outgoingLines = it }
                is RemoveChatsHistory -> eventListener.onChatsHistoryRemoved(true)
                is ChatPublicSearch -> endpoint.callback(
                    (value as? Responses.ChatPublicSearch)?.chats?.map { it.toChat() } ?: emptyList(), null)
                is ChatFolderCreate -> endpoint.callback((value as? JsonChatFolder)?.id, null)
                is ChatFolderCreatePredefined -> endpoint.callback(null)
                is MessageReactionGet -> endpoint.callback((value as? Responses.GetReactions)?.reactions ?: arrayOf())
                is ChatNewVksLink -> endpoint.callback((value as? Responses.ChatLink)?.joinLink, null)
                else -> {}
            }
        }

        override fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean {
            val checkedError = checkTokenExpired(this@ActionsApi, authStorage, endpoint, resp, error) ?: return true
            Log.w(TAG, "#action ${endpoint.urlPath} failed: $checkedError")
            when (endpoint) {
                is MessageSend -> historyStorages.markMessageFailed(endpoint.chatId, endpoint.localId, true)
                is SmsSend -> historyStorages.markMessageFailed(endpoint.chatId, endpoint.localId, true)
                is MessageForward -> endpoint.chatIdsByLocalId.forEach { (localId, chatId) ->
                    historyStorages.markMessageFailed(chatId, localId, true)
                }
                is ChatCreate -> chatStorage.notifyChatActionFailed(endpoint.chatId, checkedError)
                is ChatNewUrl -> eventListener.onChatLinkFailed(endpoint.requestUid, checkedError)
                is ChatByLink -> eventListener.onChatLinkFailed(endpoint.requestUid, checkedError)
                is ChatJoin -> eventListener.onChatLinkFailed(endpoint.requestUid, checkedError)
                is ChatJoinPublic -> eventListener.onChatLinkFailed(endpoint.requestUid, checkedError)
                is SetOutgoingLine -> eventListener.onSaveOutgoingLineFailed(endpoint.requestId, endpoint.account, checkedError.message.orEmpty())
                is RemoveChatsHistory -> eventListener.onChatsHistoryRemoved(false)
                is ChatPublicSearch -> endpoint.callback(null, checkedError)
                is ChatFolderCreate -> endpoint.callback(null, checkedError)
                is ChatFolderCreatePredefined -> endpoint.callback(checkedError)
                is ChatNewVksLink -> endpoint.callback(null, checkedError)
                else -> return false
            }
            return true
        }
    })

    /**
     * Действие очереди: путь запроса, сохраняемость и ответ по умолчанию пустой.
     */
    sealed class Action(urlPath: String, override val canSave: Boolean = true) : PostJsonAction(urlPath)

    // ---------------------------------------------------------------------------------------------
    // Sync

    class Execute(override val parameters: ApiEndpoint.Parameters?) : Action("/execute", false) {
        @Serializable
        enum class Data(val value: String) {
            ROSTER("roster"),
            DEVICES("devices"),
            VCARDS("vcards"),
            PERSONAL("personal"),
            CHATS("chats"),
            ROOMS("confrooms"),
            WEBCHATS("webchats"),
            STATUSES_ANONYM("onlineAnonyms")
        }

        override fun responseClass() = Responses.Execute::class.java

        companion object {
            fun build(serializer: Serializer, dataTypes: List<Data>) = Execute(
                ApiEndpoint.Parameters.build(listOf(
                    "get-data" to serializer.xson.encodeToJsonElement(ListSerializer(String.serializer()), dataTypes.map(Data::value)),
                    "withAvatars" to 1,
                    "from_ts" to 0L
                ))
            )
        }
    }

    class GetChangelog(val fromVersion: String, val toVersion: String) : Action("/getChangelog", false) {
        override val parameters = ApiEndpoint.Parameters.build(listOf("from" to fromVersion, "to" to toVersion))
    }

    // ---------------------------------------------------------------------------------------------
    // Profile

    class ChangeStatus(override val parameters: ApiEndpoint.Parameters?) : Action("/changeStatus") {
        /**
         * Only the newest status is sent: older queued changes are dropped.
         */
        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            queue.removeEnqueuedAction(true) { it is ChangeStatus }
            return true
        }

        companion object {
            fun build(status: Status, previousStatus: Status?, due: Date?) = ChangeStatus(
                ApiEndpoint.Parameters.build(listOf(
                    "status" to status.type.value.toString(),
                    "textStatus" to status.text.orEmpty(),
                    "previousStatus" to previousStatus?.type?.value?.toString(),
                    "dndTillTime" to due?.time
                ))
            )
        }
    }

    class SetWorkingHours(override val parameters: ApiEndpoint.Parameters?) : Action("/setWorkingHours") {
        companion object {
            fun build(serializer: Serializer, enabled: Boolean, startMinutes: Int, endMinutes: Int, workingDays: BooleanArray) = SetWorkingHours(
                ApiEndpoint.Parameters.build(listOf(
                    "enabled" to enabled,
                    "startMinutes" to startMinutes,
                    "endMinutes" to endMinutes,
                    "workingDays" to serializer.xson.encodeToJsonElement(ListSerializer(Boolean.serializer()), workingDays.toList())
                ))
            )
        }
    }

    class ChangeName(override val parameters: ApiEndpoint.Parameters?) : Action("/changeName") {
        companion object {
            fun build(name: ellevio.messenger.FullName) = ChangeName(
                ApiEndpoint.Parameters.build(listOf("firstName" to name.firstName, "lastName" to name.lastName))
            )
        }
    }

    class ChangeAvatar(override val attachment: ApiEndpoint.Attachment?) : Action("/changeAvatar", false) {
        override val parameters = ApiEndpoint.Parameters.build(listOf("type" to "avatar"))

        companion object {
            fun build(photo: Uri) = ChangeAvatar(ApiEndpoint.Attachment.build(App.instance, photo))
        }
    }

    class RemoveAvatar : Action("/removeAvatar") {
        override val parameters = ApiEndpoint.Parameters.build(listOf<Pair<String, Any?>>())
    }

    class SaveSettings(override val parameters: ApiEndpoint.Parameters?) : Action("/settings/save") {
        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            queue.removeEnqueuedAction(true) { it is SaveSettings }
            return true
        }

        companion object {
            fun build(serializer: Serializer, settings: AppSettings) = SaveSettings(
                ApiEndpoint.Parameters.build(listOf(
                    "appSettings" to serializer.xson.encodeToJsonElement(AppSettings.serializer(), settings),
                    "pushSettings" to serializer.xson.encodeToJsonElement(AppSettings.JsonPushSettings.serializer(), settings.asPushSettings())
                ))
            )
        }
    }

    class SaveCallSettings(override val parameters: ApiEndpoint.Parameters?) : Action("/calls/saveSettings") {
        companion object {
            fun build(serializer: Serializer, settings: CallSettings) = SaveCallSettings(
                ApiEndpoint.Parameters.build(listOf("settings" to serializer.xson.encodeToJsonElement(CallSettings.serializer(), settings)))
            )
        }
    }

    class SetOutgoingLine(val requestId: Int, val account: String, val outgoingLine: String)
        : Action("/setOutgoingLine", false) {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to account, "outgoingLine" to outgoingLine))
    }

    class GetOutgoingLines : Action("/getOutgoingLines", false) {
        override val parameters = ApiEndpoint.Parameters.build(listOf<Pair<String, Any?>>())
        override fun responseClass() = Responses.OutgoingLines::class.java

        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>) =
            enqueuedActions.none(GetOutgoingLinesCondition) && runningActions.values.none(GetOutgoingLinesCondition)
    }

    // ---------------------------------------------------------------------------------------------
    // Contacts

    @Serializable
    sealed class PersonalRemove : Action("/personal/remove")

    @Serializable
    class PersonalRemoveById(val contactId: Long) : PersonalRemove() {
        override val parameters = ApiEndpoint.Parameters.build(listOf("id" to contactId))
    }

    @Serializable
    class PersonalRemoveByLocalId(val localId: String) : PersonalRemove() {
        override val parameters = ApiEndpoint.Parameters.build(listOf("forceDeviceId" to localId))
    }

    class PersonalAdd(override val parameters: ApiEndpoint.Parameters?, override val attachment: ApiEndpoint.Attachment?)
        : Action("/personal/add", attachment == null) {
        companion object {
            fun build(serializer: Serializer, contact: PersonalContact, localId: String, avatarUri: Uri?) = PersonalAdd(
                ApiEndpoint.Parameters.build(localId, listOf(
                    "contact" to serializer.xson.encodeToJsonElement(JsonPersonalContact.serializer(), contact.toJsonPersonalContact(withAvatar = avatarUri != null))
                )),
                avatarUri?.let { ApiEndpoint.Attachment.build(App.instance, it) }
            )
        }
    }

    class PersonalUpdate(override val parameters: ApiEndpoint.Parameters?, override val attachment: ApiEndpoint.Attachment?)
        : Action("/personal/update", attachment == null) {
        companion object {
            fun build(serializer: Serializer, contact: PersonalContact, forceDeviceId: String?, localId: String, avatarUri: Uri?, needDeleteAvatar: Boolean) = PersonalUpdate(
                ApiEndpoint.Parameters.build(localId, listOf(
                    "contact" to serializer.xson.encodeToJsonElement(JsonPersonalContact.serializer(), contact.toJsonPersonalContact(withAvatar = avatarUri != null)),
                    "forceDeviceId" to forceDeviceId,
                    "deleteAvatar" to if (needDeleteAvatar) 1 else null
                )),
                avatarUri?.let { ApiEndpoint.Attachment.build(App.instance, it) }
            )
        }
    }

    class EditRosterContact(val account: String, val pinned: Boolean) : Action("/roster/edit") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to account, "pinned" to pinned))
    }

    // ---------------------------------------------------------------------------------------------
    // Chats

    class ChatCreate(val chatId: String, override val parameters: ApiEndpoint.Parameters?, override val attachment: ApiEndpoint.Attachment?)
        : Action("/chat/create", attachment == null) {
        override fun responseClass() = Responses.ChatCreate::class.java

        companion object {
            fun build(serializer: Serializer, chatId: String, topic: String, description: String, avatar: Uri?,
                      members: Array<String>, channelType: ChannelType?, isPublic: Boolean) = ChatCreate(
                chatId,
                ApiEndpoint.Parameters.build(chatId, listOf(
                    "topic" to topic,
                    "description" to description,
                    "members" to serializer.xson.encodeToJsonElement(ListSerializer(String.serializer()), members.toList()),
                    "channelType" to channelType?.value,
                    "isPublic" to isPublic
                )),
                avatar?.let { ApiEndpoint.Attachment.build(App.instance, it) }
            )
        }
    }

    class ChatSetAvatar(val chatId: String, override val attachment: ApiEndpoint.Attachment?) : Action("/chat/setAvatar", false) {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId))

        companion object {
            fun build(chatId: String, avatar: Uri) = ChatSetAvatar(chatId, ApiEndpoint.Attachment.build(App.instance, avatar))
        }
    }

    class ChatRemoveAvatar(val chatId: String) : Action("/chat/removeAvatar") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId))
    }

    class ChatSetTopic(val chatId: String, val topic: String, val description: String, val isPublic: Boolean?) : Action("/chat/setTopic") {
        override val parameters = ApiEndpoint.Parameters.build(listOf(
            "account" to chatId, "topic" to topic, "description" to description, "isPublic" to isPublic))
    }

    class ChatIsPublic(val chatId: String, val isPublic: Boolean) : Action("/chat/setPublic") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "isPublic" to isPublic))
    }

    class ChatHistoryVisibility(val chatId: String, val showPreviousHistory: Boolean) : Action("/chat/setHistoryVisibility") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "showPreviousHistory" to showPreviousHistory))
    }

    class ChatSetChannelType(override val parameters: ApiEndpoint.Parameters?) : Action("/chat/setChannelType") {
        companion object {
            fun build(chatId: String, channelType: ChannelType) = ChatSetChannelType(
                ApiEndpoint.Parameters.build(listOf("account" to chatId, "channelType" to channelType.value))
            )
        }
    }

    class ChatRemove(val chatId: String) : Action("/chat/remove") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId))
    }

    class ChannelLeave(val chatId: String, val removeFromMyChannels: Boolean) : Action("/channel/leave") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "removeFromMyChannels" to removeFromMyChannels))
    }

    class ChatLeave(val chatId: String) : Action("/chat/leave") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId))
    }

    class ChatEnter(val chatId: String) : Action("/chat/enter") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId))
    }

    class ChatKick(override val parameters: ApiEndpoint.Parameters?) : Action("/chat/kick") {
        companion object {
            fun build(serializer: Serializer, chatId: String, member: String) = ChatKick(
                ApiEndpoint.Parameters.build(listOf(
                    "account" to chatId,
                    "members" to serializer.xson.encodeToJsonElement(ListSerializer(String.serializer()), listOf(member))
                ))
            )
        }
    }

    class ChatInvite(override val parameters: ApiEndpoint.Parameters?) : Action("/chat/invite") {
        companion object {
            fun build(serializer: Serializer, chatId: String, member: String, requestUid: String) = ChatInvite(
                ApiEndpoint.Parameters.build(requestUid, listOf(
                    "account" to chatId,
                    "members" to serializer.xson.encodeToJsonElement(ListSerializer(String.serializer()), listOf(member))
                ))
            )
        }
    }

    class ChatRoleUpdate(override val parameters: ApiEndpoint.Parameters?) : Action("/chat/role/update") {
        companion object {
            fun build(serializer: Serializer, chatId: String, member: String, role: ChatMemberRole) = ChatRoleUpdate(
                ApiEndpoint.Parameters.build(listOf(
                    "account" to chatId,
                    "roles" to serializer.xson.encodeToJsonElement(MapSerializer(String.serializer(), String.serializer()), mapOf(member to role.value))
                ))
            )
        }
    }

    class ChatNewUrl(val chatId: String, val revokeLink: String, val requestUid: String) : Action("/chat/newUrl", false) {
        override val parameters = ApiEndpoint.Parameters.build(requestUid, listOf("account" to chatId, "revokeLink" to revokeLink))
        override fun responseClass() = Responses.ChatLink::class.java
    }

    class ChatByLink(val link: String, val requestUid: String) : Action("/chat/byLink", false) {
        override val parameters = ApiEndpoint.Parameters.build(requestUid, listOf("link" to link))
        override fun responseClass() = Responses.ChatByLink::class.java
    }

    class ChatJoin(val chatId: String, val link: String, val requestUid: String) : Action("/chat/join", false) {
        override val parameters = ApiEndpoint.Parameters.build(requestUid, listOf("account" to chatId, "link" to link))

        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            val isDuplicate = ChatJoinMatcher(link)
            return enqueuedActions.none(isDuplicate) && runningActions.values.none(isDuplicate)
        }
    }

    class ChatJoinPublic(val chatId: String, val requestUid: String) : Action("/chat/public/join", false) {
        override val parameters = ApiEndpoint.Parameters.build(requestUid, listOf("account" to chatId))
    }

    class ChatPublicSearch(val text: String, val callback: (List<Chat>?, Throwable?) -> Unit) : Action("/chat/public/search", false) {
        override val parameters = ApiEndpoint.Parameters.build(listOf("text" to text))
        override fun responseClass() = Responses.ChatPublicSearch::class.java
    }

    class ChatMute(val chatId: String, val isWebChat: Boolean, val mutes: MuteOptions) : Action("/chat/mute") {
        override val parameters = ApiEndpoint.Parameters.build(listOf(
            "account" to chatId,
            "isWebChat" to isWebChat,
            "muteMessages" to mutes.muteMessages,
            "muteMentions" to mutes.muteMentions,
            "muteReplies" to mutes.muteReplies
        ))
    }

    class ChatPin(val chatId: String, val pinned: Boolean) : Action("/chat/pin") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "pinned" to pinned))
    }

    class ChatUpdateDraft(val chatId: String, override val parameters: ApiEndpoint.Parameters?) : Action("/chat/updateDraft") {
        /**
         * Only the newest draft of a chat is sent.
         */
        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            queue.removeEnqueuedAction(true) { it is ChatUpdateDraft && it.chatId == chatId }
            return true
        }

        companion object {
            fun build(serializer: Serializer, chatId: String, draft: JsonDraft, isWebChat: Boolean) = ChatUpdateDraft(
                chatId,
                ApiEndpoint.Parameters.build(listOf(
                    "account" to chatId,
                    "isWebChat" to isWebChat,
                    "draft" to serializer.xson.encodeToJsonElement(JsonDraft.serializer(), draft)
                ))
            )
        }
    }

    class ChatNewVksLink(val chatId: String, val callback: (String?, Throwable?) -> Unit) : Action("/chat/newVksLink", false) {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId))
        override fun responseClass() = Responses.ChatLink::class.java
    }

    class RemoveChatsHistory : Action("/chats/removeHistory") {
        override val parameters = ApiEndpoint.Parameters.build(listOf<Pair<String, Any?>>())
    }

    // ---------------------------------------------------------------------------------------------
    // Folders

    class ChatFolderCreate(val name: String?, val chats: Set<String>?, val requestUid: String,
                           val callback: (String?, Throwable?) -> Unit) : Action("/chat/folder/create", false) {
        override val parameters = ApiEndpoint.Parameters.build(requestUid, listOf(
            "name" to name,
            "chats" to chats?.let { ellevio.serialization.json.encodeToJsonElement(ListSerializer(String.serializer()), it.toList()) }
        ))
        override fun responseClass() = JsonChatFolder::class.java
    }

    class ChatFolderCreatePredefined(val ids: List<String?>, val callback: (Throwable?) -> Unit)
        : Action("/chat/folder/createPredefined", false) {
        override val parameters = ApiEndpoint.Parameters.build(listOf(
            "ids" to ellevio.serialization.json.encodeToJsonElement(ListSerializer(String.serializer().nullable), ids)
        ))
    }

    class ChatFolderUpdate(val id: String, val name: String?, val chats: List<String>?) : Action("/chat/folder/update") {
        override val parameters = ApiEndpoint.Parameters.build(listOf(
            "id" to id,
            "name" to name,
            "chats" to chats?.let { ellevio.serialization.json.encodeToJsonElement(ListSerializer(String.serializer()), it) }
        ))
    }

    class ChatFolderDelete(val id: String) : Action("/chat/folder/delete") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("id" to id))
    }

    class ChatFolderRead : Action("/chat/folder/read", false) {
        override val parameters = ApiEndpoint.Parameters.build(listOf<Pair<String, Any?>>())
    }

    class ChatFolderReorder(val ids: List<String>) : Action("/chat/folder/reorder") {
        override val parameters = ApiEndpoint.Parameters.build(listOf(
            "ids" to ellevio.serialization.json.encodeToJsonElement(ListSerializer(String.serializer()), ids)
        ))
    }

    // ---------------------------------------------------------------------------------------------
    // Messages

    class MessageSend(val chatId: String, val localId: String, val isWebChat: Boolean, override val parameters: ApiEndpoint.Parameters?)
        : Action(if (isWebChat) "/webchat/history/send" else "/message/send") {
        override fun responseClass() = Responses.SentMessage::class.java

        companion object {
            fun build(serializer: Serializer, message: Message, isWebChat: Boolean) = MessageSend(
                message.chatId,
                message.localId.orEmpty(),
                isWebChat,
                ApiEndpoint.Parameters.build(message.localId, listOf(
                    "account" to message.chatId,
                    "message" to serializer.xson.encodeToJsonElement(JsonMessage.serializer(), message.toJsonMessage())
                ))
            )
        }
    }

    class SmsSend(val chatId: String, val localId: String, override val parameters: ApiEndpoint.Parameters?) : Action("/message/sendSms") {
        override fun responseClass() = Responses.SentMessage::class.java

        companion object {
            fun build(message: SmsMessage) = SmsSend(
                message.chatId,
                message.localId.orEmpty(),
                ApiEndpoint.Parameters.build(message.localId, listOf("account" to message.chatId, "number" to message.data.number, "text" to message.data.body))
            )
        }
    }

    class SmsResend(val sid: Long) : Action("/message/resendSms") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("sid" to sid))

        companion object {
            fun build(message: SmsMessage) = SmsResend(message.sid!!)
        }
    }

    class FaxResend(val sid: Long) : Action("/message/resendFax") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("sid" to sid))

        companion object {
            fun build(message: FaxMessage) = FaxResend(message.sid!!)
        }
    }

    class MessageEdit(override val parameters: ApiEndpoint.Parameters?, isWebChat: Boolean) : Action("/message/edit") {
        companion object {
            fun message(serializer: Serializer, message: Message, isWebChat: Boolean) = MessageEdit(
                ApiEndpoint.Parameters.build(listOf(
                    "account" to message.chatId,
                    "message" to serializer.xson.encodeToJsonElement(JsonMessage.serializer(), message.toJsonMessage())
                )),
                isWebChat
            )

            fun meta(serializer: Serializer, message: Message, forwardId: Long?, comment: String?, isWebChat: Boolean) = MessageEdit(
                ApiEndpoint.Parameters.build(listOf(
                    "account" to message.chatId,
                    "sid" to message.sid,
                    "forwardId" to forwardId,
                    "comment" to comment
                )),
                isWebChat
            )
        }
    }

    class MessagePin(val chatId: String, val sid: Long, val pin: Boolean, val notify: Boolean) : Action("/message/pin") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "sid" to sid, "pin" to pin, "notify" to notify))
    }

    class VotePoll(val chatId: String, val sid: Long, val index: Int) : Action("/message/votePoll") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "sid" to sid, "index" to index))

        companion object {
            fun build(message: PollMessage, index: Int) = VotePoll(message.chatId, message.sid!!, index)
        }
    }

    class MessagesRemove(val chatId: String, val messages: List<String>?, val localIds: List<String>?, val deleteForAll: Boolean = false)
        : Action("/message/remove") {
        override val parameters = ApiEndpoint.Parameters.build(listOf(
            "account" to chatId,
            "messages" to messages?.let { ellevio.serialization.json.encodeToJsonElement(ListSerializer(String.serializer()), it) },
            "localIds" to localIds?.let { ellevio.serialization.json.encodeToJsonElement(ListSerializer(String.serializer()), it) },
            "deleteForAll" to deleteForAll
        ))
    }

    class MessageRemoveByType(override val parameters: ApiEndpoint.Parameters?) : Action("/message/removeByType") {
        companion object {
            fun build(chatId: String, kind: MsgKind, beforeSid: Long?) = MessageRemoveByType(
                ApiEndpoint.Parameters.build(listOf("account" to chatId, "type" to kind.value, "beforeSid" to beforeSid))
            )
        }
    }

    class MessageRemoveAllByType(override val parameters: ApiEndpoint.Parameters?) : Action("/message/removeAllByType") {
        companion object {
            fun build(kind: MsgKind, beforeSid: Long?) = MessageRemoveAllByType(
                ApiEndpoint.Parameters.build(listOf("type" to kind.value, "beforeSid" to beforeSid))
            )
        }
    }

    /**
     * Пересылка: каждая пара — sid исходного сообщения и его новая копия в чате назначения.
     */
    class MessageForward(val localIds: List<String>, val chatIdsByLocalId: Map<String, String>, override val parameters: ApiEndpoint.Parameters?)
        : Action("/message/forward") {
        companion object {
            fun build(serializer: Serializer, pairs: List<Pair<Long, Message>>, to: String) = MessageForward(
                pairs.mapNotNull { it.second.localId },
                pairs.mapNotNull { p -> p.second.localId?.let { it to p.second.chatId } }.toMap(),
                ApiEndpoint.Parameters.build(listOf(
                    "to" to to,
                    "messages" to serializer.xson.encodeToJsonElement(
                        MapSerializer(String.serializer(), Long.serializer()),
                        pairs.mapNotNull { p -> p.second.localId?.let { it to p.first } }.toMap()
                    )
                ))
            )
        }
    }

    class MessageRead(val chatId: String, val sid: Long, val isWebChat: Boolean)
        : Action(if (isWebChat) "/webchat/history/notifyRead" else "/message/notifyRead") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "sid" to sid))

        /**
         * A newer read mark for the same chat replaces the queued older one.
         */
        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            queue.removeEnqueuedAction(true) { it is MessageRead && it.chatId == chatId && it.sid <= sid }
            return true
        }
    }

    class MessageDelivered(override val parameters: ApiEndpoint.Parameters?, isWebChat: Boolean)
        : Action(if (isWebChat) "/webchat/history/notifyDelivered" else "/message/notifyDelivered") {
        companion object {
            fun build(serializer: Serializer, sids: Map<String, Long>, isWebChat: Boolean) = MessageDelivered(
                ApiEndpoint.Parameters.build(listOf(
                    "sids" to serializer.xson.encodeToJsonElement(MapSerializer(String.serializer(), Long.serializer()), sids)
                )),
                isWebChat
            )
        }
    }

    class StartTyping(val chatId: String, val isWebChat: Boolean) : Action("/message/startTyping", false) {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "isWebChat" to isWebChat))
    }

    class EndTyping(val chatId: String, val isWebChat: Boolean) : Action("/message/endTyping", false) {
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "isWebChat" to isWebChat))
    }

    class MessageReactionAdd(val sid: Long, val reaction: String) : Action("/message/reaction/add") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("sid" to sid, "reaction" to reaction))
    }

    class MessageReactionRemove(val sid: Long, val reaction: String) : Action("/message/reaction/remove") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("sid" to sid, "reaction" to reaction))
    }

    class MessageReactionGet(val sid: Long, val callback: (Array<Reaction>) -> Unit) : Action("/message/reaction/get", false) {
        override val parameters = ApiEndpoint.Parameters.build(listOf("sid" to sid))
        override fun responseClass() = Responses.GetReactions::class.java
    }

    // ---------------------------------------------------------------------------------------------
    // Calls

    class CallRemove(val sid: Long) : Action("/calls/remove") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("sid" to sid))
    }

    class CallsRemoveAll(val toId: Long) : Action("/calls/removeAll") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("toId" to toId))
    }

    companion object {
        private val TAG = ActionsApi::class.java.simpleName
    }
}
