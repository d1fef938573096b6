/*
 * Rendering side of a call: it exposes a presenter StateListener and lets other listeners attach
 * and detach. It binds SDK video tracks to TextureViewRenderer views, takes the list of tracks
 * currently needed, each paired with a ParticipantViewState, and shows the UI in an activity
 * context. The companion holds stream limits and the delays used while waiting for frames.
 */
package ellevio.mango.vkcalls

import android.content.Context
import android.text.format.DateUtils

import com.pelmebex.talker.main.details.videocalls.ParticipantViewState

import ru.ok.android.externcalls.sdk.layout.ConversationVideoTrackParticipantKey

import ellevio.mango.vkcalls.classes.PresenterProxy
import ellevio.ui.elements.TextureViewRenderer

interface VideoCallUI {
    val presenter: VideoCall.StateListener
    val presenterProxy: PresenterProxy
    fun trackId(track: ConversationVideoTrackParticipantKey): String
    /**
     * The Boolean result is the only report of how the binding went; removeMediaTrackRenderer
     * returns nothing.
     */
    fun addMediaTrackRenderer(mediaTrack: ConversationVideoTrackParticipantKey, view: TextureViewRenderer): Boolean
    fun removeMediaTrackRenderer(mediaTrack: ConversationVideoTrackParticipantKey, view: TextureViewRenderer)
    /**
     * An empty list may be passed.
     */
    fun setRequiredMediaTracks(requiredMedia: List<Pair<ConversationVideoTrackParticipantKey, ParticipantViewState>>)
    fun attach(listener: VideoCall.StateListener)
    fun detach(listener: VideoCall.StateListener)
    fun show(activityContext: Context)

    companion object {
        const val EGL_LIMIT: Int = 20

        const val MEDIA_STREAMS_MAX_COUNT: Int = 15

        // timeout for waiting first frame received
        const val ALERT_FIRST_FRAME_DELAY: Long = 2000L

        // 10 * DateUtils.SECOND_IN_MILLIS gives 10 000 ms.
        const val LOG_FRAME_PERIOD: Long = 10 * DateUtils.SECOND_IN_MILLIS

        // timeout for waiting next frame received
        const val ALERT_SLOW_FRAME_DELAY: Long = 500

        const val UPDATE_DELAY: Long = 300
    }
}
