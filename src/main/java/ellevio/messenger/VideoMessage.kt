/*
 * Holds a video chat message whose metadata arrives as a JSON string in payload and is read as a
 * typed Payload through data. The getter decodes that string on first access and falls back to an
 * empty placeholder. It drops the comment unless a server toggle allows it, then caches the result
 * in _data.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import ellevio.api.OriginalAuthor
import ellevio.config.BuildType
import ellevio.config
import ellevio.serialization.json
import ellevio.singletons.Log

class VideoMessage(
    sid: Long?,
    localId: String?,
    stime: Long, // time
    chatId: String,
    authorAccount: String?,
    payload: String?,
    flags: MsgFlags,
    replyTo: String?,
    originalAuthor: OriginalAuthor?,
    reactions: String?
) : FileBasedMessage(
    MsgKind.VIDEO,
    sid, localId, stime, chatId, authorAccount, payload, flags, replyTo, originalAuthor, reactions
) {

    /**
     * Serializable shape of the video JSON; preview link, dimensions and duration default to null
     * when absent.
     */
    @Serializable
    class Payload(
        override val url: PayloadLink,
        override val name: String,
        override val size: Long,
        override val isRemote: Boolean = false,
        override val comment: TextMessage.Payload? = null,
        val preview_url: PayloadLink? = null,
        val width: Int? = null,
        val height: Int? = null,
        val duration: Long? = null,
    ) : FileBasedMessage.Payload()

    private var _data: Payload? = null
    override val data: Payload
        get() {
            // An earlier result skips decoding and the toggle check.
            this._data?.also { return it }

            val jsonStr = this.payload
            // A null or empty payload and any decode exception both give null, so the elvis
            // supplies a placeholder with an empty url and name and zeros elsewhere.
            val json = if (jsonStr.isNullOrEmpty()) {
                null
            } else {
                try {
                    json.decodeFromString<Payload?>(jsonStr)
                } catch (ex: Exception) {
                    Log.w(Payload::class.java.name, ex)
                    BuildType.devFeatures.logs.showValidationExceptions
                    null
                }
            }
                ?: Payload(
                    url = PayloadLink(null, ""),
                    name = "",
                    size = 0,
                    isRemote = false,
                    width = 0,
                    height = 0,
                    duration = 0
                )

            this._data = run {
                // When a comment is present and useMessageComment is off, a copy with comment =
                // null is built instead.
                if (json.comment == null || config.serverToggles.useMessageComment) return@run json
                Payload(
                    json.url,
                    json.name,
                    json.size,
                    isRemote = json.isRemote,
                    comment = null,
                    json.preview_url,
                    json.width,
                    json.height,
                    json.duration
                )
            }
            return this._data!!
        }
}
