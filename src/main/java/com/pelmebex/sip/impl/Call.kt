/*
 * Wraps a native SIP call handle as an ICall: each member borrows the pointer with ownRef, calls a
 * native ICall_* function and releases it with unownRef, treating a zero pointer as no native
 * call. Property delegates keep the last native value, and delete() reads them all before teardown
 * so they still answer afterwards. Drop and hold keep Kotlin-side state: _isDropped makes the call
 * look disconnected at once and posts onDisconnect to the shared CallManager queue, while
 * isPendingHold lets hold() on an unanswered call answer it and apply the hold once CONNECTED.
 * DTMF digits are spaced on a Handler, and nonzero native results become OperationError.
 */
package com.pelmebex.sip.impl

import android.os.Handler
import android.os.SystemClock
import com.pelmebex.sip.IAccount
import com.pelmebex.sip.ICall
import com.pelmebex.sip.ICall.DialMode
import com.pelmebex.sip.ICall.Direction
import com.pelmebex.sip.ICall.RecordingState
import com.pelmebex.sip.ICall.RedirectionCode
import com.pelmebex.sip.ICall.State
import com.pelmebex.sip.ICallEventHandler
import com.pelmebex.sip.OperationError
import java.util.Locale

internal class Call(ptr: Long, owner: IAccount?) : Reference(ptr), ICall {

    companion object {
        private val TAG = this::class.nameTag

        /**
         * Reported by statusCode in place of the native code once _isDropped is set by drop,
         * dropBusy or the isDropped getter.
         */
        internal const val STATUS_CODE_DISCONNECTED_BY_USER = 1110
    }

    override var account: IAccount? = owner
        get() {
            val ptr = ownRef()
            if (ptr == 0L) {
                return null
            }
            try {
                if (field == null) {
                    field = Account(ICall_GetAccount(ptr))
                }
                return field
            } finally {
                unownRef(ptr)
            }
        }
        private set

    init {
        Log.d(TAG, "ctor(${objectSimpleIdentity}): pthis=${ptr.getAsHexString()} #call")
    }

    /**
     * Read once at construction; when false, the conference ID, participant UUID and
     * video-conference delegates return empty or false without asking native code.
     */
    internal val supportsVideo = CallManager.supportsVideo
    /**
     * Created by the first dial(); Handler() binds to the calling thread's Looper, so every later
     * digit runs on that thread.
     */
    private var dialQueue: Handler? = null
    /**
     * Uptime in milliseconds at which the queued digits are used up; dial() measures the next
     * digit's delay from it.
     */
    private var dialQueueEnd = 0L
    /**
     * Drop latch shared with StatusCodeDelegate; nothing in this class clears it, and while true,
     * state reads DISCONNECTED and statusCode reads STATUS_CODE_DISCONNECTED_BY_USER.
     */
    internal var _isDropped = false
    /**
     * Set only by a successful answer() and never reset here.
     */
    override var isAnswered = false
        private set

    override fun attach(ptr: Long) {
        // Only logs before Reference switches to the new pointer; the cached account is not
        // refreshed.
        Log.d(TAG, "attach(${objectSimpleIdentity}): pthis=${getPthis().getAsHexString()} > ${ptr.getAsHexString()} #call")

        super.attach(ptr)
    }

    @Synchronized
    override fun delete() {
        Log.d(TAG, "delete(${objectSimpleIdentity}): pthis=${getPthis().getAsHexString()} #call")

        // Unregisters the handler on the native side before teardown; the Kotlin eventHandler
        // field keeps its value.
        if (eventHandler != null) {
            val ptr = ownRef()
            if (ptr != 0L) {
                try {
                    ICall_SetEventHandler(ptr, null)
                } finally {
                    unownRef(ptr)
                }
            }
        }

        // Each read below runs while the native pointer still exists, so every delegate stores the
        // current native value and reads after super.delete() return it instead of the constructor
        // default; reading isDropped also latches _isDropped. Plain getters such as isActive keep
        // no copy and later report false or null.
        direction
        realState
        statusCode
        statusText
        callID
        switchCallID
        switchCallContext
        localURI
        localContact
        remoteURI
        remoteContact
        remoteName
        remoteDisplayName
        connectDuration
        totalDuration
        rxPeakLevel
        txPeakLevel
        recordingState
        isValid
        isActive
        isAudioActive
        isAudioRxActive
        isAudioTxActive
        isMuted
        isDropped
        isAnswered
        isVideoConf
        participantUuid
        conferenceId
        getQuality()
        codecName

        super.delete()
    }

