/*
 * Copies a Call with its recording status mapped from a SIP recording state and keeps
 * recordingStartTime in step with that status.
 */
package com.pelmebex.talker

import android.os.SystemClock
import com.pelmebex.sip.ICall
import ellevio.messenger.Call
import ellevio.messenger.CallRecordingStatus

class OnCallRecordingStateCopy(private val state: ICall.RecordingState) : Function1<Call, Call> {

    override fun invoke(it: Call): Call {
        val callRecordingStatus = CallRecordingStatus.fromSip(state)
        return when (callRecordingStatus) {
            CallRecordingStatus.RECORDING -> {
                it.copy(
                    recordingState = callRecordingStatus,
                    recordingStartTime = if (it.recordingState != CallRecordingStatus.RECORDING) {
                        // elapsedRealtime counts milliseconds since boot and does not move with
                        // wall-clock changes.
                        SystemClock.elapsedRealtime()
                    } else {
                        it.recordingStartTime
                    }
                )
            }
            else -> {
                // Every status other than RECORDING resets the start time to 0.
                it.copy(recordingState = callRecordingStatus, recordingStartTime = 0)
            }
        }
    }
}
