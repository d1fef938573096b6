/*
 * Keeps the last seen audio, video, animoji and screen-capture flags from media settings events,
 * and calls the listener only when at least one flag differs from the stored value.
 */
package ru.ok.android.webrtc.participant.current

import ru.ok.android.webrtc.MutableMediaSettings

class CurrentParticipantMediaChangedReporter(private val listener: Listener) : MutableMediaSettings.EventListener {
    var audioEnabled: Boolean? = null
    var videoEnabled: Boolean? = null
    var animojiEnabled: Boolean? = null
    var screenCaptureEnabled: Boolean? = null

    override fun onMediaSettingsChanged(mediaSettings: MutableMediaSettings) {
        val hasChanges = audioEnabled != mediaSettings.isAudioEnabled ||
                videoEnabled != mediaSettings.isVideoEnabled ||
                animojiEnabled != mediaSettings.isAnimojiEnabled ||
                screenCaptureEnabled != mediaSettings.isScreenCaptureEnabled
        // Stored values are updated whether or not anything changed, so the next event is compared
        // against this one.
        audioEnabled = mediaSettings.isAudioEnabled
        videoEnabled = mediaSettings.isVideoEnabled
        animojiEnabled = mediaSettings.isAnimojiEnabled
        screenCaptureEnabled = mediaSettings.isScreenCaptureEnabled
        if (hasChanges) {
            listener.onCurrentUserChanged()
        }
    }

    interface Listener {
        fun onCurrentUserChanged()
    }
}
