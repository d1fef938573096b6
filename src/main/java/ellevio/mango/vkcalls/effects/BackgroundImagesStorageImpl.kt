/*
 * Keeps camera background images: five built-in drawables plus user images, each stored as an
 * original and preview file pair in a cache folder. items() builds the list on the IO dispatcher.
 * addUserImage writes a downscaled original and a preview under a shared id, and removeUserImage
 * deletes both files. switchToImage copies the chosen image into one active-image file, whose path
 * getActiveImagePath returns.
 */
package ellevio.mango.vkcalls.effects

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import ellevio.singletons.Clock
import ellevio.singletons.Paths
import ellevio.utils.copyFrom
import ellevio.utils.openContentInputStream
import ellevio.utils.safeDelete
import ellevio.utils.suppress

class BackgroundImagesStorageImpl : BackgroundImagesStorage {
    override fun getActiveImagePath(): String =
        activeImageCachePath


    /**
     * Builds an android.resource URI from the resource's package, type and entry names, so
     * built-in items also carry a string URI.
     */
    private fun getResourceUri(resId: Int): Uri {
        return Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
            .authority(App.resources.getResourcePackageName(resId))
            .appendPath(App.resources.getResourceTypeName(resId))
            .appendPath(App.resources.getResourceEntryName(resId))
            .build()
    }

    override suspend fun items(): List<BackgroundImagesStorage.Item> = withContext(Dispatchers.IO) {
        val dir = File(imagesCacheFolder)

        // Created here so the folder exists before any user image is added; listFiles returns null
        // for a missing directory.
        dir.mkdirs()

        val result = mutableListOf<BackgroundImagesStorage.Item>()
        // Built-in images come first in the result, in this fixed order, each with a preview
        // shrunk to fit 320x240.
        for (backgroundItem in intArrayOf(
            R.drawable.vks_background1,
            R.drawable.vks_background2,
            R.drawable.vks_background3,
            R.drawable.vks_background4,
            R.drawable.vks_background5,
        )) {
            result.add(
                BackgroundImagesStorage.Item(
                    type = BackgroundImagesStorage.ItemType.BUILTIN,
                    uri = getResourceUri(backgroundItem).toString(),
                    preview = BitmapFactory.decodeResource(App.resources, backgroundItem)
                        .limitSize(320, 240)
                )
            )
        }
        // User images are listed by their preview files ("_p"); the id points to the original ("_o")
        dir.listFiles()?.map { file ->
            suppress {
                // Example: a file ending in 123_p strips to 123, giving uri 123_o and a preview
                // decoded from the _p file; an _o file is unchanged by removeSuffix and is skipped
                // through null.
                val originalPath = file.absolutePath
                val previewPath = originalPath.removeSuffix("_p")
                if (originalPath == previewPath) {
                    return@suppress null
                }
                BackgroundImagesStorage.Item(
                    type = BackgroundImagesStorage.ItemType.USER,
                    uri = previewPath + "_o",
                    preview = BitmapFactory.decodeFile(originalPath)
                )
            }
        }?.filterNotNull()?.sortedBy { it.id }?.let(result::addAll)

        result
    }

    override fun switchToImage(item: BackgroundImagesStorage.Item) {
        item.imageStream?.use { imageStream ->
            val cachedImage = File(activeImageCachePath)
            cachedImage.parentFile?.mkdirs()
            cachedImage.outputStream().use { it.copyFrom(imageStream, 524288) }
        }
    }

    override suspend fun addUserImage(uri: Uri): BackgroundImagesStorage.Item =
        withContext(Dispatchers.IO) {
            // The id is the clock's string form, shared by the _o and _p files so items() can pair
            // them.
            val id = Clock.utc().toString()

            // WEBP_LOSSY exists only from API 30 (R), so older versions fall back to the plain
            // WEBP format.
            val format =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Bitmap.CompressFormat.WEBP_LOSSY
                } else {
                    Bitmap.CompressFormat.WEBP
                }

            val initialBitmap = uri.openContentInputStream()
                .use { BitmapFactory.decodeStream(it) }

            // limitSize returns the same bitmap when it already fits, so the decoded bitmap is
            // recycled only when a resized copy replaced it; e.g. 4000x3000 becomes 3000x2250.
            val originalBitmap = initialBitmap
                .limitSize(3000, 3000)
                .also {
                    if (it != initialBitmap) {
                        initialBitmap.recycle()
                    }
                }

            val originalFile = File(imagesCacheFolder, id + "_o")
            originalFile.parentFile?.mkdirs()
            originalFile.outputStream().use {
                originalBitmap.compress(format, 95, it)
            }

            // Derived from the stored original, so a 3000x2250 original gives factor 0.1067 and a
            // 320x240 preview.
            val previewBitmap = originalBitmap.limitSize(320, 240)
            val previewFile = File(imagesCacheFolder, id + "_p")
            previewFile.outputStream().use {
                previewBitmap.compress(Bitmap.CompressFormat.WEBP, 95, it)
            }

            // The preview is returned with the item, so only a separate original is recycled.
            if (originalBitmap != previewBitmap) {
                originalBitmap.recycle()
            }

            BackgroundImagesStorage.Item(
                type = BackgroundImagesStorage.ItemType.USER,
                uri = originalFile.absolutePath,
                preview = previewBitmap
            )
        }

    override suspend fun removeUserImage(item: BackgroundImagesStorage.Item) {
        // Built-in items are app resources with no files, so only USER items lead to deletion.
        if (item.type == BackgroundImagesStorage.ItemType.USER) {
            withContext(Dispatchers.IO) { 
                item.imageFile?.safeDelete()
                item.previewFile?.safeDelete()
            }
        }
    }

    companion object {
        private val imagesCacheFolder =
            Paths.DIR_EXTERNAL_STORAGE_APPDATA + "Settings" + File.separator + "CameraBackgrounds"
        /**
         * Lies outside the CameraBackgrounds folder, so items() does not list the active copy; the
         * path is rebuilt on each read.
         */
        val activeImageCachePath: String
            get() = Paths.DIR_EXTERNAL_STORAGE_APPDATA + "Settings" + File.separator + "CameraBackground.jpeg"
    }
}
