/*
 * JsonDraft stores a chat draft as an edit time and an optional payload, and decides by payload
 * type whether the draft counts as empty. isEmpty gates toMessage, which wraps a non-empty draft
 * in a DraftMessage for a given chat. isChanged compares two drafts using only the fields that
 * matter for their shared type, relying on sameForwardList and on mention comparison. ForwardList
 * builds forward lists that keep only items with a sid that are not polls.
 */
package ellevio.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import ellevio.config.BuildType
import ellevio.messenger.DraftMessage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.PollMessage
import ellevio.messenger.TextMessage
import ellevio.serialization.ServerJsonDraftPayloadSerializer
import ellevio.serialization.ServerJsonDraftSerializer
import ellevio.serialization.json
import ellevio.singletons.Log

@Serializable(ServerJsonDraftSerializer::class)
class JsonDraft(
    val editTime: Long,
    val payload: Payload? = null
) {
    companion object {
        /**
         * EMPTY has edit time 0 and a text payload with a blank body and no reply, edit or forward
         * list, so isEmpty returns true for it.
         */
        val EMPTY = JsonDraft(0, Payload(MsgKind.TEXT.value))
    }

    @Serializable(ServerJsonDraftPayloadSerializer::class)
    data class Payload(
        val type: String,
        val body: String = "",
        val attributes: List<JsonObject>? = null,
        val phone: String? = null,
        val replyTo: Long? = null,
        val editingMessage: Long? = null,
        val forwardList: List<JsonMessage>? = null
    ) {
        /**
         * Each attribute is decoded on its own; one that fails to decode is logged and dropped.
         * Only MentionAttribute results are kept, and the result is null when attributes is null.
         */
        val mentions: List<TextMessage.MentionAttribute>?
            get() = attributes?.mapNotNull { element ->
                try {
                    json.decodeFromJsonElement<TextMessage.Attribute>(element)
                } catch (ex: Exception) {
                    Log.w(TextMessage.Attribute::class.java.name, ex)
                    // The flag is read here but not acted upon.
                    BuildType.devFeatures.logs.showValidationExceptions
                    null
                }
            }?.filterIsInstance(TextMessage.MentionAttribute::class.java)

        /**
         * Items are compared by position on type and sid only, so the same items in another order
         * differ: [a, b] against [b, a] returns false.
         */
        fun sameForwardList(forwardList: List<JsonMessage>?): Boolean {
            val list = this.forwardList
            return when {
                // The equality check returns true when both lists are null, before either list is
                // dereferenced.
                list == forwardList -> true
                forwardList === null || list === null -> false
                forwardList.size != list.size -> false
                else -> {
                    repeat(forwardList.size) {
                        val jsonMessage = forwardList[it]
                        val otherJsonMessage = list[it]
                        if ((jsonMessage.type != otherJsonMessage.type)
                            || (jsonMessage.sid != otherJsonMessage.sid)
                        ) {
                            // Because repeat is inline, this return leaves sameForwardList itself,
                            // not just the current iteration.
                            return false
                        }
                    }
                    true
                }
            }
        }

        companion object
    }

    fun toMessage(chatId: String): DraftMessage? {
        return if (payload == null || isEmpty()) {
            null
        } else if ((payload.type == MsgKind.SMS.value) && payload.body.isBlank()) {
            null
        } else {
            DraftMessage(editTime, chatId, payload)
        }
    }

    fun isEmpty(): Boolean {
        return when {
            payload == null -> {
                true
            }

            // For new comments, editingMessage and forwardList do not affect emptiness.
            payload.type == MsgKind.NEW_COMMENT.value -> {
                payload.body.isBlank() && payload.replyTo === null
            }

            payload.type == MsgKind.EDIT_COMMENT.value -> {
                payload.body.isBlank() && payload.editingMessage === null && payload.replyTo === null
            }

            payload.type == MsgKind.TEXT.value -> {
                payload.body.isBlank()
                        && payload.replyTo === null
                        && payload.editingMessage === null
                        && payload.forwardList === null
            }

            payload.type == MsgKind.SMS.value -> {
                (payload.phone === null || payload.phone.isBlank()) && payload.body.isBlank()
            }

            // For a fax, only the phone decides emptiness; the body is ignored.
            payload.type == MsgKind.FAX.value -> {
                (payload.phone === null || payload.phone.isBlank())
            }

            else -> {
                // Any other payload type counts as empty, so toMessage returns null for it.
                true
            }
        }
    }

    @Suppress("UNNECESSARY_NOT_NULL_ASSERTION")
    fun isChanged(other: JsonDraft): Boolean {
        // Two empty drafts count as unchanged even when their payload types differ; the type check
        // below runs only when at least one draft has content.
        return if (this.isEmpty() && other.isEmpty()) {
            false
        } else if (payload?.type != other.payload?.type) {
            true
        } else if (payload?.type == MsgKind.NEW_COMMENT.value
            || payload?.type == MsgKind.EDIT_COMMENT.value
        ) {
            // Comment drafts ignore replyTo here, even though isEmpty checks it for them.
            payload!!.body != other.payload!!.body
                    || payload.editingMessage != other.payload.editingMessage
                    || !payload.mentions.sameMentions(other.payload.mentions)
        } else if (payload?.type == MsgKind.TEXT.value) {
            // Forward lists are compared only by type and sid, and mentions are compared
            // separately from the raw attributes.
            payload!!.body != other.payload!!.body
                    || payload.replyTo != other.payload.replyTo
                    || payload.editingMessage != other.payload.editingMessage
                    || !payload.sameForwardList(other.payload.forwardList)
                    || !payload.mentions.sameMentions(other.payload.mentions)
        } else if (payload?.type == MsgKind.SMS.value) {
            payload!!.phone != other.payload!!.phone || payload.body != other.payload.body
        } else if (payload?.type == MsgKind.FAX.value) {
            payload!!.phone != other.payload!!.phone
        } else {
            false
        }
    }

    /**
     * The payload type string, or null when there is no payload, is passed to MsgKind.byOrdinal.
     */
    val kind: MsgKind get() = MsgKind.byOrdinal(payload?.type)

    class ForwardList : ArrayList<JsonMessage>() {
        companion object {
            fun fromMessage(message: Message) = ForwardList().apply {
                @Suppress("unnecessary_safe_call")
                if (message.sid?.let { message !is PollMessage } == true) {
                    add(message.toJsonMessage())
                }
            }

            fun fromMessages(messages: List<Message>) = ForwardList().apply {
                messages.forEach { message ->
                    @Suppress("unnecessary_safe_call")
                    if (message.sid?.let { message !is PollMessage } == true) {
                        add(message.toJsonMessage())
                    }
                }
            }

            /**
             * This applies the same rule as fromMessage, but polls are detected by comparing the
             * type string with MsgKind.POLL.value.
             */
            fun fromList(messages: List<JsonMessage>) = ForwardList().apply {
                messages.forEach { message ->
                    @Suppress("unnecessary_safe_call")
                    if (message.sid?.let { message.type != MsgKind.POLL.value } == true) {
                        add(message)
                    }
                }
            }
        }

        // Each JsonMessage is converted in order, so the result has the same size and order as
        // this list.
        fun toMessageList(): List<Message> = map(JsonMessage::toMessage)
    }
}
