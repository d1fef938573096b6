// Stand-in for the video-call SDK (not served by any registry): kinds of video tracks and their keys.
package ru.ok.android.webrtc.videotracks

import ru.ok.android.webrtc.participant.CallParticipant

enum class VideoTrackType { VIDEO, SCREEN_CAPTURE, ANIMOJI, MOVIE, STREAM }

data class CallVideoTrackParticipantKey(val participantId: CallParticipant.ParticipantId, val type: VideoTrackType)
