/*
 * Immutable holder pairing a feedback id with a count and participant ids.
 */
package ru.ok.android.webrtc.feedback

import ru.ok.android.webrtc.participant.CallParticipant

class CallFeedback(
    val totalCount: Int,
    val feedbackId: String,
    val participantIds: List<CallParticipant.ParticipantId>
)
