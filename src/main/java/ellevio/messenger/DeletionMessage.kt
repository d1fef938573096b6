/*
 * Models a DELETE chat message that always renders as "[deleted]"; data decodes its JSON payload
 * on every read into an array of deleted strings and an optional from-to range.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Log

class DeletionMessage(
    sid: Long?, stime: Long,
    chatId: String, authorAccount: String?, payload: String?) : Message(
    sid, null, stime, MsgKind.DELETE.value,
    MsgFlags(), chatId, authorAccount, payload, null, null, null)
{
    override fun text(chatType: ChatType, vcards: VcardStorage) = "[deleted]"

    val data: Payload
        get() {
            val json = json
            // Both fields null is the fallback for a null, empty, JSON-null or undecodable
            // payload.
            var data = Payload(null, null)
            if (payload != null && payload!!.isNotEmpty()) {
                try {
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
    class Payload(val deleted: Array<String>? = null, val deletedRange: RemovedRange? = null)

    @Serializable
    class RemovedRange(val from: String, val to: String)
}
