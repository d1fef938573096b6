/*
 * Blurs the background of a video frame. The background part of the frame is copied into a bitmap
 * sized like the segmentation mask, blurred with Toolkit, and drawn back over the frame through
 * the matrix that maps mask coordinates to frame coordinates.
 */
package ellevio.mango.vkcalls.effects

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.android.renderscript.Toolkit
import ellevio.utils.ThrottledMeasureNs

class BackgroundBlurEffect : SelfieSegmentationEffect() {

    companion object {
        /**
         * The radius is shared by all instances and by blur(), so changing it affects every later
         * frame.
         */
        var blurRadius = 16
        fun blur(bitmap: Bitmap): Bitmap {
            return Toolkit.blur(bitmap, blurRadius)
        }
    }

    val measureImageEffect = ThrottledMeasureNs(measureVideoFrame)
    private var backgroundBitmap: Bitmap =
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    override fun modifyFrame(
        frameBitmap: Bitmap,
        segmentationMask: SegmentationMask,
    ) {
        measureImageEffect.start()
        // The work bitmap is reallocated only when the mask size changes, so ordinary frames reuse
        // it.
        if (backgroundBitmap.width != segmentationMask.width ||
            backgroundBitmap.height != segmentationMask.height
        ) {
            backgroundBitmap.recycle()
            backgroundBitmap = Bitmap.createBitmap(
                segmentationMask.width,
                segmentationMask.height,
                Bitmap.Config.ARGB_8888,
            )
            measureImageEffect.log("....effect-blur init bitmap")
        }

        copySegment(
            Segment.BACKGROUND,
            frameBitmap,
            backgroundBitmap,
            segmentationMask,
        )
        measureImageEffect.log("....effect-blur clip background")
        val blurredBitmap = Toolkit.blur(backgroundBitmap, blurRadius)
        measureImageEffect.log("....effect-blur blur background")
        Canvas(frameBitmap).drawBitmap(
            blurredBitmap,
            matrixToScaleSegmentationMask(frameBitmap, segmentationMask),
            null,
        )
        measureImageEffect.log("....effect-blur draw background")
        // Toolkit.blur returns a new bitmap for every frame, so it is recycled once it has been
        // drawn.
        blurredBitmap.recycle()
    }

    override fun release() {
        super.release()
        backgroundBitmap.recycle()
    }
}
