/*
 * Converts a chat record received as JSON into the messenger's Chat model. JsonChat holds the raw,
 * mostly nullable fields, and toChat maps each one onto Chat, turning absent strings into empty
 * text and absent timestamps into zero. The draft is first decoded strictly into JsonDraft. If
 * that throws, its fields are read by hand, and if that also fails the chat is built without a
 * draft. Any other exception during conversion is logged and replaced by Chat.EMPTY, so callers
 * never see it.
 */
package ellevio.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import ellevio.messenger.ChannelType
import ellevio.messenger.Chat
import ellevio.messenger.ChatPresence
import ellevio.messenger.ChatType
import ellevio.messenger.MuteOptions
import ellevio.messenger.warnThrowable
import ellevio.serialization.json
import ellevio.singletons.Log

/**
 * Every property except account has a default, so JSON missing any other key still deserializes.
 */
@Serializable
class JsonChat(
    val account: String,
    val type: Int? = null,
    val isChannel: Boolean = false,
    val channelType: String? = null,
    val number: String? = null,
    val topic: String? = null,
    val description: String? = null,
    val avatarId: String? = null,
    val creator: String? = null,
    val created: Long? = null,
    val markRemoteRead: Long? = null,
    val markDelivered: Long? = null,
    val markRead: Long? = null,
    val chatStatus: Int? = null,
    val options: JsonObject? = null,
    val isPublic: Boolean = false,
    val showPreviousHistory: Boolean = false,
    val draft: JsonElement? = null,
    val lastMessage: JsonMessage? = null,
    val members: Array<JsonChatMember>? = null,
    val anonymousInfo: JsonPersonalContact? = null,
    val mute: Boolean? = null,
    val muteOptions: JsonChatMuteOptions? = null,
    val pinned: Boolean? = null,
    val joinLink: String? = null,
    val vksLink: String? = null,
) {
    fun toChat(): Chat {
        return try {
            val chatMembers = members?.map { it.toChatMember() }
            // The channel type counts only when isChannel is true; otherwise it becomes null and
            // the chat type comes from the plain type ordinal.
            val chatChannelType = ChannelType.byOrdinal(channelType)
                .takeIf { isChannel }
            // For example, isChannel true with a CLOSED channel type gives CLOSED_CHANNEL whatever
            // type holds, while isChannel false always goes to ChatType.byOrdinal(type).
            val chatType = when (chatChannelType) {
                ChannelType.OPEN -> ChatType.OPEN_CHANNEL
                ChannelType.CLOSED -> ChatType.CLOSED_CHANNEL
                else -> ChatType.byOrdinal(type)
            }
            val rawDraft = draft
            // A missing key and an explicit JSON null both mean the chat has no draft.
            val chatDraft = if (rawDraft == null || rawDraft is JsonNull) {
                null
            } else {
                try {
                    json.decodeFromJsonElement<JsonDraft>(rawDraft)
                } catch (e: Exception) {
                    // The failure is logged before the hand-written fallback runs, so one bad
                    // draft logs one or two warnings.
                    warnThrowable<JsonDraft>(e)

                    // Strict decoding failed: read the draft fields by hand
                    try {
                        val rawDraftObject = rawDraft.jsonObject
                        // The edit time is required: a missing key or a non-numeric value makes
                        // the !! throw, which the outer catch turns into a null draft.
                        val draftEditTime = rawDraftObject["draftEditTime"]!!.jsonPrimitive.longOrNull!!
                        val payloadObject = rawDraftObject["payload"]?.jsonObject
                        // An absent payload gives a draft carrying only its edit time, while an
                        // explicit null payload makes jsonObject throw and drops the draft.
                        if (payloadObject == null) {
                            JsonDraft(
                                editTime = draftEditTime,
                                payload = null,
                            )
                        } else {
                            // A missing or null type becomes empty text, a primitive gives its
                            // content without quotes, and an object or array gives its JSON text,
                            // so "type": 5 yields "5".
                            val type = when (val typeElement = payloadObject["type"]) {
                                null, is JsonNull -> ""
                                is JsonPrimitive -> typeElement.content
                                else -> typeElement.toString()
                            }
                            val body = when (val bodyElement = payloadObject["body"]) {
                                null, is JsonNull -> ""
                                is JsonPrimitive -> bodyElement.content
                                else -> bodyElement.toString()
                            }
                            // Attributes are mandatory here: a missing key or any non-object
                            // element throws and drops the whole draft.
                            val attributes = json.decodeFromJsonElement<Array<JsonObject>>(
                                payloadObject["attributes"]!!.jsonArray
                            ).toList()
                            // Unlike type and body, a missing phone stays null rather than
                            // becoming empty text.
                            val phone = when (val phoneElement = payloadObject["phone"]) {
                                null, is JsonNull -> null
                                is JsonPrimitive -> phoneElement.content
                                else -> phoneElement.toString()
                            }
                            // longOrNull gives null for a non-numeric primitive such as "abc", but
                            // an object or array value makes jsonPrimitive throw.
                            val replyTo = payloadObject["replyTo"]?.jsonPrimitive?.longOrNull
                            val editingMessage = payloadObject["editingMessage"]?.jsonPrimitive?.longOrNull

                            JsonDraft(
                                editTime = draftEditTime,
                                payload = JsonDraft.Payload(
                                    type = type,
                                    body = body,
                                    attributes = attributes,
                                    phone = phone,
                                    replyTo = replyTo,
                                    editingMessage = editingMessage,
                                ),
                            )
                        }
                    } catch (fallbackException: Exception) {
                        // The second failure is logged too, and only the draft is lost; the chat
                        // itself is still built.
                        warnThrowable<JsonDraft>(fallbackException)
                        null
                    }
                }
            }
            // For muting, muteOptions.muted takes precedence over the top-level mute flag, so
            // muted null with mute true gives muted messages, and both null gives false.
            Chat(
                chatId = account,
                type = chatType,
                number = number.orEmpty(),
                topic = topic.orEmpty(),
                description = description.orEmpty(),
                avatarUri = avatarId?.toAvatarUri().orEmpty(),
                members = chatMembers,
                presence = ChatPresence.byOrdinal(chatStatus),
                creator = creator.orEmpty(),
                created = created ?: 0,
                options = options?.toString(),
                isPublic = isPublic,
                showPreviousHistory = showPreviousHistory,
                lastRemoteRead = markRemoteRead ?: 0,
                lastRemoteDelivered = markDelivered ?: 0,
                lastMyRead = markRead ?: 0,
                lastMessage = lastMessage?.toMessage(),
                draft = chatDraft,
                anonymousInfo = anonymousInfo?.toWebChatContact(),
                mutes = MuteOptions(
                    muteMessages = muteOptions?.muted ?: mute ?: false,
                    muteMentions = muteOptions?.mentions ?: false,
                    muteReplies = muteOptions?.replies ?: false,
                ),
                pinned = pinned,
                joinLink = joinLink,
                vksLink = vksLink,
            )
        } catch (e: Exception) {
            // Exceptions from member, message, contact or avatar conversion all end here and yield
            // the shared empty chat.
            warnThrowable<Chat>(e)
            Chat.EMPTY
        }
    }
}
