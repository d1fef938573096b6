/*
 * Creates a FileTransfer with the given id from a file-based message, passing a null link and
 * false as the last argument.
 */
package ellevio.db

import ellevio.messenger.FileBasedMessage

internal class FileMessageTransferFactory(private val fileMessage: FileBasedMessage) : (String) -> FileTransfer {
        override fun invoke(id: String) = FileTransfer.fromMessage(id, fileMessage, null, false)
}
