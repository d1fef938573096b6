/*
 * Writes a video's preview frame to previewFile as WEBP at quality 95; yields null when getPreview
 * returns none.
 */
package ellevio.db

import android.graphics.Bitmap
import android.net.Uri
import com.pelmebex.talker.main.details.chat.media.VideoConverter
import java.io.File
import ellevio.media.utils.writeToFile

internal fun FileTransferServiceImpl.writeVideoPreview(sourceUri: Uri, previewFile: File) = VideoConverter.getPreview(context, sourceUri)?.writeToFile(previewFile, Bitmap.CompressFormat.WEBP, 95)
