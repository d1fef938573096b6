package ellevio.db

import ellevio.messenger.CallMessage

class CallAttachmentTransferFactory(
    private val callMessage: CallMessage,
    private val link: String
) : (String) -> FileTransfer {
    /**
     * Maps a transfer id to a FileTransfer for the call and link.
     */
    override fun invoke(id: String) = FileTransfer.fromMessage(id, callMessage, link)
}
