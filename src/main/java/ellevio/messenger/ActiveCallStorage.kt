/*
 * Declares a store of active calls that exposes the current call, the first incoming and first
 * not-incoming calls, and reports creation, status changes, reordering, duration changes and
 * endings to listeners. add takes an optional request id that comes back in onCallCreated or
 * onCallCreateError. Calls are updated either from field values or by a function from the old call
 * to the new one. Pending calls are tracked by context id before a Call exists, and contexts can
 * be marked handled.
 */
package ellevio.messenger

import android.os.SystemClock

interface ActiveCallStorage {

    interface Listener {
        fun onCallCreated(call: Call, requestId: Int?)
        fun onCallCreateError(requestId: Int?) {}
        fun onCallStatusChanged(old: Call, new: Call)
        fun onCallEnded(callId: String, notificationId: String)
        fun onCallsReordered() {}
        fun onCallDurationChanged(call: Call) {}
    }

    class PendingCall(
        val contextId: String, val callId: String, val timestamp: Long, val outgoing: Boolean
    ) {
        /**
         * Counts from timestamp to now on SystemClock.elapsedRealtime(), which counts from boot,
         * so timestamp must come from the same clock for the result to mean anything.
         */
        val elapsedTime: Long get() = SystemClock.elapsedRealtime() - timestamp
    }

    companion object {
        const val DISCONNECTED_DELAY = 3500L
        const val DISCONNECTED_DELAY_SHORT = 1000L
        const val TICK_DELAY = 100L
        const val PENDING_OUTGOING_CONTEXT_ID = ":pending:outgoing:context:id:"
    }

    val firstIncoming: Call?

    val firstNotIncoming: Call?

    val current: Call?

    val count: Int

    fun items(): List<Call>

    fun notifyCallCreateError(requestId: Int?)
    fun add(call: Call, requestId: Int?)
    fun update(callId: String, status: CallStatus, connectDurationMs: Long, switchCallContext: String?, switchCallID: String?, codecName: String?)
    fun update(callId: String, updater: (old: Call) -> Call)
    fun remove(callId: String, shortDelay: Boolean)

    fun clear()

    fun callBySessionId(sessionId: String): Call?
    fun callById(callId: String): Call?

    val hasActiveCalls: Boolean
    val hasNonConnectedCalls: Boolean

    fun addPendingCall(contextId: String, callId: String)
    fun addPendingOutgoingCall(number: String)
    fun removePendingCall(contextId: String)

    val pendingIncomingCallContextIds: List<PendingCall>

    fun isCallHandled(contextId: String): Boolean
    fun setCallHandled(contextId: String)

    fun makePrimary(callId: String)
    fun makeNextToPrimary(callId: String)

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
}
