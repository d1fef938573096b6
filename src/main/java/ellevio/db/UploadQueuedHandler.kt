/*
 * Puts a cached upload into the active uploads queue, replacing any entry with the same
 * transferId, then notifies listeners and resumes processing.
 */
package ellevio.db

internal class UploadQueuedHandler(
    private val service: FileTransferServiceImpl,
    private val fileTransfer: FileTransfer
) {
    fun execute() {
        val queueIndex = service.activeUploadsQueue.indexOfFirst { it.transferId == fileTransfer.transferId }
        if (queueIndex == -1) {
            service.activeUploadsQueue.add(fileTransfer)
        } else {
            service.activeUploadsQueue[queueIndex] = fileTransfer
        }
        service.notifyTransferUpdate(fileTransfer)
        service.handleTransfersChanged()
        service.resumeOperation(true)
    }
}
