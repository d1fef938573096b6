/*
 * Replaces the background of a video frame with a picture. The picture is mirrored horizontally
 * when mirror is set and scaled to cover the frame. On each frame, its background part is cut out
 * by the segmentation mask into a mask-sized bitmap and drawn over the frame through
 * segmentationMatrix. Scaling is redone only when backgroundChanged is set or the frame size
 * changes, so most frames reuse scaledBackground.
 */
package ellevio.mango.vkcalls.effects

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import ellevio.utils.ThrottledMeasureNs

class BackgroundImageEffect(
    private val mirror: Boolean,
) : SelfieSegmentationEffect() {

    private var backgroundChanged = true

    /**
     * Setting an image marks it for rescaling. With mirror, a flipped copy is stored and the
     * passed bitmap is recycled, so callers must not use it afterwards.
     */
    var backgroundImage: Bitmap? = null
        set(value) {
            backgroundChanged = true
            field = if (mirror) {
                val m = Matrix()
                m.preScale(-1f, 1f)
                value?.let { Bitmap.createBitmap(it, 0, 0, it.width, it.height, m, false) }
                    .also { value?.recycle() }
            } else {
                value
            }
        }

    init {
        // Goes through the setter so the initial image is mirrored as well
        backgroundImage = BitmapFactory.decodeFile(storage.getActiveImagePath())
    }

    private val measureImageEffect = ThrottledMeasureNs(measureVideoFrame)
    private var backgroundClip: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var scaledBackground: Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private var segmentationMatrix: Matrix = Matrix()

    override fun modifyFrame(
        frameBitmap: Bitmap,
        segmentationMask: SegmentationMask,
    ) {
        measureImageEffect.start()

        // The mask-sized clip bitmap and the matrix that maps it onto the frame are rebuilt only
        // when the mask size changes.
        if (
            backgroundClip.width != segmentationMask.width
            || backgroundClip.height != segmentationMask.height
        ) {
            backgroundClip.recycle()
            backgroundClip = Bitmap.createBitmap(
                segmentationMask.width,
                segmentationMask.height,
                Bitmap.Config.ARGB_8888,
            )
            segmentationMatrix = matrixToScaleSegmentationMask(frameBitmap, segmentationMask)
            measureImageEffect.log("....effect-image init bitmap")
        }

        // The image is rescaled only when the frame size or the image changes, not on every frame.
        backgroundImage?.let { backgroundImage ->
            if (
                backgroundChanged
                || scaledBackground.width != frameBitmap.width
                || scaledBackground.height != frameBitmap.height
            ) {
                backgroundChanged = false
                updateScaledBackground(backgroundImage, frameBitmap.width, frameBitmap.height)
                segmentationMatrix = matrixToScaleSegmentationMask(frameBitmap, segmentationMask)
                measureImageEffect.log("....effect-image rescale background")
            }
        }

        val canvas = Canvas(frameBitmap)

        copySegment(
            Segment.BACKGROUND,
            scaledBackground,
            backgroundClip,
            segmentationMask,
        )
        measureImageEffect.log("....effect-image clip background")
        canvas.drawBitmap(backgroundClip, segmentationMatrix, null)
        measureImageEffect.log("....effect-image draw background")
    }

    override fun release() {
        super.release()
        backgroundImage?.recycle()
        backgroundClip.recycle()
        scaledBackground.recycle()
    }

    /**
     * Scales the picture to cover width by height while keeping its aspect ratio, centers it and
     * crops the overflowing side, then replaces scaledBackground with the result.
     */
    private fun updateScaledBackground(bitmap: Bitmap, width: Int, height: Int) {
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)

        val bW = bitmap.width
        val bH = bitmap.height
        // Determine the scaling factor to cover the view area
        val scaleX = width.toFloat() / bW
        val scaleY = height.toFloat() / bH

        // Determine how much to crop from each side
        val scale: Float
        var left = 0f
        val top: Float
        // The larger factor wins so that both sides are covered. Example: a 640x480 frame and a
        // 1000x500 image give scaleX 0.64 and scaleY 0.96, so the image becomes 960x480 and left =
        // (640 - 960) / 2 = -160, cropping 160 px from each side.
        if (scaleX > scaleY) {
            scale = scaleX
            top = (height - (bH * scale)) / 2f
        } else {
            scale = scaleY
            top = 0f
            left = (width - (bW * scale)) / 2f
        }

        val matrix = Matrix()
        // Scaling is applied before the translation, so left and top are in frame pixels.
        matrix.preScale(scale, scale)
        matrix.postTranslate(left, top)

        val paint = Paint().apply {
            isFilterBitmap = true // Enables bilinear filtering for smooth scaling
        }

        canvas.drawBitmap(bitmap, matrix, paint)

        // The old bitmap is recycled only after the new one is fully drawn.
        scaledBackground.recycle()
        scaledBackground = result
    }

    companion object {
        val storage: BackgroundImagesStorage = BackgroundImagesStorageImpl()
    }
}
