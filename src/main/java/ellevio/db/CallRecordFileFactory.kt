/*
 * Creates a FileTransfer with the given id from the captured call message, passing an empty string
 * as the link.
 */
package ellevio.db

import ellevio.messenger.CallMessage

internal class CallRecordFileFactory(private val callMessage: CallMessage) : (String) -> FileTransfer {
        override fun invoke(id: String) = FileTransfer.fromMessage(id, callMessage, "")
}
