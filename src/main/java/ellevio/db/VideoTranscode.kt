/*
 * Holds one transcode's source Uri, source-removal flag, target file, transfer id and message.
 */
package ellevio.db

import android.net.Uri
import java.io.File
import ellevio.messenger.VideoMessage

internal data class VideoTranscode(
    val sourceUri: Uri,
    val removeSource: Boolean,
    val target: File,
    val transferId: String,
    val message: VideoMessage
)
