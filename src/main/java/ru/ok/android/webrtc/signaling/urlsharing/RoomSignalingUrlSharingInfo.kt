/*
 * Records who shared a url in which session room; the url may be null, meaning nothing is shared.
 */
package ru.ok.android.webrtc.signaling.urlsharing

import ru.ok.android.webrtc.participant.CallParticipant
import ru.ok.android.webrtc.sessionroom.SessionRoomId

data class RoomSignalingUrlSharingInfo(
    val initiator: CallParticipant.ParticipantId,
    val url: String?,
    val roomId: SessionRoomId
)