    override fun setEventHandler(handler: ICallEventHandler?) {
        // Kept in Kotlin even while detached, because dropBusy, dropWatchdogTask,
        // answerWithPendingHold, unHold and startRecording call it directly; the native
        // registration needs a pointer.
        eventHandler = handler
        val ptr = ownRef()
        if (ptr == 0L) {
            return
        }
        try {
            ICall_SetEventHandler(ptr, handler)
        } finally {
            unownRef(ptr)
        }
    }

    override val direction: Direction
            by DirectionDelegate(Direction.UNKNOWN)

    override val state: State
        get() {
            if (_isDropped) {
                return State.DISCONNECTED
            }
            return realState
        }

    /**
     * Unfiltered native state; hold, unHold and the pending-hold logic branch on this, so a
     * dropped call still follows its native state there.
     */
    private val realState:
            State by RealStateDelegate(State.UNKNOWN)

    override val statusCode:
            Int by StatusCodeDelegate(0, this)

    override val statusText: String
            by StatusTextDelegate("")

    override val callID: String
            by CallIdDelegate("")

    override val switchCallID
            by SwitchCallIdDelegate("")

    override val switchCallContext
            by SwitchCallContextDelegate("")

    override val localURI
            by LocalUriDelegate("")

    override val localContact
            by LocalContactDelegate("")

    override val remoteURI
            by RemoteUriDelegate("")

    override val remoteContact
            by RemoteContactDelegate("")

    override val remoteName
            by RemoteNameDelegate("")

    override val remoteDisplayName
            by RemoteDisplayNameDelegate("")

    override val connectDuration
            by ConnectDurationDelegate(0L)

    override val totalDuration
            by TotalDurationDelegate(0L)

    override val rxPeakLevel
            by RxPeakLevelDelegate(0)

    override val txPeakLevel
            by TxPeakLevelDelegate(0)

    /**
     * Kept only in Kotlin: startRecording sets STARTING or FAILED, and this class never sets
     * RECORDING itself.
     */
    override var recordingState
            = RecordingState.NONE

    /**
     * Like the other flag getters, returns false with no native call and keeps no cached copy.
     */
    override val isValid: Boolean get() {
        val ptr = ownRef()
        if (ptr == 0L) {
            return false
        }
        try {
            return ICall_IsValid(ptr)
        } finally {
            unownRef(ptr)
        }
    }

    override val isActive: Boolean get() {
        val ptr = ownRef()
        if (ptr == 0L) {
            return false
        }
        try {
            return ICall_IsActive(ptr)
        } finally {
            unownRef(ptr)
        }
    }

    override val isAudioActive: Boolean get() {
        val ptr = ownRef()
        if (ptr == 0L) {
            return false
        }
        try {
            return ICall_IsAudioActive(ptr)
        } finally {
            unownRef(ptr)
        }
    }

    override val isAudioRxActive: Boolean get() {
        val ptr = ownRef()
        if (ptr == 0L) {
            return false
        }
        try {
            return ICall_IsAudioRxActive(ptr)
        } finally {
            unownRef(ptr)
        }
    }

    override val isAudioTxActive: Boolean get() {
        val ptr = ownRef()
        if (ptr == 0L) {
            return false
        }
        try {
            return ICall_IsAudioTxActive(ptr)
        } finally {
            unownRef(ptr)
        }
    }

    override val isMuted: Boolean get() {
        val ptr = ownRef()
        if (ptr == 0L) {
            return false
        }
        try {
            return ICall_IsMuted(ptr)
        } finally {
            unownRef(ptr)
        }
    }

