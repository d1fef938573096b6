/*
 * Reports upload progress as the uploadProgressBytes base plus the bytes sent in the current
 * request, then notifies the service.
 */
package ellevio.db

internal class UploadProgressCallback(private val fileTransfer: FileTransfer, private val service: FileTransferServiceImpl) :
        (Long) -> Unit {

        override fun invoke(bytesSent: Long) {
                fileTransfer.progressBytes = fileTransfer.uploadProgressBytes + bytesSent
                service.notifyTransferUpdate(fileTransfer)
            }
}
