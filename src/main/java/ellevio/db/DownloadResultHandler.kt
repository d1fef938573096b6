/*
 * Handles the end of a download request. It clears the pending request and closes the output
 * stream, then ignores the result unless the transfer is still in progress. A 416 response whose
 * Content-Range total matches the temp file length counts as success despite the error, and any
 * other error goes to the service's failure handling. On success it resets the fail count, logs
 * and notifies, then schedules finishDownload on the service handler.
 */
package ellevio.db

import java.io.File
import java.io.OutputStream
import ellevio.http.HttpResponse
import ellevio.messenger.FileTransferState
import ellevio.singletons.Log

internal class DownloadResultHandler(private val fileTransfer: FileTransfer, private val fileStream: OutputStream, private val tempFile: File, private val service: FileTransferServiceImpl) :
    (HttpResponse?, Throwable?) -> Unit {

        override fun invoke(response: HttpResponse?, error: Throwable?) {
                // Cleared and closed before the state check, so the request reference and stream
                // are released even for a paused or cancelled transfer.
                fileTransfer.operationRequest = null
                fileStream.close()
                if (fileTransfer.state != FileTransferState.IN_PROGRESS) {
                        return
                    }
                // A 416 whose reported total equals the local file length means the file is already complete
                var isPartialResponse = false
                if (response != null && response.statusCode == 416) {
                        val rangeHeader = response.headers["Content-Range"]
                        val totalBytes = rangeHeader?.split('/')?.getOrNull(1)?.toLong()
                        val currentBytes = tempFile.length()
                        if (totalBytes != null && totalBytes == currentBytes)
                                isPartialResponse = true
                    }
                // An error without a matching 416 fails the transfer; a null error falls through
                // to success even when the response is null.
                if (!isPartialResponse && error != null) {
                        service.handleTransferFailure(fileTransfer, error)
                        return
                    }
                fileTransfer.resetFails()
                // Used only for the log line; toLongOrNull yields null when the header is missing
                // or not numeric.
                val totalSize = response?.headers?.get("Content-Range")?.split('/')?.getOrNull(1)?.toLongOrNull()
                Log.d(FileTransferServiceImpl.TAG, "#ft #download finished ${tempFile.length()} / $totalSize")
                service.notifyTransferUpdate(fileTransfer)
                // finishDownload runs 300 ms later on the service handler, after the final update
                // has been sent.
                service.handler.postDelayed({ ->
                                service.finishDownload(fileTransfer)
                            }, 300L)
            }
}
