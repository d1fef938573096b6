/*
 * Mirrors the SIP layer's call recording state as an app-level enum; fromSip maps each known SIP
 * state one to one, and NONE or any unmatched state becomes UNKNOWN.
 */
package ellevio.messenger

import com.pelmebex.sip.ICall

enum class CallRecordingStatus {
    /** not available please wait */
    UNKNOWN,
    STARTING,
    RECORDING,
    NOT_AVAILABLE,
    FAILED;
    companion object {
        fun fromSip(sipState: ICall.RecordingState): CallRecordingStatus {
            return when (sipState) {
                ICall.RecordingState.NONE -> UNKNOWN
                ICall.RecordingState.NOT_AVAILABLE -> NOT_AVAILABLE
                ICall.RecordingState.FAILED -> FAILED
                ICall.RecordingState.STARTING -> STARTING
                ICall.RecordingState.RECORDING -> RECORDING
                else -> UNKNOWN
            }
        }
    }

}
