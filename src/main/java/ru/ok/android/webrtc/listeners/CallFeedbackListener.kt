/*
 * Callback contract that delivers one room's list of CallFeedback entries, bundled in the nested
 * Feedback holder.
 */
package ru.ok.android.webrtc.listeners

import ru.ok.android.webrtc.feedback.CallFeedback
import ru.ok.android.webrtc.sessionroom.SessionRoomId

interface CallFeedbackListener {
    class Feedback(val roomId: SessionRoomId, val feedbacks: List<CallFeedback>)

    fun onFeedback(feedback: Feedback)
}
