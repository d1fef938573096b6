/*
 * Declares the contract for chat work: looking up, creating and configuring chats and channels,
 * managing members, roles, publicity and reactions, and sending, editing, removing, forwarding and
 * marking messages. Most methods return nothing or a String. Three return a single Chat. Results
 * that arrive later come through callbacks or suspend functions. Many message calls carry an
 * isWebChat flag alongside the chat id or message.
 */
package ellevio.messenger

import android.net.Uri

import ellevio.api.JsonDraft
import ellevio.errors.NetworkException

/**
 * Every member is abstract with no body. The default null for beforeSid in removeAllByType and
 * removeByType is fixed here, since overriding functions in Kotlin cannot declare their own
 * defaults.
 */
interface Chatting {
    ///////////////////////////////////////////////////////////////////
    // Get chat info.
    ///////////////////////////////////////////////////////////////////

    fun getChatByLink(chatLink: String): String

    ///////////////////////////////////////////////////////////////////
    // Chat APIs
    ///////////////////////////////////////////////////////////////////

    /**
     * @param topic the name of a chat
     */
    fun createChatStub(chatId: String, topic: String, type: ChatType, channelType: ChannelType?): Chat

    fun createExternalChat(number: String): Chat

    /**
     * @param isPublic a new chat is public or non-public chat
     */
    fun createChat(topic: String, description: String, avatar: Uri?, members: Array<String>, isPublic: Boolean): String

    fun createChannel(topic: String, description: String, avatar: Uri?, members: Array<String>, channelType: ChannelType, isPublic: Boolean): String

    /**
     * Change dialog from "is public" to "non public" type or vice versa.
     *
     * @param isPublic a new chat is public or non-public chat
     */
    fun changeChatPublicity(chatId: String, isPublic: Boolean)

    fun changeHistoryVisibility(chatId: String, showPreviousHistory: Boolean)

    fun leaveChannel(chatId: String)

    fun removeChannel(chatId: String)

    fun changeChannelType(chatId: String, channelType: ChannelType)

    /**
     * @param topic the name of a chat
     */
    fun editChat(chatId: String, topic: String, description: String, isPublic: Boolean?)

    fun pinChat(chatId: String, pinned: Boolean)

    /**
     * muteChat is overloaded: this form takes a single Boolean, and the next takes a MuteOptions
     * value; both need isWebChat.
     */
    fun muteChat(chatId: String, isWebChat: Boolean, muteMessages: Boolean)

    fun muteChat(chatId: String, isWebChat: Boolean, mutes: MuteOptions)

    fun changeChatAvatar(chatId: String, avatar: Uri)

    fun removeChatAvatar(chatId: String)

    /**
     * Kick _me_ from [chatId].
     */
    fun leaveChat(chatId: String)

    fun kickFromChat(chatId: String, member: String)

    fun changeRole(chatId: String, member: String, role: ChatMemberRole)

    /**
     * @param revokeLink old chat link
     */
    fun renewChatLink(chatId: String, revokeLink: String): String

    fun inviteToChat(chatId: String, member: String): String

    fun joinChatByUrl(chatId: String, chatUrl: String): String

    fun joinPublicChat(chatId: String): String

    /**
     * The answer comes through the callback instead of a return value, so code that needs it must
     * act inside the callback.
     */
    fun isJoinInProgress(chatUrl: String, callback: (Boolean) -> Unit)

    fun addReaction(chatId: String, sid: Long, reaction: String)
    fun removeReaction(chatId: String, sid: Long, reaction: String)
    /**
     * This lookup takes only a sid, with no chat id, and the callback receives a nullable array,
     * so handlers must cope with null.
     */
    fun getReactions(sid: Long, callback: (Array<Reaction>?) -> Unit)

    ///////////////////////////////////////////////////////////////////
    // Messages
    ///////////////////////////////////////////////////////////////////

    fun removeChatsHistory()

    fun removeChat(chatId: String)

    fun enterChat(chatId: String)

    fun startTyping(chatId: String, isWebChat: Boolean)

    fun endTyping(chatId: String, isWebChat: Boolean)

    fun markRead(chatId: String, isWebChat: Boolean)

    /**
     * This overload adds a sid to the chat id, while the one above takes the chat id alone.
     */
    fun markRead(chatId: String, sid: Long, isWebChat: Boolean)

    fun markAllRead()

    /**
     * One call covers several entries, each a String key mapped to a Long sid.
     */
    fun markDelivered(sids: Map<String, Long>, isWebChat: Boolean)

    /**
     * @param payload
     * Message to send
     * @param replyTo
     * An original message to refer a new one to
     */
    fun sendText(chatId: String, payload: TextMessage.Payload, isWebChat: Boolean, replyTo: Message?)
    fun patchMessage(message: Message, isWebChat: Boolean)
    fun editMessage(message: Message, isWebChat: Boolean)

    fun removeMessages(messages: List<Message>, forAll: Boolean, isWebChat: Boolean)

    fun removeMessage(message: Message, isWebChat: Boolean)
    fun retryMessageSend(message: Message, isWebChat: Boolean)
    /**
     * This returns a Boolean, unlike retryMessageSend, so callers get a result they can check.
     */
    fun retryMessageForward(message: Message, to: String, isWebChat: Boolean): Boolean
    fun resendSms(message: SmsMessage)
    fun resendFax(message: FaxMessage)

    fun pinMessage(message: Message, pin: Boolean, notify: Boolean)

    fun sendSms(chatId: String, number: String, body: String)

    fun forwardMessage(messages: List<Message>, to: String)

    fun createChat(contactId: String, lastMessage: Message?, createdBy: String): Chat

    /**
     * As a suspend function this must run in a coroutine. The Throws annotation only records
     * MalformedResponse for Java callers, because Kotlin does not check exceptions.
     */
    @Throws(NetworkException.MalformedResponse::class)
    suspend fun newVksLinkForChat(chatId: String): String

    fun removeAllByType(kind: MsgKind, beforeSid: Long? = null)

    fun removeByType(chatId: String, kind: MsgKind, beforeSid: Long? = null)

    fun editMessageComment(message: Message, newReplyTo: Message?, newComment: TextMessage.Payload?, isWebChat: Boolean)

    /**
     * The draft is passed in and a JsonDraft is returned, so callers get the updated draft back.
     */
    fun updateDraftMessage(chatId: String, draft: JsonDraft, isWebChat: Boolean): JsonDraft

    fun sendGeo(chatId: String, name: String, address: String, latitude: Double, longitude: Double)

    fun votePoll(message: PollMessage, index: Int)

    fun sendContact(chatId: String, contact: BaseContact)

    /**
     * Must be called from a coroutine and yields a List of Chat objects.
     */
    suspend fun searchPublicChat(text: String): List<Chat>

    fun numberToExternalChatId(number: String): String

    fun sendPoll(chatId: String, payload: PollMessage.Payload)
}
