package ellevio.db

import java.io.File

import ellevio.messenger.Message
import ellevio.messenger.TextMessage
import ellevio.utils.safeDelete

/**
 * @param callback Transcoding callback
 * @param file     The video file to transcode
 * @param service  FileTransferService reference used to upload the converted video
 * @param chatId   Chat id where uploaded video will be sent to
 */
class UploadVideoCallback(
    private val callback: (Boolean?, Float, String?, File) -> Unit,
    private val file: File,
    private val service: FileTransferServiceImpl,
    private val chatId: String,
    private val isTemporaryFile: Boolean, // Delete the source file after starting the upload
    private val replyTo: Message? = null,
    private val comment: TextMessage.Payload? = null
) : (Boolean?, Float, String?, File) -> Unit {
    override fun invoke(
        isTranscoding: Boolean?,
        progress: Float,
        message: String?,
        video: File
    ) {
        // The wrapped callback sees every event before the upload decision.
        callback(isTranscoding, progress, message, video)

        // Uploads only when isTranscoding is true; false or null are just forwarded.
        if (isTranscoding == true) {
            // Append an .mp4 extension when the file name has none
            val targetVideoFileName = if (file.name.contains('.')) {
                file.name
            } else {
                file.name + ".mp4"
            }
            service.uploadVideo(chatId, video, targetVideoFileName, replyTo, comment)
            // The source file is deleted only after uploadVideo returns.
            if (isTemporaryFile) safeDelete(file)
        }
    }
}
