/*
 * Translates the engine's HangupReason into the SDK's ConversationEndReason, and passes null
 * through as null.
 */
package ru.ok.android.webrtc.events.destroy

import ru.ok.android.externcalls.sdk.events.end.ConversationEndReason
import ru.ok.android.webrtc.HangupReason

object HangupReasonMapper {
    @JvmStatic
    fun getCallEndReason(hangupReason: HangupReason?): ConversationEndReason? {
        // The when is an expression over the enum, so it must be exhaustive: a new HangupReason
        // constant stops compilation until it gets a branch here.
        return when (hangupReason) {
            null -> null
            HangupReason.TIMEOUT -> ConversationEndReason.SignalingTimeout
            HangupReason.BUSY -> ConversationEndReason.Busy
            HangupReason.MISSED -> ConversationEndReason.Missed
            HangupReason.REJECTED -> ConversationEndReason.Rejected
            // FAILED has no cause of its own, so each call builds a new RuntimeException with a
            // fixed message.
            HangupReason.FAILED -> ConversationEndReason.Error(RuntimeException("Call error"))
            HangupReason.HUNGUP -> ConversationEndReason.Hangup
            HangupReason.CANCELED -> ConversationEndReason.Canceled
            HangupReason.CALL_TIMEOUT -> ConversationEndReason.CallTimeout
            HangupReason.REMOVED -> ConversationEndReason.RemovedFromCall
            HangupReason.OBSOLETE_CLIENT -> ConversationEndReason.ObsoleteClient(null)
        }
    }
}
