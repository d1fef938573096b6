/*
 * Defines the actions of an EllevioApiHttpQueue as nested PostJsonAction classes. Each has a path,
 * its parameters, a canSave flag, and sometimes a response class or an onFilter check against the
 * enqueued and running actions. Companion build functions turn app objects into parameters and
 * encode lists and maps as JSON elements. When a request ends, internalListener picks a branch by
 * the endpoint's class. Successes update historyStorages, profile, chatStorage or
 * forwardRetryList, or call the endpoint's own callback. Failures mark messages failed, or report
 * through eventListener or the callback. Endpoints without a branch are ignored on success, and
 * onRequestFail returns false for them.
 */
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
import ellevio.messenger.OutgoingLines
import ellevio.messenger.PersonalContact
import ellevio.messenger.PollMessage
import ellevio.messenger.Profile
import ellevio.messenger.Reaction
import ellevio.messenger.SmsMessage
import ellevio.messenger.Status
import ellevio.messenger.TextMessage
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

    /**
     * Receives what internalListener passes on: link and outgoing line failures, history removal,
     * execute data and folder sync, besides the SessionListener calls.
     */
    interface EventListener : SessionListener {
        fun onChatLinkFailed(localId: String, error: Throwable)
        fun onSaveOutgoingLineFailed(requestId: Int, account: String, error: String)
        fun onChatsHistoryRemoved(success: Boolean)
        fun handleExecuteResponseData(value: Responses.Execute?)
        fun onChatFolderSynced()
    }

    /**
     * Session events go straight to eventListener. Request results are sorted by the endpoint's
     * class in the two methods below.
     */
    override val internalListener = UiWrapper(TAG, object : Listener {
        override fun onNonAuthorized() = eventListener.onNonAuthorized()
        override fun onSessionExpired() = eventListener.onSessionExpired()
        override fun onCanRunEndpoint(endpoint: QueueEndpoint) = eventListener.onCanRunEndpoint(endpoint)

        override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
            // value is the parsed response. It is cast with as?, so a missing body or one of
            // another type makes the branch do nothing.
            when (endpoint) {
                is MessageSend -> (value as? Responses.SentMessage)?.let { sent ->
                    val localId = sent.localId ?: endpoint.localId
                    // A message is marked sent only when both sid and stime came back. Otherwise
                    // its state is left as it was.
                    if (sent.sid != null && sent.stime != null) {
                        // localId prefers the server's value and falls back to the one the action
                        // was built with.
                        historyStorages.markMessageSent(endpoint.chatId, localId, sent.sid, sent.stime)
                    }
                }
                is SmsSend -> (value as? Responses.SentMessage)?.let { sent ->
                    if (sent.sid != null && sent.stime != null) {
                        // Same rules as MessageSend: both sid and stime are needed, and the
                        // response's localId wins over the action's.
                        historyStorages.markMessageSent(endpoint.chatId, sent.localId ?: endpoint.localId, sent.sid, sent.stime)
                    }
                }
                is MessageForward -> endpoint.localIds.forEach { forwardRetryList.remove(it) }
                is Execute -> eventListener.handleExecuteResponseData(value as? Responses.Execute)
                is GetOutgoingLines -> (value as? Responses.OutgoingLines)?.let { response ->
                    // Each line is shown under its region's name
                    profile.outgoingLines = OutgoingLines(response.outgoinglinesRaw.orEmpty().map { line ->
                        val region = response.regions?.firstOrNull { it.region.toString() == line.region }?.name
                        // The shown name falls back to the number, and the region to the raw code
                        // or empty. Example: a line with region "5" and a null name, plus a
                        // regions entry 5 named North, gives name = number and region North. With
                        // no matching entry the region stays "5".
                        OutgoingLines.OutgoingLine(line.number, line.name ?: line.number, line.comment, region ?: line.region.orEmpty())
                    })
                }
                is RemoveChatsHistory -> eventListener.onChatsHistoryRemoved(true)
                is ChatPublicSearch -> endpoint.callback(
                    (value as? Responses.ChatPublicSearch)?.chats?.map { it.toChat() } ?: emptyList(), null)
                is ChatFolderCreate -> endpoint.callback((value as? JsonChatFolder)?.id, null)
                is ChatFolderCreatePredefined -> endpoint.callback(null)
                is ChatFolderRead -> (value as? Responses.ChatFolders)?.folders?.let { folders ->
                    folders.forEach { chatStorage.updateChatFolders(it) }
                    // Runs after every folder has been stored. The order is taken from the
                    // response's folder order, and then the listener is told.
                    chatStorage.updateChatFolders(orderIds = folders.map { it.id }.toTypedArray())
                    eventListener.onChatFolderSynced()
                }
                is MessageReactionGet -> endpoint.callback((value as? Responses.GetReactions)?.reactions ?: arrayOf())
                is ChatNewVksLink -> endpoint.callback((value as? Responses.ChatLink)?.joinLink, null)
                else -> {}
            }
        }

        // Returns true when the failure was dealt with here. Endpoints without a branch return
        // false.
        override fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean {
            // When checkTokenExpired yields null, the method returns true at once. No branch below
            // runs and no callback fires.
            val checkedError = checkTokenExpired(this@ActionsApi, authStorage, endpoint, resp, error) ?: return true
            Log.w(TAG, "#action ${endpoint.urlPath} failed: $checkedError")
            // Message actions mark their message failed in its chat. Link actions report by
            // requestUid. Callback actions get a null result with the error.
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


    // ---------------------------------------------------------------------------------------------
    // Sync

    class Execute(override val parameters: ApiEndpoint.Parameters?) : PostJsonAction("/execute") {
        override val canSave = false
        // Each value's string is what goes into the get-data list.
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

        // The parsed Responses.Execute reaches eventListener.handleExecuteResponseData, or null
        // when the body is of another type.
        override fun responseClass() = Responses.Execute::class.java

        companion object {
            /**
             * Example: [ROSTER, CHATS] becomes get-data ["roster","chats"]. withAvatars is always
             * 1 and from_ts always 0.
             */
            fun build(serializer: Serializer, dataTypes: List<Data>) = Execute(
                ApiEndpoint.Parameters.build(listOf(
                    "get-data" to serializer.xson.encodeToJsonElement(ListSerializer(String.serializer()), dataTypes.map(Data::value)),
                    "withAvatars" to 1,
                    "from_ts" to 0L
                ))
            )
        }
    }

    class GetChangelog(val fromVersion: String, val toVersion: String) : PostJsonAction("/getChangelog") {
        override val canSave = false
        /**
         * Sends both versions as given. Neither branch of internalListener handles this action.
         */
        override val parameters = ApiEndpoint.Parameters.build(listOf("from" to fromVersion, "to" to toVersion))
    }

    // ---------------------------------------------------------------------------------------------
    // Profile

    @Serializable
    class ChangeStatus(override val parameters: ApiEndpoint.Parameters?) : PostJsonAction("/changeStatus") {
        override val canSave = true
        /**
         * Only the newest status is sent: older queued changes are dropped.
         */
        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            // Every enqueued ChangeStatus is removed before this one is accepted. runningActions
            // is not consulted.
            queue.removeEnqueuedAction(true) { it is ChangeStatus }
            return true
        }

        companion object {
            /**
             * Type values are sent as strings. A missing text becomes empty, while a missing
             * previous status or due date is sent as null. dndTillTime is due.time, in
             * milliseconds since the epoch.
             */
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

    @Serializable
    class SetWorkingHours(override val parameters: ApiEndpoint.Parameters?) : PostJsonAction("/setWorkingHours") {
        override val canSave = true
        companion object {
            /**
             * workingDays is sent as a JSON array of booleans in the array's order. The other
             * values are sent as given.
             */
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

    @Serializable
    class ChangeName(override val parameters: ApiEndpoint.Parameters?) : PostJsonAction("/changeName") {
        override val canSave = true
        companion object {
            fun build(name: ellevio.messenger.FullName) = ChangeName(
                ApiEndpoint.Parameters.build(listOf("firstName" to name.firstName, "lastName" to name.lastName))
            )
        }
    }

    /**
     * Every class here that is built with an attachment has canSave false.
     */
    class ChangeAvatar(attachment: ApiEndpoint.Attachment?) : PostJsonAction("/changeAvatar", attachment = attachment) {
        override val canSave = false
        /**
         * The image travels as the attachment. The only parameter is the fixed type avatar.
         */
        override val parameters = ApiEndpoint.Parameters.build(listOf("type" to "avatar"))

        companion object {
            // The attachment is built from the Uri, with App.instance as the context, when build
            // is called.
            fun build(photo: Uri) = ChangeAvatar(ApiEndpoint.Attachment.build(App.instance, photo))
        }
    }

    @Serializable
    class RemoveAvatar : PostJsonAction("/removeAvatar") {
        override val canSave = true
        /**
         * The parameters are an empty list, not null.
         */
        override val parameters = ApiEndpoint.Parameters.build(listOf<Pair<String, Any?>>())
    }

    @Serializable
    class SaveSettings(override val parameters: ApiEndpoint.Parameters?) : PostJsonAction("/settings/save") {
        override val canSave = true
        /**
         * Like ChangeStatus, every enqueued SaveSettings is removed, so only the newest settings
         * stay queued.
         */
        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            queue.removeEnqueuedAction(true) { it is SaveSettings }
            return true
        }

        companion object {
            /**
             * The same settings are sent twice: whole as appSettings, and converted by
             * asPushSettings as pushSettings.
             */
            fun build(serializer: Serializer, settings: AppSettings) = SaveSettings(
                ApiEndpoint.Parameters.build(listOf(
                    "appSettings" to serializer.xson.encodeToJsonElement(AppSettings.serializer(), settings),
                    "pushSettings" to serializer.xson.encodeToJsonElement(AppSettings.JsonPushSettings.serializer(), settings.asPushSettings())
                ))
            )
        }
    }

    @Serializable
    class SaveCallSettings(override val parameters: ApiEndpoint.Parameters?) : PostJsonAction("/calls/saveSettings") {
        override val canSave = true
        /**
         * Has no onFilter of its own, unlike SaveSettings.
         */
        companion object {
            fun build(serializer: Serializer, settings: CallSettings) = SaveCallSettings(
                ApiEndpoint.Parameters.build(listOf("settings" to serializer.xson.encodeToJsonElement(CallSettings.serializer(), settings)))
            )
        }
    }

    /**
     * requestId and account are kept so that a failure can reach onSaveOutgoingLineFailed, with
     * the error message or empty text.
     */
    class SetOutgoingLine(val requestId: Int, val account: String, val outgoingLine: String)
        : PostJsonAction("/setOutgoingLine") {
        override val canSave = false
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to account, "outgoingLine" to outgoingLine))
    }

    class GetOutgoingLines : PostJsonAction("/getOutgoingLines") {
        override val canSave = false
        override val parameters = ApiEndpoint.Parameters.build(listOf<Pair<String, Any?>>())
        /**
         * A success replaces profile.outgoingLines with the parsed list.
         */
        override fun responseClass() = Responses.OutgoingLines::class.java

        /**
         * False while another GetOutgoingLines is enqueued or running, as
         * GetOutgoingLinesCondition tests. Nothing is removed from the queue.
         */
        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>) =
            enqueuedActions.none(GetOutgoingLinesCondition) && runningActions.values.none(GetOutgoingLinesCondition)
    }

    // ---------------------------------------------------------------------------------------------
    // Contacts

    @Serializable
    sealed class PersonalRemove : PostJsonAction("/personal/remove") {
        /**
         * Both subclasses share this path and canSave. They differ only in the parameter: id from
         * contactId, or forceDeviceId from localId.
         */
        override val canSave = true
    }

    @Serializable
    class PersonalRemoveById(val contactId: Long) : PersonalRemove() {
        override val parameters = ApiEndpoint.Parameters.build(listOf("id" to contactId))
    }

    @Serializable
    class PersonalRemoveByLocalId(val localId: String) : PersonalRemove() {
        override val parameters = ApiEndpoint.Parameters.build(listOf("forceDeviceId" to localId))
    }

    class PersonalAdd(override val parameters: ApiEndpoint.Parameters?, attachment: ApiEndpoint.Attachment?)
        : PostJsonAction("/personal/add", attachment = attachment) {
        override val canSave = false
        companion object {
            /**
             * localId is passed to Parameters.build along with the contact. The withAvatar flag
             * and the attachment are both set only when avatarUri is not null.
             */
            fun build(serializer: Serializer, contact: PersonalContact, localId: String, avatarUri: Uri?) = PersonalAdd(
                ApiEndpoint.Parameters.build(localId, listOf(
                    "contact" to serializer.xson.encodeToJsonElement(JsonPersonalContact.serializer(), contact.toJsonPersonalContact(withAvatar = avatarUri != null))
                )),
                avatarUri?.let { ApiEndpoint.Attachment.build(App.instance, it) }
            )
        }
    }

    class PersonalUpdate(override val parameters: ApiEndpoint.Parameters?, attachment: ApiEndpoint.Attachment?)
        : PostJsonAction("/personal/update", attachment = attachment) {
        override val canSave = false
        companion object {
            /**
             * deleteAvatar is 1 when needDeleteAvatar is true and null otherwise. forceDeviceId
             * may be null.
             */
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

    @Serializable
    class EditRosterContact(val account: String, val pinned: Boolean) : PostJsonAction("/roster/edit") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to account, "pinned" to pinned))
    }

    // ---------------------------------------------------------------------------------------------
    // Chats

    class ChatCreate(val chatId: String, override val parameters: ApiEndpoint.Parameters?, attachment: ApiEndpoint.Attachment?)
        : PostJsonAction("/chat/create", attachment = attachment) {
        /**
         * chatId is kept so that a failure reaches chatStorage.notifyChatActionFailed for that
         * chat.
         */
        override val canSave = false
        /**
         * A Responses.ChatCreate is parsed, but internalListener has no success branch for it.
         */
        override fun responseClass() = Responses.ChatCreate::class.java

        companion object {
            /**
             * members go as a JSON array of strings. channelType is sent as its value or null, and
             * the avatar goes as an attachment only when given.
             */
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

    class ChatSetAvatar(val chatId: String, attachment: ApiEndpoint.Attachment?) : PostJsonAction("/chat/setAvatar", attachment = attachment) {
        override val canSave = false
        /**
         * The chat id goes under the account key, as in most chat actions here.
         */
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId))

        companion object {
            fun build(chatId: String, avatar: Uri) = ChatSetAvatar(chatId, ApiEndpoint.Attachment.build(App.instance, avatar))
        }
    }

    @Serializable
    class ChatRemoveAvatar(val chatId: String) : PostJsonAction("/chat/removeAvatar") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId))
    }

    @Serializable
    class ChatSetTopic(val chatId: String, val topic: String, val description: String, val isPublic: Boolean?) : PostJsonAction("/chat/setTopic") {
        override val canSave = true
        /**
         * isPublic may be null and is then sent as null.
         */
        override val parameters = ApiEndpoint.Parameters.build(listOf(
            "account" to chatId, "topic" to topic, "description" to description, "isPublic" to isPublic))
    }

    @Serializable
    class ChatIsPublic(val chatId: String, val isPublic: Boolean) : PostJsonAction("/chat/setPublic") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "isPublic" to isPublic))
    }

    @Serializable
    class ChatHistoryVisibility(val chatId: String, val showPreviousHistory: Boolean) : PostJsonAction("/chat/setHistoryVisibility") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "showPreviousHistory" to showPreviousHistory))
    }

    @Serializable
    class ChatSetChannelType(override val parameters: ApiEndpoint.Parameters?) : PostJsonAction("/chat/setChannelType") {
        override val canSave = true
        companion object {
            fun build(chatId: String, channelType: ChannelType) = ChatSetChannelType(
                ApiEndpoint.Parameters.build(listOf("account" to chatId, "channelType" to channelType.value))
            )
        }
    }

    @Serializable
    class ChatRemove(val chatId: String) : PostJsonAction("/chat/remove") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId))
    }

    @Serializable
    class ChannelLeave(val chatId: String, val removeFromMyChannels: Boolean) : PostJsonAction("/channel/leave") {
        override val canSave = true
        /**
         * removeFromMyChannels is sent as given.
         */
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "removeFromMyChannels" to removeFromMyChannels))
    }

    @Serializable
    class ChatLeave(val chatId: String) : PostJsonAction("/chat/leave") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId))
    }

    @Serializable
    class ChatEnter(val chatId: String) : PostJsonAction("/chat/enter") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId))
    }

    @Serializable
    class ChatKick(override val parameters: ApiEndpoint.Parameters?) : PostJsonAction("/chat/kick") {
        override val canSave = true
        companion object {
            /**
             * The single member is sent as a one-element JSON array under members.
             */
            fun build(serializer: Serializer, chatId: String, member: String) = ChatKick(
                ApiEndpoint.Parameters.build(listOf(
                    "account" to chatId,
                    "members" to serializer.xson.encodeToJsonElement(ListSerializer(String.serializer()), listOf(member))
                ))
            )
        }
    }

    @Serializable
    class ChatInvite(override val parameters: ApiEndpoint.Parameters?) : PostJsonAction("/chat/invite") {
        override val canSave = true
        companion object {
            /**
             * Same shape as ChatKick, with requestUid also passed to Parameters.build.
             */
            fun build(serializer: Serializer, chatId: String, member: String, requestUid: String) = ChatInvite(
                ApiEndpoint.Parameters.build(requestUid, listOf(
                    "account" to chatId,
                    "members" to serializer.xson.encodeToJsonElement(ListSerializer(String.serializer()), listOf(member))
                ))
            )
        }
    }

    @Serializable
    class ChatRoleUpdate(override val parameters: ApiEndpoint.Parameters?) : PostJsonAction("/chat/role/update") {
        override val canSave = true
        companion object {
            /**
             * roles is a JSON object from member to role value, here with one entry.
             */
            fun build(serializer: Serializer, chatId: String, member: String, role: ChatMemberRole) = ChatRoleUpdate(
                ApiEndpoint.Parameters.build(listOf(
                    "account" to chatId,
                    "roles" to serializer.xson.encodeToJsonElement(MapSerializer(String.serializer(), String.serializer()), mapOf(member to role.value))
                ))
            )
        }
    }

    /**
     * A failure is reported through onChatLinkFailed under requestUid. A success is parsed as
     * ChatLink, and no branch in internalListener handles it.
     */
    class ChatNewUrl(val chatId: String, val revokeLink: String, val requestUid: String) : PostJsonAction("/chat/newUrl") {
        override val canSave = false
        override val parameters = ApiEndpoint.Parameters.build(requestUid, listOf("account" to chatId, "revokeLink" to revokeLink))
        override fun responseClass() = Responses.ChatLink::class.java
    }

    class ChatByLink(val link: String, val requestUid: String) : PostJsonAction("/chat/byLink") {
        override val canSave = false
        override val parameters = ApiEndpoint.Parameters.build(requestUid, listOf("link" to link))
        /**
         * Failures also go to onChatLinkFailed under requestUid.
         */
        override fun responseClass() = Responses.ChatByLink::class.java
    }

    class ChatJoin(val chatId: String, val link: String, val requestUid: String) : PostJsonAction("/chat/join") {
        override val canSave = false
        override val parameters = ApiEndpoint.Parameters.build(requestUid, listOf("account" to chatId, "link" to link))

        /**
         * False while an enqueued or running action matches ChatJoinMatcher built from the same
         * link.
         */
        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            val isDuplicate = ChatJoinMatcher(link)
            return enqueuedActions.none(isDuplicate) && runningActions.values.none(isDuplicate)
        }
    }

    class ChatJoinPublic(val chatId: String, val requestUid: String) : PostJsonAction("/chat/public/join") {
        override val canSave = false
        /**
         * Failures go to onChatLinkFailed under requestUid, like ChatJoin's, but this action has
         * no onFilter of its own.
         */
        override val parameters = ApiEndpoint.Parameters.build(requestUid, listOf("account" to chatId))
    }

    /**
     * The callback gets the found chats, or an empty list when the body has none. On failure it
     * gets null and the error.
     */
    class ChatPublicSearch(val text: String, val callback: (List<Chat>?, Throwable?) -> Unit) : PostJsonAction("/chat/public/search") {
        override val canSave = false
        override val parameters = ApiEndpoint.Parameters.build(listOf("text" to text))
        override fun responseClass() = Responses.ChatPublicSearch::class.java
    }

    @Serializable
    class ChatMute(val chatId: String, val isWebChat: Boolean, val mutes: MuteOptions) : PostJsonAction("/chat/mute") {
        override val canSave = true
        /**
         * The three flags of MuteOptions are sent as separate parameters.
         */
        override val parameters = ApiEndpoint.Parameters.build(listOf(
            "account" to chatId,
            "isWebChat" to isWebChat,
            "muteMessages" to mutes.muteMessages,
            "muteMentions" to mutes.muteMentions,
            "muteReplies" to mutes.muteReplies
        ))
    }

    @Serializable
    class ChatPin(val chatId: String, val pinned: Boolean) : PostJsonAction("/chat/pin") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "pinned" to pinned))
    }

    @Serializable
    class ChatUpdateDraft(val chatId: String, override val parameters: ApiEndpoint.Parameters?) : PostJsonAction("/chat/updateDraft") {
        override val canSave = true
        /**
         * Only the newest draft of a chat is sent.
         */
        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            // Removes only the enqueued drafts of this chat. Drafts of other chats stay queued.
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

    class ChatNewVksLink(val chatId: String, val callback: (String?, Throwable?) -> Unit) : PostJsonAction("/chat/newVksLink") {
        override val canSave = false
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId))
        /**
         * On success the callback gets joinLink or null. On failure it gets null and the error.
         */
        override fun responseClass() = Responses.ChatLink::class.java
    }

    @Serializable
    class RemoveChatsHistory : PostJsonAction("/chats/removeHistory") {
        /**
         * Both success and failure end in onChatsHistoryRemoved, with true or false.
         */
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf<Pair<String, Any?>>())
    }

    // ---------------------------------------------------------------------------------------------
    // Folders

    class ChatFolderCreate(val name: String?, val chats: Set<String>?, val requestUid: String,
                           val callback: (String?, Throwable?) -> Unit) : PostJsonAction("/chat/folder/create") {
        override val canSave = false
        /**
         * A null name or null chats are sent as null. chats goes as a JSON array in the set's
         * iteration order.
         */
        override val parameters = ApiEndpoint.Parameters.build(requestUid, listOf(
            "name" to name,
            "chats" to chats?.let { ellevio.serialization.json.encodeToJsonElement(ListSerializer(String.serializer()), it.toList()) }
        ))
        /**
         * On success the callback gets the created folder's id, or null when the body is not a
         * JsonChatFolder.
         */
        override fun responseClass() = JsonChatFolder::class.java
    }

    class ChatFolderCreatePredefined(val ids: List<String?>, val callback: (Throwable?) -> Unit)
        : PostJsonAction("/chat/folder/createPredefined") {
        override val canSave = false
        /**
         * ids may contain nulls, which stay null in the JSON array. A success calls back with
         * null.
         */
        override val parameters = ApiEndpoint.Parameters.build(listOf(
            "ids" to ellevio.serialization.json.encodeToJsonElement(ListSerializer(String.serializer().nullable), ids)
        ))
    }

    @Serializable
    class ChatFolderUpdate(val id: String, val name: String?, val chats: List<String>?) : PostJsonAction("/chat/folder/update") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf(
            "id" to id,
            "name" to name,
            "chats" to chats?.let { ellevio.serialization.json.encodeToJsonElement(ListSerializer(String.serializer()), it) }
        ))
    }

    @Serializable
    class ChatFolderDelete(val id: String) : PostJsonAction("/chat/folder/delete") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("id" to id))
    }

    class ChatFolderRead : PostJsonAction("/chat/folder/read") {
        override val canSave = false
        override val parameters = ApiEndpoint.Parameters.build(listOf<Pair<String, Any?>>())
        /**
         * Has no callback. The result goes to chatStorage through internalListener, and
         * onRequestFail has no branch for it.
         */
        override fun responseClass() = Responses.ChatFolders::class.java
    }

    @Serializable
    class ChatFolderReorder(val ids: List<String>) : PostJsonAction("/chat/folder/reorder") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf(
            "ids" to ellevio.serialization.json.encodeToJsonElement(ListSerializer(String.serializer()), ids)
        ))
    }

    // ---------------------------------------------------------------------------------------------
    // Messages

    @Serializable
    class MessageSend(val chatId: String, val localId: String, val isWebChat: Boolean, override val parameters: ApiEndpoint.Parameters?)
        : PostJsonAction(if (isWebChat) "/webchat/history/send" else "/message/send") {
        /**
         * The path is chosen once, at construction: the webchat history path when isWebChat is
         * true.
         */
        override val canSave = true
        override fun responseClass() = Responses.SentMessage::class.java

        companion object {
            /**
             * A null localId becomes empty in the field but is passed to Parameters.build as it
             * is. type, payload and reply come from toJsonMessage.
             */
            fun build(serializer: Serializer, message: Message, isWebChat: Boolean) = MessageSend(
                message.chatId,
                message.localId.orEmpty(),
                isWebChat,
                message.toJsonMessage().let { json ->
                    ApiEndpoint.Parameters.build(message.localId, listOf(
                        "account" to message.chatId,
                        "type" to json.type,
                        "payload" to json.payload,
                        "reply" to json.reply
                    ))
                }
            )
        }
    }

    @Serializable
    class SmsSend(val chatId: String, val localId: String, override val parameters: ApiEndpoint.Parameters?) : PostJsonAction("/message/sendSms") {
        override val canSave = true
        override fun responseClass() = Responses.SentMessage::class.java

        companion object {
            /**
             * number and body come from the SMS data. Success and failure are handled as for
             * MessageSend.
             */
            fun build(message: SmsMessage) = SmsSend(
                message.chatId,
                message.localId.orEmpty(),
                ApiEndpoint.Parameters.build(message.localId, listOf("account" to message.chatId, "number" to message.data.number, "text" to message.data.body))
            )
        }
    }

    @Serializable
    class SmsResend(val sid: Long) : PostJsonAction("/message/resendSms") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("sid" to sid))

        companion object {
            // The message must already have a sid. A null one throws NullPointerException here.
            fun build(message: SmsMessage) = SmsResend(message.sid!!)
        }
    }

    @Serializable
    class FaxResend(val sid: Long) : PostJsonAction("/message/resendFax") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("sid" to sid))

        companion object {
            // Same precondition as SmsResend.build: the sid must not be null.
            fun build(message: FaxMessage) = FaxResend(message.sid!!)
        }
    }

    @Serializable
    class MessageEdit(override val parameters: ApiEndpoint.Parameters?, val isWebChat: Boolean) : PostJsonAction("/message/edit") {
        override val canSave = true
        companion object {
            /**
             * Sends the message's current payload for its sid.
             */
            fun message(serializer: Serializer, message: Message, isWebChat: Boolean) = MessageEdit(
                ApiEndpoint.Parameters.build(listOf(
                    "account" to message.chatId,
                    "sid" to message.sid,
                    "payload" to message.toJsonMessage().payload
                )),
                isWebChat
            )

            /**
             * Changes forwardId and comment instead of the payload. A null comment is sent as
             * null.
             */
            fun meta(serializer: Serializer, message: Message, forwardId: Long?, comment: TextMessage.Payload?, isWebChat: Boolean) = MessageEdit(
                ApiEndpoint.Parameters.build(listOf(
                    "account" to message.chatId,
                    "sid" to message.sid,
                    "forwardId" to forwardId,
                    "comment" to comment?.let { serializer.xson.encodeToJsonElement(TextMessage.Payload.serializer(), it) }
                )),
                isWebChat
            )
        }
    }

    @Serializable
    class MessagePin(val chatId: String, val sid: Long, val pin: Boolean, val notify: Boolean) : PostJsonAction("/message/pin") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "sid" to sid, "pin" to pin, "notify" to notify))
    }

    @Serializable
    class VotePoll(val chatId: String, val sid: Long, val index: Int) : PostJsonAction("/message/votePoll") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "sid" to sid, "index" to index))

        companion object {
            // The poll message must already have a sid, or the !! throws.
            fun build(message: PollMessage, index: Int) = VotePoll(message.chatId, message.sid!!, index)
        }
    }

    @Serializable
    class MessagesRemove(val chatId: String, val messages: List<String>?, val localIds: List<String>?, val deleteForAll: Boolean = false)
        : PostJsonAction("/message/remove") {
        override val canSave = true
        /**
         * messages and localIds are each sent as a JSON array or null. deleteForAll defaults to
         * false.
         */
        override val parameters = ApiEndpoint.Parameters.build(listOf(
            "account" to chatId,
            "messages" to messages?.let { ellevio.serialization.json.encodeToJsonElement(ListSerializer(String.serializer()), it) },
            "localIds" to localIds?.let { ellevio.serialization.json.encodeToJsonElement(ListSerializer(String.serializer()), it) },
            "deleteForAll" to deleteForAll
        ))
    }

    @Serializable
    class MessageRemoveByType(override val parameters: ApiEndpoint.Parameters?) : PostJsonAction("/message/removeByType") {
        override val canSave = true
        companion object {
            /**
             * beforeSid may be null. type is the kind's value.
             */
            fun build(chatId: String, kind: MsgKind, beforeSid: Long?) = MessageRemoveByType(
                ApiEndpoint.Parameters.build(listOf("account" to chatId, "type" to kind.value, "beforeSid" to beforeSid))
            )
        }
    }

    @Serializable
    class MessageRemoveAllByType(override val parameters: ApiEndpoint.Parameters?) : PostJsonAction("/message/removeAllByType") {
        override val canSave = true
        companion object {
            /**
             * Like MessageRemoveByType, but no account is sent.
             */
            fun build(kind: MsgKind, beforeSid: Long?) = MessageRemoveAllByType(
                ApiEndpoint.Parameters.build(listOf("type" to kind.value, "beforeSid" to beforeSid))
            )
        }
    }

    /**
     * Пересылка: каждая пара — sid исходного сообщения и его новая копия в чате назначения.
     */
    @Serializable
    class MessageForward(val localIds: List<String>, val chatIdsByLocalId: Map<String, String>, override val parameters: ApiEndpoint.Parameters?)
        : PostJsonAction("/message/forward") {
        override val canSave = true
        companion object {
            /**
             * Messages without a localId are left out of all three values. Example: (101, message
             * "a" in chat c1) and (102, message with no localId) give localIds ["a"],
             * chatIdsByLocalId {"a": c1} and messages {"a": 101}.
             */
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

    @Serializable
    class MessageRead(val chatId: String, val sid: Long, val isWebChat: Boolean)
        : PostJsonAction(if (isWebChat) "/webchat/history/notifyRead" else "/message/notifyRead") {
        override val canSave = true
        /**
         * The read mark is sent under till.
         */
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "till" to sid))

        /**
         * A newer read mark for the same chat replaces the queued older one.
         */
        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            // Example: with marks 40 and 60 queued for the chat, a new mark of 50 removes 40 and
            // keeps 60. An equal sid is removed too. The new mark is still accepted.
            queue.removeEnqueuedAction(true) { it is MessageRead && it.chatId == chatId && it.sid <= sid }
            return true
        }
    }

    @Serializable
    class MessageDelivered(override val parameters: ApiEndpoint.Parameters?, val isWebChat: Boolean)
        : PostJsonAction(if (isWebChat) "/webchat/history/notifyDelivered" else "/message/notifyDelivered") {
        override val canSave = true
        companion object {
            /**
             * sids is sent as a JSON object from string keys to sids.
             */
            fun build(serializer: Serializer, sids: Map<String, Long>, isWebChat: Boolean) = MessageDelivered(
                ApiEndpoint.Parameters.build(listOf(
                    "sids" to serializer.xson.encodeToJsonElement(MapSerializer(String.serializer(), Long.serializer()), sids)
                )),
                isWebChat
            )
        }
    }

    class StartTyping(val chatId: String, val isWebChat: Boolean) : PostJsonAction("/message/startTyping") {
        /**
         * Neither typing action has a filter or a result branch.
         */
        override val canSave = false
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "isWebChat" to isWebChat))
    }

    class EndTyping(val chatId: String, val isWebChat: Boolean) : PostJsonAction("/message/endTyping") {
        override val canSave = false
        override val parameters = ApiEndpoint.Parameters.build(listOf("account" to chatId, "isWebChat" to isWebChat))
    }

    @Serializable
    class MessageReactionAdd(val sid: Long, val reaction: String) : PostJsonAction("/message/reaction/add") {
        override val canSave = true
        /**
         * Add and remove send the same two fields to different paths.
         */
        override val parameters = ApiEndpoint.Parameters.build(listOf("sid" to sid, "reaction" to reaction))
    }

    @Serializable
    class MessageReactionRemove(val sid: Long, val reaction: String) : PostJsonAction("/message/reaction/remove") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("sid" to sid, "reaction" to reaction))
    }

    class MessageReactionGet(val sid: Long, val callback: (Array<Reaction>) -> Unit) : PostJsonAction("/message/reaction/get") {
        override val canSave = false
        override val parameters = ApiEndpoint.Parameters.build(listOf("sid" to sid))
        /**
         * On success the callback gets the reactions, or an empty array. onRequestFail has no
         * branch for this action, so a failure does not call it.
         */
        override fun responseClass() = Responses.GetReactions::class.java
    }

    // ---------------------------------------------------------------------------------------------
    // Calls

    @Serializable
    class CallRemove(val sid: Long) : PostJsonAction("/calls/remove") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("sid" to sid))
    }

    @Serializable
    class CallsRemoveAll(val toId: Long) : PostJsonAction("/calls/removeAll") {
        override val canSave = true
        override val parameters = ApiEndpoint.Parameters.build(listOf("toId" to toId))
    }

    companion object {
        /**
         * Tag for the warning logged when an action fails.
         */
        private val TAG = ActionsApi::class.java.simpleName
    }
}
