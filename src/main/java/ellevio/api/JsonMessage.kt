/*
 * Converts a decoded JSON message record into a Message. toMessage first builds an UnknownMessage
 * fallback from the raw fields, turning nested JSON elements back into strings and treating absent
 * booleans as false. It then asks Message.newInstance for a message built for its type. If that
 * call throws, the exception is logged and the fallback is returned instead.
 */
package ellevio.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import ellevio.config.BuildType
import ellevio.messenger.Message
import ellevio.messenger.MsgFlags
import ellevio.messenger.UnknownMessage
import ellevio.serialization.get
import ellevio.singletons.Log

/**
 * Fields with defaults may be missing from the JSON, while type, stime and account are required,
 * so decoding fails without them.
 */
@Serializable
class JsonMessage(
    val type: String,
    val sid: Long? = null,
    val localId: String? = null,
    val stime: Long,
    val account: String,
    val sender: String? = null,
    val outgoing: Boolean? = null,
    val edited: Boolean? = null,
    val pinned: Boolean? = null,
    val payload: JsonElement? = null,
    val reply: JsonElement? = null,
    val originalAuthor: OriginalAuthor? = null,
    val reactionsCounters: JsonElement? = null
) {
    fun toMessage(): Message {
        // Built before the try so that a valid Message is returned even when the typed
        // construction fails.
        var message: Message = UnknownMessage(
            sid,
            localId,
            stime,
            type,
            account,
            sender,
            payload?.toString(),
            MsgFlags().apply {
                outgoing = this@JsonMessage.outgoing ?: false
                edited = this@JsonMessage.edited ?: false
                pinned = this@JsonMessage.pinned ?: false
            },
            reply?.toString(),
            originalAuthor,
            reactionsCounters?.toString()
        )
        try {
            // The same three flags as the fallback, taken as an int so that extra bits can be OR'd
            // in below.
            val flags = MsgFlags().apply {
                outgoing = this@JsonMessage.outgoing ?: false
                edited = this@JsonMessage.edited ?: false
                pinned = this@JsonMessage.pinned ?: false
            }.intValue
            message = Message.newInstance(
                account,
                sid,
                localId,
                stime,
                type,
                flags.let {
                    // For a JSON string this reads the text itself, so {"sender":"a"} gives a, not
                    // the quoted "a" that toString would return; JSON null becomes null, and
                    // objects or arrays become their JSON text.
                    val replySender = reply?.get("sender")?.let { element ->
                        when (element) {
                            is JsonNull -> null
                            is JsonPrimitive -> element.content
                            else -> element.toString()
                        }
                    }
                    // Flag set when the replied-to message was sent by this account
                    if (replySender != null && replySender == myAccount) it or 0x200
                    else it
                },
                sender,
                payload?.toString(),
                reply?.toString(),
                originalAuthor,
                reactionsCounters?.toString()
            )
        } catch (e: Exception) {
            // Logged with the Message class name as the tag, and the caller never sees the
            // exception.
            Log.w(Message::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
        }
        return message
    }
}
