/*
 * Maps hangup reasons received over signaling to ConversationEndReason, with null passed through
 * as null. Unlike HangupReasonMapper, it also covers ANOTHER_DEVICE, KILLED and BANNED, which
 * become AcceptedOnAnotherDevice, EndedForAll and Banned.
 */
package ru.ok.android.webrtc.events.destroy

import ru.ok.android.externcalls.sdk.events.end.ConversationEndReason
import ru.ok.android.webrtc.signaling.hangup.SignalingHangupReason

object SignalingCallEndMapper {
    @JvmStatic
    fun getCallEndReason(hangupReason: SignalingHangupReason?): ConversationEndReason? {
        // The when must cover every SignalingHangupReason constant, so a new one breaks
        // compilation until it is mapped.
        return when (hangupReason) {
            null -> null
            SignalingHangupReason.CANCELED -> ConversationEndReason.Canceled
            SignalingHangupReason.REJECTED -> ConversationEndReason.Rejected
            SignalingHangupReason.HUNGUP -> ConversationEndReason.Hangup
            SignalingHangupReason.MISSED -> ConversationEndReason.Missed
            SignalingHangupReason.TIMEOUT -> ConversationEndReason.SignalingTimeout
            SignalingHangupReason.BUSY -> ConversationEndReason.Busy
            // A server-side failure gets a new RuntimeException whose message names the server as
            // the source, unlike the message for FAILED in HangupReasonMapper.
            SignalingHangupReason.FAILED -> ConversationEndReason.Error(RuntimeException("Closed by the server error"))
            SignalingHangupReason.REMOVED -> ConversationEndReason.RemovedFromCall
            SignalingHangupReason.ANOTHER_DEVICE -> ConversationEndReason.AcceptedOnAnotherDevice
            SignalingHangupReason.KILLED -> ConversationEndReason.EndedForAll
            SignalingHangupReason.CALL_TIMEOUT -> ConversationEndReason.CallTimeout
            SignalingHangupReason.BANNED -> ConversationEndReason.Banned
        }
    }
}
