/*
 * Creates a FileTransfer with the given id from the captured call record message, passing an empty
 * string as the link.
 */
package ellevio.db

import ellevio.messenger.CallRecordMessage

internal class CallRecordMessageFileFactory(private val callRecordMessage: CallRecordMessage) : (String) -> FileTransfer {
        override fun invoke(id: String) = FileTransfer.fromMessage(id, callRecordMessage, "")
}
