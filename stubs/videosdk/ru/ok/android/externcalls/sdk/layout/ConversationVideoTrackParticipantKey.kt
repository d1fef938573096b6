// Stand-in for the video-call SDK (not served by any registry): a participant's video track and the
// layout the app asks for it.
package ru.ok.android.externcalls.sdk.layout

import ru.ok.android.externcalls.sdk.id.ParticipantId
import ru.ok.android.webrtc.layout.VideoDisplayLayout
import ru.ok.android.webrtc.videotracks.VideoTrackType

data class ConversationVideoTrackParticipantKey(val participantId: ParticipantId, val type: VideoTrackType) {
    class Builder {
        private var participantId: ParticipantId? = null
        private var type: VideoTrackType = VideoTrackType.VIDEO

        fun setParticipantId(participantId: ParticipantId) = apply { this.participantId = participantId }
        fun setType(type: VideoTrackType) = apply { this.type = type }
        fun build() = ConversationVideoTrackParticipantKey(requireNotNull(participantId) { "participantId" }, type)
    }
}

data class ConversationDisplayLayoutItem(
    val videoTrackParticipantKey: ConversationVideoTrackParticipantKey,
    val layout: VideoDisplayLayout
)
