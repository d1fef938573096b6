package ellevio.db

import kotlinx.coroutines.CoroutineScope
import ellevio.messenger.FileTransferState
import ellevio.singletons.Log
import ellevio.utils.launchOnMain
import ellevio.utils.uiThread

// a given transfer might belong to a chat where some video is currently being transcoded, such a transfer is not started yet
internal suspend fun FileTransferServiceImpl.resumeOperationSlots(scope: CoroutineScope, transferQueue : List<FileTransfer>, uploading : Boolean, chatsWithTranscoding : Set<String>) {
    // Only in-progress transfers that are not waiting for a server response occupy a slot.
    var activeSlots = 0
    var notReadyYet = false
    // counting stops at the first transfer that is ready to be started
    val readyTransferIndex = transferQueue.indexOfFirst { transfer ->
        if (transfer.state == FileTransferState.IN_PROGRESS && !transfer.waitingForServerResponse) activeSlots ++
        if (FileTransferState.QUEUED == transfer.state) notReadyYet = true
        FileTransferState.QUEUED == transfer.state && !transfer.preparing && transfer.canBeStarted && !chatsWithTranscoding.contains(transfer.chatId)
    }
    when {
        // Example: with a limit of 2 and a queue of two active transfers then a ready one,
        // activeSlots is 2, so nothing starts.
        readyTransferIndex == -1 || activeSlots >= getMaxConcurrentTransfers(uploading) -> when {
            readyTransferIndex == -1 -> {
                Log.p(FileTransferServiceImpl.TAG, "#ft #resume $uploading nothing ${if (notReadyYet) "(not yet ready) " else ""}found in ${transferQueue.size} $transferQueue")
                // Rechecks only when some transfer is queued and the device is connected.
                if (notReadyYet && connectivityMonitor.isConnected()) {
                    // re-check the queue in 1s in case queued transfers weren't "ready" yet
                    handler.postDelayed({ resumeOperation(uploading) }, 1000)
                }
                launchOnMain { resumeOperationIdle() }
            }
            else -> {
                Log.p(FileTransferServiceImpl.TAG, "#ft #resume all job slots busy - $activeSlots")
                launchOnMain { resumeOperationIdle() }
            }
        }
        else -> {
            val transfer = transferQueue[readyTransferIndex]
            Log.p(FileTransferServiceImpl.TAG, "#ft #resume - $transfer")
            // Set before the async work starts, so the next scan counts it as a slot and does not
            // pick it again as queued.
            transfer.state = FileTransferState.IN_PROGRESS
            uiThread(scope) { resumeOperationStart(transfer) }
            when {
                transfer.isUpload -> performUploadAsync(transfer)
                else -> performDownloadAsync(transfer)
            }
        }
    }
}
