/*
 * Measures the upload source's size, then on the UI thread registers the transfer in the active
 * map and upload queue, notifies listeners, clears the message's failed state and resumes uploads.
 * Any exception is logged and passed to handleTransferFailure.
 */
package ellevio.db

import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import ellevio.messenger.FileBasedMessage
import ellevio.singletons.Log
import ellevio.utils.getInputStreamSize
import ellevio.utils.uiThread

internal suspend fun FileTransferServiceImpl.resumeUploadCache(scope: CoroutineScope, sourcePath: String, transfer: FileTransfer, wsMessage: FileBasedMessage, ) {
    try {
        val uri = Uri.parse(sourcePath)
        transfer.totalSizeBytes = uri.getInputStreamSize()
        uiThread(scope) {
            // Keyed by the message's sid, falling back to its localId when sid is null.
            activeTransfers[getFileTransferId(wsMessage)] = transfer
            activeUploadsQueue.add(transfer)
            notifyTransferUpdate(transfer)
            handleTransfersChanged()
            changeMessageFailedStateIfUpload(transfer, false)
            resumeOperation(true)
        }
    } catch (exc: Exception) {
        Log.e(FileTransferServiceImpl.TAG, "#ft #upload #failed to cache - ${transfer.chatId}, ${transfer.localId} - ${transfer.localPath} - ${exc.message}")
        handleTransferFailure(transfer, exc)
    }
}
