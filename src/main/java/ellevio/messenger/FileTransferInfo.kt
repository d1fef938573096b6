/*
 * Immutable snapshot of an upload or download: state, progress, error, cached path.
 */
package ellevio.messenger

class FileTransferInfo(
    val isUpload: Boolean,
    val state: FileTransferState,
    val progress: Float,
    val preparing: Boolean,
    val waitingForServerResponse: Boolean,
    val error: Throwable?,
    val cachedPathName: String?
)
