package obnovel

import ru.ok.android.webrtc.sessionroom.CallSessionRoomsManager
import ru.ok.android.webrtc.sessionroom.SessionRoomId
import ru.ok.android.webrtc.signaling.participant.model.SignalingParticipantListChunk

/** Hands a loaded participant list chunk of [roomId] to the manager. */
class SessionRoomsLoadedLambda(private val manager: CallSessionRoomsManager, private val roomId: SessionRoomId) :
    (SignalingParticipantListChunk) -> Unit {
    /**
     * roomId is fixed at construction, so every chunk this lambda gets is reported for that one
     * room.
     */
    override fun invoke(chunk: SignalingParticipantListChunk) {
        manager.onAllParticipantsLoaded(roomId, chunk)
    }
}
