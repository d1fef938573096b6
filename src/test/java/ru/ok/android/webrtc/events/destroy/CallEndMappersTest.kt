/*
 * Checks both call-end mappers case by case. HangupReasonMapper turns the WebRTC HangupReason into
 * a ConversationEndReason, and SignalingCallEndMapper does the same for the signaling hangup
 * reason. Both give null for null, and both turn FAILED into an Error carrying its own message.
 */
package ru.ok.android.webrtc.events.destroy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ok.android.externcalls.sdk.events.end.ConversationEndReason
import ru.ok.android.webrtc.HangupReason
import ru.ok.android.webrtc.signaling.hangup.SignalingHangupReason

/**
 * Runs under plain JUnit, without Robolectric.
 */
class CallEndMappersTest {
    @Test
    fun hangupReasonsMapToEndReasons() {
        assertNull(HangupReasonMapper.getCallEndReason(null))
        // TIMEOUT becomes SignalingTimeout, while CALL_TIMEOUT below becomes CallTimeout, so the
        // two timeouts stay distinct.
        assertEquals(ConversationEndReason.SignalingTimeout, HangupReasonMapper.getCallEndReason(HangupReason.TIMEOUT))
        assertEquals(ConversationEndReason.Hangup, HangupReasonMapper.getCallEndReason(HangupReason.HUNGUP))
        assertEquals(ConversationEndReason.RemovedFromCall, HangupReasonMapper.getCallEndReason(HangupReason.REMOVED))
        assertEquals(ConversationEndReason.CallTimeout, HangupReasonMapper.getCallEndReason(HangupReason.CALL_TIMEOUT))
        // ObsoleteClient is compared by equality with a null argument, so the mapper is expected
        // to attach no detail for this reason.
        assertEquals(ConversationEndReason.ObsoleteClient(null), HangupReasonMapper.getCallEndReason(HangupReason.OBSOLETE_CLIENT))
        // FAILED gives an Error wrapping a throwable; only its type and message are checked,
        // because a new throwable never equals another one.
        val failed = HangupReasonMapper.getCallEndReason(HangupReason.FAILED)
        assertTrue(failed is ConversationEndReason.Error)
        assertEquals("Call error", (failed as ConversationEndReason.Error).throwable.message)
    }

    @Test
    fun signalingReasonsMapToEndReasons() {
        assertNull(SignalingCallEndMapper.getCallEndReason(null))
        assertEquals(ConversationEndReason.AcceptedOnAnotherDevice, SignalingCallEndMapper.getCallEndReason(SignalingHangupReason.ANOTHER_DEVICE))
        assertEquals(ConversationEndReason.EndedForAll, SignalingCallEndMapper.getCallEndReason(SignalingHangupReason.KILLED))
        assertEquals(ConversationEndReason.Banned, SignalingCallEndMapper.getCallEndReason(SignalingHangupReason.BANNED))
        assertEquals(ConversationEndReason.Missed, SignalingCallEndMapper.getCallEndReason(SignalingHangupReason.MISSED))
        // The signaling FAILED also maps to Error but with a different message, which tells the
        // two sources of failure apart; the cast throws if any other type comes back.
        val failed = SignalingCallEndMapper.getCallEndReason(SignalingHangupReason.FAILED)
        assertEquals("Closed by the server error", (failed as ConversationEndReason.Error).throwable.message)
    }
}
