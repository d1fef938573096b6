/*
 * Declares the contract for a SIP call manager: it is started with an account, a password and a
 * mutable Settings, controls registration, creates, looks up and transfers calls, sets gains and
 * codecs, and reports events to registered EventHandler objects. The nested Settings, SipCodec and
 * OpusSettings classes are plain mutable holders that callers fill in and pass to startup or
 * configureSipCodecs.
 */
package com.pelmebex.sip

import android.os.Handler

interface ICallManager {
    var isForeground: Boolean

    var isBusy: Boolean

    /**
     * The Boolean result reports whether startup succeeded.
     */
    fun startup(account: String, password: String, settings: Settings): Boolean

    fun shutdown()

    fun addEventHandler(handler: EventHandler)

    /**
     * The target is an android.os.Handler, which is bound to a Looper; the one-argument overload
     * takes no such target.
     */
    fun addEventHandler(handler: EventHandler, target: Handler)

    fun removeEventHandler(handler: EventHandler)

    val accountState: IAccount.State

    val registrationStatusCode: Int

    val registrationStatusText: String

    val isRegistered: Boolean

    fun register()

    fun unregister()

    /**
     * Takes the same registration fields that Settings holds.
     */
    fun changeRegistrationSettings(useTCP: Boolean, outboundProxy: String, outboundProxyIP: String, localPort: Int, localPortRange: Int)

    fun setDialMode(dialMode: ICall.DialMode)

    val activeCalls: List<ICall>

    fun callById(callId: String): ICall?

    @Throws(OperationError::class)
    fun makeCall(number: String): ICall?

    @Throws(OperationError::class)
    fun makeVideoCall(number: String, participantUUID: String?, internalConferenceId: String?): ICall?

    fun setMicGain(gain: Double)

    fun setSpeakerGain(gain: Double)

    val activeCallCount: Int

    /**
     * Has the same two failure paths as makeCall: a thrown OperationError or a null result.
     */
    @Throws(OperationError::class)
    fun setupTransfer(call: ICall, targetNumber: String): ICall?

    fun handleNetworkChange()

    fun ignoreNextIncomingContextId(contextId: String)

    fun checkPendingInvite(contextId: String, callId: String)

    /**
     * allowOpusOnly and opusSettings have the same types as the Settings fields of the same
     * purpose.
     */
    fun configureSipCodecs(codecs: List<SipCodec>, allowOpusOnly: Boolean, opusSettings: OpusSettings)

    val sipCodecs: List<SipCodec>

    /**
     * Every field is var, and contactParamDevice is the only nullable one;
     * localPort/localPortRange and rtpPort/rtpPortRange each pair a port with a range.
     */
    class Settings(
        var useTCP: Boolean,
        var outboundProxy: String,
        var outboundProxyIP: String,
        var localPort: Int,
        var localPortRange: Int,
        var registerTimeoutSeconds: Int,
        var registerUpdatePeriodSeconds: Int,
        var rtpPort: Int,
        var rtpPortRange: Int,
        var useSRTP: Boolean,
        var jitterBufferSize: Int,
        var dtmfMode: ICall.DialMode,
        var dtmfPayload: Int,
        var enableAEC: Boolean,
        var maxCalls: Int,
        var allowOpusOnly: Boolean,
        var opus: OpusSettings,
        var contactParamDevice: String?,
    )

    interface EventHandler {
        fun onRegistrationChanged(state: IAccount.State)

        fun onRegisterError(errorCode: Int, errorText: String)

        fun onRegistrationFailed(errorCode: Int, errorText: String)

        fun onCallIncoming(call: ICall)

        fun onActiveCallAdded(call: ICall)

        // Identifies the removed call by id strings rather than by an ICall.
        fun onActiveCallRemoved(callID: String, switchCallID: String, switchCallContext: String, isDropped: Boolean, isVideoConf: Boolean, statusCode: Int, statusText: String)

        fun onCallState(call: ICall, state: ICall.State)

        fun onCallTrying(call: ICall)

        fun onCallRecordingState(call: ICall, state: ICall.RecordingState)

        fun onCallRedirection(call: ICall, targetURI: String)

        fun onStartup(cm: ICallManager)

        fun onShutdown(cm: ICallManager)

        fun onPendingInviteState(contextId: String, willInvite: Boolean, endedReason: String)
    }

    /**
     * The id, name and enabled fields are all mutable; the companion's constants give the ids 0, 1
     * and 3 for G729, PCMA and Opus.
     */
    class SipCodec {
        var id: Int
        var name: String
        var enabled: Boolean

        constructor(id: Int, name: String, enabled: Boolean) {
            this.id = id
            this.name = name
            this.enabled = enabled
        }

        companion object {
            const val G729_CODEC_ID: Int = 0
            const val PCMA_CODEC_ID: Int = 1
            const val OPUS_CODEC_ID: Int = 3
        }
    }

    class OpusSettings(var complexity: Int, var cbr: Boolean, var bitrate: Int, var sampleRate: Int, var expectedPacketLoss: Int)
}
