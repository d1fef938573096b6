/*
 * Copies an upload's source content into the transfer's local cache file, then passes the transfer
 * to a handler through uiThread with the given scope. Any throwable from opening, copying or the
 * size check runs UploadCacheFailedHandler and returns, so UploadQueuedHandler runs only after the
 * copy succeeds or is skipped.
 */
package ellevio.db

import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import ellevio.messenger.FileBasedMessage
import ellevio.utils.copyFrom
import ellevio.utils.openContentInputStream
import ellevio.utils.uiThread

internal class DoUploadCoroutine(
    private val fileTransfer: FileTransfer,
    private val sourceUri: Uri,
    private val chatId: String,
    private val message: FileBasedMessage,
    private val service: FileTransferServiceImpl
) {
    suspend fun execute(scope: CoroutineScope) {
        // Cache the file locally
        try {
            val cacheFile = File(fileTransfer.localPath)
            // Equal paths mean the source already is the cache file, so nothing is copied.
            if (sourceUri.path != cacheFile.path) {
                sourceUri.openContentInputStream().use { inputStream ->
                    cacheFile.parentFile?.mkdirs()
                    val fos = FileOutputStream(cacheFile)
                    val copied = fos.use { it.copyFrom(inputStream, 512 * 1024) }
                    if (copied != fileTransfer.totalSizeBytes)
                        // Thrown inside the try, so a short copy, say 500 of 600 bytes, is handled
                        // like any other cache failure.
                        throw FileTransferException("#ft #upload stream.length <> totalSizeBytes: $copied vs ${fileTransfer.totalSizeBytes}")
                }
            }
        } catch (ex: Throwable) {
            uiThread(scope) {
                UploadCacheFailedHandler(service, chatId, message, fileTransfer, ex).execute()
            }
            return
        }
        uiThread(scope) {
            UploadQueuedHandler(service, fileTransfer).execute()
        }
    }
}
