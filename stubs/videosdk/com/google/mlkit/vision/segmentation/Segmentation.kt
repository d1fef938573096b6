// Stand-in for ML Kit selfie segmentation (Google's Maven only, no registry here serves it). The
// segmentation model is not rebuilt: a client can't be had, as on a device whose model failed to
// load, so the video effects that need a mask stay off and the camera frames pass unchanged.
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.io.Closeable
import java.nio.ByteBuffer

/** Per-pixel foreground confidences (floats, row by row) of a processed image. */
class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)

interface Segmenter : Closeable {
    fun process(image: InputImage): Task<SegmentationMask>
}

object Segmentation {
    @JvmStatic
    fun getClient(options: SelfieSegmenterOptions): Segmenter =
        throw IllegalStateException("selfie segmentation model is not available")
}
