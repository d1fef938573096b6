/*
 * Logs preview upload progress as done/total bytes and their ratio.
 */
package ellevio.db

import ellevio.singletons.Log

internal class UploadPreviewProgress(
    private val previewSize: Long,
    private val sessionId: String
) : (Long) -> Unit {
    /**
     * A previewSize of 0 gives an infinite or NaN ratio.
     */
    override fun invoke(bytesDone: Long) {
        Log.d(
            FileTransferServiceImpl.TAG,
            "#ft #uploadPreview[$sessionId] #progress - " +
                    "$bytesDone/$previewSize = ${bytesDone.toFloat() / previewSize}"
        )
    }
}
