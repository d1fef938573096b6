/*
 * Records a session sync as a Sentry transaction whose child spans mark each phase named in
 * Actions, with server request spans nested under the phase they belong to. new() reuses the
 * active unfinished session or creates one tagged "firstSync" or "sync", and always opens a
 * StartSession child. SentryUrlRequest asks isParentForUrl and startUrlChild where to attach its
 * request spans. endAction closes the newest open span of a phase, while done, error and the
 * cancel variants close the whole transaction with a status.
 */
package ellevio.sentry.actions

import io.sentry.ISpan
import io.sentry.ITransaction
import io.sentry.SentryNanotimeDate
import io.sentry.Span
import io.sentry.SpanStatus
import okhttp3.HttpUrl
import ellevio.sentry.SentryHub
import ellevio.sentry.ServiceName
import ellevio.serverApi
import ellevio.singletons.Log
import ellevio.utils.currentStackTrace

/**
 * The private constructor means instances are created only through the companion's new().
 */
class SentryStartSession private constructor() : SentryAction(null) {
    override val serviceName = ServiceName.Talker

    enum class Actions {
        StartSession, Execute, OfflineEvents, GetChatVideoSessions, History, WebchatHistory, Calls, PollEvents, Unread
    }

    /**
     * Claims a URL only while the session span exists and is unfinished, and only for the API base
     * host with the paths that startUrlChild maps below.
     */
    override fun isParentForUrl(url: HttpUrl): Boolean =
        if (span != null && span?.isFinished != true) {
            url.scheme + "://" + url.host == serverApi.URI_API_BASE
                    && url.encodedPath.let {
                when {
                    it == "/pollEvents" -> true
                    it == "/execute" -> true
                    it == "/offlineEvents" -> true
                    it == "/chat/getVks" -> true
                    it == "/startSession" -> true
                    it == "/history/sync" -> true
                    url.encodedPath.startsWith("/message/history") -> true
                    url.encodedPath.startsWith("/webchat/history/") -> true
                    url.encodedPath.startsWith("/calls/") -> true
                    else -> false
                }
            }
        } else
            false

    /**
     * If the mapped phase has no open span, findOp yields null and no span is made, with no
     * fallback to the session span; only unlisted paths attach directly to the session span.
     * Example: "/message/history/42" goes under the open History span.
     */
    override fun startUrlChild(urlPath: String): ISpan? =
        when {
            urlPath == "/pollEvents" -> findOp(Actions.PollEvents)?.startChild(urlPath)
            urlPath == "/startSession" -> findOp(Actions.StartSession)?.startChild(urlPath)
            urlPath == "/execute" -> findOp(Actions.Execute)?.startChild(urlPath)
            urlPath == "/offlineEvents" -> findOp(Actions.OfflineEvents)?.startChild(urlPath)
            urlPath == "/chat/getVks" -> findOp(Actions.GetChatVideoSessions)?.startChild(urlPath)
            urlPath == "/history/sync" -> findOp(Actions.History)?.startChild(urlPath)
            urlPath.startsWith("/message/history") -> findOp(Actions.History)?.startChild(urlPath)
            urlPath.startsWith("/webchat/history/") -> findOp(Actions.WebchatHistory)?.startChild(urlPath)
            urlPath.startsWith("/calls/") -> findOp(Actions.Calls)?.startChild(urlPath)
            else -> span?.startChild(urlPath)
        }

    /**
     * Scans child spans from last to first, so the most recently started unfinished span of that
     * operation wins; returns null when the session span is not an ITransaction.
     */
    private fun findOp(action: Actions): Span? {
        (span as? ITransaction)?.spans?.let {
            for (i in it.indices.reversed()) {
                val span = it[i]
                if (span.operation == action.name && !span.isFinished) {
                    return span
                }
            }
        }
        return null
    }

