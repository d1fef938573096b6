// Stand-in for the video-call SDK (not served by any registry): hangup reasons the signaling server sends.
package ru.ok.android.webrtc.signaling.hangup

enum class SignalingHangupReason {
    CANCELED, REJECTED, HUNGUP, MISSED, TIMEOUT, BUSY, FAILED, REMOVED, ANOTHER_DEVICE, KILLED, CALL_TIMEOUT, BANNED
}
