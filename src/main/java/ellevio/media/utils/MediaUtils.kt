/*
 * Gets thumbnails and durations for content URIs and writes bitmaps to files. Previews try the
 * thumbnail path for the running API level, then a frame from MediaMetadataRetriever. Durations
 * come from the MediaStore for video MIME types and from retriever metadata for anything else.
 * useOrNull wraps each retriever use, so any exception yields null and the retriever is released.
 */
package ellevio.media.utils

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import ellevio.getLongByName
import ellevio.singletons.Log
import ellevio.utils.safeDelete
import ellevio.utils.suppress

/**
 * Returns null, after a warning, when neither the thumbnail call nor the retriever gives a bitmap.
 */
fun getMediaPreviewForUri(context: Context, uri: Uri, size:Size): Bitmap? {
    var bitmap: Bitmap? = null
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
        suppress {
            bitmap = context.contentResolver.loadThumbnail(uri, size, CancellationSignal())
        }
    }
    else {
        bitmap = getThumbnailLegacy(context, uri, size)
    }

    if (bitmap == null) {
        MediaMetadataRetriever().useOrNull {
            it.setDataSource(context, uri)
            // A negative time lets the retriever return any frame it considers representative.
            bitmap = it.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_NEXT_SYNC)
        }
    }

    if (bitmap == null) {
        Log.w("MEDIA", "No preview for media: $uri")
    }
    return bitmap
}

private fun getThumbnailLegacy(context: Context, uri: Uri, size: Size): Bitmap? {
    val mime = context.contentResolver.getType(uri)
    // parseId needs a numeric last path segment; any other URI gets no legacy thumbnail.
    val id = try {
        ContentUris.parseId(uri)
    }
    catch (t: NumberFormatException) {
        Log.w("MEDIA", "Failed to thumbnail, parse: $uri", t)
        return null
    }
    return when {
        mime?.startsWith("image") ?: false -> {
            MediaStore.Images.Thumbnails.getThumbnail(context.contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
        }

        mime?.startsWith("video") ?: false -> {
            MediaStore.Video.Thumbnails.getThumbnail(context.contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
        }

        else -> {
            Log.w("MEDIA", "Unsupported MIME type: $mime of $uri")
            null
        }
    }
}


@Suppress("RedundantNullableReturnType")
fun getMediaDurationForUri(context: Context, uri: Uri): Long? {
    val mime = context.contentResolver.getType(uri)

    // Video URIs return from this branch with the DURATION column value or null and never reach
    // the retriever.
    if (mime?.startsWith("video") == true) {
        return try {
            val cursor = context.contentResolver.query(uri, arrayOf(MediaStore.Video.Media.DURATION), null, null, null)
            if (cursor == null) {
                null
            }
            else cursor.use {
                if (!cursor.moveToFirst()) {
                    null
                }
                else {
                    cursor.getLongByName(MediaStore.Video.Media.DURATION)
                }
            }
        }
        catch (t: Exception) {
            Log.e("MEDIA", "Duration failed for URI: $uri", t)
            null
        }
    }

    return MediaMetadataRetriever().useOrNull {
        it.setDataSource(context, uri)
        // Audio-only media has no video flag here and so gets null.
        val hasVideo = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) != null
        if (!hasVideo) return@useOrNull null

        it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
    }
    ?: run {
        Log.w("MEDIA", "Duration not supported for MIME type: $mime of $uri")
        null
    }
}

/**
 * Compresses into target.temp, deletes target, then renames; if the rename fails the temp file is
 * deleted and the exception rethrown.
 */
fun Bitmap.writeToFile(target: File, format: Bitmap.CompressFormat, quality: Int) {

    // Write to a temp file first, then replace the target with it
    val tempFile = File(target.absolutePath + ".temp")

    FileOutputStream(tempFile).use {
        compress(format, quality, it)
    }

    target.safeDelete()
    try {
        if (!tempFile.renameTo(target)) {
            throw IOException("Failed to rename $tempFile to $target")
        }
    }
    catch (t: Throwable) {
        tempFile.safeDelete()
        throw t
    }
}

/**
 * Turns any Throwable from block into null and releases the retriever in every case, so it cannot
 * be used again afterwards.
 */
fun <R> MediaMetadataRetriever.useOrNull(block: (MediaMetadataRetriever) -> R): R? {
    return try {
        block(this)
    }
    catch (t: Throwable) {
        null
    }
    finally {
        release()
    }
}
