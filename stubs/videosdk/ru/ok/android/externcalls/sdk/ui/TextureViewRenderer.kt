// Stand-in for the video-call SDK (not served by any registry): the view that shows a video track.
// No frames are drawn (the renderer is not rebuilt); it keeps the state the app reads and sets.
package ru.ok.android.externcalls.sdk.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.VideoFrame

fun interface FrameDecorator {
    fun decorate(frame: VideoFrame): VideoFrame

    companion object {
        @JvmField
        val EMPTY = FrameDecorator { it }
    }
}

open class TextureViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr) {
    interface SizeChangeListener {
        fun onFrameSizeChanged(w: Int, h: Int)
        fun onTextureSizeChanged(w: Int, h: Int)
    }

    var isInitialized: Boolean = false
        private set
    var isReleased: Boolean = false
        private set
    private var surface: Surface? = null
    private var hasImage = false
    private var rendererEvents: RendererCommon.RendererEvents? = null
    private var frameDecorator: FrameDecorator = FrameDecorator.EMPTY
    private var sizeChangeListener: SizeChangeListener? = null

    var mirror: Boolean = false
    var scalingType: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL

    @JvmOverloads
    fun init(eglContext: EglBase.Context, events: RendererCommon.RendererEvents, decorator: FrameDecorator = FrameDecorator.EMPTY) {
        rendererEvents = events
        frameDecorator = decorator
        isInitialized = true
        isReleased = false
    }

    fun setFrameDecorator(decorator: FrameDecorator) {
        frameDecorator = decorator
    }

    fun setSizeChangeListener(listener: SizeChangeListener?) {
        sizeChangeListener = listener
    }

    /**
     * Always false here, since nothing sets hasImage to true.
     */
    open fun getHasImage(): Boolean = hasImage

    open fun clearImage() {
        hasImage = false
    }

    fun release() {
        hasImage = false
        rendererEvents = null
        isReleased = true
    }
}
