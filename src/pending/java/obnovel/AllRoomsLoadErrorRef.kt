/*
 * Function value that forwards a room-loading failure to the bound manager's onAllRoomsLoadError
 * handler.
 */
package obnovel

import ru.ok.android.webrtc.sessionroom.CallSessionRoomsManager

/** Error rooms loading */
class AllRoomsLoadErrorRef(private val receiver: CallSessionRoomsManager) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        receiver.onAllRoomsLoadError(t)
    }
}
