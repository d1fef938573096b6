/*
 * Turns a finished upload into a completed, non-upload transfer keyed by an id derived from sid.
 * It registers that transfer in the service's temporaryTransfers, moves the cached file to the new
 * cache path and announces the transfer.
 */
package ellevio.db

import java.io.File
import ellevio.messenger.FileTransferState

internal class MarkMessageSentCoroutine(
    private val sid: Long,
    private val uploadTransfer: FileTransfer,
    private val localId: String,
    private val service: FileTransferServiceImpl
) {
    fun execute() {
        val fileTransferId = FileTransferServiceImpl.fileTransferIdFromSid(sid)
        // Negative upload sizes become 0, a missing uploadTypeFolder becomes "Documents", and the
        // cache path uses the localId parameter while the localId field copies the upload's.
        val doneTransfer = FileTransfer(
            transferId = fileTransferId,
            chatId = uploadTransfer.chatId,
            msgId = sid,
            localId = uploadTransfer.localId,
            isUpload = false,
            null,
            state = FileTransferState.DONE,
            false,
            null,
            totalSizeBytes = maxOf(0L, uploadTransfer.totalSizeBytes),
            localPath = FileTransfer.buildCachePath(
                uploadTransfer.uploadTypeFolder ?: "Documents",
                uploadTransfer.fileName,
                sid,
                localId
            ),
            fileName = uploadTransfer.fileName,
            uri = uploadTransfer.uri,
            isUriRemote = uploadTransfer.isUriRemote
        )
        service.temporaryTransfers.put(fileTransferId, doneTransfer)
        File(uploadTransfer.localPath).renameTo(File(doneTransfer.localPath))
        service.notifyTransferUpdate(doneTransfer)
    }
}
