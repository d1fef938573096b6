/*
 * Pairs a call's state with a disconnect reason taken from a SIP call; the reason carries the
 * call's status code and text only when the SIP state is DISCONNECTED, otherwise it is null.
 */
package ellevio.messenger

import com.pelmebex.sip.ICall

data class CallStatus(val state: CallStates,
                      val disconnectReason: DisconnectReasons?) {

    companion object {
        fun fromSip(call: ICall): CallStatus {
            val status = CallStates.fromSip(call.state)
            return CallStatus(status, when (call.state) {
                ICall.State.DISCONNECTED -> DisconnectReasons(call.statusCode, call.statusText)
                else -> null
            })
        }
    }

    val inCall: Boolean
        get() = when (state) {
            CallStates.CONNECTED,
            CallStates.HOLD,
            CallStates.ON_HOLD -> true
            else -> false
        }

    /**
     * CONNECTING, which both SIP CONNECTING and ANSWERING map to, counts as answered here but not
     * as inCall.
     */
    val isAnswered: Boolean
        get() = when (state) {
            CallStates.CONNECTED,
            CallStates.HOLD,
            CallStates.ON_HOLD,
            CallStates.CONNECTING -> true
            else -> false
        }

}
