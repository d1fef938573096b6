/*
 * Finishes a restore pass: it clears the service's initSync, then republishes each active transfer
 * to listeners.
 */
package ellevio.db

import ellevio.messenger.FileTransferState
import ellevio.singletons.Log

internal class RestoreTransfersCoroutine(
    private val service: FileTransferServiceImpl,
    private val allActive: MutableList<FileTransfer>
) {
    fun execute() {
        service.initSync = null
        Log.d(FileTransferServiceImpl.Companion.TAG, "#restoreTransfers initSync = null")

        allActive.forEach { it ->
            service.notifyTransferUpdate(it)
            // A paused upload that has a localId but never received a msgId gets its chat message
            // marked failed.
            if (it.isUpload && it.state == FileTransferState.PAUSED && it.localId != null && it.msgId == null) {
                service.historyStorage.markMessageFailed(
                    it.chatId,
                    it.localId!!,
                    true
                )
            }
        }
    }
}
