package ru.ok.android.webrtc.signaling.sessionroom.event

/**
 * types of session room events
 */
enum class SessionRoomsEventType {
    /**
     * Several of these types can arrive together in one event's set.
     */
    UPDATE,
    REMOVE,
    ACTIVATE,
    TIMEOUT
}
