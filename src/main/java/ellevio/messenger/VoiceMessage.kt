/*
 * Models a voice message whose JSON payload string is decoded lazily into a Payload holding file
 * link, name, size, remote flag, optional comment and playback duration. The first decode is
 * cached, and failures are logged and replaced by an empty payload.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import ellevio.config
import ellevio.api.OriginalAuthor
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Log

class VoiceMessage(sid: Long?, localId: ChatMessageL?, stime: Seconds, chatId: ChatId, authorAccount: String?, payload: String?, flags: MsgFlags, replyTo: ChatMessageL?, originalAuthor: OriginalAuthor?, reactions: String?):
    FileBasedMessage(MsgKind.VOICE,sid,localId,stime,chatId,authorAccount,payload,flags,replyTo,originalAuthor,reactions)
{
    @Serializable
    class Payload(
        override val url: PayloadLink, override val name: String, override val size: Long,
        override val isRemote: Boolean = false,
        /** Optional comment */
        override val comment: TextMessage.Payload? = null,
        /** Playback duration */
        val duration: Long
    ) : FileBasedMessage.Payload()
    private var _data: Payload? = null
    /**
     * Computed once and kept in _data. A missing or undecodable payload becomes an empty link with
     * blank name and zero size and duration. A comment is kept only when
     * serverToggles.useMessageComment is on.
     */
    override val data: Payload
        get()=_data ?: (decodePayload(payload) ?: Payload(PayloadLink(null, ""), "", 0, false, null, duration = 0)).
            let { if (it.comment == null || config.serverToggles.useMessageComment) it else Payload(it.url, it.name, it.size, it.isRemote, null, it.duration) }.also { _data=it }

    /**
     * Returns null for null or empty input, for a JSON null literal, or when parsing throws.
     */
    private fun decodePayload(payload: String?): Payload? {
        if (payload.isNullOrEmpty()) return null
        return try {
            json.decodeFromString(Payload.serializer().nullable, payload)
        } catch (e: Exception) {
            Log.w(Payload::class.java.name, e)
            BuildType.devFeatures.logs.showValidationExceptions
            null
        }
    }
}
