/*
 * Runs an ML Kit selfie segmenter over camera bitmaps and passes the resulting mask to a subclass,
 * which edits the frame in place. modifyFrame(Bitmap) holds a one-permit semaphore, may downsize
 * the frame, and reuses the cached mask until segmentationDelta milliseconds have passed before
 * calling the abstract modifyFrame. The segmenter is built lazily and rebuilt when
 * CameraFrameEffect.useRawMask changes, while a load failure disables it from then on. release()
 * takes the same semaphore, so closing cannot overlap a frame in progress, and copySegment and
 * matrixToScaleSegmentationMask help subclasses map the mask onto the frame.
 */
package ellevio.mango.vkcalls.effects

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import com.google.android.gms.tasks.Tasks
import com.google.android.renderscript.Toolkit
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.util.concurrent.Semaphore
import ellevio.singletons.Log
import ellevio.ui.helpers.withAlpha
import ellevio.utils.ThrottledMeasureNs
import ellevio.utils.getNameTag

abstract class SelfieSegmentationEffect : BitmapFrameEffect {

    enum class Segment { BACKGROUND, FOREGROUND }

    private var segmenterMLKit: Segmenter? = null
    /**
     * Records whether the cached segmenter was built with enableRawSizeMask, so getSegmenterMLKit
     * can tell when the setting has changed.
     */
    private var segmenterMLKitRaw = false
    /**
     * Once set, this flag is never cleared, so getSegmenterMLKit returns null and every later
     * frame reports failure.
     */
    private var segmenterFailed = false

    private var segmentationTs = 0L
    /**
     * Kept across frames together with segmentationTs, so several frames can reuse one mask.
     */
    private var segmentationMask: SegmentationMask? = null

    val measureFrame = ThrottledMeasureNs(measureVideoFrame)

    /**
     * Confidence thresholds on a 0 to 1 scale for copySegment: values above cmax are copied
     * opaque, values between the two are copied partly transparent, and values at or below cmin
     * are left out.
     */
    var cmax = 0.9
    var cmin = 0.2

    /**
     * The single permit makes frame processing and release() exclusive of each other.
     */
    private val segmenterLock = Semaphore(1)
    private var released = false

    override fun release() {
        segmenterLock.acquire()
        // This is set before closing, so any frame that later gets the lock is erased instead of
        // reaching a closed segmenter.
        released = true
        getSegmenterMLKit()?.close()
        segmenterLock.release()
    }

    override fun modifyFrame(frameBitmap: Bitmap): Boolean {
        segmenterLock.acquire()
        if (released) {
            frameBitmap.eraseColor(Color.TRANSPARENT)
            segmenterLock.release()
            Log.d(TAG, "#effect is released")
            return false
        }
        measureFrame.start()
        val segmentationBitmap = prepareForSegmenterIfNeeded(frameBitmap)
        measureFrame.log("..effect prepare")
        // The finally releases the lock and frees the resized copy even when segmentation throws.
        val result = try {
            modifyFrameMLKit(frameBitmap, segmentationBitmap)
        } finally {
            // Only a copy made by prepareForSegmenterIfNeeded is recycled; the caller owns
            // frameBitmap.
            if (segmentationBitmap != frameBitmap) segmentationBitmap.recycle()
            segmenterLock.release()
        }
        return result
    }

    abstract fun modifyFrame(
        frameBitmap: Bitmap,
        segmentationMask: SegmentationMask,
    )

    /**
     * With segmentationSubsample 2, a 1280x720 frame is segmented as 640x360, so subclasses must
     * scale the mask back to the frame.
     */
    private fun prepareForSegmenterIfNeeded(frameBitmap: Bitmap) =
        if (CameraFrameEffect.halveForSegmenation)
            Toolkit.resize(
                frameBitmap,
                frameBitmap.width / segmentationSubsample,
                frameBitmap.height / segmentationSubsample
            )
        else frameBitmap

    private fun modifyFrameMLKit(
        frameBitmap: Bitmap,
        segmentationBitmap: Bitmap
    ): Boolean {
        val segmenter = getSegmenterMLKit()
        if (segmenter == null) {
            Log.d(TAG, "#effect no segmenter")
            return false
        }
        var segmentationMask = this.segmentationMask
        // With the default segmentationDelta of 10 ms and frames about 33 ms apart at 30 fps, the
        // mask is recomputed on nearly every frame; only frames arriving within 10 ms reuse it.
        if (segmentationMask == null
            || (System.currentTimeMillis() - segmentationTs) > segmentationDelta) {
            val inputImage = InputImage.fromBitmap(segmentationBitmap, 0)
            // Blocks the calling thread, which still holds the lock, until ML Kit returns the
            // mask; a failed task throws from here.
            val mLKitSegmentationMask = Tasks.await(segmenter.process(inputImage))
            segmentationMask = SegmentationMask(
                mLKitSegmentationMask.buffer,
                1,
                mLKitSegmentationMask.width,
                mLKitSegmentationMask.height
            )
            this.segmentationMask = segmentationMask
            segmentationTs = System.currentTimeMillis()
            measureFrame.log("..effect segmentation")
        }
        modifyFrame(frameBitmap, segmentationMask)
        measureFrame.log("..effect modify")
        return true
    }

