/*
 * Runs after restored transfers are loaded. It clears the service's initSync marker, then notifies
 * listeners about each active transfer. Paused uploads that have a local id but no server message
 * id get their message marked failed in history storage.
 */
package ellevio.db

import ellevio.messenger.FileTransferState
import ellevio.singletons.Log

internal class RestoreTransfersCallback(private val service: FileTransferServiceImpl, private val allActive: List<FileTransfer>) :
        (FileTransferServiceImpl) -> Unit {

        override fun invoke(transferService: FileTransferServiceImpl) {
                service.initSync = null
                Log.d(FileTransferServiceImpl.TAG, "#restoreTransfers initSync = null")
                for (fileTransfer in allActive) {
                        service.notifyTransferUpdate(fileTransfer)
                        // Only uploads whose message never got a server id qualify; the localId
                        // null check here is what the !! below depends on.
                        if ((fileTransfer.isUpload) && (fileTransfer.state == FileTransferState.PAUSED) &&
                                (fileTransfer.localId != null) && (fileTransfer.msgId == null))
                                service.historyStorage.markMessageFailed(fileTransfer.chatId, fileTransfer.localId!!, true)
                    }
            }
}
