// Stand-in for the video-call SDK (not served by any registry): the engine's log, media settings,
// frame interceptor and hangup reasons.
package ru.ok.android.webrtc

import java.util.concurrent.CopyOnWriteArraySet
import org.webrtc.VideoFrame

interface RTCLog {
    fun log(tag: String, msg: String)
    fun logException(tag: String, msg: String, e: Throwable)
    fun reportException(tag: String, msg: String, e: Throwable)
}

/** Log switches; the defaults are taken when nothing is overridden. */
interface RTCLogConfiguration

/** Sees each captured camera frame before it is sent and may return another one. */
interface CapturedFrameInterceptor {
    fun onFrameCaptured(frame: VideoFrame): VideoFrame
}

enum class HangupReason {
    TIMEOUT, BUSY, MISSED, REJECTED, FAILED, HUNGUP, CANCELED, CALL_TIMEOUT, REMOVED, OBSOLETE_CLIENT
}

/** Audio, video, animoji and screen-capture switches of one participant; listeners hear each change. */
class MutableMediaSettings(
    isAudioEnabled: Boolean = false,
    isVideoEnabled: Boolean = false,
) {
    private val listeners = CopyOnWriteArraySet<EventListener>()

    var isAudioEnabled: Boolean = isAudioEnabled
        set(value) { field = value; notifyChanged() }
    var isVideoEnabled: Boolean = isVideoEnabled
        set(value) { field = value; notifyChanged() }
    var isAnimojiEnabled: Boolean = false
        set(value) { field = value; notifyChanged() }
    var isScreenCaptureEnabled: Boolean = false
        set(value) { field = value; notifyChanged() }

    fun addEventListener(listener: EventListener) { listeners.add(listener) }
    fun removeEventListener(listener: EventListener) { listeners.remove(listener) }

    private fun notifyChanged() = listeners.forEach { it.onMediaSettingsChanged(this) }

    interface EventListener {
        fun onMediaSettingsChanged(mediaSettings: MutableMediaSettings)
    }
}