    private fun getSegmenterMLKit(): Segmenter? {
        if (segmenterFailed) return null
        val useRaw = CameraFrameEffect.useRawMask
        // A cached segmenter built with the other raw-mask setting is discarded here, then closed
        // and rebuilt below.
        val segmenterMLKit = this.segmenterMLKit.takeIf { (segmenterMLKitRaw == useRaw) }
        if (segmenterMLKit != null) return segmenterMLKit
        this.segmenterMLKit?.close()
        val options = SelfieSegmenterOptions.Builder().run {
            setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
            if (useRaw) enableRawSizeMask()
            build()
        }
        // Throwable is caught so that errors as well as exceptions from loading the model mark the
        // segmenter as failed.
        val segmenter = try {
            Segmentation.getClient(options)
        } catch (e: Throwable) {
            Log.e(TAG, "#effect MLKit failed to load model: ${e.message}")
            segmenterFailed = true
            null
        }
        this.segmenterMLKit = segmenter
        segmenterMLKitRaw = useRaw
        return segmenter
    }

    // copies the chosen segment into destination,
    // semi-transparent where the mask confidence lies between cmin and cmax
    protected fun copySegment(
        segment: Segment,
        source: Bitmap,
        destination: Bitmap,
        mask: SegmentationMask
    ) {
        // For a 1280-wide source and a 640-wide mask, xScale is 2, so mask column 100 reads source
        // column 200.
        val xScale = source.width.toFloat() / mask.width
        val yScale = source.height.toFloat() / mask.height
        mask.rewind()
        val srcColors = IntArray(source.width * source.height).also {
            source.getPixels(
                it,
                0,
                source.width,
                0,
                0,
                source.width,
                source.height
            )
        }
        // Pixels are written at mask coordinates with the destination's row stride, so the
        // destination is expected to be mask-sized; unwritten entries stay 0, which is fully
        // transparent.
        val dstColors = IntArray(destination.width * destination.height)
        for (y in 0 until mask.height) {
            for (x in 0 until mask.width) {
                val srcX = (x * xScale).toInt()
                val srcY = (y * yScale).toInt()
                // FOREGROUND takes the mask value as is; BACKGROUND takes its complement. next()
                // gives 0 to 255, scaled here to the 0 to 1 of cmin and cmax.
                val backgroundConfidence = when (segment) {
                    Segment.FOREGROUND -> mask.next() / 255f
                    Segment.BACKGROUND -> (1 - mask.next() / 255f)
                }
                when {
                    backgroundConfidence.toDouble() > cmax ->
                        dstColors[y * destination.width + x] = srcColors[srcY * source.width + srcX]
                    backgroundConfidence.toDouble() > cmin -> {
                        // With cmin 0.2 and cmax 0.9, a confidence of 0.55 gives 128 × 0.35 / 0.7
                        // = alpha 64; alpha stays below 128 until the value passes cmax and
                        // becomes fully opaque.
                        val alpha =
                            (128 * ((backgroundConfidence - cmin) / (cmax - cmin))).toInt()
                        dstColors[y * destination.width + x] =
                            srcColors[srcY * source.width + srcX].withAlpha(alpha)
                    }
                }
            }
        }
        destination.setPixels(dstColors, 0, destination.width, 0, 0, destination.width, destination.height)
    }

    /**
     * Returns the identity when sizes match; otherwise it maps mask space to bitmap space, so a
     * 640x360 mask on a 1280x720 bitmap gets preScale(2, 2).
     */
    protected fun matrixToScaleSegmentationMask(
        bitmap: Bitmap,
        mask: SegmentationMask,
    ) = if (bitmap.width == mask.width
        && bitmap.height == mask.height)
        Matrix()
    else {
        val xScale = bitmap.width.toFloat() / mask.width
        val yScale = bitmap.height.toFloat() / mask.height
        Matrix().also { it.preScale(xScale, yScale) }
    }

    companion object {
        val TAG = this::class.getNameTag()
    }
}
