/*
 * Runs once an upload's message has a server id. It builds a DONE transfer keyed by the id derived
 * from that sid, keeping the upload's chat, local id, file name and URI. It then registers it in
 * the service's temporary transfers, moves the uploaded file to the new cache path, and notifies
 * listeners with the new transfer.
 */
package ellevio.db

import java.io.File
import ellevio.messenger.FileTransferState
import ellevio.utils.AnkoAsyncContext

internal class MarkMessageSentTask(private val sid: Long, private val uploadTransfer: FileTransfer, private val capturedLocalId: String?, private val service: FileTransferServiceImpl) :
    (AnkoAsyncContext<FileTransferServiceImpl>) -> Unit {

        override fun invoke(context: AnkoAsyncContext<FileTransferServiceImpl>) {
                val transferId = FileTransferServiceImpl.fileTransferIdFromSid(sid)
                // A negative upload size is clamped to zero, and the cache path falls back to the
                // Documents folder when the upload has no type folder; the path is built from the
                // sid and the captured local id.
                val newTransfer = FileTransfer(
                        transferId,
                        uploadTransfer.chatId,
                        sid,
                        uploadTransfer.localId,
                        false,
                        null,
                        FileTransferState.DONE,
                        false,
                        null,
                        totalSizeBytes = Math.max(0L, uploadTransfer.totalSizeBytes),
                        localPath = FileTransfer.buildCachePath(uploadTransfer.uploadTypeFolder ?: "Documents", uploadTransfer.fileName, sid, capturedLocalId),
                        fileName = uploadTransfer.fileName,
                        uri = uploadTransfer.uri,
                        isUriRemote = uploadTransfer.isUriRemote
                )
                service.temporaryTransfers.put(transferId, newTransfer)
                // The file moves before the update is sent, so listeners receive the transfer
                // after its file has been moved to the new localPath.
                File(uploadTransfer.localPath).renameTo(File(newTransfer.localPath))
                service.notifyTransferUpdate(newTransfer)
            }
}
