/*
 * Reads image metadata from a content Uri. getExifFileInfo decodes only the bitmap bounds; for
 * JPEGs it calls getExifRotation, which maps the EXIF orientation tag to a clockwise rotation and
 * a horizontal-flip flag. The rotation is also passed into the returned ImageSize. Undecodable
 * images give zero size, and unreadable tags give no rotation or flip.
 */
package ellevio.singletons

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import com.nostra13.universalimageloader.core.assist.ImageSize
import java.io.IOException
import ellevio.utils.openContentInputStream

object Exif {

    class ExifInfo(
        val rotation: Int = 0,
        val flipHorizontal: Boolean = false)

    fun getExifRotation(uri: Uri): ExifInfo {
        /**
         * use closes the stream on every exit, including the early return below.
         */
        uri.openContentInputStream().use {
            var rotation = 0
            var flipHorizontal = false
            try {
                val ei = ExifInterface(it)
                // A missing tag counts as ORIENTATION_NORMAL, so the result stays ExifInfo(0,
                // false).
                when (ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_NORMAL -> {
                    }
                    ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                        flipHorizontal = true
                    }
                    // Mirrored orientations are expressed as a horizontal flip plus a rotation;
                    // for example TRANSPOSE becomes flipHorizontal = true with rotation 270.
                    ExifInterface.ORIENTATION_TRANSPOSE -> {
                        flipHorizontal = true
                        rotation = 270
                    }
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                        flipHorizontal = true
                        rotation = 180
                    }
                    ExifInterface.ORIENTATION_TRANSVERSE -> {
                        flipHorizontal = true
                        rotation = 90
                    }
                }

            } catch (e: IOException) {
                Log.wP("Exif", "Can't read EXIF tags from $uri")
            }
            return ExifInfo(rotation, flipHorizontal)
        }
    }

    class ExifFileInfo(val imageSize: ImageSize, val exif: ExifInfo)

    fun getExifFileInfo(uri: Uri): ExifFileInfo {
        val options = BitmapFactory.Options()
        /**
         * Only the header is parsed, so outWidth, outHeight and outMimeType are filled but no
         * pixels are allocated.
         */
        options.inJustDecodeBounds = true
        options.inPreferredConfig = Bitmap.Config.ARGB_8888
        uri.openContentInputStream().use {
            BitmapFactory.decodeStream(it, null, options)
        }
        /**
         * The decoder leaves the sizes non-positive when it cannot read the stream.
         */
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return ExifFileInfo(ImageSize(0, 0), ExifInfo(0, false))
        }
        /**
         * Only JPEGs get a second stream opened for EXIF, and a null MIME type compares as not
         * equal.
         */
        val exifInfo = if ("image/jpeg".equals(options.outMimeType, ignoreCase = true))
            getExifRotation(uri)
        else ExifInfo(0, false)
        val imageSize = ImageSize(options.outWidth, options.outHeight, exifInfo.rotation)

        return ExifFileInfo(imageSize, exifInfo)
    }
}
