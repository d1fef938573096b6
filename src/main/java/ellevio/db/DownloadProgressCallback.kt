/*
 * Reports download progress by setting the transfer's progress to the resume offset plus the bytes
 * read in this request, then notifying the service.
 */
package ellevio.db

internal class DownloadProgressCallback(
        private val fileTransfer: FileTransfer, private val startPosition: Long, private val service: FileTransferServiceImpl) :
    (Long) -> Unit {

        override fun invoke(bytesRead: Long) {
                // With startPosition 4000 and 500 bytes read, progress becomes 4500.
                fileTransfer.progressBytes = startPosition + bytesRead
                service.notifyTransferUpdate(fileTransfer)
            }
}
