package ellevio.db

import ellevio.messenger.CallRecordMessage

class CallRecordAttachmentTransferFactory(
    private val callRecordMessage: CallRecordMessage,
    private val link: String
) : (String) -> FileTransfer {
    /**
     * Maps a transfer id to a FileTransfer for the record and link.
     */
    override fun invoke(id: String) = FileTransfer.fromMessage(id, callRecordMessage, link)
}
