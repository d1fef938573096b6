/*
 * Bundles one participant list chunk: a marker-found flag, counts before and after, and
 * participant add-or-update parameters.
 */
package ru.ok.android.webrtc.signaling.participant.model

import ru.ok.android.webrtc.participant.update.ParticipantAddOrUpdateParamsList

class SignalingParticipantListChunk(
    val markerFound: Boolean,
    val countBefore: Int,
    val countAfter: Int,
    val participants: ParticipantAddOrUpdateParamsList
)
