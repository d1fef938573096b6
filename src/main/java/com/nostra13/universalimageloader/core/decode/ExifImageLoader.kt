/*
 * Reads an image stream's size and, for JPEG input when the decoding info asks for it, its EXIF
 * orientation. It returns both as an ImageFileInfo. A bounds-only decode first fills in the width,
 * height and MIME type. Then the stream is reset, and the orientation tag is read from the reset
 * stream and turned into a rotation in degrees plus a flip flag. The reset has to come after the
 * bounds decode, because that decode consumes bytes from the stream.
 */
package com.nostra13.universalimageloader.core.decode

import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.nostra13.universalimageloader.core.assist.ImageSize
import com.nostra13.universalimageloader.utils.L
import java.io.IOException
import java.io.InputStream

class ExifImageLoader(loggingEnabled: Boolean) :
    BaseImageDecoder(loggingEnabled) {
    override fun defineImageSizeAndRotation(
        imageStream: InputStream,
        decodingInfo: ImageDecodingInfo
    ): ImageFileInfo {
        val options = BitmapFactory.Options()
        // With bounds-only decoding no bitmap is allocated; only outWidth, outHeight and
        // outMimeType are filled in.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeStream(imageStream, null, options)
        val exif: ExifInfo
        val stream = resetStream(imageStream, decodingInfo)
        exif = if (decodingInfo.shouldConsiderExifParams() &&
            canDefineExifParams(options.outMimeType)
        ) {
            defineExifOrientation(stream!!)
        } else {
            ExifInfo()
        }
        return ImageFileInfo(
            ImageSize(
                options.outWidth,
                options.outHeight, exif.rotation
            ), exif
        )
    }

    /**
     * The comparison ignores case, so "IMAGE/JPEG" also matches; a null MIME type gives false.
     */
    private fun canDefineExifParams(mimeType: String?): Boolean {
        return "image/jpeg".equals(mimeType, ignoreCase = true)
    }

    private fun defineExifOrientation(imageStream: InputStream): ExifInfo {
        var rotation = 0
        var flip = false
        try {
            val exif = ExifInterface(imageStream)
            // A missing tag reads as normal, which matches no branch and keeps rotation 0 and flip
            // false. Combined cases pair a rotation with a flip; for example, transpose gives 270
            // with flip true.
            when (exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    rotation = 270
                    flip = true
                }
                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    rotation = 90
                    flip = true
                }
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flip = true
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                    rotation = 180
                    flip = true
                }
            }
        } catch (e: IOException) {
            // On a read failure the defaults stay, so the image is treated as unrotated and
            // unflipped.
            L.w("Can't read EXIF tags from imageStream")
        }
        return ExifInfo(rotation, flip)
    }
}