    override val isDropped: Boolean get() {
        // Latch: the value is copied before ownRef so a detached call still reports an earlier
        // drop, and once true the native query is skipped.
        val isDropped = _isDropped
        val ptr = ownRef()
        if (ptr == 0L) {
            return isDropped
        }
        try {
            if (!_isDropped) {
                _isDropped = ICall_IsDropped(ptr)
            }
            return _isDropped
        } finally {
            unownRef(ptr)
        }
    }

    override val participantUuid: String
            by ParticipantUuidDelegate("", this)

    override val conferenceId: String
            by ConferenceIdDelegate("", this)

    override val isVideoConf: Boolean
            by IsVideoConfDelegate(false, this)

    /**
     * Any Throwable from the native call is logged under the tag Utils.suppress and turned into
     * null, the same result as having no native call.
     */
    override fun getQuality(): IntArray? {
        val ptr = ownRef()
        if (ptr == 0L) {
            return null
        }
        try {
            return try {
                ICall_GetQuality(ptr)
            } catch (e: Throwable) {
                Log.e("Utils.suppress", e.message, e)
                null
            }
        } finally {
            unownRef(ptr)
        }
    }

    /**
     * Same handling as getQuality: a missing pointer and a native error both give null.
     */
    override val codecName: String? get() {
        val ptr = ownRef()
        if (ptr == 0L) {
            return null
        }
        try {
            return try {
                ICall_GetCodecName(ptr)
            } catch (e: Throwable) {
                Log.e("Utils.suppress", e.message, e)
                null
            }
        } finally {
            unownRef(ptr)
        }
    }

