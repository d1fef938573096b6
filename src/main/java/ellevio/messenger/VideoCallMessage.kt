/*
 * Represents a video-call chat message whose display text is a localized link built from its JSON
 * payload. The payload is decoded on first access to data and cached in _data. A missing, empty or
 * undecodable payload falls back to an empty join URL.
 */
package ellevio.messenger

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import ellevio.api.OriginalAuthor
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Log

class VideoCallMessage(
    sid: Long?,
    localId: String?,
    stime: Long,
    chatId: String,
    authorAccount: String?,
    payload: String?,
    flags: MsgFlags,
    replyTo: String?,
    originalAuthor: OriginalAuthor?,
    reactions: String?,
) : Message(
    sid, localId, stime, MsgKind.VIDEO_CALL.value, flags, chatId, authorAccount, payload, replyTo, originalAuthor, reactions,
) {
    @Serializable
    class Payload(
        val joinUrl: String,
        val accessKey: String? = null,
        val sessionId: String? = null,
        val callSid: Long? = null,
    )

    override fun text(chatType: ChatType, vcards: VcardStorage): String {
        /**
         * Reading data here triggers the one-time decode on first use.
         */
        return App.resources.getString(R.string.message_videocall_link, data.joinUrl)
    }

    private var _data: Payload? = null

    val data: Payload
        get() {
            val cached = _data
            if (cached != null) return cached

            // A null or empty payload, or a JSON null, yields null and falls through to the
            // empty-URL default. That default is cached too, so decoding is not retried.
            val decoded = try {
                payload?.takeIf { it.isNotEmpty() }?.let { json.decodeFromString<Payload?>(it) }
            } catch (e: Exception) {
                // Decode failures are logged as a warning and become null instead of propagating.
                Log.w(Payload::class.java.name, e)
                // The flag is read but the exception is not rethrown.
                BuildType.devFeatures.logs.showValidationExceptions
                null
            } ?: Payload(joinUrl = "")

            _data = decoded
            return decoded
        }
}
