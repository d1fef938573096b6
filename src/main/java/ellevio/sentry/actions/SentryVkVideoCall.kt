/*
 * Records one VK video call as a Sentry transaction, turning push, signalling, join, recording,
 * network and frame events into child spans and tags on that transaction. The companion looks a
 * call up in SentryHub by an id built from the access key and creates and starts it on first use.
 * When a different, non-null session id arrives, it migrates the call to a new transaction by
 * copying the span tree, the tags and the call flags. Timed phases open with a start method and
 * close with the matching end method, which finds the open span by operation name and cancels the
 * hub timeout that the start method set. finishCall picks the final status, and finish puts off
 * the actual close for 12 seconds on the UI handler.
 */
package ellevio.sentry.actions

import io.sentry.ISpan
import io.sentry.ITransaction
import io.sentry.Instrumenter
import io.sentry.SentryNanotimeDate
import io.sentry.Span
import io.sentry.SpanStatus
import io.sentry.protocol.SentryId

import okhttp3.HttpUrl

import ellevio.serverApi
import ellevio.api.Events
import ellevio.errors.uiString
import ellevio.mango.vkcalls.VksCallId
import ellevio.messenger.Profile
import ellevio.sentry.SentryHub
import ellevio.sentry.ServiceName
import ellevio.sentry.setErrorTag
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.md5
import ellevio.utils.uiHandler

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The constructor is private, so instances come only from getOrNewDraft and tryMigrate, and both
 * call start() at once; originalStartTime uses the same clock as Clock.utc().
 */
