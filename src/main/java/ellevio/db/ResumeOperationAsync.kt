/*
 * Starts at most one queued transfer per call, and only if a concurrency slot is free. It scans
 * the whole queue to count in-progress transfers that are not waiting on the server, to note
 * whether anything is queued, and to find the first queued transfer that can be started. If
 * nothing is ready but something is queued and the device is connected, it asks the service to
 * resume again one second later.
 */
package ellevio.db

import ellevio.messenger.FileTransferState
import ellevio.singletons.Log
import ellevio.utils.AnkoAsyncContext

internal class ResumeOperationAsync(
    private val transferQueue: List<FileTransfer>,
    val service: FileTransferServiceImpl,
    val uploading: Boolean
) : (AnkoAsyncContext<FileTransferServiceImpl>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<FileTransferServiceImpl>) {
        var queueIndexToStart = -1
        var countActive = 0
        var hasPendingTransfers = false
        for (index in transferQueue.indices) {
            val transfer = transferQueue[index]
            // Transfers waiting for a server response do not count against the concurrency limit.
            if (transfer.state == FileTransferState.IN_PROGRESS && !transfer.waitingForServerResponse) {
                countActive++
            }
            hasPendingTransfers = hasPendingTransfers || transfer.state == FileTransferState.QUEUED
            if (transfer.state == FileTransferState.QUEUED
                && transfer.canBeStarted
                && queueIndexToStart == -1
            ) {
                queueIndexToStart = index
                // Only the first ready queued transfer is chosen; scanning continues so
                // countActive and hasPendingTransfers reflect all entries.
            }
        }

        // Example: with a limit of 2 and two counted active transfers, a ready queued transfer is
        // left waiting and the busy branch logs instead.
        if (queueIndexToStart != -1 && countActive < service.getMaxConcurrentTransfers(uploading)) {
            val transfer = transferQueue[queueIndexToStart]
            Log.d(FileTransferServiceImpl.TAG, "#ft #resume - $transfer")
            // The state is set before notifying, so listeners see the transfer as started; the
            // early return means logState is skipped on this path.
            transfer.state = FileTransferState.IN_PROGRESS
            service.notifyTransferUpdate(transfer)
            service.handleTransfersChanged()
            if (transfer.isUpload) {
                service.performUploadAsync(transfer)
            } else {
                service.performDownloadAsync(transfer)
            }
            return
        } else if (queueIndexToStart == -1) {
            Log.d(
                FileTransferServiceImpl.TAG,
                "#ft #resume $uploading nothing ${if (hasPendingTransfers) "(not yet ready) " else ""}found in ${transferQueue.size} $transferQueue"
            )
            if (hasPendingTransfers && service.connectivityMonitor.isConnected()) {
                // Queued transfers are not ready yet, so try again after a short delay
                val handler = service.handler
                handler.postDelayed({ service.resumeOperation(uploading) }, 1000L)
            }
        } else {
            Log.d(FileTransferServiceImpl.TAG, "#ft #resume all job slots busy - $countActive")
        }
        service.logState()
    }
}
