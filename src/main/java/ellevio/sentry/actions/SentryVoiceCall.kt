/*
 * Records one voice call as a Sentry transaction, with child spans for each call event: pushes,
 * SIP and network state changes, SIP exceptions, metric events, state checks and the final
 * disconnect reason. The companion's newCall creates or reuses an instance, and SentryHub stores
 * it under "VoiceCall." plus the context id; all companion methods synchronize on the companion
 * object. Event methods append child spans through addAction, and finishCall closes the
 * transaction with a status chosen from the recorded spans and the established flag. newCall arms
 * call timeouts, while state changes and finishCall cancel them. A call registered under the
 * pseudo context id can be moved to its real id by tryMigrate, which rebuilds its spans in a fresh
 * transaction.
 */
package ellevio.sentry.actions

import com.pelmebex.sip.IAccount
import com.pelmebex.sip.ICall

import io.sentry.ISpan
import io.sentry.ITransaction
import io.sentry.Instrumenter
import io.sentry.Span
import io.sentry.SpanStatus
import io.sentry.protocol.SentryId

import okhttp3.HttpUrl

import ellevio.serverApi
import ellevio.messenger.AppSettings
import ellevio.messenger.DisconnectReasons
import ellevio.sentry.SentryHub
import ellevio.sentry.ServiceName
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.singletons.Metrica
import ellevio.utils.md5

/**
 * originalStartTime is used as the transaction's start time and is carried over unchanged by
 * tryMigrate.
 */
class SentryVoiceCall(contextId: String, private val originalStartTime: Long) : SentryAction(null) {

    /**
     * Enum names become span operation names, and findOp and finishCall find spans by comparing
     * against these names.
     */
    enum class Actions {
        New,
        Push,
        MakeCall,
        SipStateChange,
        SipConnectionRecovery,
        NetworkStateChange,
        CallStateChanged,
        DisconnectReason,
        Metrica,
        SipException,
        CheckState,
        InviteWatchdog,
        SipRestart,
    }

    /**
     * Names serve as the SIP child span's operation and as tag prefixes, such as "HTTP1.handled"
     * and "check.HTTP1.handled".
     */
    enum class CallStateChecks {
        SIP,
        HTTP1,
        HTTP2,
    }

    /**
     * This is the SentryHub key; for example, context id "abc" gives "VoiceCall.abc", the same
     * value newCall, existingCall and tryMigrate look up.
     */
    override val id: String = getId(contextId)

    /**
     * The id is derived from the context id, so the same context id always gives the same trace
     * id. An empty or pseudo context id leaves it null.
     */
    override var traceId: SentryId? = if (contextId.isNotEmpty() && contextId != PSEUDO_CONTEXT_ID) {
        SentryId(md5(contextId).lowercase())
    } else {
        null
    }

    /**
     * With no hub there is no transaction. Passing originalStartTime dates the transaction from
     * the call start rather than from when this object was created.
     */
    override fun newTransaction(): ITransaction? {
        val hub = getHub() ?: return null
        return hub.newTransaction(
            traceId,
            configName,
            transactionName,
            originalStartTime,
        )
    }

    override val serviceName: ServiceName = ServiceName.Sip

    /**
     * Walks the transaction's spans from newest to oldest and returns the first whose operation
     * matches. Finished spans are skipped unless allowFinished is set. Returns null when the
     * current span is not a transaction.
     */
    private fun findOp(action: Actions, allowFinished: Boolean = false): Span? {
        (getSpan() as? ITransaction)?.let { transaction ->
            transaction.spans?.asReversed()?.forEach { span ->
                if (span.operation == action.name && (allowFinished || !span.isFinished)) {
                    return span
                }
            }
        }
        return null
    }