class SentryVkVideoCall private constructor(
    private val accessKey: String,
    private val sessionId: String?,
    private val originalStartTime: Long
) : SentryAction(null)
{
    override val id: String get() = getId(accessKey)

    /**
     * Every transaction created for the same session id gets the same trace id (its lowercased
     * MD5). The trace id is null until a session id is known.
     */
    override var traceId: SentryId? = sessionId?.let{ SentryId(md5(it).lowercase()) }

    override val serviceName = ServiceName.VkVcs

    /**
     * Passing originalStartTime makes the transaction begin at the call start rather than when
     * this object was built.
     */
    override fun newTransaction() = hub?.newTransaction(traceId, configName, transactionName, originalStartTime)


    // Параметры статуса соединения

    private var callEstablished: Boolean? = null
    /**
     * This flag is sticky: one reported disconnect is enough for finish to downgrade
     * INTERNAL_ERROR to UNKNOWN.
     */
    private var hasInternetDisconnection = false
    /**
     * Holds the largest no-first-frame delay reported so far; 0 means none has been reported.
     */
    private var hasFirstFrameTimeout: Long = 0L
    private var hasSlowFirstFrames = false
    private var layoutErrors = 0
    private var totalSlowFrames = 0L
    /**
     * Starts at Int.MAX_VALUE so that the first statistics report always replaces it.
     */
    private var minFrameDelay = Int.MAX_VALUE.toLong()
    private var maxFrameDelay = 0L


    /**
     * Операции и вехи
     */

    enum class Actions {
        /**
         * The names double as span operation strings, and findOp matches on them, so renaming a
         * constant breaks the lookup of spans that are already open.
         */
        InvitePush, MissedPush,
        Invite, Missed, HandledBy,
        PrepareCall, IncomingCall, JoinCall, DropCall, CallEnded,
        UiVisible, Recording,
        NetworkStateChange,
        FirstFrameDelay,
        RtcUpdateLayoutError
    }

    enum class JoinMethod {
        Invite, Chat, Url
    }

    /**
     * Returns the last matching child span, which is the most recent open one unless allowFinished
     * is set. It returns null when the root span is not a transaction.
     */
    private fun findOp(action: Actions, allowFinished: Boolean = false) = (span as? ITransaction)?.spans?.
    findLast { it.operation == action.name && (allowFinished || !it.isFinished) }

    /**
     * Returns null when there is no root span. The child is left open for the caller to end. Data
     * values are stored as strings, and if storing them throws, the span is closed with
     * INTERNAL_ERROR and null is returned.
     */
    private fun startAction(action: Actions, description: String?, ts: Long, data: Map<String, Any>? = null): ISpan? {
        val parentSpan = span ?: return null
        val span = parentSpan.startChild(action.name, description, ts.toSentryDate(), Instrumenter.SENTRY)
        return try {
            Log.d(TAG, "#sentry action [${span.spanContext.spanId}] – $action - $description, parent: ${this.span?.spanContext?.spanId}")
            span.setData("ts", ts)
            data?.forEach { span.setData(it.key, "${it.value}")}
            span
        } catch (e: Throwable) {
            hub?.finishSpan(span, configName, SpanStatus.INTERNAL_ERROR, e)
            null
        }
    }

    /**
     * The isFinished check keeps a repeated end call from finishing a span a second time.
     */
    private fun endAction(span: ISpan, status: SpanStatus, error: Throwable?) {
        if( !span.isFinished )
            hub?.finishSpan(span, configName, status, error)
    }

    /**
     * Starts a span and ends it straight away, recording a point-in-time milestone.
     */
    private fun addAction(action: Actions, description: String?, ts: Long, data: Map<String, Any>? = null) {
        startAction(action, description, ts, data)?.also{ endAction(it, SpanStatus.OK, null) }
    }

    override fun isParentForUrl(url: HttpUrl): Boolean {
        if( span == null || span?.isFinished == true ) return false
        return "${url.scheme}://${url.host}" == serverApi.VK_SUVKS_BASE
    }

    override fun startUrlChild(urlPath: String): ISpan? {
        var span: ISpan? = null
        // Nests a request under the open span of the phase that matches the request, or under the
        // root span when no such span is open.
        val findSpanOp: (Actions) -> ISpan? = { op -> findOp(op, false) ?: this.span }
        when(urlPath) {
            "/vks/v1/conference/guest/connect", "/vks/v1/conference/connect" ->
                span = findSpanOp(Actions.PrepareCall)
            "/vks/v1/conference/guest/disconnect","/vks/v1/conference/disconnect" ->
                span = findSpanOp(Actions.DropCall)
            "/vks/v1/record/start" -> span = findSpanOp(Actions.Recording)
            "/vks/v1/record/stop" -> span = findSpanOp(Actions.Recording)
            "/vks/v1/config/get" -> span = findSpanOp(Actions.PrepareCall)
            else -> span = this.span
        }
        return span?.startChild(urlPath)
    }

    fun setGuest(isGuest: Boolean) {
        this.span?.setTag("guest", "$isGuest")
    }

    /**
     * Sets the tag only for a non-null rating. Running finishTask then performs any deferred
     * finish at once; with nothing pending it is an empty runnable and does nothing.
     */
    fun rate(like: Boolean?) {
        like?.let{ this.span?.setTag("rate", if(it) "positive" else "negative")  }
        finishTask.run()
    }


    /**
     * Дейтствия и веха
     */

    fun pushInvite(actionTime: Long, pushSent: Long) {
        val data = mutableMapOf<String, Any>()
        // Integer division gives whole seconds: with actionTime 15500 and pushSent 12000, the
        // delay is 3.
        val pd = (actionTime - pushSent) / 1000
        data["pushSent"] = pushSent / 1000
        data["pushDelay"] = pd
        // The push values go onto the transaction as tags as well as onto the milestone span.
        span?.let{ setTags(it, data) }
        data.putAll(connectionTags)
        addAction(Actions.InvitePush, null, actionTime, data)

        // A push that arrives more than 10 s after the call start adds a TooLatePush timeout
        // milestone, which finishCall checks third. Unlike timeout(), this does not set the
        // transaction error.
        if( actionTime - originalStartTime > PUSH_TIMEOUT_MS ) {
            this.addAction("Timeout", TIMEOUT_NAME_TOOLATEPUSH, Clock.utc(), null)
        }
    }

    fun pushMissed(actionTime: Long, pushSent: Long) {
        val data = mutableMapOf<String, Any>()
        val pd = (actionTime - pushSent) / 1000
        data["pushSent"] = pushSent / 1000
        data["pushDelay"] = pd
        span?.let{ setTags(it, data) }
        data.putAll(connectionTags)
        addAction(Actions.MissedPush, null, actionTime, data)
    }

    fun onlineEvent(ts: Long) {
        addAction(Actions.Invite, null, ts,
            connectionTags.toMutableMap()
        )
    }

    fun missedEvent(ts: Long) {
        addAction(Actions.Missed, null, ts,
            connectionTags.toMutableMap()
        )
    }

    /**
     * A missing value is tagged "undefined", so all three answer tags are always present.
     */
    fun answered(ts: Long, deviceId: String?, answer: Events.VksEvent.Answer?) {
        span?.setTag("answer.by", deviceId ?: "undefined")
        span?.setTag("answer.code", answer?.code?.toString() ?: "undefined")
        span?.setTag("answer.type", answer?.type ?: "undefined")
        addAction(Actions.HandledBy, answer?.type, ts)
    }

    fun showIncoming() {
        // This span stays open until closeIncoming ends it with status UNKNOWN.
        startAction(Actions.IncomingCall, null, Clock.utc())
    }

    fun closeIncoming() {
        findOp(Actions.IncomingCall)?.let{ endAction(it, SpanStatus.UNKNOWN, null) }
    }

    /**
     * Adds a "Timeout" milestone whose description is timeoutName; finishCall later searches for
     * these milestones by description.
     */
    override fun timeout(timeoutName: String) {
        addAction("Timeout", timeoutName, Clock.utc(), null)
        setTransactionError(timeoutName)
    }

    fun startPrepare(joinMethod: JoinMethod, ts: Long) {
        // Setting false marks that an attempt was made. Only a successful endJoin sets it true,
        // and a null value, meaning no prepare, finishes the call as "missed".
        callEstablished = false
        span?.setTag("joinMethod", joinMethod.name)
        startAction(Actions.PrepareCall, joinMethod.name, ts)
        SentryHub.setTimeout(this, CALL_START_TIMEOUT_MS, TIMEOUT_NAME_PREPARE)
    }

    fun endPrepare(error: Throwable?) {
        SentryHub.cancelTimeout(this, TIMEOUT_NAME_PREPARE)
        findOp(Actions.PrepareCall)?.let{
            // dt is in milliseconds, and the tag rounds it up to whole seconds: 1001 ms gives 2
            // and 0 ms gives 0. The description becomes, for example, "Invite, 1001 ms".
            val dt = (SentryNanotimeDate().diff(it.startDate) / 1000000)
            span?.setTag("PrepareCall.time", "${(dt+999)/1000}")
            it.description += ", ${dt} ms"
            endAction(it, if(error != null) SpanStatus.INTERNAL_ERROR else SpanStatus.OK, error)
        }
        // A failed prepare finishes the whole transaction, and that finish is still deferred.
        error?.also { finish(SpanStatus.INTERNAL_ERROR, error) }
    }

    fun startJoin() {
        startAction(Actions.JoinCall, null, Clock.utc())
        SentryHub.setTimeout(this, CALL_START_TIMEOUT_MS, TIMEOUT_NAME_JOIN)
    }

    fun endJoin(error: Throwable?) {
        SentryHub.cancelTimeout(this, TIMEOUT_NAME_JOIN)
        findOp(Actions.JoinCall)?.let{
            val dt = (SentryNanotimeDate().diff(it.startDate) / 1000000)
            span?.setTag("${Actions.JoinCall}.time", "${(dt+999)/1000}")
            it.description = "${dt} ms"
            endAction(it, if(error != null) SpanStatus.INTERNAL_ERROR else SpanStatus.OK, error)
        }
        // Leaves callEstablished true only after a join with no error, and false after a failed
        // one.
        callEstablished = (error == null)
        // The exception's simple class name becomes the error name, and its uiString() becomes the
        // error text.
        error?.also { endWith(SpanStatus.INTERNAL_ERROR, it.javaClass.simpleName, it.uiString()) }
    }

    fun toggleRecord(on: Boolean, error: Throwable?) {
        // Turning recording on reuses an open Recording span or starts a new one. An error closes
        // that span at once with an error tag; on success the span stays open until recording is
        // turned off.
        if( on ) {
            (findOp(Actions.Recording) ?: startAction(Actions.Recording, null, Clock.utc()))?.let {
                if (error != null) {
                    it.setErrorTag(error.javaClass.simpleName, error.message, false)
                    endAction(it, SpanStatus.INTERNAL_ERROR, error)
                }
            }
        }
        else {
            findOp(Actions.Recording)?.also { endAction(it, if (error == null) SpanStatus.OK else SpanStatus.INTERNAL_ERROR, error) }
        }
    }

    fun viewAttached() {
        // Keeps at most one UiVisible span open at a time.
        if( findOp(Actions.UiVisible) == null )
            startAction(Actions.UiVisible, null, Clock.utc())
    }

    fun viewDetached() {
        // The description becomes the time the view was visible, in milliseconds.
        findOp(Actions.UiVisible)?.let{ it.description = "${(SentryNanotimeDate().diff(it.startDate) / 1000000)} ms"
            endAction(it, SpanStatus.OK, null) }
    }

    fun dropCall(reason: String) {
        addAction(Actions.DropCall, reason, Clock.utc())
    }

    fun finishCall(disconnectReason: String, error: Throwable?) {
        // Does nothing without a transaction or once it has finished, so repeated calls are
        // ignored.
        val t = (span as? ITransaction) ?: return
        if( t.isFinished) return
        SentryHub.cancelTimeout(this)
        // Closing the UiVisible span first records its duration before the call ends.
        viewDetached()
        addAction(Actions.CallEnded, disconnectReason, Clock.utc())

        span?.setTag("disconnectReason", disconnectReason)
        // Call time counts from when JoinCall finished, rounded to the nearest second: 90499 ms
        // gives (90499+500)/1000 = 90. With no join, the call time is 0.
        val joined = findOp(Actions.JoinCall, true)?.finishDate
        val callTime = joined?.let{ (SentryNanotimeDate().diff(joined) / 1000000L/*ms*/ + 500L) / 1000L/*s*/ } ?: 0L

        span?.setTag("Call.time", "${callTime}")

        // запись успешна?

        error?.also{ return endWith(SpanStatus.INTERNAL_ERROR, it.javaClass.simpleName, it.uiString()) }

        // есть действие, по которому можно определить неудачу?

        var timeoutOp = t.spans.firstOrNull { it.operation == "Timeout" && it.description == TIMEOUT_NAME_PREPARE }
        // Timeout milestones are checked in priority order: prepare, then join, then too-late
        // push. The first one found sets the outcome to UNKNOWN.
        if( timeoutOp == null ) {
            timeoutOp = t.spans.firstOrNull { it.operation == "Timeout" && it.description == TIMEOUT_NAME_JOIN }
            if (timeoutOp == null )
                timeoutOp = t.spans.firstOrNull { it.operation == "Timeout" && it.description == TIMEOUT_NAME_TOOLATEPUSH }
        }
        if( timeoutOp != null ) {
            return endWith( SpanStatus.UNKNOWN, timeoutOp.description ?: "", null)
        }

        // по этим параметрам можно определить текущий статус

        Log.d(TAG, "#sentry – finish call ${traceId}, callEstablished = ${callEstablished}")

        // true means the call was joined and ends OK; false means it was prepared but not joined
        // and ends as Abort; null means it was never prepared and ends OK as "missed".
        when(callEstablished) {
            true -> endWithOk( disconnectReason )
            false -> endWithAbort( disconnectReason )
            else -> endWithOk("missed")
        }
    }

    /**
     * Each of these helpers sets the transaction's error name and text, then finishes at the
     * current time.
     */
    private fun endWith(status: SpanStatus, errorName: String, errorText: String?) {
        setTransactionError(errorName, errorText)
        finish(status, null, Clock.utc())
    }

    private fun endWithOk(errorText: String?) {
        setTransactionError("OK", errorText)
        finish(SpanStatus.OK, null, Clock.utc())
    }

    private fun endWithAbort(errorText: String?) {
        setTransactionError("Abort", errorText)
        finish(SpanStatus.INTERNAL_ERROR, null, Clock.utc())
    }

    /**
     * Holds the pending deferred finish, or an empty runnable when no finish is pending.
     */
    private var finishTask = Runnable {}
    /**
     * Each call replaces any pending finish, so only the last status is applied. The runnable
     * clears itself before calling super.finish.
     */
    override fun finish(status: SpanStatus, error: Throwable?, ts: Long?) {
        // Завершение транзакции откладывается; повторный вызов переносит его
        val onFinish = Runnable {
            uiHandler.removeCallbacks(finishTask)
            finishTask = Runnable {}
            span?.also {
                // When a disconnect has been seen, INTERNAL_ERROR is reported as UNKNOWN; every
                // other status is passed through unchanged.
                super.finish(if (status == SpanStatus.INTERNAL_ERROR && hasInternetDisconnection) SpanStatus.UNKNOWN else status, error, ts)
            }
        }
        uiHandler.removeCallbacks(finishTask)
        finishTask = onFinish
        // The close happens 12 s later unless rate() runs it earlier.
        uiHandler.postDelayed(finishTask, 12000L)
    }



    fun addNetworkStateChange(connected: Boolean, statusText: String, ts: Long) {
        hasInternetDisconnection = hasInternetDisconnection || !connected
        // The milestone's description comes from sentryNameForConnectionState, and the raw flag
        // and status text go into its data.
        addAction(Actions.NetworkStateChange, sentryNameForConnectionState(connected), ts,
            mutableMapOf("connected" to connected, "statusText" to statusText)
        )
        // The connection tags on the transaction are refreshed after every change of network
        // state.
        span?.let{ setTags(it, connectionTags) }
    }

    fun updateFrameStatistics(minimumFrameDelay: Long, maximumFrameDelay: Long, slowCount: Long) {
        // The slow-frame count adds up across reports. The min and max tags change only when a
        // report sets a new extreme.
        totalSlowFrames += slowCount
        span?.setTag("frames.slowCount", "${totalSlowFrames}")
        if( minimumFrameDelay < this.minFrameDelay ) {
            this.minFrameDelay = minimumFrameDelay
            span?.setTag("frames.minDelay", "${minFrameDelay}")
        }
        if( maximumFrameDelay > this.maxFrameDelay ) {
            this.maxFrameDelay = maximumFrameDelay
            span?.setTag("frames.maxDelay", "${maxFrameDelay}")
        }
    }

    /**
     * Задержка первого кадра
     */
    fun alertFirstFrameDelay(tag: String, delay: Long) {
        (span as? ITransaction)?.spans?.also {
            // Milestones stop once the transaction has 500 spans, but the tag is still set.
            if( it.size < 500 ) addAction(Actions.FirstFrameDelay, "${delay} : ${tag}", Clock.utc())
            // The tag is written only on the first slow first frame.
            if( !hasSlowFirstFrames ) span?.setTag("frames.first.slow", "true")
            hasSlowFirstFrames = true
        }
    }

    /**
     * Нет первого кадра
     */
    fun noFirstFrame(tag: String, delay: Long) {
        (span as? ITransaction)?.spans?.also {
            // The timeout tag is written on the first report and again whenever a longer delay
            // arrives; the stored value keeps the maximum.
            if( it.size < 500 ) addAction(Actions.FirstFrameDelay, "NONE (${delay}) : ${tag}", Clock.utc())
            ( hasFirstFrameTimeout == 0L || delay > hasFirstFrameTimeout ) .also { if( it ) span?.setTag("frames.first.timeout", "$delay") }
            hasFirstFrameTimeout = hasFirstFrameTimeout.coerceAtLeast(delay)
        }
    }

    fun onDisplayLayoutError(errors: Map<String,String>) {
        (span as? ITransaction)?.spans?.also {
            // The error map is attached as span data, and the layoutErrors tag holds the running
            // total across calls.
            if( it.size < 500 ) addAction(Actions.RtcUpdateLayoutError, "${errors.size}", Clock.utc(), errors)
            (layoutErrors + errors.size).also { layoutErrors = it; span?.setTag("frames.layoutErrors", "$it") }
        }
    }



    companion object {

        /**
         * This is the lateness limit that pushInvite checks against the call start.
         */
        const val PUSH_TIMEOUT_MS = 10000L
        const val FINISH_TIMEOUT_MS = PUSH_TIMEOUT_MS
        /**
         * This limit applies to both the PrepareCall and JoinCall timeouts.
         */
        private const val CALL_START_TIMEOUT_MS = 10000L
        private const val TIMEOUT_NAME_PREPARE = "PrepareCall.Timeout"
        private const val TIMEOUT_NAME_JOIN = "JoinCall.Timeout"
        private const val TIMEOUT_NAME_TOOLATEPUSH = "TooLatePush"

        private val TAG: String = SentryVkVideoCall::class.java.simpleName

        /**
         * The id has no session id in it, so there is one action per access key, and a new session
         * is handled by migration.
         */
        fun getId(accessKey: String) = "VkVideoCall.${accessKey}"

        fun getOrNewCall(callId: VksCallId, callStartTime: Long) = getOrNewDraft(callId.accessKey, callId.sessionId, callStartTime)

        /**
         * A new call is started with description "pending" and initial tags; a null session id is
         * tagged as " ".
         */
        fun getOrNewDraft(accessKey: String, sessionId: String?, callStartTime: Long): SentryVkVideoCall {
            val actionId = getId(accessKey)
            var actionSession = SentryHub.getAction(actionId) as SentryVkVideoCall?
            if( actionSession == null) {
                Log.d(TAG, "#sentry new VK call – $accessKey / $sessionId")
                actionSession =  SentryVkVideoCall(accessKey, sessionId, callStartTime)
                actionSession.start()
                actionSession.span?.description = "pending"
                val tags = mutableMapOf<String, Any>().apply {
                    putAll(connectionTags)
                    put("dnd", Injekt.get<Profile>().isDndMode)
                    put("accessKey", accessKey)
                    put("sessionId", sessionId ?: " ")
                    put("rate", "neutral")
                }
                actionSession.span?.let{ setTags(it, tags) }
            }

            // Migrates only when a non-null session id differs from the stored one, so a null
            // session id never triggers a migration.
            return if (actionSession.sessionId != sessionId && sessionId != null)
                tryMigrate(actionSession, accessKey, sessionId) else actionSession
        }

        /**
         * Copies the children of oldParent depth first under newParent, keeping start dates, tags
         * and data. Each copy is finished with the original span's status.
         */
        private fun copySpanStructure(oldTransaction: ITransaction, oldParent: ISpan, newParent: ISpan) {
            oldTransaction.spans.forEach {
                if( it.parentSpanId == oldParent.spanContext.spanId ) {
                    val s = newParent.startChild(it.operation, it.description, it.startDate, Instrumenter.SENTRY)
                    it.spanContext.tags.forEach{ s.setTag(it.key, it.value )}
                    it.data.forEach{ s.setData(it.key, it.value) }
                    copySpanStructure(oldTransaction, it, s)
                    s.finish(it.status)

                }
            }
        }


        /**
         * Synchronized on the companion. Removes the old action from the hub first, and returns
         * the old action if it has no transaction or the new one has no span.
         */
        private fun tryMigrate(oldAction: SentryVkVideoCall, accessKey: String, sessionId: String?): SentryVkVideoCall = synchronized(this) {
            SentryHub.removeAction(oldAction)
            val oldTransaction = (oldAction.span as? ITransaction) ?: return oldAction

            val newAction = SentryVkVideoCall(accessKey, sessionId, oldAction.originalStartTime)
            newAction.start()

            val newTransaction = newAction.span ?: return oldAction

            Log.d(TAG, "#sentry migrate ${oldAction.transactionId} to ${newAction.transactionId}")

            // The new trace id comes from the new session id, while the tags are carried over and
            // sessionId is overwritten.
            newTransaction.spanContext.tags.putAll( oldTransaction.spanContext.tags )
            newTransaction.spanContext.tags["sessionId"] = sessionId ?: " "

            copySpanStructure(oldTransaction, oldTransaction, newTransaction)

            // Only these two flags move to the new action; the frame statistics and layout
            // counters start again from their initial values.
            newAction.callEstablished = oldAction.callEstablished
            newAction.hasInternetDisconnection = oldAction.hasInternetDisconnection

            // The old action's timeouts are cancelled before the action is cancelled, so none can
            // fire on it later.
            SentryHub.cancelTimeout(oldAction)
            oldAction.cancel()

            newAction
        }

        /**
         * Looks up a call without creating one, migrating it as getOrNewDraft does, and returns
         * null when the call is unknown.
         */
        fun existingDraft(accessKey: String, sessionId: String?) = synchronized(this) {
            val actionId = getId(accessKey)
            var actionSession = SentryHub.getAction(actionId) as SentryVkVideoCall?
            if( actionSession != null && actionSession.sessionId != sessionId && sessionId != null)
                actionSession = tryMigrate( actionSession, accessKey, sessionId )
            actionSession
        }

        /**
         * Does the same as existingDraft, but reads the access key and session id from a
         * VksCallId.
         */
        fun existingCall(callId: VksCallId) = synchronized(this) {
            val actionId = getId(callId.accessKey)
            var actionSession = SentryHub.getAction(actionId) as SentryVkVideoCall?
            if( actionSession != null && actionSession.sessionId != callId.sessionId && callId.sessionId != null )
                actionSession = tryMigrate( actionSession, callId.accessKey, callId.sessionId )
            actionSession
        }

        /**
         * Returns every VK call action registered in the hub, read while holding the companion
         * lock.
         */
        fun allCalls() = synchronized(this) { SentryHub.allActions().filterIsInstance<SentryVkVideoCall>()   }
    }
}
