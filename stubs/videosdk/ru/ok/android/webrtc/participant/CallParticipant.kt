// Stand-in for the video-call SDK (not served by any registry): a participant as the call engine sees it.
package ru.ok.android.webrtc.participant

import ru.ok.android.webrtc.MutableMediaSettings

class CallParticipant(val participantId: ParticipantId, val mediaSettings: MutableMediaSettings) {
    /** Internal id: a number unique in the call, and its kind. */
    data class ParticipantId(val id: Long, val type: Type) {
        enum class Type { USER, GROUP }
    }

    enum class ParticipantState { CALLED, ACCEPTED, HUNGUP }
}

enum class NetworkStatus { GOOD, MEDIUM, BAD }
