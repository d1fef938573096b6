package com.pelmebex.talker.main.details.videocalls

import ru.ok.android.externcalls.sdk.layout.ConversationVideoTrackParticipantKey
import ellevio.mango.vkcalls.ParticipantState

/**
 * Pairs a video track key with its participant state; data-class equality drives content diffing.
 */
data class ParticipantMediaTrackModel(
    val mediaTrack: ConversationVideoTrackParticipantKey,
    val state: ParticipantState,
)
