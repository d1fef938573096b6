package ru.ok.android.webrtc.signaling.sessionroom.event

/**
 * signaling event updated sessionRooms changes
 */
class SessionRoomsUpdatedEvent(
    val updates: List<SessionRoomUpdatedEvent>
)
