/*
 * On the UI thread after a successful cache copy, queues the upload as active, notifies listeners,
 * signals that transfers changed and resumes processing with true.
 */
package ellevio.db

internal class UploadDoneCallback(private val service: FileTransferServiceImpl, private val fileTransfer: FileTransfer) :
    (FileTransferServiceImpl) -> Unit {

        override fun invoke(transferService: FileTransferServiceImpl) {
                service.activeUploadsQueue.add(fileTransfer)
                service.notifyTransferUpdate(fileTransfer)
                service.handleTransfersChanged()
                service.resumeOperation(true)
            }
}
