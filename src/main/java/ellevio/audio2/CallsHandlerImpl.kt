/*
 * Mirrors the calls held by ActiveCallStorage as CallInfo entries keyed by call id and tells the
 * listener when they change. Storage events arrive through internalSipConnector, which maps SIP
 * call states to AudioUseCase values and calls addCall, removeCall, onConnected or onRinging.
 * Those mutations are launched on MainScope, so they run on the main thread and take effect after
 * the call returns, not at once. activeCall and currentUseCase are recomputed from the map on
 * every read.
 */
package ellevio.audio2

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.Call
import ellevio.messenger.CallStates
import ellevio.singletons.Log
import ellevio.utils.getCurrentStackTrace

class CallsHandlerImpl(
    sipCalls: ActiveCallStorage,
    private val listener: CallsHandler.Listener
) : CallsHandler {

    private val TAG = "audio.${javaClass.simpleName}"
    private val scope = MainScope()
    /**
     * Explicitly selected call id; null lets the priority fallback in activeCall decide.
     */
    private var _activeCall: String? = null

    // Falls back to the call with the highest priority when no call was selected explicitly
    override val activeCall: CallsHandler.CallInfo?
        get() {
            val activeCall = _activeCall?.let { getCall(it) }
            if (activeCall != null)
                return activeCall
            var call: CallsHandler.CallInfo? = null
            // mutableMapOf keeps insertion order, and ties keep the earlier call. For RINGING A,
            // CALL B, CALL C added in that order, B is returned; an empty map gives null.
            for (it in callMap.values) {
                if (call != null)
                    if (it.priority <= call.priority)
                        continue
                call = it
            }
            return call
        }

    override fun setActiveCall(value: String?) {
        // Only tracked ids are accepted and null is never a key, so null or unknown ids change
        // nothing. Unlike the mutators below, this notifies the listener synchronously.
        if (value != _activeCall && callMap.containsKey(value)) {
            _activeCall = value
            listener.onChanged(this)
        }
    }

    private val callMap = mutableMapOf<String, CallsHandler.CallInfo>()
    override fun getCall(callId: String): CallsHandler.CallInfo? = callMap[callId]
    /**
     * Returns a copy, so later changes to callMap do not show through to callers.
     */
    override val calls: Map<String, CallsHandler.CallInfo> get() = callMap.toMap()

    override val currentUseCase: AudioUseCase
        get() {
            var auc = AudioUseCase.DEFAULT
            // Any CALL entry decides at once, otherwise a single RINGING entry is enough; only
            // DEFAULT entries, or no entries, give DEFAULT.
            for (call in callMap.values) {
                when (call.state) {
                    AudioUseCase.DEFAULT -> continue
                    AudioUseCase.RINGING -> if (auc == AudioUseCase.DEFAULT) auc = AudioUseCase.RINGING
                    AudioUseCase.CALL -> return AudioUseCase.CALL
                }
            }

            return auc
        }


    override fun addCall(call: CallsHandler.CallInfo) {
        scope.launch {
            // put returns the previous value, and data class equality means re-adding an identical
            // CallInfo stays silent while a new or changed one notifies.
            if (callMap.put(call.callId, call) != call) {
                Log.d(TAG, "#addCall $call")
                listener.onChanged(this@CallsHandlerImpl)
            }
        }
    }
    override fun removeCall(callId: String) {
        scope.launch {
            // Dropping the selection lets activeCall fall back to priority once this call is gone.
            if (_activeCall == callId)
                _activeCall = null
            if (callMap.remove(callId) != null) {
                Log.d(TAG, "#removeCall $callId")
                listener.onChanged(this@CallsHandlerImpl)
            }
        }
    }

    override fun eraseAll() {
        _activeCall = null
        callMap.clear()
    }

    override fun onConnected(callId: String) {
        scope.launch {
            // Untracked ids are ignored, and only a change into CALL notifies.
            val call = callMap[callId] ?: return@launch
            if (call.state != AudioUseCase.CALL) {
                Log.d(TAG, "#onConnected $callId")
                callMap[callId] = call.copy(state = AudioUseCase.CALL)
                listener.onChanged(this@CallsHandlerImpl)
            }
        }
    }

    override fun onDisconnected(callId: String) {

    }


    override fun onRinging(callId: String) {
        scope.launch {
            val call = callMap[callId] ?: return@launch
            // A non-incoming call reaching RINGING is logged with a stack trace but still updated.
            if (call.callType != CallsHandler.CallInfo.Type.VOICE_INCOMING && call.callType != CallsHandler.CallInfo.Type.VIDEO_INCOMING)
                Log.wtf("check", getCurrentStackTrace())
            if (call.state != AudioUseCase.RINGING) {
                Log.d(TAG, "#onRinging $callId")
                callMap[callId] = call.copy(state = AudioUseCase.RINGING)
                listener.onChanged(this@CallsHandlerImpl)
            }
        }
    }
    private val internalSipConnector = object : ActiveCallStorage.Listener {
        override fun onCallCreated(call: Call, requestId: Int?) {
            // New calls are always typed as voice; their initial use case comes from the status at
            // creation time.
            addCall(
                CallsHandler.CallInfo(
                    call.callId,
                    if (call.isOutgoing()) CallsHandler.CallInfo.Type.VOICE_OUTGOING else CallsHandler.CallInfo.Type.VOICE_INCOMING,
                    call.status.state.toUseCase(call.isOutgoing())
                )
            )
        }

        override fun onCallEnded(callId: String, notificationId: String) {
            removeCall(callId)
        }
        override fun onCallStatusChanged(old: Call, call: Call) {
            when (call.status.state) {
                CallStates.UNKNOWN -> {}
                CallStates.DISCONNECTED -> onDisconnected(call.callId)
                CallStates.CONNECTING -> onConnected(call.callId)
                CallStates.CONNECTED -> onConnected(call.callId)
                CallStates.HOLD,
                CallStates.ON_HOLD -> onConnected(call.callId)
                // Incoming ringing counts as RINGING; any other ringing is treated as connected,
                // matching toUseCase, where outgoing RINGING maps to CALL.
                CallStates.RINGING -> if (call.isRingingIncoming()) {
                    onRinging(call.callId)
                }else
                    onConnected(call.callId)
            }
        }

        private fun CallStates.toUseCase(outgoing: Boolean): AudioUseCase = when (this) {
            CallStates.UNKNOWN -> AudioUseCase.DEFAULT
            CallStates.DISCONNECTED -> AudioUseCase.DEFAULT
            CallStates.CONNECTING -> AudioUseCase.CALL
            CallStates.CONNECTED -> AudioUseCase.CALL
            CallStates.RINGING -> if (outgoing) AudioUseCase.CALL else AudioUseCase.RINGING
            CallStates.HOLD,
            CallStates.ON_HOLD -> AudioUseCase.CALL
        }

    }

    /**
     * Initializers run in declaration order, so internalSipConnector must be declared above this
     * block to be set before it is registered.
     */
    init {
        sipCalls.addListener(internalSipConnector)
    }
}
