/*
 * Callbacks for SIP call events. Each method receives the call as a Long value, not as an ICall,
 * and only onRedirection returns a result.
 */
package com.pelmebex.sip

interface ICallEventHandler {
    fun onContextID(call: Long, contextID: String)

    fun onSwitchCallID(call: Long, switchCallID: String)

    fun onParticipantUuid(call: Long, participantUuid: String)

    fun onTrying(call: Long)

    fun onProceeding(call: Long)

    fun onAnswering(call: Long)

    fun onAlerting(call: Long)

    fun onConnecting(call: Long)

    fun onConnect(call: Long)

    fun onDisconnect(call: Long)

    fun onReplaced(call: Long)

    fun onResume(call: Long)

    fun onPutOnHold(call: Long)

    fun onUnHold(call: Long)

    fun onHold(call: Long)

    fun onStateChange(call: Long)

    /**
     * rx and tx report received and transmitted audio separately, matching ICall.isAudioRxActive
     * and ICall.isAudioTxActive.
     */
    fun onAudioActive(call: Long, rx: Boolean, tx: Boolean)

    /**
     * state takes the ICall.RecordingState values, the same type that ICall.recordingState holds.
     */
    fun onRecordingStateChange(call: Long, state: ICall.RecordingState)

    fun onDtmfDigit(call: Long, ascii: Int)

    fun onRedirection(call: Long, targetURI: String): Int

    fun onTransferring(call: Long)

    fun onTransferAccepted(call: Long)

    fun onTransferred(call: Long)

    fun onTransferComplete(call: Long)

    fun onTransferFail(call: Long)

    fun onTransferUnavailable(call: Long)

    fun onRinging(call: Long)
}
