/*
 * Describes a change to one room's url sharing; the initiator and the url may each be absent.
 */
package ru.ok.android.webrtc.signaling.urlsharing

import ru.ok.android.webrtc.participant.CallParticipant
import ru.ok.android.webrtc.sessionroom.SessionRoomId

class UrlSharingInfoUpdate(
    val roomId: SessionRoomId,
    val initiatorId: CallParticipant.ParticipantId?,
    val url: String?)