    /**
     * With no native call, throws OperationError(200008), the code every throwing action here uses
     * for that case; a nonzero native result is thrown as its own code.
     */
    override fun accept() {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            val result = ICall_Accept(ptr)
            if (result != 0) {
                throw OperationError(result)
            }
        } finally {
            unownRef(ptr)
        }
    }

    /**
     * The video flag goes straight to native code; isAnswered becomes true only when the native
     * answer returns 0.
     */
    override fun answer(video: Boolean) {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            val result = ICall_Answer(ptr, video)
            if (result != 0) {
                throw OperationError(result)
            } else {
                isAnswered = true
            }
        } finally {
            unownRef(ptr)
        }
    }

    fun dropBusy() {
        // Set before posting so state reads DISCONNECTED at once. Because the flag is already
        // true, drop(486) posts no watchdog and onDisconnect is sent here instead. If drop throws,
        // onDisconnect is still sent after logging.
        _isDropped = true
        // Runs later on the shared queue with its own ref; if the call is detached by then,
        // nothing runs, not even onDisconnect.
        pendingQueue.post(Runnable {
            val ptr = ownRef()
            if (ptr == 0L) {
                return@Runnable
            }
            try {
                drop(486)
                eventHandler?.onDisconnect(ptr)
                Log.e(TAG, "CallManager: busy due to telephony offhook")
            } catch (e: OperationError) {
                Log.e(TAG, "CallManager: #busy-drop failed - ${e.message}")
                eventHandler?.onDisconnect(ptr)
            } finally {
                unownRef(ptr)
            }
        })
    }

    /**
     * Posted by drop() only when it sets the latch; reports the disconnect to the Kotlin handler
     * from the queue whatever the native drop returned, and does nothing if the call is detached
     * when it runs.
     */
    private val dropWatchdogTask = Runnable {
        val ptr = ownRef()
        if (ptr == 0L) {
            return@Runnable
        }
        try {
            eventHandler?.onDisconnect(ptr)
        } finally {
            unownRef(ptr)
        }
    }

    override fun drop(code: Int) {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            // Latch and watchdog come before the native call, so even when ICall_Drop fails and
            // throws, state already reads DISCONNECTED and onDisconnect still arrives; a later
            // drop only repeats the native call.
            if (!_isDropped) {
                _isDropped = true
                pendingQueue.post(dropWatchdogTask)
            }
            val result = ICall_Drop(ptr, code)
            if (result != 0) {
                throw OperationError(result)
            }
        } finally {
            unownRef(ptr)
        }
    }

    /**
     * Unlike drop, leaves _isDropped and the watchdog alone, so state keeps following native
     * state.
     */
    override fun terminate(code: Int) {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            val result = ICall_Terminate(ptr, code)
            if (result != 0) {
                throw OperationError(result)
            }
        } finally {
            unownRef(ptr)
        }
    }

    override fun hold() {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            // The six listed states call native hold directly; DISCONNECTED and HOLD only cancel a
            // pending hold; any other state, such as RINGING or PROCEEDING, defers through
            // answerWithPendingHold.
            when (realState) {
                State.CONNECTED,
                State.ONHOLD,
                State.REPLACED,
                State.TRANSFERRING,
                State.TRANSFERRED,
                State.REDIRECTION -> {
                    val result = ICall_Hold(ptr)
                    if (result != 0) {
                        throw OperationError(result)
                    }
                }
                State.DISCONNECTED,
                State.HOLD -> isPendingHold = false
                else -> {
                    answerWithPendingHold()
                }
            }
        } finally {
            unownRef(ptr)
        }
    }

    // Marks the hold as pending and answers a ringing call; the hold is applied once connected
    private fun answerWithPendingHold() {
        val ptr = ownRef()
        if (ptr == 0L) {
            return
        }
        try {
            // Returns early while a hold is pending, so a second hold() before connection sends no
            // repeat callbacks and no second answer.
            if (isPendingHold) {
                return
            }

            isPendingHold = true

            // The listener hears about the hold at once, although native hold waits until the call
            // is CONNECTED.
            eventHandler?.let { handler ->
                handler.onStateChange(ptr)
                handler.onPutOnHold(ptr)
            }

            // Only a RINGING call is answered here, audio only and from the queue; answer errors
            // are ignored and isPendingHold stays set. In other states the hold just stays
            // pending.
            if (realState == State.RINGING) {
                pendingQueue.post(Runnable {
                    try {
                        answer(false)
                    } catch (e: OperationError) {
                    }

                })
            }
        } finally {
            unownRef(ptr)
        }
    }

    private var isPendingHold = false

    fun isPendingHold(): Boolean {
        return isPendingHold
    }

    fun checkPendingHold() {
        Log.d(TAG, "#call checkPendingHold")
        // Schedules pendingHoldTask through postDebounced with a delay of 500 only while a hold is
        // pending and the native state is CONNECTED; the task checks both again when it runs.
        if (isPendingHold && realState == State.CONNECTED) {
            Log.d(TAG, "#call restart pendingHoldTask")
            pendingQueue.postDebounced(500, pendingHoldTask)
        }
    }

    /**
     * Shared CallManager queue that carries the drop watchdog, the busy drop, the deferred answer
     * and the pending-hold task.
     */
    private val pendingQueue = CallManager.syncQueue

    private val pendingHoldTask = Runnable {
        if (isPendingHold && realState == State.CONNECTED) {
            // Cleared before hold() so that hold, seeing CONNECTED, calls native hold instead of
            // deferring again; a failed hold is logged and not retried.
            isPendingHold = false
            try {
                Log.d(TAG, "#call trying to apply hold")
                hold()
            } catch (e: OperationError) {
                Log.e(TAG, "#call failed to apply hold $e")
            }
        }
    }

    override fun unHold() {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            // DISCONNECTED and HOLD call native unhold; the states hold() acts on directly are
            // left as they are; any other state cancels a pending hold and sends the callback for
            // the current state, re-read from native, after the onPutOnHold sent by
            // answerWithPendingHold.
            when (realState) {
                State.DISCONNECTED,
                State.HOLD -> {
                    val result = ICall_UnHold(ptr)
                    if (result != 0) {
                        throw OperationError(result)
                    }
                }
                State.CONNECTED,
                State.ONHOLD,
                State.REPLACED,
                State.TRANSFERRING,
                State.TRANSFERRED,
                State.REDIRECTION -> {}
                else -> {
                    isPendingHold = false
                    eventHandler?.let { handler ->
                        when (realState) {
                            State.PROCEEDING -> handler.onProceeding(ptr)
                            State.ALERTING -> handler.onAlerting(ptr)
                            State.CONNECTING -> handler.onConnecting(ptr)
                            State.RINGING -> handler.onRinging(ptr)
                            State.ANSWERING -> handler.onAnswering(ptr)
                            else -> {}
                        }
                    }
                }
            }
        } finally {
            unownRef(ptr)
        }
    }

    /**
     * Returns quietly when detached and ignores the native result, unlike the other actions.
     */
    override fun reInvite() {
        val ptr = ownRef()
        if (ptr == 0L) {
            return
        }
        try {
            ICall_Reinvite(ptr)
        } finally {
            unownRef(ptr)
        }
    }

    override fun processRedirect(code: RedirectionCode) {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            // Sends the enum ordinal, so reordering the RedirectionCode constants changes the
            // number native code receives.
            val result = ICall_ProcessRedirect(ptr, code.ordinal)
            if (result != 0) {
                throw OperationError(result)
            }
        } finally {
            unownRef(ptr)
        }
    }

    override fun blindTransfer(number: String) {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            // The target is normalized by getAOR before the native transfer.
            val result = ICall_BlindTransfer(ptr, getAOR(number))
            if (result != 0) {
                throw OperationError(result)
            }
        } finally {
            unownRef(ptr)
        }
    }

    override fun setupTransfer(number: String, handler: ICallEventHandler): ICall {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            // The native side creates the second call with the given handler; a zero pointer
            // becomes OperationError(200002). The returned Call shares this call's account, and
            // its own eventHandler field stays null until setEventHandler is called on it.
            val callPtr = ICall_SetupTransfer(ptr, getAOR(number), handler)
            if (callPtr == 0L) {
                throw OperationError(200002)
            }
            return Call(callPtr, account)
        } finally {
            unownRef(ptr)
        }
    }

    override fun completeTransfer(call: ICall) {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            // Any Reference is accepted here, while the conference methods require a Call; both
            // refs are held for the native call and the inner one is released first.
            val another = call as? Reference ?: throw OperationError(200002)
            val anotherPtr = another.ownRef()
            if (anotherPtr == 0L) {
                throw OperationError(200008)
            }
            try {
                val result = ICall_CompleteTransfer(ptr, anotherPtr)
                if (result != 0) {
                    throw OperationError(result)
                }
            } finally {
                another.unownRef(anotherPtr)
            }
        } finally {
            unownRef(ptr)
        }
    }

    override fun dial(dtmf: String, mode: DialMode) {
        // Handler() uses the current thread's Looper, so the first dial must come from a thread
        // that has one.
        val dialQueue = dialQueue ?: Handler().apply { this@Call.dialQueue = this }
        val modeIndex = mode.ordinal
        // Time left before queued digits are used up, or 0: after dial("12") at uptime 1000,
        // dialQueueEnd is 1400, so dial("3") at 1100 starts with delay 300 and sends at 1400.
        var delay = maxOf(0L, dialQueueEnd - SystemClock.uptimeMillis())
        // Each digit is posted 200 ms after the previous one: "12#" goes out at 0, 200 and 400 ms.
        // Each send takes its own ref, so digits due after detach are skipped. A second dial()
        // queues its digits after any still unsent.
        dtmf.forEach {
            val chIndex = it
            dialQueue.postDelayed(delay) {
                val ptr = ownRef()
                if (ptr == 0L) {
                    return@postDelayed
                }
                try {
                    // Each character goes out as a one-character string, with the mode as its
                    // ordinal.
                    ICall_Dial(ptr, chIndex.toString(), modeIndex)
                } finally {
                    unownRef(ptr)
                }
            }
            delay += 200 // dtmf gap
        }
        dialQueueEnd = SystemClock.uptimeMillis() + delay
    }

    override fun mute(on: Boolean) {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            val result = ICall_Mute(ptr, on)
            if (result != 0) {
                throw OperationError(result)
            }
        } finally {
            unownRef(ptr)
        }
    }

    /**
     * The four audio connect and disconnect methods differ only in the native function; each
     * throws on a detached call or a nonzero result.
     */
    override fun connectAudioInput() {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            val result = ICall_ConnectAudioInput(ptr)
            if (result != 0) {
                throw OperationError(result)
            }
        } finally {
            unownRef(ptr)
        }
    }

    override fun connectAudioOutput() {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            val result = ICall_ConnectAudioOutput(ptr)
            if (result != 0) {
                throw OperationError(result)
            }
        } finally {
            unownRef(ptr)
        }
    }

    override fun disconnectAudioInput() {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            val result = ICall_DisconnectAudioInput(ptr)
            if (result != 0) {
                throw OperationError(result)
            }
        } finally {
            unownRef(ptr)
        }
    }

    override fun disconnectAudioOutput() {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            val result = ICall_DisconnectAudioOutput(ptr)
            if (result != 0) {
                throw OperationError(result)
            }
        } finally {
            unownRef(ptr)
        }
    }

    override fun startRecording() {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            // Only RECORDING returns early; a repeat call while STARTING announces STARTING again
            // and calls native start again.
            if (recordingState == RecordingState.RECORDING) {
                return
            }
            // The listener sees STARTING before the native call and FAILED before the
            // OperationError on failure; on success the state stays STARTING here.
            recordingState = RecordingState.STARTING
            eventHandler?.onRecordingStateChange(ptr, recordingState)
            val result = ICall_StartRecording(ptr)
            if (result != 0) {
                recordingState = RecordingState.FAILED
                eventHandler?.onRecordingStateChange(ptr, recordingState)
                throw OperationError(result)
            }
        } finally {
            unownRef(ptr)
        }
    }

    override fun addToConference(call: ICall) {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            // Both conference methods accept only a Call; any other ICall gives
            // OperationError(200002).
            val another = call as? Call ?: throw OperationError(200002)
            val anotherPtr = another.ownRef()
            if (anotherPtr == 0L) {
                throw OperationError(200008)
            }
            try {
                val result = ICall_AddToConference(ptr, anotherPtr)
                if (result != 0) {
                    throw OperationError(result)
                }
            } finally {
                another.unownRef(anotherPtr)
            }
        } finally {
            unownRef(ptr)
        }
    }

    override fun removeFromConference(call: ICall) {
        val ptr = ownRef()
        if (ptr == 0L) {
            throw OperationError(200008)
        }
        try {
            val another = call as? Call ?: throw OperationError(200002)
            val anotherPtr = another.ownRef()
            if (anotherPtr == 0L) {
                throw OperationError(200008)
            }
            try {
                val result = ICall_RemoveFromConference(ptr, anotherPtr)
                if (result != 0) {
                    throw OperationError(result)
                }
            } finally {
                another.unownRef(anotherPtr)
            }
        } finally {
            unownRef(ptr)
        }
    }

    private fun getAOR(number: String): String {
        // The account's getAOR wins when it returns non-null; the Elvis binds looser than the
        // chain, so only the fallback is trimmed of spaces and control characters and lowercased
        // in the default locale. A sip:user@host value is kept, skype: becomes sip:…@skype, and a
        // value without sip: gets it prefixed: " Bob " gives sip:bob, "Skype:Ann" gives
        // sip:ann@skype, and sip:bob stays as is.
        val acc = account
        return acc?.getAOR(number) ?: number
                .trim { it <= ' ' }
                .lowercase(Locale.getDefault())
                .apply {
                    if (!matches(Regex("sip:(.*)@(.*)"))) {
                        if (startsWith("skype:")) {
                            return replace("skype:", "sip:") + "@skype"
                        } else if (!startsWith("sip:")) {
                            return "sip:$this"
                        }
                    }
                }
    }

    /**
     * Kotlin copy of the handler used by the queued tasks, the hold callbacks and the recording
     * notifications.
     */
    private var eventHandler: ICallEventHandler? = null
}
