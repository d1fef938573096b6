/*
 * Keeps the ordered list of the messenger's active calls and reports every change through the
 * notifier. Ringing incoming calls stay at the front, and the first item is the current call.
 * Calls are added, replaced by updated copies, reordered, and removed after a delay posted to the
 * main-thread handler. While any call exists, a 100 ms tick on that handler reports each
 * whole-second change in call duration. Pending calls are expected context ids that expire after
 * the timeout; a single-thread scheduler or a return to the foreground sweeps them out and reports
 * a metric. The callList monitor also guards pendingCalls and pendingRemoveTasks.
 */
package ellevio.db

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import ellevio.classes.ConnectionQuality
import ellevio.classes.Foreground
import ellevio.classes.Storage
import ellevio.config
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AggregatedContact
import ellevio.messenger.Call
import ellevio.messenger.CallStatus
import ellevio.messenger.Profile
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.utils.contains
import ellevio.utils.takeIfNotEmpty
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * Age limit in milliseconds for a pending call; each check is scheduled 100 ms past this value.
 */
private const val PENDING_CALL_EXPIRE_TIMEOUT = 20000L

class ActiveCallStorageImpl(
    private val profile: Profile,
    private val contactResolver: AggregatedBook,
    private val connectionQuality: ConnectionQuality
) : Storage<ActiveCallStorage.Listener, ActiveCallStorageNotifier>(ActiveCallStorageNotifier()), ActiveCallStorage {
    
    companion object {
        private const val TAG = "ActiveCallStorage"
    }
    private val foreground: Foreground = Injekt.get()
    /**
     * Order matters: index 0 is the current call, and leading entries are ringing incoming calls.
     * This list's monitor is also the lock for pendingCalls and pendingRemoveTasks.
     */
    private val callList = mutableListOf<Call>()
    private val pendingCalls = mutableListOf<ActiveCallStorage.PendingCall>()
    /**
     * Context ids seen in added or updated calls, guarded by its own lock; only eraseAll empties
     * it.
     */
    private val handledCalls = mutableSetOf<String>()
    private val uiHandler = Handler(Looper.getMainLooper())
    private val workerQueue: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Last reported duration in whole seconds per call id; it is only touched by the tick task and
     * by runnables posted to the main looper, so it needs no lock.
     */
    private val durationValues = mutableMapOf<String, Long>()
    /**
     * Snapshots the list under the lock and notifies only when the whole-second value moves, e.g.
     * 1999 ms gives 1 and 2000 ms gives 2. It reposts itself every 100 ms until it finds the list
     * empty.
     */
    private val tickDurationTask = object : Runnable {
        override fun run() {
            val list = synchronized(callList) { callList.toTypedArray() }
            list.forEach {
                if (it.status.inCall) {
                    val duration = it.duration() / 1000
                    val oldDuration = durationValues[it.callId]
                    if ((oldDuration == null) || (oldDuration != duration)) {
                        notifier.notifyCallDurationChanged(it)
                    }
                    durationValues[it.callId] = duration
                }
            }
            if (list.isNotEmpty()) {
                uiHandler.postDelayed(this, 100)
            }
        }
    }
    /**
     * Call id to its delayed removal runnable; an existing entry stops remove from scheduling a
     * second one.
     */
    private val pendingRemoveTasks = mutableMapOf<String, Runnable>()
    
    override val count: Int get() = synchronized(callList) { callList.size }
    override val current: Call? get() = synchronized(callList) { callList.firstOrNull() }
    override val firstIncoming: Call?
        get() = synchronized(callList) {
            callList.firstOrNull { it.isRingingIncoming() }
        }
    override val firstNotIncoming: Call?
        get() = synchronized(callList) {
            callList.firstOrNull { !it.isRingingIncoming() }
        }
    override val hasActiveCalls: Boolean get() = synchronized(callList) { callList.contains { !it.isEnded() } }
    override val hasNonConnectedCalls: Boolean
        get() = synchronized(callList) { callList.contains { !it.isConnected() } }
    
    override fun items() = synchronized(callList) { callList.toMutableList() }
    override fun callById(callId: String) = synchronized(callList) { callList.find { it.callId == callId } }
    override fun callBySessionId(sessionId: String) = synchronized(callList) { callList.find { it.sessionId == sessionId } }
    
    /**
     * Caller must hold the callList lock. Counts the leading ringing incoming calls, e.g. [ringing
     * in, ringing in, connected] gives 2 and an empty list gives 0.
     */
    private fun indexAfterAllRingingIncoming(): Int {
        var i = 0
        while (i < callList.size) {
            if (!callList[i].isRingingIncoming()) {
                break
            }
            ++i
        }
        return i
    }
    
    override fun add(call: Call, requestId: Int?) {
        val needAddOnTick = synchronized(callList) {
            // callById takes the same monitor again, which JVM monitors allow for the holding
            // thread.
            if (callById(call.callId) != null) {
                // The call is already known: cancel its pending removal and ignore the duplicate.
                pendingRemoveTasks.remove(call.callId)?.let { uiHandler.removeCallbacks(it) }
                // Leaves add itself, so a duplicate gets no created notice and starts no tick.
                return
            }
            // A ringing incoming call goes after the ringing incoming calls already queued, so
            // they keep arrival order; any other call is appended.
            callList.add(if (call.isRingingIncoming()) indexAfterAllRingingIncoming() else callList.size, call)
            // True only when the list went from empty to one call, so the tick and the ping start
            // once per busy period.
            callList.size == 1
        }
        Log.i(TAG, "add ${call.callId}")
        notifier.notifyCallCreated(call, requestId)
        if (needAddOnTick) {
            uiHandler.postDelayed(tickDurationTask, 100)
            connectionQuality.startPing(ConnectionQuality.Scope.PING_SCOPE_CALL)
        }
        // Set call handled - mark the pending call done.
        setCallHandled(call.contextId)
        removePendingCall(call.contextId)
    }
    
    /**
     * Moves the call to the end first so another call becomes current during the 1 s or 3.5 s
     * delay. Repeated calls while a removal is queued neither reschedule nor extend it.
     */
    override fun remove(callId: String, shortDelay: Boolean) {
        val duration = if (shortDelay) 1000L else 3500L
        moveToEnd(callId)
        val createdTask = synchronized(callList) {
            if (pendingRemoveTasks.containsKey(callId)) {
                return@synchronized null
            }
            val task = Runnable { performRemove(callId) }
            pendingRemoveTasks[callId] = task
            return@synchronized task
        }
        createdTask?.let { uiHandler.postDelayed(it, duration) }
    }
    
    /**
     * Sends the ended notice even if the call is already gone, with a null notification id.
     */
    private fun performRemove(callId: String) {
        Log.i(TAG, "performRemove $callId")
        synchronized(callList) {
            pendingRemoveTasks.remove(callId)
        }
        val (notificationId, wasLastCall) = synchronized(callList) {
            val call = callById(callId)
            val notificationId: String? = call?.let { c ->
                callList.remove(c)
                c.notificationId
            }
            val wasLastCall = callList.isEmpty()
            Pair(notificationId, wasLastCall)
        }
        notifier.notifyCallEnded(callId, notificationId)
        // Duration cleanup runs on the main looper, where durationValues lives; a call that
        // reached at least one whole second counts as succeeded.
        uiHandler.post {
            val duration = durationValues[callId]
            if (duration != null) {
                durationValues.remove(callId)
                if (duration > 0) {
                    ++config.ui.succeededCalls
                }
            }
        }
        // The tick and the ping stop only when the last call leaves.
        if (wasLastCall) {
            uiHandler.removeCallbacks(tickDurationTask)
            connectionQuality.stopPing(ConnectionQuality.Scope.PING_SCOPE_CALL)
        }
    }
    
    override fun update(
        callId: String,
        status: CallStatus,
        connectDurationMs: Long,
        switchCallContext: String?,
        switchCallID: String?,
        codecName: String?,
    ) {
        update(callId) { call ->
            val durationMs = max(0L, connectDurationMs)
            // Negative durations clamp to 0. With a positive duration and an in-call status, the
            // start time is computed backwards, e.g. elapsedRealtime 500000 minus 12000 gives
            // 488000; otherwise the old start time stays.
            val rawStartTime = if (durationMs > 0L && status.inCall) {
                // Calculate the passed duration raw value
                SystemClock.elapsedRealtime() - durationMs
            } else {
                call.rawStartTime
            }
            // Null or empty strings keep the previous values, and isAnswered stays true once it is
            // set.
            call.copy(
                status = status,
                rawStartTime = rawStartTime,
                switchCallContext = switchCallContext.takeIfNotEmpty() ?: call.switchCallContext,
                switchCallId = switchCallID.takeIfNotEmpty() ?: call.switchCallId,
                codecName = codecName?.takeIfNotEmpty() ?: call.codecName,
                isAnswered = status.isAnswered || call.isAnswered
            )
        }
    }
    
    /**
     * The updater runs inside the lock and must not block. An unknown id changes nothing and sends
     * no notice.
     */
    override fun update(callId: String, updater: (Call) -> Call) {
        Log.i(TAG, "updateCall $callId")
        val (old, new) = synchronized(callList) {
            val index = callList.indexOfFirst { it.callId == callId }
            if (index > -1) {
                val old = callList[index]
                val new = updater(old)
                callList[index] = new
                Pair(old, new)
            } else {
                Pair(null, null)
            }
        }
        if (old != null && new != null) {
            if (new.isOutgoing() && new.contextId.isNotEmpty()) {
                // The outgoing call now has a real context id, so the pending placeholder for its number is no longer needed.
                removePendingCall(":pending:outgoing:context:id:${new.remoteContact.number}")
            }
            // Every successful update marks its context handled and clears any pending entry for
            // it.
            setCallHandled(new.contextId)
            removePendingCall(new.contextId)
            notifier.notifyCallStatusChanged(old, new)
        }
    }
    
    /**
     * Sends an ended notice for each call. Pending calls, queued removal tasks and handled ids are
     * left as they are.
     */
    override fun clear() {
        Log.i(TAG, "clear")
        uiHandler.removeCallbacks(tickDurationTask)
        val callsCopy = synchronized(callList) {
            val copy = callList.toList()
            callList.clear()
            copy
        }
        if (callsCopy.isNotEmpty()) {
            connectionQuality.stopPing(ConnectionQuality.Scope.PING_SCOPE_CALL)
        }
        uiHandler.post { durationValues.clear() }
        callsCopy.forEach {
            notifier.notifyCallEnded(it.callId, it.notificationId)
        }
    }
    
    /**
     * The index is computed after removal. A ringing incoming call goes to 0; any other call goes
     * right after the ringing ones, never ahead of them.
     */
    override fun makePrimary(callId: String) {
        synchronized(callList) {
            val call = callById(callId) ?: return
            callList.remove(call)
            // Incoming RINGING call is a priority, others(connected) should be put further
            val index = if (call.isRingingIncoming()) 0 else indexAfterAllRingingIncoming()
            callList.add(index, call)
        }
        notifier.notifyCallsReordered()
    }
    
    override fun makeNextToPrimary(callId: String) {
        synchronized(callList) {
            val call = callById(callId) ?: return
            callList.remove(call)
            // min keeps the index in range, e.g. [ringing, A] gives min(2, 2) = 2, the end, while
            // [A, B] gives min(1, 2) = 1.
            val index = min(indexAfterAllRingingIncoming()+1, callList.size)
            callList.add(index, call)
        }
        notifier.notifyCallsReordered()
    }
    
    override fun addPendingOutgoingCall(number: String) {
        // Builds a context id from the number; update drops it once an outgoing call with a real
        // context id arrives.
        addPendingCall(":pending:outgoing:context:id:$number", "", true)
    }
    
    override fun addPendingCall(contextId: String, callId: String) {
        addPendingCall(contextId, callId, false)
    }
    
    /**
     * Skipped when a call or a pending entry already has this context id. Each added entry
     * schedules its own timeout check.
     */
    private fun addPendingCall(contextId: String, callId: String, outgoing: Boolean) {
        synchronized(callList) {
            if (callList.contains { it.contextId == contextId }) {
                Log.i(TAG, "#addPendingCall: already got a call $contextId")
                return
            }
            if (pendingCalls.contains { it.contextId == contextId }) {
                return
            }
            Log.i(TAG, "#addPendingCall: expecting for $contextId")
            pendingCalls.add(ActiveCallStorage.PendingCall(contextId, callId, SystemClock.elapsedRealtime(), outgoing))
            workerQueue.schedule({ checkPendingCallsTimeout() }, PENDING_CALL_EXPIRE_TIMEOUT + 100L, TimeUnit.MILLISECONDS)
        }
    }
    
    override fun removePendingCall(contextId: String) {
        synchronized(callList) {
            Log.i(TAG, "#removePendingCall: done with $contextId")
            pendingCalls.removeAll { it.contextId == contextId }
        }
    }
    
    override val pendingIncomingCallContextIds: List<ActiveCallStorage.PendingCall> get() {
        synchronized(callList) {
            // Outgoing placeholders are left out.
            return pendingCalls.filterNot(ActiveCallStorage.PendingCall::outgoing)
        }
    }
    
    override fun setCallHandled(contextId: String) {
        synchronized(handledCalls) {handledCalls.add(contextId)}
    }
    
    override fun isCallHandled(contextId: String) = synchronized(handledCalls) {handledCalls.contains(contextId)}
    
    /**
     * With fewer than two calls nothing moves and no reorder notice is sent.
     */
    private fun moveToEnd(callId: String) {
        synchronized(callList) {
            if (callList.size < 2) return
            val call = callById(callId) ?: return
            callList.remove(call)
            callList.add(call)
        }
        notifier.notifyCallsReordered()
    }
    
    /**
     * Full reset without ended notices. It cancels queued removals, drops pending calls and
     * forgets handled ids.
     */
    override fun eraseAll() {
        uiHandler.removeCallbacks(tickDurationTask)
        uiHandler.post { durationValues.clear() }
        val (hadCalls, removeTasks) = synchronized(callList) {
            val hadCalls = callList.isNotEmpty()
            val removeTasks = pendingRemoveTasks.values.toList()
            pendingRemoveTasks.clear()
            callList.clear()
            pendingCalls.clear()
            Pair(hadCalls, removeTasks)
        }
        removeTasks.forEach { uiHandler.removeCallbacks(it) }
        if (hadCalls) {
            connectionQuality.stopPing(ConnectionQuality.Scope.PING_SCOPE_CALL)
        }
        synchronized(handledCalls) {
            handledCalls.clear()
        }
    }
    
    /**
     * Runs on the worker thread or from the foreground callback. Expired entries are removed under
     * the lock, and metrics are reported after it is released.
     */
    private fun checkPendingCallsTimeout() {
        val expired = synchronized(callList) {
            pendingCalls.filter { it.elapsedTime > PENDING_CALL_EXPIRE_TIMEOUT }.also { expiredCalls ->
                pendingCalls.removeAll(expiredCalls)
            }
        }
        if (expired.isNotEmpty()) {
            Log.i(TAG, "#checkPendingCallsTimeout: expired ${expired.map(ActiveCallStorage.PendingCall::contextId)}")
            expired.forEach {
                if (it.outgoing)
                    Metrica.reportEvent(Metrica.Events.CALL_ERROR_AFTER_MAKE_CALL)
                else
                    Metrica.reportEvent(Metrica.Events.CALL_ERROR_AFTER_PUSH)
            }
        }
    }
    
    /**
     * Resends an equal copy of each matching call as a status change so listeners refresh contact
     * details; a null contact is ignored.
     */
    private val contactResolverListener = object : AggregatedBook.Listener {
        override fun onContactChanged(normalizedNumber: String, contact: AggregatedContact?) {
            contact ?: return
            items().forEach { call ->
                if (call.remoteContact.number == contact.number.number) {
                    notifier.notifyCallStatusChanged(call, call.copy())
                }
            }
        }
    }
    
    private fun registerObserver() {
        contactResolver.addListener(contactResolverListener)
    }
    
    private fun unregisterObserver() {
        contactResolver.removeListener(contactResolverListener)
    }
    
    /**
     * The book observer is attached only while this storage has listeners; the check comes before
     * adding and, in removeListener, after removing.
     */
    override fun addListener(listener: ActiveCallStorage.Listener) {
        if (super.notifier.__listeners.isEmpty()) {
            registerObserver()
        }
        super.addListener(listener)
    }
    
    override fun removeListener(listener: ActiveCallStorage.Listener) {
        super.removeListener(listener)
        if (super.notifier.__listeners.isEmpty()) {
            unregisterObserver()
        }
    }
    
    private val foregroundListener = object : Foreground.Listener {
        override fun onBecameBackground() {}
        // Besides the scheduled checks, returning to the foreground also sweeps expired pending
        // calls.
        override fun onBecameForeground() {
            checkPendingCallsTimeout()
        }
    }
    
    init {
        // The foreground listener is attached for the whole life of the object.
        foreground.addListener(foregroundListener)
    }
    
    override fun notifyCallCreateError(requestId: Int?) {
        notifier.notifyCallCreateError(requestId)
    }
}
