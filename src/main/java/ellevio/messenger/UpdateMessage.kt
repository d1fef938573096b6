/*
 * Models an internal message whose payload carries a JSON-encoded replacement for another message;
 * data decodes that payload back into a Message, and text shows a fixed edited marker whatever the
 * chat type.
 */
package ellevio.messenger

import kotlinx.serialization.SerializationException
import ellevio.api.JsonMessage
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Log

/**
 * Internal Message - to update another message.
 */
class UpdateMessage(
    sid: Long?,
    localId: String?,
    stime: Long,
    chatId: String,
    authorAccount: String?,
    payload: String?,
    flags: MsgFlags
) : Message(sid, localId, stime, MsgKind.UPDATE.value, flags, chatId, authorAccount, payload, null, null, null) {

    override fun text(chatType: ChatType, vcards: VcardStorage) = "[edited]"

    /** Return message with new data */
    val data: Message get() {
        // Fallback result: stays Message.EMPTY when any step below throws, so callers get the
        // empty message instead of an exception.
        var message: Message = Message.EMPTY
        try {
            val s = payload
            // A null or empty payload goes through the same catch path, so it is logged and yields
            // Message.EMPTY.
            if (s.isNullOrEmpty()) {
                throw SerializationException("string is null or empty")
            }
            message = json.decodeFromString(JsonMessage.serializer(), s).toMessage()
        } catch (e: Exception) {
            Log.w(Message::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
        }
        return message
    }
}
