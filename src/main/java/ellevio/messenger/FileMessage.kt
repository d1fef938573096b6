/*
 * Decodes the message's JSON payload on the first read of data and caches the result in _data, so
 * later reads skip parsing. A missing, empty or unparsable payload gives an empty Payload, so
 * callers never get null. The message comment is also dropped when the server toggle disables
 * comments.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import ellevio.api.OriginalAuthor
import ellevio.config
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Log

class FileMessage(
    sid: Long?,
    localId: String?,
    stime: Long,
    chatId: String,
    authorAccount: String?,
    payload: String?,
    flags: MsgFlags,
    replyTo: String?,
    originalAuthor: OriginalAuthor?,
    reactions: String?
) : FileBasedMessage(MsgKind.FILE, sid, localId, stime, chatId, authorAccount, payload, flags, replyTo, originalAuthor, reactions) {
    @Serializable
    class Payload(override val url: PayloadLink, override val name: String, override val size: Long, override val isRemote: Boolean = false, override val comment: TextMessage.Payload? = null) : FileBasedMessage.Payload()

    /**
     * Holds the decoded payload once data has been read.
     */
    private var _data: Payload? = null

    override val data: Payload
        get() {
            var data = _data
            if (data == null) {
                // Falls back to an empty payload when the stored JSON is missing or invalid
                var decoded = Payload(PayloadLink(null, ""), "", 0L, false, null)
                val source = payload
                if (!source.isNullOrEmpty()) {
                    val parsed = try {
                        // With the nullable serializer, a JSON literal null decodes to null
                        // instead of throwing, so the empty fallback is kept.
                        json.decodeFromString(Payload.serializer().nullable, source)
                    } catch (e: Exception) {
                        Log.w(Payload::class.java.name, e)
                        BuildType.devFeatures.logs.showValidationExceptions
                        null
                    }
                    if (parsed != null) {
                        decoded = parsed
                    }
                }
                data = decoded
                // Because the result is cached, the toggle is read only on the first access; a
                // later change to it does not alter the cached payload.
                if (data.comment != null && !config.serverToggles.useMessageComment) {
                    data = Payload(data.url, data.name, data.size, data.isRemote, null)
                }
            }
            _data = data
            return data
        }
}
