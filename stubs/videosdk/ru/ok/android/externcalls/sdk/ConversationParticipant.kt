// Stand-in for the video-call SDK (not served by any registry): a participant of a conversation.
package ru.ok.android.externcalls.sdk

import ru.ok.android.externcalls.sdk.id.ParticipantId
import ru.ok.android.webrtc.participant.CallParticipant
import ru.ok.android.webrtc.participant.NetworkStatus

class ConversationParticipant internal constructor(
    val externalId: ParticipantId,
    val callParticipant: CallParticipant,
) {
    val internalId: CallParticipant.ParticipantId get() = callParticipant.participantId
    val isUseable: Boolean get() = true

    var isConnected: Boolean = false
        internal set
    var isCreator: Boolean = false
        internal set
    var isAdmin: Boolean = false
        internal set
    /** No media flows through the stand-in, so nobody talks or leads. */
    val isTalking: Boolean get() = false
    val isPrimarySpeaker: Boolean get() = false
    val networkStatus: NetworkStatus get() = NetworkStatus.GOOD

    val isAudioEnabled: Boolean get() = callParticipant.mediaSettings.isAudioEnabled
    val isVideoEnabled: Boolean get() = callParticipant.mediaSettings.isVideoEnabled

    override fun toString() = "ConversationParticipant($externalId, internal=${internalId.id}, connected=$isConnected)"
}
