/*
 * Builds scaled, centre-cropped preview bitmaps from images and video frames, for on-screen
 * display or for upload. calculatePreviewSize fits a source size between the minimum and maximum
 * bounds. buildPreviewFromBitmap then uses that size to pick a source rectangle and paint it
 * through a BitmapShader onto a new bitmap, with rounded corners for the UI or on white otherwise.
 * For uploads, an image is first decoded at a power-of-two sample size and turned upright by
 * rotate, while a video uses the retriever's frame; both fall back to a blank bitmap of the
 * caller's size. Other helpers read an image's size and byte count, JPEG-encode a bitmap and flag
 * small images.
 */
package ellevio.singletons

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.TypedValue

import com.pelmebex.talker.R

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

import ellevio.messenger.MsgKind
import ellevio.utils.getInputStreamSize
import ellevio.utils.openContentInputStream

object PreviewBuilder {
  private const val TAG = "PreviewBuilder"

  /**
   * These are dp when forUI is true; when it is false, calculatePreviewSize uses the same numbers
   * directly as pixels.
   */
  const val MAX_WIDTH_DP = 280f
  const val MAX_HEIGHT_DP = 280f
  const val MIN_WIDTH_DP = 128f
  const val MIN_HEIGHT_DP = 128f
  const val JPEG_QUALITY = 80

  /**
   * Byte threshold (10 KiB) at or below which isPreviewMeaningless reports an image preview as
   * pointless.
   */
  val SMALL_FILE_SIZE = 10 * 1024

