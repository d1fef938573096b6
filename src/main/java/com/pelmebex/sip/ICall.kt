package com.pelmebex.sip

/**
 * SIP call
 */
interface ICall : IReference {
    val conferenceId: String
    val switchCallID: String
    val switchCallContext: String

    /**
     * DTMF dialing modes
     */
    enum class DialMode {
        /**
         * Digits travel as RTP telephone-event packets as defined by RFC 2833, apart from the
         * audio payload.
         */
        RFC2833,
        /**
         * Each digit is sent in a SIP INFO request on the signalling path rather than in the
         * media.
         */
        INFO,
        /**
         * The tones are mixed into the audio stream itself, so they pass through the codec.
         */
        INBAND
    }

    /**
     * Direction status of call
     */
    enum class Direction {
        /**
         * Fallback when neither INBOUND nor OUTBOUND applies.
         */
        UNKNOWN,
        /**
         * incoming (inbound) call.
         */
        INBOUND,
        /**
         * outgoing (outbound) call.
         */
        OUTBOUND
    }

    /**
     * Redirection code
     */
    enum class RedirectionCode {
        /**
         * Accept current operation.
         */
        ACCEPT,
        /**
         * Reject current operation.
          */
        REJECT,
        /**
         * Defer the operation decision.
         */
        PENDING,
        /**
         * Stop operation.
         */
        STOP
    }

    /**
     * Call recording state
     */
    enum class RecordingState {
        /**
         * The state when "call recording" is not available/unavailable
         */
        NOT_AVAILABLE,
        /**
         * The state of "call recording" when the call is not being recorded
         */
        NONE,
        /**
         * The state of "call recording" start in progress
         */
        STARTING,
        /**
         * The state of "call recording" when the call recording successfully started
         */
        RECORDING,
        /**
         * The state of "call recording" start failed
         */
        FAILED
    }

    /**
     * Various call states
     */
    enum class State {
        /**
         * Ordinals follow this declaration order, so inserting or moving a constant shifts the
         * ordinal of every constant after it.
         */
        UNKNOWN,
        DISCONNECTED,
        PROCEEDING,
        ALERTING,
        CONNECTING,
        OFFERED,
        RINGING,
        ANSWERING,
        CONNECTED,
        HOLD,
        ONHOLD,
        REPLACED,
        TRANSFERRING,
        TRANSFERRED,
        REDIRECTION,
        IDLE,
        TRYING
    }

    /**
     * Sets the call event handler
     */
    fun setEventHandler(handler: ICallEventHandler?)

    /**
     * Current call state
     */
    val state: State

    /**
     * Processes a redirection event.
     *
     * @param code The redirection code to apply.
     */
    @Throws(OperationError::class)
    fun processRedirect(code: RedirectionCode)

    /**
     * Sets up a transfer call to the given number.
     *
     * @param number Number to transfer to
     * @param handler Event handler to process events from the new call
     */
    @Throws(OperationError::class)
    fun setupTransfer(number: String, handler: ICallEventHandler): ICall

    /**
     * Completes a transfer set up with [setupTransfer]
     *
     * @param call   ICall
     */
    @Throws(OperationError::class)
    fun completeTransfer(call: ICall)

    /**
     * Transfers the call without consultation
     *
     * @param number Number to transfer to
     */
    @Throws(OperationError::class)
    fun blindTransfer(number: String)

    /**
     * Puts the call on hold
     */
    @Throws(OperationError::class)
    fun hold()

    /**
     * Resumes a held call
     */
    @Throws(OperationError::class)
    fun unHold()

    /**
     * Sends a re-INVITE
     */
    fun reInvite()

    /**
     * Answers the call
     *
     * @param video whether to answer with video
     */
    @Throws(OperationError::class)
    fun answer(video: Boolean)

    /**
     * Accepts the incoming call
     */
    @Throws(OperationError::class)
    fun accept()

    /**
     * Terminates the call
     *
     * @param code status code
     */
    @Throws(OperationError::class)
    fun terminate(code: Int)

    /**
     * Drops the call
     *
     * @param code status code
     */
    @Throws(OperationError::class)
    fun drop(code: Int)

    /**
     * Mutes or unmutes the call
     */
    @Throws(OperationError::class)
    fun mute(on: Boolean)

    /**
     * Sends DTMF digits using the given mode
     */
    @Throws(OperationError::class)
    fun dial(dtmf: String, mode: DialMode)

    /**
     * Connects audio input
     */
    @Throws(OperationError::class)
    fun connectAudioInput()

    /**
     * Disconnects audio input
     */
    @Throws(OperationError::class)
    fun disconnectAudioInput()

    /**
     * Connects audio output
     */
    @Throws(OperationError::class)
    fun connectAudioOutput()

    /**
     * Disconnects audio output
     */
    @Throws(OperationError::class)
    fun disconnectAudioOutput()

    val isMuted: Boolean

    /**
     * Nullable, unlike getRemoteContact; callers must handle a missing display name.
     */
    val remoteDisplayName: String?

    val remoteContact: String

    val remoteName: String?

    val direction: Direction

    val localContact: String

    val localURI: String

    val codecName: String?

    /**
     * May return null, so callers must check before indexing the array.
     */
    fun getQuality(): IntArray?

    val isValid: Boolean

    val callID: String

    val connectDuration: Long

    val isActive: Boolean

    val isAnswered: Boolean

    val totalDuration: Long

    val isDropped: Boolean

    val isVideoConf: Boolean

    val rxPeakLevel: Int

    val txPeakLevel: Int

    val isAudioActive: Boolean

    val isAudioRxActive: Boolean

    val isAudioTxActive: Boolean

    /**
     * Starts recording the call
     */
    @Throws(OperationError::class)
    fun startRecording()

    /**
     * Nullable, unlike getLocalURI.
     */
    val remoteURI: String?

    val participantUuid: String

    /**
     * The recording state can be written directly here, separately from startRecording.
     */
    var recordingState: RecordingState

    /**
     * Adds a call to the conference
     *
     * @param call ICall
     */
    @Throws(OperationError::class)
    fun addToConference(call: ICall)

    /**
     * Removes a call from the conference
     *
     * @param call ICall
     */
    @Throws(OperationError::class)
    fun removeFromConference(call: ICall)

    /**
     * Current SIP status code
     */
    val statusCode: Int

    /**
     * Current SIP status text
     */
    val statusText: String

    /**
     * Account the call belongs to
     */
    val account: IAccount?
}
