/*
 * Extends the calls SDK's texture renderer with an optional zoomable layout and per-frame timing
 * statistics. When isZoomable is on, frame-size callbacks store the video size.
 * applyVideoFrameSize then lays the view out at that size, scaled to cover the display. scaleToFit
 * shrinks it back into the FrameLayout parent with a centering matrix whose scale becomes
 * minScale, and onMeasure posts a new fit whenever the parent's measured size changes.
 * frameDecorator times frames and, when the server toggle enabled initFrameTimers, flushes gap
 * statistics to the sentry object every 10 seconds. startStream/stopStream gate getHasImage, and
 * onHasImageChanged hears about first frames and clears.
 */
package ellevio.ui.elements

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.FrameLayout.LayoutParams

import kotlin.math.max

import org.webrtc.RendererCommon

import ru.ok.android.externcalls.sdk.ui.FrameDecorator

import ellevio.config
import ellevio.config.BuildType
import ellevio.mango.vkcalls.VksCallId
import ellevio.sentry.actions.SentryVkVideoCall
import ellevio.singletons.Log

/* small improvements for SDK's TextureViewRenderer */
class TextureViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ru.ok.android.externcalls.sdk.ui.TextureViewRenderer(
    context,
    attrs,
    defStyleAttr
) {

    /**
     * Last frame size from onFrameSizeChanged; while zero, applyVideoFrameSize lays out a zero
     * size, which scaleToFit then refuses to transform.
     */
    var videoWidth: Int = 0
    var videoHeight: Int = 0
    /**
     * Scale of the last transform set by scaleToFit, the zoom level at which the whole video just
     * fits the parent.
     */
    var minScale: Float = 1f
    /**
     * Parent size seen at the last zoomable measure; -1 until then, so the first nonzero parent
     * size always starts a refit.
     */
    private var viewportWidth: Int = -1
    private var viewportHeight: Int = -1

    /**
     * Set to true to lay the view out at the video's size.
     */
    var isZoomable = false
        set(value) {
            field = value
            applyVideoFrameSize()
        }

    /**
     * Set on every fit request and cleared only once scaleToFit has both a nonzero layout size and
     * a measured parent.
     */
    private var pendingScaleToFit = false

    private fun initView() {
        pendingScaleToFit = true
        setSizeChangeListener(object : SizeChangeListener {
            override fun onFrameSizeChanged(w: Int, h: Int) {
                Log.d(TAG, "#onFrameSizeChanged $w, $h")
                videoWidth = w
                videoHeight = h
                applyVideoFrameSize()
            }

            override fun onTextureSizeChanged(w: Int, h: Int) {}
        })

        applyVideoFrameSize()
    }

    // lays the view out at the video's size scaled up to cover the screen,
    // then fits it into the parent with setTransform() (see scaleToFit() below)
    private fun applyVideoFrameSize() {

        if (!isZoomable) {
            resetVideoFrameSize()
            return
        }

        val display = resources.displayMetrics
        val w = display.widthPixels
        val h = display.heightPixels

        // Scale never drops below 1 and is the larger ratio, so the video covers the display on
        // both axes; e.g. display 1080x2340, video 640x480: diffX 1.6875, diffY 4.875, layout
        // 3120x2340.
        var scale = 1f

        if (videoWidth != 0) {
            val diffX = w.toFloat() / videoWidth
            scale = max(scale, diffX)
        }

        if (videoHeight != 0) {
            val diffY = h.toFloat() / videoHeight
            scale = max(scale, diffY)
        }

        // Saved only the first time, so repeated calls keep the pre-zoom params rather than the
        // zoomed ones; resetVideoFrameSize restores them.
        originalLayoutParams = originalLayoutParams ?: layoutParams

        val layo = layoutParams?.let { LayoutParams(it) } ?: LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        layo.width = (videoWidth * scale).toInt()
        layo.height = (videoHeight * scale).toInt()
        // Pinned to top-start because centering comes from the translation in scaleToFit, not from
        // layout gravity.
        layo.gravity = Gravity.TOP or Gravity.START

        layoutParams = layo

        Log.d("fixme", "applyVideoFrameSize: scr:${w}*${h}, vid:${videoWidth}*$videoHeight –– scale:$scale lay:${layoutParams?.width ?: 0}*${layoutParams?.height ?: 0}")

        scaleToFit()
    }

    private var originalLayoutParams: ViewGroup.LayoutParams? = null
    private fun resetVideoFrameSize() {

        // Restores the saved params once and forgets them; with none saved it falls back to
        // centered wrap-content, and the identity matrix drops any fit scale.
        originalLayoutParams?.let {
            layoutParams = it
            originalLayoutParams = null
        } ?: run {
            layoutParams = LayoutParams (
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        }

        setTransform(Matrix())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!isZoomable) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // In zoomable mode the size comes straight from the specs, ignoring the superclass's
        // measuring, so the layout params set in applyVideoFrameSize decide the view size.
        val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        setMeasuredDimension(width, height)

        val parent = parent as? View
        if (parent != null) {
            val pW = parent.measuredWidth
            val pH = parent.measuredHeight
            if (pW != 0 && pH != 0) {
                if (viewportWidth != pW || viewportHeight != pH) {
                    viewportWidth = pW
                    viewportHeight = pH
                    pendingScaleToFit = true
                    if (pendingScaleToFit) {
                        // Posted so the fit runs after the current layout pass, when the parent's
                        // measured size is settled.
                        post { scaleToFit() }
                    }
                }
            }
        }
    }

    fun scaleToFit() {
        pendingScaleToFit = true

        // Only a FrameLayout parent is handled; any other parent leaves the fit pending.
        val parent = parent as? FrameLayout ?: return

        val width = layoutParams?.width?.toFloat() ?: 0f
        val height = layoutParams?.height?.toFloat() ?: 0f

        if (width == 0f) return
        if (height == 0f) return

        val parentWidth = parent.measuredWidth.toFloat()
        val parentHeight = parent.measuredHeight.toFloat()

        if (parentWidth == 0f) return
        if (parentHeight == 0f) return

        pendingScaleToFit = false

        var scale: Float
        // Fits the axis that limits; e.g. parent 1080x1920, view 3120x2340: parent ratio 0.5625 <
        // 1.333, so scale = 1080/3120 ≈ 0.346, height becomes 810, dx 0, dy 555.
        if ((parentWidth / parentHeight) < (width / height)) {
            scale = parentWidth / width
        } else {
            scale = parentHeight / height
        }

        val dx = (parentWidth - width * scale) / 2
        val dy = (parentHeight - height * scale) / 2

        val m = Matrix()
        // Scale about the origin first, then translate, so dx/dy are in parent pixels.
        m.postScale(scale, scale)
        m.postTranslate(dx, dy)

        minScale = scale
        setTransform(m)
        invalidate()
    }


    ///////////////////////// frame activity measurement block ///////////////////////////

    val frameDecorator = FrameDecorator {

        val ts = System.currentTimeMillis()
        // Returns each frame unchanged; the first frame after a reset has no previous timestamp
        // and adds no delay.
        val delay = if (lastFrameTS == 0L) 0L else (ts - lastFrameTS)

        if (lastFrameTS != 0L && delay > 500) {
            slowFramesCounter++
            if (BuildType.devFeatures.vkVcs.debug)
                Log.d(TAG, "FRAMES#onFrame slow frame ${it.rotatedWidth}, ${it.rotatedHeight}")
        }

        if (lastFrameTS != 0L) {
            minFrameDelay = minFrameDelay.coerceAtMost(delay)
            maxFrameDelay = maxFrameDelay.coerceAtLeast(delay)
        }

        lastFrameTS = ts

        // logFrameTS starts at 0, so the first frame only opens the window; later windows send and
        // reset the slow count, while min/max delays persist until initFrameTimers.
        if (ts - logFrameTS > 10000) {
            // we send data every 10 seconds
            if (logFrameTS != 0L)
                sendFrameStats(slowFramesCounter)
            slowFramesCounter = 0L
            logFrameTS = ts
        }

        it
    }

    private var minFrameDelay = 0L
    private var maxFrameDelay = 0L
    private var logFrameTS = 0L
    private var lastFrameTS = 0L
    private var slowFramesCounter = 0L
    /**
     * Time of initFrameTimers; the first frame or a clear consumes it, so only one of them reports
     * per init.
     */
    private var firstFrameTS = 0L
    private var sentry: SentryVkVideoCall? = null
    var TAG = ""

    // reports the first rendered frame to onHasImageChanged
    val rendererEvents = object: RendererCommon.RendererEvents {
        override fun onFirstFrameRendered() {
            // Posted so the listener runs on the view's UI thread.
            post {
                onHasImageChanged?.invoke(true)
            }
        }
        override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {}
    }

    // the same as rendererEvents, but prints all data to the log
    // and reports a slow first frame to Sentry
    val rendererEventsWithLog = object: RendererCommon.RendererEvents {
        override fun onFirstFrameRendered() {
            if (firstFrameTS != 0L) {
                val delay = System.currentTimeMillis() - firstFrameTS
                Log.d(TAG, "FRAMES#onFirstFrameRendered: $delay ms")
                // First frames later than 2000 ms after initFrameTimers are reported to the sentry
                // object.
                if (delay > 2000) {
                    post {
                        sentry?.alertFirstFrameDelay(TAG, delay)
                    }
                }
                firstFrameTS = 0L
            }

            // trigger closest listener
            // (onHasImageChanged callback)
            rendererEvents.onFirstFrameRendered()
        }

        override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
            Log.d(TAG, "FRAMES#onFrameResolutionChanged $videoWidth, $videoHeight, $rotation")
        }

    }

    /**
     * Does nothing unless the server toggle is on; resets counters, sets the minimum to
     * Int.MAX_VALUE so the first gap replaces it, and starts the first-frame clock.
     */
    fun initFrameTimers(callId: VksCallId, tag: String) {
        if (!config.serverToggles.useVcsRendererLogs)
            return
        this.TAG = tag
        Log.d(TAG, "FRAMES#initFrameTimers")
        sentry = SentryVkVideoCall.existingCall(callId)
        minFrameDelay = Int.MAX_VALUE.toLong()
        maxFrameDelay = 0L
        logFrameTS = 0L
        lastFrameTS = 0L
        slowFramesCounter = 0L
        firstFrameTS = System.currentTimeMillis()
    }

    private fun releaseFrameTimers() {
        if (!config.serverToggles.useVcsRendererLogs)
            return
        Log.d(TAG, "FRAMES#releaseFrameTimers")
        // Sends the last partial window only if a window was started.
        if (logFrameTS != 0L && System.currentTimeMillis() - logFrameTS > 0L)
            sendFrameStats(slowFramesCounter)
        sentry = null
        TAG = ""
    }

    private fun sendFrameStats(slowFramesCounter: Long) {
        Log.d(
            TAG,
            "FRAMES#sendFrameStats delay: $minFrameDelay..$maxFrameDelay ms, slow frames: $slowFramesCounter"
        )
        sentry?.updateFrameStatistics(minFrameDelay, maxFrameDelay, slowFramesCounter)
    }

    override fun getHasImage(): Boolean {
        // Reports no image while stopped, even if the superclass still holds a frame.
        return streamStarted && super.getHasImage()
    }

    // hasImage is reported only between startStream() and stopStream()
    private var streamStarted = true

    fun startStream() {
        if (BuildType.devFeatures.vkVcs.debug) Log.d(TAG, "FRAMES#startStream $TAG")
        streamStarted = true
        // If a frame is already present on restart, it is reported again so listeners see hasImage
        // true.
        if (super.getHasImage()) {
            rendererEvents.onFirstFrameRendered()
        }
    }

    fun stopStream() {
        if (BuildType.devFeatures.vkVcs.debug) Log.d(TAG, "FRAMES#stopStream $TAG")
        // Clears only on the first stop after a start.
        if (streamStarted) {
            streamStarted = false
            clearImage()
        }
    }

    override fun clearImage() {
        if (config.serverToggles.useVcsRendererLogs) {
            Log.d(TAG, "FRAMES#clearImage")
            // A clear before any first frame counts as a missing first frame, reported when over
            // 2000 ms.
            if (firstFrameTS != 0L) {
                val delay = System.currentTimeMillis() - firstFrameTS
                Log.d(TAG, "FRAMES#clearImage no first frame after $delay ms")
                if (delay > 2000) {
                    sentry?.noFirstFrame(TAG, delay)
                }
                firstFrameTS = 0L
            }
        }
        super.clearImage()
        onHasImageChanged?.invoke(false)
    }

    // releases the renderer and resets private fields of the parent
    // TextureViewRenderer via reflection, so that init() can be called again
    fun release2() {
        release()
        onHasImageChanged?.invoke(false)

        releaseFrameTimers()

        // getDeclaredField throws NoSuchFieldException if the superclass lacks a field with
        // exactly this name.
        javaClass.superclass.getDeclaredField("isInitialized").apply {
            isAccessible = true
            set(this@TextureViewRenderer, false)
        }
        javaClass.superclass.getDeclaredField("isReleased").apply {
            isAccessible = true
            set(this@TextureViewRenderer, false)
        }
        javaClass.superclass.getDeclaredField("surface").apply {
            isAccessible = true
            set(this@TextureViewRenderer, null)
        }
    }

    var onHasImageChanged: ((Boolean) -> Unit)? = null

    init {
        initView()
    }
}