    private fun startAction(
        action: Actions,
        description: String?,
        ts: Long,
        data: Map<String, Any?>?,
    ): ISpan? {
        // Nothing is recorded until start() has produced a span.
        val parent = getSpan() ?: return null
        // The child's start date is the event time ts, not the time it is recorded.
        val span = parent.startChild(
            action.name,
            description,
            toSentryDate(ts),
            Instrumenter.SENTRY,
        )
        // If logging or setting data throws, the new child is finished with INTERNAL_ERROR so it
        // does not stay open, and null is returned.
        try {
            Log.d(TAG, "#sentry action [${span.spanContext.spanId}] – $action - $description, parent: ${getSpan()?.spanContext?.spanId}")
            span.setData("ts", ts)
            // Each value is stored as its string form, so a null value becomes the text "null".
            data?.forEach { (key, value) ->
                span.setData(key, "$value")
            }
        } catch (e: Throwable) {
            getHub()?.finishSpan(span, configName, SpanStatus.INTERNAL_ERROR, e)
            return null
        }
        return span
    }

    private fun endAction(
        span: ISpan,
        status: SpanStatus,
        error: Throwable?,
    ) {
        // Makes ending idempotent, so a span that is already closed is not finished a second time.
        if (span.isFinished) return
        getHub()?.finishSpan(span, configName, status, error)
    }

    /**
     * Reuses an open CheckState span, so the SIP, HTTP1 and HTTP2 checks share one parent. Only
     * SIP gets its own child span, and only while none is already open.
     */
    fun startCallStateCheck(type: CallStateChecks) {
        var checkSpan = findOp(Actions.CheckState) ?: startAction(Actions.CheckState, null, Clock.utc(), null)
        if (checkSpan != null && type == CallStateChecks.SIP && sipSpan == null) {
            sipSpan = checkSpan.startChild(type.name)
        }
    }

    /**
     * Does nothing unless a CheckState span is open. The result is tagged on that span. When type
     * equals finalType, the check span is closed and the result is copied onto the transaction.
     */
    fun setCallStateCheckResult(finalType: CallStateChecks, type: CallStateChecks, handledByRemote: Boolean, reason: String) {
        findOp(Actions.CheckState)?.let { span ->
            setTags(span, mapOf(
                "${type}.handled" to handledByRemote,
                "${type}.reason" to reason,
            ))
            // Clearing sipSpan lets a later SIP check open a fresh child.
            if (type == CallStateChecks.SIP) {
                sipSpan?.let { sipSpan ->
                    sipSpan.description = "$handledByRemote, $reason"
                    sipSpan.finish(SpanStatus.UNKNOWN)
                    this.sipSpan = null
                }
            }
            // Only the final check type closes the CheckState span, so earlier types just add tags
            // to it.
            if (type == finalType) {
                span.description = "$type: $handledByRemote, $reason"
                endAction(span, SpanStatus.UNKNOWN, null)
                getSpan()?.let { setTags(it, mapOf(
                    "check.type" to type.name,
                    "check.handled" to handledByRemote,
                    "check.reason" to reason,
                )) }
            } else if (finalType == CallStateChecks.SIP) {
                // When SIP is the final check, earlier results are also kept on the transaction,
                // for example "check.HTTP1.handled" = true.
                getSpan()?.let { setTags(it, mapOf("check.${type}.handled" to handledByRemote)) }
            }
            // For example, with finalType HTTP2, a HTTP2 result with handledByRemote true ends the
            // call as remote with code 487 and the check's reason.
            if (handledByRemote && type == finalType) {
                finishCall(true, DisconnectReasons(487, reason), Clock.utc())
            }
        }
    }

    /**
     * The open SIP child of the CheckState span, or null when no SIP check is pending.
     */
    private var sipSpan: ISpan? = null

    /**
     * Set by any non-DISCONNECTED call state or by an incoming New. finishCall uses it to choose
     * OK over Abort, and addStateChange uses it to decide whether a disconnect cancels the
     * timeout.
     */
    private var callEstablished = false

    /**
     * Once set it stays set for this call, and tryMigrate copies it. Its only effect is to
     * downgrade INTERNAL_ERROR to UNKNOWN in finish.
     */
    private var hasInternetDisconnection = false