    private val isFirstSync: Boolean get() = span?.operation == FIRST_SYNC
    /**
     * Adds a new child even if one for the same action is already open; startPolling guards
     * against that for PollEvents.
     */
    fun startAction(action: Actions, description: String = ""): ISpan? = span?.startChild(action.name, description)
    fun endAction(action: Actions, description: String = "", error: Throwable? = null) {
        val transaction = span as? ITransaction
        if (transaction != null) {
            findOp(action)?.let {
                // The tag is set on the transaction as, for example, "Execute.time" and overwrites
                // any earlier value for that action. A 1.5 s span gives 1500 ms, then
                // (1500+999)/1000 = 2. If anything here throws, the span is still finished with
                // INTERNAL_ERROR.
                try {
                    // elapsed time in whole seconds, rounded up
                    ((SentryNanotimeDate().diff(it.startDate) / 1_000_000 + 999) / 1000)
                        .let { time: Long ->
                            transaction.setTag("${action}.time", time.toString())

                            if (description.isNotEmpty())
                                it.description = description

                            if (error != null) {
                                hub?.finishSpan(it, configName, SpanStatus.INTERNAL_ERROR, error)
                            } else {
                                hub?.finishSpan(it, configName, SpanStatus.OK, null)
                            }
                        }
                } catch (e: Throwable) {
                    hub?.finishSpan(it, configName, SpanStatus.INTERNAL_ERROR, e)
                }
            }
        }
    }

    fun startPolling() {
        // Polling is expected only during a first sync; in a regular sync it fails the whole
        // transaction.
        if (isFirstSync) {
            if (findOp(Actions.PollEvents) == null) {
                startAction(Actions.PollEvents)
            }
        } else
            error("StartPolling")
    }

    fun endSync() {
        // A first sync stays open here, so only a regular sync is completed.
        if (!isFirstSync)
            done()
    }

    fun suspend() = cancel("SuspendSession")

    fun expired() = error("SessionExpired")

    fun nonAuthorized(byUser: Boolean) {
        if (byUser)
            cancel("UnregisteredByUser")
        else
            error("UnregisteredDevice")
    }

    /**
     * Cancels record "Abort" with the given type and finish as UNKNOWN, while error() uses the
     * type itself and INTERNAL_ERROR.
     */
    private fun cancel(errorType: String) {
        setTransactionError("Abort", errorType)
        finish(SpanStatus.UNKNOWN)
    }

    fun error(errorType: String) {
        setTransactionError(errorType, "")
        finish(SpanStatus.INTERNAL_ERROR)
    }

    fun error(error: Throwable) {
        finish(SpanStatus.INTERNAL_ERROR, error)
    }

    fun done() {
        val transaction = span as? ITransaction ?: return
        if (transaction.isFinished) {
            return
        }

        // The first child is normally the StartSession span opened by new(), so the limit is
        // measured from session start. Example: 3200 ms gives (3200+999)/1000 = 4 s, which exceeds
        // the sync limit of 3 and yields TooLongException.
        val span = transaction.spans.firstOrNull()
        if (span != null) {
            span.let { session ->
                // elapsed time in whole seconds, rounded up
                val time = (SentryNanotimeDate().diff(session.startDate) / 1_000_000)
                    .let { (it + 999L) / 1_000 }
                val limit = if (isFirstSync) 15 else 3
                if (time <= limit) {
                    finish(SpanStatus.OK)
                } else {
                    setTransactionError("TooLongException")
                    finish(SpanStatus.UNKNOWN)
                }
            }
        } else {
            super.cancel()
        }
    }

    companion object {
        private const val FIRST_SYNC = "firstSync"

        /**
         * Returns the registered session only while its transaction is unfinished.
         */
        fun active(): SentryStartSession? =
            (SentryHub.getAction(defaultId(SentryStartSession::class)) as SentryStartSession?)
                ?.takeIf { (it.span as? ITransaction)?.isFinished == false }

        infix fun new(firstSync: Boolean) {
            // An existing active session is reused without resetting its operation, so only
            // another StartSession child is added to it.
            var session = active()
            if (session != null)
                Log.wtf("check", currentStackTrace)
            if(session == null) {
                session = SentryStartSession()
                session.start()
                session.span?.operation = if (firstSync) FIRST_SYNC else "sync"
                session.span?.description = ""
                // Presets the tag so it exists on the transaction even when endAction never runs
                // for Unread.
                session.span?.setTag("Unread.time", "0")
            }
            session.startAction(Actions.StartSession)
        }
    }
}
