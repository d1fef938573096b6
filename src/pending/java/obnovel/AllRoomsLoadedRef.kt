/*
 * Function value that passes loaded SignalingSessionRooms to the bound CallSessionRoomsManager and
 * holds no state besides that receiver.
 */
package obnovel

import ru.ok.android.webrtc.sessionroom.CallSessionRoomsManager
import ru.ok.android.webrtc.signaling.sessionroom.event.SignalingSessionRooms

/** All room loaded callback */
class AllRoomsLoadedRef(private val receiver: CallSessionRoomsManager) :
    (SignalingSessionRooms) -> Unit {
    override fun invoke(rooms: SignalingSessionRooms) {
        receiver.onAllRoomsLoaded(rooms)
    }
}