    /**
     * zabbixId joins the hub's user id (empty if absent) and the context id, for example "42/abc".
     * addInviteWatchdog later compares against the callId tag set here.
     */
    fun setContextId(contextId: String, callId: String) {
        getSpan()?.let {
            it.description = "context-id: $contextId"
            it.setTag("callId", callId)
            it.setTag("contextId", contextId)
            val userId = getHub()?.userId ?: ""
            it.setTag("zabbixId", "$userId/$contextId")
        }
    }

    /**
     * finishCall looks for exactly this operation and description pair ("Timeout"/"TooLatePush")
     * to choose its end status.
     */
    fun addTooLatePush() {
        addAction("Timeout", "TooLatePush", Clock.utc(), null)
    }

    /**
     * Returns true only for the listed events, which are recorded as Metrica spans named by the
     * event. Any other event returns false and records nothing.
     */
    fun handleMetrica(event: Metrica.Events, values: Map<String, Any?>?): Boolean {
        when (event) {
            Metrica.Events.MAKE_CALL_EXTERNAL,
            Metrica.Events.MAKE_CALL_INTERNAL,
            Metrica.Events.CALL_ERROR_AFTER_PUSH,
            Metrica.Events.CALL_ERROR_AFTER_MAKE_CALL,
            Metrica.Events.CODEC_OUT_EXTERNAL,
            Metrica.Events.CODEC_OUT_INTERNAL,
            Metrica.Events.CODEC_IN_EXTERNAL,
            Metrica.Events.CODEC_IN_INTERNAL,
            Metrica.Events.DEADLOCK_MAKE_CALL,
            Metrica.Events.DEADLOCK_INCOMING_CALL,
            Metrica.Events.INCOMING_CALL_EXTERNAL,
            Metrica.Events.INCOMING_CALL_INTERNAL,
            Metrica.Events.ANSWERED_CALL,
            Metrica.Events.HIDE_INCOMING_CALL_SCREEN
            -> {
                addAction(Actions.Metrica, event.eventName, Clock.utc(), values)
                return true
            }
            else -> {}
        }
        return false
    }

    /**
     * Converts the enum to its name and hands off to the string-based overload.
     */
    private fun addAction(
        action: Actions,
        description: String?,
        ts: Long,
        data: Map<String, Any?>?,
    ) {
        addAction(action.name, description, ts, data)
    }

    fun addStateChange(state: ICall.State, ts: Long) {
        // A DISCONNECTED state before the call was established leaves any pending timeout running,
        // so it can still fire.
        if (callEstablished || state != ICall.State.DISCONNECTED) {
            // Cancel the pending timeout unless this is a disconnect before the call was established.
            SentryHub.cancelTimeout(this)
        }
        // Any state other than DISCONNECTED marks the call as established.
        if (state != ICall.State.DISCONNECTED) {
            callEstablished = true
        }
        val stateName = sentryNameForCallState(state)
        addAction(
            Actions.CallStateChanged, stateName, ts,
            mapOf("state" to stateName),
        )
    }

    override fun isParentForUrl(url: HttpUrl): Boolean =
        when {
            getSpan() == null ||
                getSpan()?.isFinished == true ||
                "${url.scheme}://${url.host}" != serverApi.MANGO_CALLBACK_BASE &&
                    url.encodedPath != "/calls/isCallEnded" -> {
                false
            }
            url.encodedPath == "/calls/isCallEnded" -> true
            url.encodedPath == "/conference/add" -> true
            url.encodedPath == "/api_key/generate" -> true
            url.encodedPath == "/conference/start" -> true
            url.encodedPath == "/call/transfer" -> true
            url.encodedPath == "/callback" -> true
            url.encodedPath == "/conference/callback" -> true
            else -> false
        }

    /**
     * isCallEnded requests nest under the open CheckState span when there is one, so HTTP checks
     * appear inside the check. All other paths become direct children of the transaction.
     */
    override fun startUrlChild(urlPath: String): ISpan? {
        if (urlPath == "/calls/isCallEnded") {
            val checkSpan = findOp(Actions.CheckState) ?: getSpan()
            return checkSpan?.startChild(urlPath)
        }
        return getSpan()?.startChild(urlPath)
    }

