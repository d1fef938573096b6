/*
 * Builds a FileTransfer for a transfer id from one file-based message, passing null and false.
 */
package ellevio.db

import ellevio.messenger.FileBasedMessage

internal class FileAttachmentTransferFactory(private val fileMessage: FileBasedMessage) :
    (String) -> FileTransfer {
    override fun invoke(transferId: String) =
        FileTransfer.fromMessage(transferId, fileMessage, null, false)
}
