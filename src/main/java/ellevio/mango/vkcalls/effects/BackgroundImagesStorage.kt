/*
 * Describes storage for call background pictures: bundled ones addressed by content URI, and user
 * files with a preview next to them. It covers listing, adding, removing and choosing the active
 * picture.
 */
package ellevio.mango.vkcalls.effects

import android.graphics.Bitmap
import android.net.Uri
import com.pelmebex.talker.App
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

interface BackgroundImagesStorage {

    class Item(
        val type: ItemType,
        val preview: Bitmap?,
        val uri: String,
    ) {
        /**
         * The id is the file name without suffix, so an image and its preview share it: .../abc_o
         * and .../abc_p both give abc.
         */
        val id: String = uri
            .substringAfterLast(File.separator)
            .removeSuffix(BACKGROUND_IMAGE_PREVIEW_SUFFIX)
            .removeSuffix(BACKGROUND_IMAGE_SUFFIX)

        val imageFile: File?
            get() = if (type == ItemType.USER) File(uri) else null

        /**
         * For USER items the preview sits next to the image, with _o replaced by _p; bundled items
         * have no files.
         */
        val previewFile: File?
            get() = if (type == ItemType.USER) {
                File(uri.removeSuffix(BACKGROUND_IMAGE_SUFFIX) + BACKGROUND_IMAGE_PREVIEW_SUFFIX)
            } else {
                null
            }

        /**
         * Each read opens a new stream, which the caller has to close.
         */
        val imageStream: InputStream?
            get() = when (type) {
                ItemType.USER -> FileInputStream(File(uri))
                ItemType.BUILTIN -> App.instance.contentResolver.openInputStream(Uri.parse(uri))
            }
    }

    enum class ItemType {
        BUILTIN,
        USER,
    }

    fun getActiveImagePath(): String?

    suspend fun items(): List<Item>

    suspend fun addUserImage(uri: Uri): Item?

    suspend fun removeUserImage(item: Item)

    fun switchToImage(item: Item)

    companion object {
        const val BACKGROUND_IMAGE_PREVIEW_SUFFIX = "_p"
        const val BACKGROUND_IMAGE_SUFFIX = "_o"
    }
}
