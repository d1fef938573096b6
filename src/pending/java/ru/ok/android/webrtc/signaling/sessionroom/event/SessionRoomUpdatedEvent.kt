/*
 * Carries a set of event types for one room; the room itself may be null.
 */
package ru.ok.android.webrtc.signaling.sessionroom.event

class SessionRoomUpdatedEvent(
    val events: Set<SessionRoomsEventType>,
    val roomId: Int,
    val room: SignalingSessionRoom?,
    val deactivate: Boolean
)
