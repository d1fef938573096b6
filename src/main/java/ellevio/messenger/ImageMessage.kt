/*
 * Represents an image message whose raw JSON payload string is decoded into a typed Payload on
 * first access and cached. The data getter parses the string, falls back to an empty default when
 * it is null, empty or unparseable, and drops the attached comment when the server toggle for
 * message comments is off. Later reads return the cached object, so parsing and the toggle check
 * happen once per instance.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import ellevio.api.OriginalAuthor
import ellevio.config
import ellevio.config.BuildType
import ellevio.serialization.json
import ellevio.singletons.Log

class ImageMessage(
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
) : FileBasedMessage(MsgKind.IMAGE, sid, localId, stime, chatId, authorAccount, payload, flags, replyTo, originalAuthor, reactions) {

    /**
     * Stays null until data is first read; every later read returns this object.
     */
    private var cachedData: Payload? = null

    override val data: Payload
        get() {
            return cachedData ?: run {
                val raw = payload
                // Default used for a null, empty or undecodable payload: empty link and name, size
                // 0, width and height 0.
                var result = Payload(PayloadLink(null, ""), "", 0, false, null, null, 0, 0)
                if (!raw.isNullOrEmpty()) {
                    // A payload that fails to parse falls back to the empty default
                    val decoded = try {
                        json.decodeFromString<Payload?>(raw)
                    } catch (e: Exception) {
                        Log.w(Payload::class.java.name, e)
                        BuildType.devFeatures.logs.showValidationExceptions
                        null
                    }
                    if (decoded != null) {
                        result = decoded
                    }
                }

                // With a comment present and useMessageComment false, a copy is built with every
                // field kept except comment, set to null.
                if (result.comment != null && !config.serverToggles.useMessageComment) {
                    result = Payload(
                        url = result.url,
                        name = result.name,
                        size = result.size,
                        isRemote = result.isRemote,
                        comment = null,
                        preview_url = result.preview_url,
                        width = result.width,
                        height = result.height,
                    )
                }

                // The toggle is not re-read after caching, so a later change to it does not affect
                // this instance.
                cachedData = result
                result
            }
        }

    //region serialization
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
    ): FileBasedMessage.Payload()
    //endregion    
}
