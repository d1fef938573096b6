/*
 * Relays captured screen frames to a downstream observer and, after initIsLandscapeProvider,
 * notifies a landscape detector on each frame, which reports orientation changes as a portrait
 * flag. Both targets start null, so frames that arrive before setCapturerObserver or
 * initialisation reach neither.
 */
package ru.ok.android.webrtc.mediarecord

import android.content.Context
import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame
import ru.ok.android.webrtc.protocol.screenshare.send.LandscapeProviderListener
import ru.ok.android.webrtc.protocol.screenshare.send.impl.FrameCapturerIsLandscapeProvider

class RtpScreenCapturerObserver(
    private val portraitProvider: (isPortrait: Boolean) -> Unit
) : CapturerObserver {
    private var capturerObserver: CapturerObserver? = null
    private var landscapeProvider: FrameCapturerIsLandscapeProvider? = null

    fun initIsLandscapeProvider(applicationContext: Context) {
        landscapeProvider = FrameCapturerIsLandscapeProvider(
            applicationContext,
            object : LandscapeProviderListener {
                override fun landscapeChanged(isLandscape: Boolean) {
                    // Inverted because the callback expects portrait, not landscape.
                    portraitProvider(!isLandscape)
                }
            })
    }
    /**
     * Start and stop events are swallowed rather than passed to the downstream observer.
     */
    override fun onCapturerStarted(isStarted: Boolean) {}
    override fun onCapturerStopped() {}

    override fun onFrameCaptured(frame: VideoFrame?) {
        capturerObserver?.onFrameCaptured(frame)
        landscapeProvider?.onFrameCaptured()
    }

    fun setCapturerObserver(capturerObserver: CapturerObserver) {
        this.capturerObserver = capturerObserver
    }

}
