/*
 * Models a DELETE_BY_TYPE chat message that always renders as "[deleted]"; its data getter decodes
 * the JSON payload into a type and beforeSid on every read instead of caching it.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Log

class DeleteByTypeMessage(
    sid: Long?,
    stime: Long,
    chatId: String,
    authorAccount: String?,
    payload: String?
) : Message(sid, null, stime, MsgKind.DELETE_BY_TYPE.value,
    MsgFlags(), chatId, authorAccount, payload, null, null, null
) {
    override fun text(chatType: ChatType, vcards: VcardStorage) = "[deleted]"

    val data: Payload
        get() {
            val json = json
            // Default returned when the payload is null, empty, JSON null or fails to decode.
            var data = Payload("", 1L)
            if (payload != null && payload!!.isNotEmpty()) {
                try {
                    // The nullable serializer accepts a literal null, which the elvis turns back
                    // into the default.
                    data = json.decodeFromString(Payload.serializer().nullable, payload!!) ?: data
                }
                catch (e: Exception) {
                    Log.w(Payload::class.java.name, e)
                    // invalid payloads fall back to the default value
                    BuildType.devFeatures.logs.showValidationExceptions
                }
            }
            return data
        }

    @Serializable
    class Payload(val type: String, val beforeSid: Long)
}
