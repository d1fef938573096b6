/*
 * Describes the upload parameters for each kind of file-based message as a serializable sealed
 * hierarchy. fromMessage builds the subclass that matches a message. The transfer code then calls
 * putParams, onUploadFinished and previewStream, which subclasses may override.
 */
package ellevio.db

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import ellevio.messenger.FaxMessage
import ellevio.messenger.FileBasedMessage
import ellevio.messenger.FileMessage
import ellevio.messenger.ImageMessage
import ellevio.messenger.MsgKind
import ellevio.messenger.VideoMessage
import ellevio.messenger.VoiceMessage
import java.io.IOException
import java.io.InputStream

// сериализация. добавлять аннотации
// @Serializable для классов, производных.
@Serializable
sealed class UploadMessageSpecified(val messageKind: MsgKind) {
    /**
     * By default no extra parameters are added.
     */
    open fun putParams(transfer: FileTransfer, params: MutableMap<String, JsonPrimitive>) {}

    @Throws(IOException::class)
    open fun onUploadFinished(service: FileTransferServiceImpl, transfer: FileTransfer, result: String) {
        // By default the server result is ignored and the transfer is only marked as waiting for
        // the server's response.
        transfer.waitingForServerResponse = true
    }

    /**
     * Null means this kind offers no preview.
     */
    open fun previewStream(context: Context, transferUri: String): InputStream? {
        return null
    }

    companion object {
        /**
         * Returns null for any FileBasedMessage type not listed below.
         */
        fun fromMessage(message: FileBasedMessage): UploadMessageSpecified? {
            when (message) {
                is FileMessage -> {
                    return FileSpecified(
                        message.replyToMessage?.sid, message.data.comment
                    )
                }
                is FaxMessage -> {
                    return FaxSpecified(
                        message.data.fax.number, message.data.fax.startTime
                    )
                }
                is ImageMessage -> {
                    // A missing width or height becomes 0, and the reply sid is null when the
                    // message is not a reply.
                    return ImageSpecified(
                        message.data.width ?: 0,
                        message.data.height ?: 0,
                        message.replyToMessage?.sid,
                        message.data.comment
                    )
                }
                is VideoMessage -> {
                    return VideoSpecified(
                        message.data.width ?: 0,
                        message.data.height ?: 0,
                        message.data.duration ?: 0,
                        message.replyToMessage?.sid,
                        message.data.comment
                    )
                }
                is VoiceMessage -> {
                    // Duration is passed through with no default, unlike the video branch.
                    return VoiceSpecified(
                        message.data.duration,
                        message.replyToMessage?.sid,
                        message.data.comment
                    )
                }
            }
            return null
        }
    }
}
