// Stand-in for the video-call SDK (not served by any registry): the events a conversation reports.
package ru.ok.android.externcalls.sdk.events

import ru.ok.android.externcalls.sdk.ConversationParticipant
import ru.ok.android.externcalls.sdk.events.destroy.ConversationDestroyedInfo
import ru.ok.android.externcalls.sdk.events.end.ConversationEndInfo
import ru.ok.android.webrtc.participant.CallParticipant

interface ConversationEventsListener {
    /**
     * The conversation here raises only added, changed, removed, microphone forcibly muted, camera
     * changed, connected, call ended and destroyed. The other events never arrive, unlike with the
     * SDK.
     */
    fun onParticipantsAdded(participants: List<ConversationParticipant>) {}
    fun onParticipantsChanged(participants: List<ConversationParticipant>) {}
    fun onParticipantsRemoved(participants: List<ConversationParticipant>) {}
    fun onParticipantsUpdated(participants: Collection<ConversationParticipant?>) {}
    fun onRolesChanged(conversationParticipant: ConversationParticipant?) {}
    fun onPinChanged(conversationParticipant: ConversationParticipant?, byMe: Boolean) {}
    fun onStateChanged(id: ConversationParticipant, newState: CallParticipant.ParticipantState) {}
    fun onLocalMediaChanged() {}
    fun onCameraChanged() {}
    fun onCallAccepted() {}
    fun onCameraBusy() {}
    fun onMicrophoneForciblyMuted() {}
    fun onMicChanged(mute: Boolean) {}
    fun onConnected() {}
    fun onDisconnected() {}
    fun onCallParticipantsNetworkStatusChanged(participants: List<ConversationParticipant>) {}
    fun onCallEnded(conversationEndInfo: ConversationEndInfo) {}
    fun onDestroyed(conversationDestroyedInfo: ConversationDestroyedInfo) {}
}
