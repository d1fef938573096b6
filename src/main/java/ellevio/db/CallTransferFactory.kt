/*
 * Creates a FileTransfer with the given id from the captured call message and the link supplied at
 * construction.
 */
package ellevio.db

import ellevio.messenger.CallMessage

internal class CallTransferFactory(private val callMessage: CallMessage, private val link: String) : (String) -> FileTransfer {
        override fun invoke(id: String) = FileTransfer.fromMessage(id, callMessage, link)
}