    /**
     * finishCall treats any SipException span on the transaction as a VoipError, unless a
     * TooLatePush timeout span is found first.
     */
    fun sipException(code: Int, errorText: String?, ts: Long) {
        addAction(
            Actions.SipException, "code=$code", ts,
            mapOf("code" to "$code", "errorText" to (errorText ?: "")),
        )
    }

    fun addSipStateChange(state: IAccount.State, statusCode: Int, statusText: String?, ts: Long) {
        val stateName = sentryNameForSipState(state)
        addAction(
            Actions.SipStateChange, stateName, ts,
            mapOf("state" to stateName, "statusCode" to statusCode, "statusText" to statusText),
        )
    }

    /**
     * The tags given to the callback are added to the recovery span's data and also copied onto
     * the transaction as tags, each value cast to String.
     */
    fun addSipConnectionRecovery(config: AppSettings.ConnectionConfig?, proxyAddr: String, lastStatusCode: Int, statusText: String, ts: Long) {
        saveSipConfig(config) { tags ->
            addAction(
                Actions.SipConnectionRecovery, "$statusText ($lastStatusCode)", ts,
                tags + mapOf(
                    "sip.proxy" to proxyAddr,
                    "sip.lastStatusCode" to lastStatusCode,
                ),
            )
            for ((key, value) in tags) {
                getSpan()?.setTag(key, value as String)
            }
        }
    }

    fun addNetworkStateChange(connected: Boolean, statusText: String, ts: Long) {
        // Sticky: a single disconnected report keeps the flag true even after the connection comes
        // back.
        hasInternetDisconnection = hasInternetDisconnection || !connected
        addAction(
            Actions.NetworkStateChange, sentryNameForConnectionState(connected), ts,
            mapOf("connected" to connected, "statusText" to statusText),
        )
        // Refreshes the transaction's connection tags after every network change.
        getSpan()?.let { setTags(it, connectionTags) }
    }

    fun addInviteWatchdog(callId: String, ts: Long) {
        // The event is recorded only when callId matches the callId tag set by setContextId; an
        // invite for another call is ignored.
        if (getSpan()?.getTag("callId") == callId) {
            addAction(Actions.InviteWatchdog, callId, ts, null)
        }
    }

    fun addSipRestart(ts: Long) {
        // Marks the whole transaction, not only the restart span, so restarts can be filtered at
        // transaction level.
        getSpan()?.setTag("sip.restarts", "true")
        addAction(Actions.SipRestart, null, ts, null)
    }

    /**
     * The error name and text are set before finishing, so they are stored on the transaction when
     * it closes.
     */
    private fun endWith(status: SpanStatus, errorName: String, errorText: String?) {
        setTransactionError(errorName, errorText)
        finish(status, null, null)
    }

    private fun endWithOk(errorText: String?) {
        setTransactionError("OK", errorText)
        finish(SpanStatus.OK, null, null)
    }

    /**
     * An abort is reported as UNKNOWN, not as an error status.
     */
    private fun endWithAbort(errorText: String?) {
        setTransactionError("Abort", errorText)
        finish(SpanStatus.UNKNOWN, null, null)
    }

    /**
     * After any network loss during this call, INTERNAL_ERROR is reported as UNKNOWN. For example,
     * a remote TooLatePush end after a disconnect finishes as UNKNOWN. All other statuses pass
     * through unchanged.
     */
    override fun finish(status: SpanStatus, error: Throwable?, ts: Long?) {
        if (status == SpanStatus.INTERNAL_ERROR) {
            if (hasInternetDisconnection) {
                super.finish(SpanStatus.UNKNOWN, error, ts)
                return
            }
        }
        super.finish(status, error, ts)
    }

