/*
 * Immutable snapshot of one call participant; its talking, video, screen-share and raised-hand
 * flags are all read from its tribune reason.
 */
package ellevio.mango.vkcalls

import ru.ok.android.externcalls.sdk.id.ParticipantId
import ru.ok.android.webrtc.participant.NetworkStatus
import ellevio.messenger.FullName

data class ParticipantState(
    val id: ParticipantId,
    val name: FullName,
    val avatarUri: String,
    val role: ParticipantRole,
    val hasAudio: Boolean,
    val isConnected: Boolean,
    val networkStatus: NetworkStatus,
    val tribuneReason: TribuneReason,
) {
    /**
     * Built once per instance from the raw id of the participant id.
     */
    val account = VksAccount(id.id)
    val isTalking: Boolean get() = tribuneReason.isTalking
    val hasVideo: Boolean get() = tribuneReason.hasVideo
    val hasScreenShare: Boolean get() = tribuneReason.hasScreenShare
    /**
     * A hand counts as raised whenever any hand-up time is recorded.
     */
    val isHandUp: Boolean get() = tribuneReason.handUpTime != null
}
