/*
 * Handles a failed cache copy: it logs the failure, keeps the transfer in the active uploads
 * queue, persists the transfers and hands the transfer to the service's failure handling.
 */
package ellevio.db

import ellevio.messenger.FileBasedMessage
import ellevio.singletons.Log

internal class UploadCacheFailedHandler(
    private val service: FileTransferServiceImpl,
    private val chatId: String,
    private val message: FileBasedMessage,
    private val fileTransfer: FileTransfer,
    private val ex: Throwable
) {
    fun execute() {
        Log.e(
            FileTransferServiceImpl.Companion.TAG,
            "#ft #upload #failed to cache - $chatId, ${message.localId} - ${fileTransfer.localPath} - ${ex.message}"
        )
        // Upsert by transferId, so a retried transfer is replaced rather than added twice.
        val existing = service.activeUploadsQueue.indexOfFirst { it.transferId == fileTransfer.transferId }
        if (existing == -1) {
            service.activeUploadsQueue.add(fileTransfer)
        } else {
            service.activeUploadsQueue[existing] = fileTransfer
        }
        service.saveTransfers()
        // Only the exception's message is wrapped in the Error.
        service.handleTransferFailure(fileTransfer, Error(ex.message))
    }
}
