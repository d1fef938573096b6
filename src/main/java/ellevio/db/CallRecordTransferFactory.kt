/*
 * Creates a FileTransfer with the given id from the captured call record message and the link
 * supplied at construction.
 */
package ellevio.db

import ellevio.messenger.CallRecordMessage

internal class CallRecordTransferFactory(private val callRecordMessage: CallRecordMessage, private val link: String) :
        (String) -> FileTransfer {
        override fun invoke(id: String) = FileTransfer.fromMessage(id, callRecordMessage, link)
}
