package ru.ok.android.webrtc.signaling.sessionroom.event

import ru.ok.android.webrtc.sessionroom.SessionRoomId

/**
 * signaling sessionRooms for the given room id
 */
class SignalingSessionRooms(val roomId: SessionRoomId, val rooms: List<SignalingSessionRoom>)