    /**
     * Does nothing if there is no transaction or it is already finished, so repeated calls are
     * harmless. The disconnect reason is recorded and the timeout cancelled before the end status
     * is chosen.
     */
    fun finishCall(byRemoteDevice: Boolean, disconnectReason: DisconnectReasons, ts: Long) {
        val transaction = getSpan() as? ITransaction ?: return
        if (transaction.isFinished) return
        val description = disconnectReason.toDescription()
        addAction(
            Actions.DisconnectReason, description, ts,
            mapOf(
                "code" to disconnectReason.code,
            ),
        )
        SentryHub.cancelTimeout(this)
        // A TooLatePush timeout takes precedence. It gives INTERNAL_ERROR when the remote device
        // ended the call and UNKNOWN otherwise, and this search also covers finished spans.
        transaction.spans.firstOrNull { it.operation == "Timeout" && it.description == TIMEOUT_NAME_TOOLATEPUSH }?.let {
            if (byRemoteDevice) {
                endWith(SpanStatus.INTERNAL_ERROR, TIMEOUT_NAME_TOOLATEPUSH, null)
            } else {
                endWith(SpanStatus.UNKNOWN, TIMEOUT_NAME_TOOLATEPUSH, null)
            }
            return
        }
        // Next, any SipException span ends the call as VoipError with that exception's
        // description.
        transaction.spans.firstOrNull { it.operation == Actions.SipException.name }?.let { exception ->
            endWith(SpanStatus.INTERNAL_ERROR, "VoipError", exception.description)
            return
        }
        Log.d(TAG, "#sentry – finish call $traceId")
        // Otherwise an established call ends OK and an unestablished one is aborted, both carrying
        // the disconnect description.
        if (callEstablished) {
            endWithOk(description)
        } else {
            endWithAbort(description)
        }
    }

