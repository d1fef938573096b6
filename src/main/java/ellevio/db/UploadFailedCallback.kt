/*
 * After a failed cache copy, logs the chat, local id, path and error. It still queues the upload
 * and saves transfers, then reports the failure wrapped in an Error that carries only the original
 * message.
 */
package ellevio.db

import ellevio.messenger.FileBasedMessage
import ellevio.singletons.Log

internal class UploadFailedCallback(private val chatIdLocal: String?, private val message: FileBasedMessage,
                                   private val fileTransfer: FileTransfer, private val ex: Throwable, private val service: FileTransferServiceImpl) :
    (FileTransferServiceImpl) -> Unit {

        override fun invoke(transferService: FileTransferServiceImpl) {
                Log.e(FileTransferServiceImpl.TAG, "#ft #upload #failed to cache - $chatIdLocal, ${message.localId} - ${fileTransfer
                    .localPath} - ${ex.message}")
                // Queued and saved before the failure is reported, so failure handling runs on a
                // transfer that is already queued and saved.
                service.activeUploadsQueue.add(fileTransfer)
                service.saveTransfers()
                service.handleTransferFailure(fileTransfer, Error(ex.message))
            }
}
