/*
 * Intercepts captured WebRTC frames, turns each into an ARGB bitmap, lets
 * CameraFrameEffect.current edit it, then uploads the bitmap to a GL texture and converts that
 * texture back into an I420 frame. Nothing is processed until setEglContext has created the
 * SurfaceTextureHelper, and frames pass through unchanged while no effect is set. When processing
 * fails, a frame filled with one colour is sent in place of the input. The bitmap, the
 * texture-backed input buffer and the I420 buffer are kept between frames and freed when replaced,
 * and the texture buffer is rebuilt only when the frame size changes.
 */
package ellevio.mango.vkcalls.effects

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20.GL_NEAREST
import android.opengl.GLES20.GL_TEXTURE_2D
import android.opengl.GLES20.GL_TEXTURE_MAG_FILTER
import android.opengl.GLES20.GL_TEXTURE_MIN_FILTER
import android.opengl.GLES20.glBindTexture
import android.opengl.GLES20.glGenTextures
import android.opengl.GLES20.glTexParameteri
import android.opengl.GLUtils
import org.webrtc.EglBase
import org.webrtc.JavaI420Buffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter
import ru.ok.android.webrtc.CapturedFrameInterceptor
import ellevio.config.BuildType
import ellevio.singletons.Log
import ellevio.utils.MeasureFps
import ellevio.utils.fill
import ellevio.utils.getNameTag

class VideoFrameEffectInterceptor : CapturedFrameInterceptor {

    private var inputWidth = 0
    private var inputHeight = 0

    private lateinit var surfaceTextureHelper: SurfaceTextureHelper

    /**
     * Wraps textures[0] at the current frame size; this is the buffer the YUV converter reads
     * from.
     */
    private var inputBuffer: VideoFrame.TextureBuffer? = null
    private var outputBitmap: Bitmap? = null

    private val yuvConverter = YuvConverter()
    private var yuvBuffer: VideoFrame.I420Buffer? = null

    /**
     * glGenTextures runs at construction, so a GL context must be current on that thread for the
     * texture name to be usable.
     */
    private val textures = IntArray(1).apply {
        glGenTextures(1, this, 0)
    }

    private val fps = MeasureFps(if (BuildType.devFeatures.vkVcs.debug) 2000L else 10000L)
    /**
     * Y, U and V byte values that fill the planes of the replacement frame; which set is used
     * depends on the debug flag.
     */
    private val failedColorYUV =
        if (BuildType.devFeatures.vkVcs.debug) byteArrayOf(0.toByte(), 128.toByte(), 128.toByte())
        else byteArrayOf(255.toByte(), 0.toByte(), 255.toByte())

    private val TAG = this::class.getNameTag()

    override fun onFrameCaptured(frame: VideoFrame): VideoFrame {
        // Until setEglContext is called, frames pass through unchanged, because the texture buffer
        // needs the helper's handler.
        if (!::surfaceTextureHelper.isInitialized) return frame
        fps.start("#fps")
        return (processFrame(frame) ?: run {
            Log.d(TAG, "#effect drop frame")
            // The previous replacement buffer is released before a new one is allocated; the new
            // one stays in yuvBuffer so the next frame can release it.
            yuvBuffer?.release()
            yuvBuffer = JavaI420Buffer.allocate(frame.rotatedWidth, frame.rotatedHeight)
                .also {
                    it.dataY.fill(failedColorYUV[0])
                    it.dataU.fill(failedColorYUV[1])
                    it.dataV.fill(failedColorYUV[2])
                }
            VideoFrame(yuvBuffer, 0, frame.timestampNs)
        }).also { fps.stop() }
    }

    fun setEglContext(context: EglBase.Context) {
        surfaceTextureHelper = SurfaceTextureHelper.create("virtual-background-texture-thread", context)
    }

    private fun prepareIfNeeded(inputWidth: Int, inputHeight: Int) {
        // Frames of 1280x720 followed by 720x1280 rebuild the buffer and bitmap; repeated sizes
        // return early.
        if (this.inputWidth == inputWidth && this.inputHeight == inputHeight) return
        this.inputWidth = inputWidth
        this.inputHeight = inputHeight
        outputBitmap?.recycle()
        outputBitmap = null
        inputBuffer?.release()
        // The vertical flip maps the bitmap's top-down rows onto GL's bottom-up texture
        // coordinates.
        inputBuffer = TextureBufferImpl(
            this.inputWidth, this.inputHeight,
            VideoFrame.TextureBuffer.Type.RGB,
            textures[0],
            Matrix().apply { preScale(1.0f, -1.0f) },
            surfaceTextureHelper.handler,
            yuvConverter,
            null
        )
        outputBitmap = Bitmap.createBitmap(
            this.inputWidth,
            this.inputHeight,
            Bitmap.Config.ARGB_8888
        )
        measureVideoFrame.log("adjust on change")
    }

    private fun processFrame(videoFrame: VideoFrame): VideoFrame? {
        val effect = CameraFrameEffect.current ?: return videoFrame
        measureVideoFrame.start()
        // A null bitmap drops the frame, and onFrameCaptured then sends the replacement colour.
        val outputBitmap = YuvFrame.bitmapFromVideoFrame(videoFrame)
            ?: return null.also { Log.d(TAG, "#effect cant get bitmap") }
        // The previous frame's I420 buffer and bitmap are held until the next frame arrives and
        // are freed here.
        yuvBuffer?.release()
        yuvBuffer = null
        this.outputBitmap?.recycle()
        this.outputBitmap = null
        measureVideoFrame.log("frame > bitmap")

        prepareIfNeeded(outputBitmap.width, outputBitmap.height)

        // When the effect reports failure, the bitmap is recycled and null triggers the
        // replacement frame.
        if (!effect.modifyFrame(outputBitmap)) {
            outputBitmap.recycle()
            return null
        }
        this.outputBitmap = outputBitmap
        measureVideoFrame.log("modify bitmap")

        glBindTexture(GL_TEXTURE_2D, textures[0])
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST)
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST)
        // Uploads the edited bitmap into textures[0], which inputBuffer references.
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, outputBitmap, 0)
        // An incoming buffer that is not a TextureBufferImpl drops the frame.
        val yuvConverter =
            (videoFrame.buffer as? TextureBufferImpl)?.yuvConverter ?: return null
        // The result stays in yuvBuffer so that the next call can release it.
        yuvBuffer = yuvConverter.convert(inputBuffer) ?: return null
        val outputFrame = VideoFrame(yuvBuffer, 0, videoFrame.timestampNs)
        measureVideoFrame.log("bitmap > frame")
        measureVideoFrame.stop()
        return outputFrame
    }
}
