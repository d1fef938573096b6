/*
 * A non-null url together with the participant who shared it.
 */
package ru.ok.android.webrtc.signaling.urlsharing

import ru.ok.android.webrtc.participant.CallParticipant

data class SignalingUrlSharingInfo(
    val initiator: CallParticipant.ParticipantId,
    val url: String
)
