package ellevio.api

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import kotlinx.coroutines.channels.Channel
import ellevio.classes.Foreground
import ellevio.errors.NetworkException
import ellevio.http.HttpQueue
import ellevio.messenger.Calling
import ellevio.messenger.Chat
import ellevio.messenger.ChatFolders
import ellevio.messenger.ChatMemberRole
import ellevio.messenger.ChatStorage
import ellevio.messenger.Chatting
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.MsgKind
import ellevio.messenger.MuteOptions
import ellevio.messenger.OnlineHistoryController
import ellevio.messenger.Reaction
import ellevio.messenger.ServerMiscInfo
import ellevio.messenger.ServerSettings
import ellevio.messenger.Session
import ellevio.messenger.UserProfile
import ellevio.messenger.WebChatting
import ellevio.messenger.WebchatStorage
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.utils.randomCleanUUID
import ellevio.utils.trySendValueOrError
import ellevio.utils.uiHandler

class MessengerImpl(
    private val chatStorage: ChatStorage,
    private val webchatStorage: WebchatStorage,
    private val historyStorages: HistoryStorages,
    private val actionsQueue: HttpQueue
) : Session,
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

    /**
     * The returned request id is also sent with the action, so callers can match the later server
     * response to this call.
     */
    override fun inviteToChat(chatId: String, member: String): String {
        val requestUid = randomCleanUUID()
        val invite = ActionsApi.ChatInvite.build(actionsQueue.serializer, chatId, member, requestUid)
        actionsQueue.enqueueAction(invite)
        return requestUid
    }

    override fun renewChatLink(chatId: String, revokeLink: String): String {
        val requestUid = randomCleanUUID()
        val url = ActionsApi.ChatNewUrl(chatId, revokeLink, requestUid)
        actionsQueue.enqueueAction(url)
        return requestUid
    }

    override fun getChatByLink(chatLink: String): String {
        val requestUid = randomCleanUUID()
        val link = ActionsApi.ChatByLink(chatLink, requestUid)
        actionsQueue.enqueueAction(link)
        return requestUid
    }

    override fun joinChatByUrl(chatId: String, chatUrl: String): String {
        val requestUid = randomCleanUUID()
        val join = ActionsApi.ChatJoin(chatId, chatUrl, requestUid)
        actionsQueue.enqueueAction(join)
        return requestUid
    }

    override fun isJoinInProgress(chatUrl: String, callback: (Boolean) -> Unit) {
        // The match is by join link only, so a pending ChatJoin for the same URL counts whatever
        // its chatId is.
        actionsQueue.containsAction({ it is ActionsApi.ChatJoin && it.link == chatUrl }) {
            // The queue may answer on another thread, so the callback is always posted to the UI
            // handler.
            uiHandler.post {
                callback(it)
            }
        }
    }

    override suspend fun searchPublicChat(text: String): List<Chat> {
        try {
            Log.d(TAG, "searchPublicChat: $text")

            val channel = Channel<List<Chat>>()
            val search = ActionsApi.ChatPublicSearch(text) { chats, error ->
                channel.trySendValueOrError(chats, error)
            }
            actionsQueue.enqueueAction(search)
            // Suspends until the action's callback sends a result, or rethrows the error passed to
            // it.
            return channel.receive()
        } catch (e: Throwable) {
            // Every failure, including cancellation while waiting, is logged and rethrown
            // unchanged.
            Log.e(TAG, "exception: ${e.message}")
            throw e
        }
    }

    override fun joinPublicChat(chatId: String): String {
        val requestUid = randomCleanUUID()
        val cjp = ActionsApi.ChatJoinPublic(chatId, requestUid)
        actionsQueue.enqueueAction(cjp)
        return requestUid
    }

    override fun changeRole(chatId: String, member: String, role: ChatMemberRole) {
        val update = ActionsApi.ChatRoleUpdate.build(actionsQueue.serializer, chatId, member, role)
        actionsQueue.enqueueAction(update)
    }

    override fun muteChat(chatId: String, isWebChat: Boolean, mutes: MuteOptions) {
        val mute = ActionsApi.ChatMute(chatId, isWebChat, mutes)
        actionsQueue.enqueueAction(mute)
    }

    override fun muteChat(chatId: String, isWebChat: Boolean, muteMessages: Boolean)
    {
        // A single flag sets all three mute options to the same value.
        muteChat(chatId, isWebChat, MuteOptions(muteMessages, muteMessages, muteMessages))
    }

    override fun pinChat(chatId: String, pinned: Boolean) {
        val pin = ActionsApi.ChatPin(chatId, pinned)
        actionsQueue.enqueueAction(pin)
    }

    @Throws(NetworkException.MalformedResponse::class)
    override suspend fun createChatFolder(name: String?, chats: Set<String>?): String {
        val channel = Channel<String?>()
        val create = ActionsApi.ChatFolderCreate(name, chats, randomCleanUUID()) { denormalized, error ->
            channel.trySendValueOrError(denormalized, error)
        }
        actionsQueue.enqueueAction(create)
        // The server response carries no folder id when it is null. This is reported as a
        // malformed response, so the result is never null.
        return channel.receive()
            ?: throw NetworkException.MalformedResponse(
                App.resources.getString(R.string.error_connection_failed),
                "malformed response"
            )
    }

    override suspend fun createPredefinedChatFolder(predefinedId: String?) {
        val channel = Channel<Unit>()
        // The single id is wrapped in a list, and a null id is passed through as a list element.
        val predefined = ActionsApi.ChatFolderCreatePredefined(listOf(predefinedId)) { error ->
            channel.trySendValueOrError(Unit, error)
        }
        actionsQueue.enqueueAction(predefined)
        channel.receive()
    }

    override fun updateChatFolder(id: String, name: String?, chats: Collection<String>?) {
        // Local folders are updated before the request is queued, so the UI reflects the change
        // without waiting for the server.
        chatStorage.updateChatFolders(JsonChatFolder(id, name, chats?.toSet()))
        val update = ActionsApi.ChatFolderUpdate(id, name, chats?.toList())
        actionsQueue.enqueueAction(update)
    }

    override fun deleteChatFolder(id: String) {
        // The folder is removed locally first. Only the id array is passed, with no folder to
        // upsert.
        chatStorage.updateChatFolders(null, arrayOf(id))
        val delete = ActionsApi.ChatFolderDelete(id)
        actionsQueue.enqueueAction(delete)
    }

    override fun syncChatFolders() {
        val read = ActionsApi.ChatFolderRead()
        actionsQueue.enqueueAction(read)
    }

    override fun reorderChatFolders(ids: List<String>) {
        // The local order is applied immediately. The server receives the same list in the same
        // order.
        chatStorage.updateChatFolders(null, null, ids.toTypedArray())
        val reorder = ActionsApi.ChatFolderReorder(ids)
        actionsQueue.enqueueAction(reorder)
    }

    override fun updateDraftMessage(chatId: String, draft: JsonDraft, isWebChat: Boolean): JsonDraft {
        val storage = if (isWebChat) webchatStorage else chatStorage
        val existingDraft = storage[chatId]?.draft ?: JsonDraft(0L, null)
        // A draft is accepted only if it is strictly newer and differs from the stored one. With
        // no stored draft, the baseline has edit time 0 and a null payload, so any draft with a
        // positive edit time can pass the time check.
        if (draft.editTime > existingDraft.editTime && draft.isChanged(existingDraft)) {
            if (!isWebChat) {
                // Regular chats must exist locally before a draft is written to them. Web chats
                // skip this step.
                ensureChatExists(chatId)
            }
            storage.updateDraft(chatId, draft)
            // Only TEXT and SMS drafts are queued for the server. Other kinds are stored locally
            // only.
            return if (draft.kind in arrayOf(MsgKind.TEXT, MsgKind.SMS)) {
                val draftAction = ActionsApi.ChatUpdateDraft.build(actionsQueue.serializer, chatId, draft, isWebChat)
                actionsQueue.enqueueAction(draftAction)
                draft
            } else {
                Log.d(
                    TAG,
                    "#updateDraftMessage не отправляем черновик т.к. сервер не поддерживает тип ${draft.payload?.type}"
                )
                existingDraft
            }
        } else {
            Log.d(TAG, "#updateDraftMessage не отправляем черновик т.к. он не изменился")
            return existingDraft
        }
    }

    /**
     * The local reaction is recorded right after queueing the action, without waiting for the
     * server.
     */
    override fun addReaction(chatId: String, sid: Long, reaction: String) {
        Log.p(TAG, "#addReaction: $chatId, $sid = $reaction")
        val add = ActionsApi.MessageReactionAdd(sid, reaction)
        actionsQueue.enqueueAction(add)
        historyStorages.setReaction(chatId, sid, reaction, true)
        // Only adding a reaction is reported to metrics. Removal is not.
        Metrica.reportEvent(Metrica.Events.REACTIONS_REACT)
    }

    override fun removeReaction(chatId: String, sid: Long, reaction: String) {
        Log.p(TAG, "#removeReaction: $chatId, $sid = $reaction")
        val remove = ActionsApi.MessageReactionRemove(sid, reaction)
        actionsQueue.enqueueAction(remove)
        historyStorages.setReaction(chatId, sid, reaction, false)
    }

    override fun getReactions(sid: Long, callback: (Array<Reaction>) -> Unit) {
        Log.d(TAG, "#getReactions: $sid")
        val get = ActionsApi.MessageReactionGet(sid, callback)
        actionsQueue.enqueueAction(get)
    }

    @Throws(NetworkException.MalformedResponse::class)
    override suspend fun newVksLinkForChat(chatId: String): String? {
        try {
            Log.d(TAG, "newVksLinkForChat")

            val channel = Channel<String?>()
            val link = ActionsApi.ChatNewVksLink(chatId) { url, error ->
                channel.trySendValueOrError(url, error)
            }
            actionsQueue.enqueueAction(link)
            // A null link becomes MalformedResponse, so this function never actually returns null
            // despite its type.
            val url = channel.receive()
                ?: throw NetworkException.MalformedResponse(
                    App.resources.getString(R.string.error_connection_failed),
                    "failed to create new chat.vksLink"
                )
            Log.p(TAG, "got new chat.vksLink = $url")
            return url
        } catch (e: Throwable) {
            Log.e(TAG, "exception: ${e.message}")
            throw e
        }
    }
}