  fun dpToPx(context: Context, value: Float)
    = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.resources.displayMetrics)

  /**
   * The direction of scale depends on the path. In the fixedWidth path it is preview pixels per
   * source pixel; elsewhere it is source pixels per preview pixel. width and height are the output
   * size in pixels.
   */
  class PreviewSize (val scale: Float, val width: Int, val height: Int)

  // limitWidth是实际屏幕显示除掉左右边同后宽度.
  fun calculatePreviewSize (context: Context, width: Int?, height: Int?, forUI: Boolean,
      limitWidth: Float = -1f, fixedWidth: Boolean = false): PreviewSize {
    // A missing or non-positive size falls back to the minimum box with scale 1, converted to
    // pixels only for the UI.
    if (width == null || height == null || width < 1 || height < 1) {
      Log.w(TAG, "invalid preview source size! w: $width, h: $height")
      if (forUI) {
        return PreviewSize(1f, dpToPx(context, MIN_WIDTH_DP).toInt(),
          dpToPx(context, MIN_HEIGHT_DP).toInt())
      }
      return PreviewSize(1f, MIN_WIDTH_DP.toInt(), MIN_HEIGHT_DP.toInt())
    }

    // 当需要用于显示的时候, 我们根据屏幕宽度(注意考虑左右), 确定最大预览宽度和高度
    // 当不需要用于显示的时候, 我们固定最大预览宽度和高度
    val maxPreviewWidth = if (forUI) {
      // limitWidth narrows the UI width, but never below MIN_WIDTH_DP and never above
      // MAX_WIDTH_DP.
      if (limitWidth > 0) {
          min(dpToPx(context, MAX_WIDTH_DP), max(limitWidth, dpToPx(context, MIN_WIDTH_DP)))
      } else {
        dpToPx(context, MAX_WIDTH_DP)
      }
    } else MAX_WIDTH_DP
    val maxPreviewHeight = if (forUI) {
      dpToPx(context, MAX_HEIGHT_DP)
    } else MAX_HEIGHT_DP

    // Width always equals maxPreviewWidth. Height follows the aspect ratio, is raised to the
    // minimum height, then is capped at the maximum, so tall sources get cropped.
    if (fixedWidth) {
      var fixedScale = maxPreviewWidth / width.toFloat()
      var fixedHeight = height.toFloat() * fixedScale
      val minHeight = dpToPx(context, MIN_HEIGHT_DP)
      if (fixedHeight < minHeight) {
        fixedScale = minHeight / height.toFloat()
        fixedHeight = minHeight
      }
      return PreviewSize(fixedScale, (maxPreviewWidth + 0.5f).toInt(),
        (min(fixedHeight, maxPreviewHeight) + 0.5f).toInt())
    }

    var maxWidth = width.toFloat()
    var maxHeight = height.toFloat()

    // This step only shrinks: sources already inside the box keep their size.
    val maxScale = minOf(maxPreviewWidth / maxWidth, maxPreviewHeight / maxHeight)
    if (maxScale < 1f) {
      maxWidth *= maxScale
      maxHeight *= maxScale
    }

    val minWidth = if (forUI) {
      dpToPx(context, MIN_WIDTH_DP)
    } else MIN_WIDTH_DP

    val minHeight = if (forUI) {
      dpToPx(context, MIN_HEIGHT_DP)
    } else MIN_HEIGHT_DP

    // This step only grows, so the smaller side reaches its minimum. That can push the other side
    // past the maximum, which the final min() clamps, leaving a crop. Example with forUI false and
    // a 1000x100 source: shrink by 0.28 to 280x28, grow by 4.571 to 1280x128, scale = 1000/1280 =
    // 0.78125, result 280x128.
    val minScale = maxOf(minWidth / maxWidth, minHeight / maxHeight)
    if (minScale > 1f) {
      maxWidth *= minScale
      maxHeight *= minScale
    }

    // Scale is taken before the clamp, so the crop in buildPreviewFromBitmap keeps the source
    // aspect ratio.
    val scale = width.toFloat() / maxWidth

    return PreviewSize(scale, (min(maxWidth, maxPreviewWidth) + 0.5f).toInt(),
      (min(maxHeight, maxPreviewHeight) + 0.5f).toInt())
  }

  // limitWidth是实际屏幕显示除掉左右边同后宽度.
  fun buildPreviewFromBitmap(context: Context, bitmap: Bitmap?, forUI: Boolean,
      limitWidth: Float = -1f, fixedWidth: Boolean = false): Bitmap? {
    try {
      // Null or empty input yields null, and so does any exception below.
      if (bitmap == null || bitmap.width < 1 || bitmap.height < 1) {
        return null
      }

      val previewSize = calculatePreviewSize(context, bitmap.width, bitmap.height, forUI, limitWidth,
        fixedWidth)

      val toBitmapWidth = previewSize.width
      val toBitmapHeight = previewSize.height

      val toBitmap: Bitmap = Bitmap.createBitmap(toBitmapWidth, toBitmapHeight,
        Bitmap.Config.ARGB_8888)
      // Upload previews get an opaque white background; UI previews stay transparent outside the
      // rounded corners.
      if (!forUI) {
        toBitmap.eraseColor(Color.WHITE)
      }

      val rectF = RectF(0f, 0f, toBitmap.width.toFloat(), toBitmap.height.toFloat())

      // This is the source area that maps onto the preview. Without fixedWidth, one side keeps the
      // full source length and the other comes from scale. In the 1000x100 example, 280 * 0.78125
      // rounds to 219, giving a 219x100 area.
      val fromRect = if (fixedWidth) {
        Rect(0, 0, (rectF.width() / previewSize.scale + 0.5f).toInt(),
          (rectF.height() / previewSize.scale + 0.5f).toInt())
      } else {
        if (toBitmap.width < toBitmap.height) {
          Rect(0, 0, bitmap.width,
              ((toBitmap.height * previewSize.scale + 0.5f)).toInt())
        } else {
          Rect(0, 0, ((toBitmap.width * previewSize.scale + 0.5f)).toInt(), bitmap.height)
        }
      }

      // Centres the crop, e.g. dx = (1000 - 219) / 2 = 390. CLAMP repeats the edge pixels for any
      // part of the rectangle that falls outside the source.
      val dx = (bitmap.width - fromRect.width()) / 2
      val dy = (bitmap.height - fromRect.height()) / 2
      fromRect.offset(dx, dy)

      val paint = Paint(Paint.FILTER_BITMAP_FLAG)
      paint.isAntiAlias = true

      val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
      val matrix = Matrix()
      // Together these scale about (left, top), then translate by (-left, -top). So fromRect's
      // top-left lands at (0,0) and its far corner at the preview's far corner.
      matrix.setTranslate(-fromRect.left.toFloat(), -fromRect.top.toFloat())
      matrix.preScale(rectF.width() / fromRect.width(), rectF.height() / fromRect.height(),
        fromRect.left.toFloat(), fromRect.top.toFloat())
      shader.setLocalMatrix(matrix)
      paint.shader = shader
      val canvas = Canvas(toBitmap)
      // The corner radius comes from the rounded_image_radius dimension resource.
      if (forUI) {
        val rm = context.resources.getDimension(R.dimen.rounded_image_radius)
        canvas.drawRoundRect(rectF, rm, rm, paint)
      } else {
        canvas.drawRect(rectF, paint)
      }

      return toBitmap
    } catch (t: Throwable) {
      t.printStackTrace()
    }

    return null
  }

  // 固定大小.
  fun buildPreviewFromBitmap(context: Context, bitmap: Bitmap, viewSizeWidth: Int,
      viewSizeHeight: Int): Bitmap? {
    try {
      if (bitmap.width < 1 || bitmap.height < 1) {
        return null
      }

      // Cover fit: the larger ratio fills both view sides, and the overflow is cut evenly from the
      // centre. Example: 400x200 into 100x100 gives scale 0.5, a 200x200 source area, dx = 100 and
      // dy = 0.
      val scaleWidth = viewSizeWidth.toFloat() / bitmap.width.toFloat()
      val scaleHeight = viewSizeHeight.toFloat() / bitmap.height.toFloat()

      val scale = max(scaleWidth, scaleHeight)

      val previewSize = PreviewSize( scale,
          (bitmap.width.toFloat() * scale + 0.5f).toInt(),
          (bitmap.height.toFloat() * scale + 0.5f).toInt()
      )

      val toBitmap: Bitmap = Bitmap.createBitmap(viewSizeWidth, viewSizeHeight,
          Bitmap.Config.ARGB_8888)

      val rectF = RectF(0f, 0f, toBitmap.width.toFloat(), toBitmap.height.toFloat())

      val fromWidth = (toBitmap.width / scale + 0.5f).toInt()
      val fromHeight = (toBitmap.height / scale + 0.5f).toInt()
      val dx = (bitmap.width - fromWidth) / 2
      val dy = (bitmap.height - fromHeight) / 2
      val fromRect = Rect(dx, dy, dx + fromWidth, dy + fromHeight)

      val paint = Paint(Paint.FILTER_BITMAP_FLAG)
      paint.isAntiAlias = true

      val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
      val matrix = Matrix()
      matrix.setTranslate(-fromRect.left.toFloat(), -fromRect.top.toFloat())
      matrix.preScale(rectF.width() / fromRect.width(), rectF.height() / fromRect.height(),
          fromRect.left.toFloat(), fromRect.top.toFloat())
      shader.setLocalMatrix(matrix)
      paint.shader = shader
      val canvas = Canvas(toBitmap)

      val rm = context.resources.getDimension(R.dimen.rounded_image_radius)
      canvas.drawRoundRect(rectF, rm, rm, paint)

      return toBitmap
    } catch (t: Throwable) {
      t.printStackTrace()
    }

    return null
  }

  /**
   * Returns the largest power of two not above the floored ratio, and at least 1; 10.71 gives 8,
   * and 0.5 gives 1.
   */
  private fun getPowerOfTwoForSampleRatio(ratio: Double): Int {
    val k = Integer.highestOneBit(floor(ratio).toInt())
    return if (k == 0) 1 else k
  }

  @Throws(FileNotFoundException::class, IOException::class)
  fun partialDecodeBitmap(uri: Uri): Bitmap {
    val sizeInfo = Exif.getExifFileInfo(uri)

    // The sample size comes from the shorter side against 280, so that side decodes to about 280
    // pixels or more. Example: 4000x3000 gives 3000/280 = 10.71, inSampleSize 8, decoded size
    // about 500x375.
    val srcRect = if (sizeInfo.imageSize.height < sizeInfo.imageSize.width) {
      sizeInfo.imageSize.height
    } else {
      sizeInfo.imageSize.width
    }

    val ratio = srcRect.toDouble() /
        PreviewBuilder.MAX_WIDTH_DP.toDouble()
    val ratio2 = if (ratio < 1) {
      1.0
    } else {
      ratio
    }

    val options = android.graphics.BitmapFactory.Options()
    options.inSampleSize = getPowerOfTwoForSampleRatio(ratio2)
    options.inDither = true
    options.inPreferredConfig = Bitmap.Config.ARGB_8888

    // The stream is closed after decoding, and a null result becomes an IOException.
    var bitmap = uri.openContentInputStream().use {
      BitmapFactory.decodeStream(it, null, options) ?: throw IOException("Unable to decode image")
    }

    // Applies the EXIF orientation read earlier; rotate may recycle the decoded bitmap.
    bitmap = rotate(bitmap, sizeInfo.exif)

    return bitmap
  }

  @Throws(IOException::class)
  fun buildUploadPreviewFromImage(context: Context, uri: String,
                                  width: Int, height: Int): Bitmap {
    val parsedUri = Uri.parse(uri)
    // With forUI false this is a white-backed, square-cornered preview in the raw 128 to 280
    // bounds. Decode errors propagate; only a null preview falls back to a blank bitmap of the
    // given size.
    val decodedFrame: Bitmap? = buildPreviewFromBitmap(context, partialDecodeBitmap(parsedUri),
      false)
    return decodedFrame ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  }

  fun bitmapToStream (bitmap: Bitmap): InputStream {
    val bOut = ByteArrayOutputStream()
    // The whole JPEG, at quality 80, is held in memory.
    bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bOut)
    return ByteArrayInputStream(bOut.toByteArray())
  }

  fun isPreviewMeaningless(kind: MsgKind, fileSize: Long): Boolean {
    when (kind) {
      MsgKind.IMAGE -> {
        // Only images of SMALL_FILE_SIZE bytes or fewer count as meaningless; every other kind
        // returns false.
        if (fileSize <= SMALL_FILE_SIZE) {
          return true
        }
      }

      else -> {}
    }

    return false
  }

  fun rotate (bm: Bitmap, exif: Exif.ExifInfo): Bitmap {
    if (exif.rotation == 0 && !exif.flipHorizontal) {
      return bm
    }

    val matrix = Matrix()

    // Rotation goes first, then the horizontal mirror, because postScale is applied after
    // postRotate.
    if (exif.rotation != 0) {
      matrix.postRotate(exif.rotation.toFloat())
    }

    if (exif.flipHorizontal) {
      matrix.postScale(-1f, 1f)
    }

    val rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height,
        matrix, true)

    // createBitmap can return the source instance itself, so the source is recycled only when a
    // new bitmap was made. Callers must not reuse bm after this call.
    if (rotatedBitmap != bm) {
      bm.recycle()
    }

    return rotatedBitmap
  }

  class ImageInfo(val width: Int, val height: Int, val fileSize: Long)
  fun getImageInfo(uri: String): ImageInfo {
    try {

      val parsedUri = Uri.parse(uri)

      val exifFileInfo = Exif.getExifFileInfo(parsedUri)
      val iss = parsedUri.getInputStreamSize()

      return ImageInfo(exifFileInfo.imageSize.width, exifFileInfo.imageSize.height,
        iss)
    } catch (e: Throwable) {
      // Any failure, including parsing the URI or reading the size, returns 0x0 and 0 bytes
      // instead of throwing.
      Log.e(TAG, "#getImageInfo ${e.message}")
      return ImageInfo(0, 0, 0)
    }
  }

  fun buildUploadPreviewFromVideo(context: Context, uri: String,
                                  width: Int, height: Int): Bitmap {
    try {
      val parsedUri = Uri.parse(uri)
      val retriever = MediaMetadataRetriever()

      try {
        retriever.setDataSource(context, parsedUri)

        // frameAtTime may be null; buildPreviewFromBitmap then returns null, and a blank bitmap is
        // used.
        val decodedFrame: Bitmap? = buildPreviewFromBitmap(context, retriever.frameAtTime, false)

        return decodedFrame ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      } finally {
        // The retriever is released on every path, including the early return.
        retriever.release()
      }
    } catch (e: Throwable) {
      // Any failure, such as a bad data source, yields a blank bitmap of the given size.
      Log.e(TAG, "#buildUploadPreviewFromVideo ${e.message}")
      return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }
  }
}