    companion object {
        private const val TAG = "SentryVoiceCall"
        /**
         * Timeout in milliseconds armed by newCall for MakeCall while the call is not yet
         * established.
         */
        private const val CALL_START_TIMEOUT_MS = 10000L
        private const val TIMEOUT_NAME_TOOLATEPUSH = "TooLatePush"

        /**
         * Timeout in milliseconds armed by newCall for Push while the call is not yet established.
         */
        const val PUSH_TIMEOUT_MS = 10000L

        /**
         * A call with this id gets no trace id of its own and is meant to be moved to its real id
         * with tryMigrate.
         */
        const val PSEUDO_CONTEXT_ID = "[no-context]"

        fun getId(contextId: String): String {
            return "VoiceCall.$contextId"
        }

        /**
         * Reuses the registered action with the same id, or starts a new one. The outgoing tag is
         * set only when a new one is created. Every call records the action as a new span and
         * refreshes the tags.
         */
        fun newCall(
            contextId: String,
            callId: String,
            action: Actions,
            isOutgoing: Boolean,
            internal: Boolean,
            callStartTime: Long,
            actionTime: Long,
            pushSent: Long?,
            dnd: Boolean,
            hasConnection: Boolean,
            sipState: IAccount.State,
        ): SentryVoiceCall {
            // Locking on the companion keeps concurrent newCall and tryMigrate calls from both
            // creating an action for the same id.
            synchronized(this) {
                val id = getId(contextId)
                Log.d(TAG, "#sentry new call – $contextId, $action")
                val callAction = SentryHub.getAction(id) as SentryVoiceCall? ?: SentryVoiceCall(contextId, callStartTime).apply {
                    start()
                    getSpan()?.setTag("outgoing", "$isOutgoing")
                }
                callAction.setContextId(contextId, callId)
                val connection = connectionTags
                saveSipConfig(null) { config: Map<String, Any> ->
                    var localConfigData: Map<String, Any> = connection + mapOf(
                        "outgoing" to isOutgoing,
                        "internal" to internal,
                        "dnd" to dnd,
                        "connection" to sentryNameForConnectionState(hasConnection),
                        "sipState" to sentryNameForSipState(sipState),
                    )
                    if (pushSent != null) {
                        // Long arithmetic in milliseconds, reported in whole seconds. For example,
                        // pushSent 1000000 and actionTime 1002500 give a delay of 2500 ms, stored
                        // as 2.
                        val pushDelay = actionTime - pushSent
                        localConfigData += mapOf(
                            "pushSent" to pushSent / 1000,
                            "pushDelay" to pushDelay / 1000,
                        )
                        callAction.getSpan()?.setTag("pushDelay", "${pushDelay / 1000}")
                    }
                    callAction.addAction(action, sentryNameForCallDirection(isOutgoing), actionTime, localConfigData)

                    callAction.getSpan()?.let {
                        setTags(it, config)
                    }
                }
                callAction.getSpan()?.setTag("dnd", "$dnd")
                callAction.getSpan()?.let { setTags(it, connection) }
                // Timeouts are armed only while the call is not established. An incoming New marks
                // it established and cancels any timeout, MakeCall arms the call-start timeout,
                // and Push arms the push timeout.
                if (!callAction.callEstablished) {
                    when (action) {
                        Actions.New -> {
                            if (!isOutgoing) {
                                // Incoming call.
                                callAction.callEstablished = true
                                SentryHub.cancelTimeout(callAction)
                            }
                        }
                        Actions.MakeCall -> {
                            SentryHub.setTimeout(callAction, CALL_START_TIMEOUT_MS, "MakeCallTimeout")
                        }
                        Actions.Push -> {
                            SentryHub.setTimeout(callAction, PUSH_TIMEOUT_MS, "PushTimeout")
                        }
                        else -> {}
                    }
                }
                return callAction
            }
        }

        /**
         * Returns null for an unknown id, a finished transaction, or an action whose span was
         * never started.
         */
        fun existingCall(contextId: String): SentryVoiceCall? {
            synchronized(this) {
                val id = getId(contextId)
                (SentryHub.getAction(id) as SentryVoiceCall?)?.let { action ->
                    return if (action.getSpan()?.isFinished == false) action else null
                }
                return null
            }
        }

        /**
         * Returns every registered voice call, including those whose transaction has already
         * finished.
         */
        fun allCalls(): List<SentryVoiceCall> {
            synchronized(this) {
                return SentryHub.allActions().filterIsInstance<SentryVoiceCall>()
            }
        }

        /**
         * Transfers all spans from the call with `pseudoContextId` to a new call with the real `contextId`.
         */
        fun tryMigrate(pseudoContextId: String, contextId: String, callId: String) {
            synchronized(this) {
                val id = getId(pseudoContextId)
                // The old action is removed from the hub before anything else. If it has no
                // transaction, it is simply dropped.
                val action = SentryHub.getAction(id) as SentryVoiceCall? ?: return
                SentryHub.removeAction(action)
                val transaction = action.getSpan() as? ITransaction ?: return

                val newAction = SentryVoiceCall(contextId, action.originalStartTime)
                // Flags are copied before start() so the new action keeps the old established and
                // network-loss state.
                newAction.callEstablished = action.callEstablished
                newAction.hasInternetDisconnection = action.hasInternetDisconnection
                newAction.start()
                val newTransaction = newAction.getSpan() ?: return

                Log.d(TAG, "#sentry migrate ${action.transactionId} to ${newAction.transactionId}")

                newTransaction.spanContext.tags.putAll(transaction.spanContext.tags)
                newAction.setContextId(contextId, callId)
                for (oldSpan in transaction.spans) {
                    // Each old span is recreated under the new transaction with the same
                    // operation, description and start date, then gets its tags and data.
                    val newSpan = newTransaction.startChild(oldSpan.operation, oldSpan.description, oldSpan.startDate, Instrumenter.SENTRY)
                    for ((key, value) in oldSpan.spanContext.tags) {
                        newSpan.setTag(key, value)
                    }
                    for ((key, value) in oldSpan.data) {
                        newSpan.setData(key, value)
                    }
                    // Copies are finished at once with the old span's status, so spans that were
                    // open before migration are closed afterwards, and findOp will not find them.
                    newSpan.finish(oldSpan.status)
                }
                // The old transaction is cancelled only after its spans have been copied.
                action.cancel()
            }
        }
    }
}
