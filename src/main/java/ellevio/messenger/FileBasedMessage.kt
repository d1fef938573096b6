/*
 * Base type for messages that carry a file: a subclass supplies the decoded Payload, whose name
 * becomes the message's display text, and PayloadLink builds the file's URI from a stored optional
 * domain and path.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable
import ellevio.api.OriginalAuthor

abstract class FileBasedMessage(
    kind: MsgKind,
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
) : Message(sid, localId, stime, kind.value, flags, chatId, authorAccount, payload, replyTo, originalAuthor, reactions) {

    /**
     * The chat type and vcard storage are ignored, so a file message reads as its file name in
     * every chat.
     */
    override fun text(chatType: ChatType, vcards: VcardStorage): String = data.name

    abstract val data: Payload

    @Serializable
    abstract class Payload {
        abstract val url: PayloadLink
        abstract val comment: TextMessage.Payload?
        abstract val name: String
        abstract val isRemote: Boolean
        abstract val size: Long
    }

    @Serializable
    class PayloadLink(
        val domain: String? = null,
        val path: String,
    ) {
        fun toUri(): String {
            domain?.let {
                return "https://$it$path"
            }
            return path
        }
    }
}
