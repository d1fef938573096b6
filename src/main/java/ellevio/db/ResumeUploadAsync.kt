/*
 * Measures the upload source size off the UI thread. It then registers the transfer as active and
 * queued on the UI thread and asks the service to start uploads. Any exception while parsing or
 * measuring is logged and reported as a transfer failure.
 */
package ellevio.db

import android.net.Uri

import ellevio.messenger.FileBasedMessage
import ellevio.singletons.Log
import ellevio.utils.AnkoAsyncContext
import ellevio.utils.getInputStreamSize
import ellevio.utils.uiThread

internal class ResumeUploadAsync(
    private val sourcePath: String,
    private val fileTransfer: FileTransfer,
    private val service: FileTransferServiceImpl,
    private val message: FileBasedMessage
) : (AnkoAsyncContext<FileTransferServiceImpl>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<FileTransferServiceImpl>) {
        try {
            val uri = Uri.parse(sourcePath)
            // The size is set before the transfer is put into the service's maps.
            fileTransfer.totalSizeBytes = uri.getInputStreamSize()
            context.uiThread {
                val transfer = fileTransfer
                service.activeTransfers[getFileTransferId(message)] = transfer
                service.activeUploadsQueue += transfer
                service.notifyTransferUpdate(transfer)
                service.handleTransfersChanged()
                service.changeMessageFailedStateIfUpload(transfer, false)
                // Passing true resumes the upload queue.
                service.resumeOperation(true)
            }
        } catch (e: Exception) {
            Log.e(
                FileTransferServiceImpl.TAG,
                "#ft #upload #failed to cache - ${fileTransfer.chatId}, ${fileTransfer.localId} - ${fileTransfer.localPath} - ${e.message}"
            )
            service.handleTransferFailure(fileTransfer, e)
        }
    }
}
