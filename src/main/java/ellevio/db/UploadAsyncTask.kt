/*
 * Background task that copies an upload's source content into the transfer's cache file and then
 * hands off to the UI thread. On success it posts UploadDoneCallback. On any throwable, including
 * a size mismatch, it posts UploadFailedCallback with the chat id, message and error.
 */
package ellevio.db

import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import ellevio.messenger.FileBasedMessage
import ellevio.utils.AnkoAsyncContext
import ellevio.utils.copyFrom
import ellevio.utils.openContentInputStream
import ellevio.utils.uiThread

internal class UploadAsyncTask(private val fileTransfer: FileTransfer, private val uriLocal: Uri, private val
chatIdLocal: String?, private val message: FileBasedMessage, private val service: FileTransferServiceImpl) :
    (AnkoAsyncContext<FileTransferServiceImpl>) -> Unit {

        override fun invoke(context: AnkoAsyncContext<FileTransferServiceImpl>) {
                var exception: Throwable? = null
                try {
                        val localFile = File(fileTransfer.localPath)
                        // Nothing to copy when the source already is the cache file
                        if (uriLocal.path != localFile.path) {
                                // bytesCopied is the value returned by copyFrom (called with
                                // 524288); parent directories are created first so the output
                                // stream can open, and use closes both streams even if copying
                                // throws.
                                val bytesCopied = uriLocal.openContentInputStream().use {
                                        val stream = it
                                        localFile.parentFile?.mkdirs()
                                        FileOutputStream(localFile).use {
                                                it.copyFrom(stream, 524288)
                                            }
                                    }
                                // Any difference fails the upload, for example 1000 bytes copied
                                // against a recorded 1200 throws here and is caught below.
                                if (bytesCopied != fileTransfer.totalSizeBytes)
                                        throw FileTransferException("#ft #upload stream.length <> totalSizeBytes: $bytesCopied${
                                                fileTransfer.totalSizeBytes}")
                            }
                    } catch (ex: Throwable) {
                        exception = ex
                    }
                // Any throwable from opening, copying or the size check ends up here and selects
                // the failure path.
                val capturedException = exception
                if (capturedException == null) {
                        context.uiThread(UploadDoneCallback(service, fileTransfer))
                    } else {
                        context.uiThread(UploadFailedCallback(chatIdLocal, message, fileTransfer, capturedException,
                                service))
                    }
            }
}
