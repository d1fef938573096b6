/*
 * Playback state of one video track; position is nullable, so it can be absent.
 */
package ru.ok.android.webrtc.watch_together

import ru.ok.android.webrtc.videotracks.CallVideoTrackParticipantKey

data class MovieStateUpdate(
    val trackKey: CallVideoTrackParticipantKey,
    val volume: Float,
    val isPaused: Boolean,
    val position: Long?,
    val isMuted: Boolean
)
