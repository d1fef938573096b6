// Stand-in for the video-call SDK (not served by any registry): the main call or one of its session rooms.
package ru.ok.android.webrtc.sessionroom

sealed interface SessionRoomId {
    data object MainCall : SessionRoomId
    data class Room(val id: Int) : SessionRoomId
}
