/*
 * Records one token-recovery episode as a Sentry transaction, from the failure that starts it to a
 * refresh, a new token or a failed check. The companion's getOrNew reuses the unfinished
 * transaction or starts a new one, then tags it with the cause. startRefresh and startCheck open
 * child spans that stay open, and endRefresh and endCheck close them, found again by operation
 * name. onSetToken and onCheckData record the outcome and request a finish. Finishing is debounced
 * through uiHandler: a later refresh or check cancels a pending finish, so a burst of retries
 * lands in one transaction. The counter, the hasCheckError flag and finishTask are state shared
 * across these calls.
 */
package ellevio.sentry.actions

import io.sentry.ISpan
import io.sentry.ITransaction
import io.sentry.Span
import io.sentry.SpanStatus
import okhttp3.HttpUrl
import ellevio.errors.ApiException
import ellevio.errors.MangoApiException
import ellevio.serverApi
import ellevio.sentry.SentryHub
import ellevio.sentry.ServiceName
import ellevio.sentry.eraseToken
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.uiHandler

class SentryAuthToken private constructor(): SentryAction(null) {
    /**
     * Counts startRefresh calls within this action, and each Refresh span gets the current value
     * as its counter tag.
     */
    private var counter = 0
    /**
     * Set by onCheckData and never cleared. After it is set, endRefresh and onSetToken finish with
     * a null error and an error status.
     */
    private var hasCheckError = false

    override val serviceName: ServiceName = ServiceName.Auth

    override fun isParentForUrl(url: HttpUrl): Boolean {
        if (span == null || span?.isFinished == true) return false

        // Only scheme and host are compared, so a port or path in the URL does not affect the base
        // match.
        val urlPath = url.scheme + "://" + url.host
        if (urlPath != serverApi.MANGO_AUTH_BASE) return false

        if (url.encodedPath == "/auth/vpbx") return true
        if (url.encodedPath == "/refresh") return true
        if (url.encodedPath == "/check") return true
        return false
    }

    override fun startUrlChild(urlPath: String): ISpan? {
        if (urlPath == "/refresh") {
            // Refresh and check requests nest under the newest unfinished span of the same
            // operation, or under the root span if there is none.
            return (findOp(Actions.Refresh) ?: span)?.startChild(urlPath)
        }
        if (urlPath == "/check") {
            return (findOp(Actions.Check) ?: span)?.startChild(urlPath)
        }
        return span?.startChild(urlPath)
    }

    /**
     * Creates a child span and finishes it at once, so the span marks a single point. It goes
     * under the newest unfinished parentAction span if one exists, otherwise under the root span;
     * with neither, nothing is recorded.
     */
    private fun addEvent(action: Actions, description: String, tags: Map<String, Any>?, parentAction: Actions? = null) {
        val parent = if (parentAction != null) findOp(parentAction) else null
        val anchor = parent ?: span ?: return
        val finish = anchor.startChild(action.name, description)
        try {
            Log.d(TAG, "#sentry action [${finish.spanContext.spanId}] – $action - $description, parent: ${span?.spanContext?.spanId}")
            finish.setTags(tags)
            hub?.finishSpan(finish, configName, SpanStatus.OK, null)
        } catch (error: Throwable) {
            hub?.finishSpan(finish, configName, SpanStatus.INTERNAL_ERROR, error)
        }
    }

    /**
     * Unlike addEvent, the child stays open until endEvent finds it by operation name. It is
     * finished early only if tagging it throws.
     */
    private fun startEvent(action: Actions, description: String, tags: Map<String, Any>?) {
        span?.let { anchor ->
            val finish = anchor.startChild(action.name, description)
            try {
                Log.d(TAG, "#sentry action [${finish.spanContext.spanId}] – $action - $description, parent: ${span?.spanContext?.spanId}")
                finish.setTags(tags)
            } catch (error: Throwable) {
                hub?.finishSpan(finish, configName, SpanStatus.INTERNAL_ERROR, error)
            }
        }
    }

    private fun findOp(action: Actions): Span? {
        // Lookup works only when the root span is an ITransaction; otherwise every search returns
        // null.
        return (span as? ITransaction)?.let { transaction ->
            transaction.spans?.findLast { it.operation == action.name && !it.isFinished }
        }
    }

    private fun endEvent(action: Actions, error: Throwable?, errorToDescription: Boolean) {
        // With no matching open span, nothing is recorded, including the error.
        findOp(action)?.let { span ->
            error?.let {
                val errorText = it.toString()
                val tags = mutableMapOf<String, Any>(
                    "result.errorText" to errorText
                )
                // The description is the exception's simple class name, with the API code appended
                // in brackets for an ApiException.
                var errorDescription = it.javaClass.simpleName

                if (it is ApiException) {
                    errorDescription += "[${it.apiCode}]"
                    tags["result.errorCode"] = it.apiCode
                }

                span.setTags(tags)

                setTransactionError(errorDescription, errorText)

                if (errorToDescription) {
                    span.setDescription(errorDescription)
                }
            }

            hub?.finishSpan(
                span,
                configName,
                error?.let { SpanStatus.INTERNAL_ERROR } ?: SpanStatus.OK,
                error
            )
        }
    }

    fun startRefresh(authToken: String, refreshToken: String) {
        // Cancels any pending delayed finish, so a retried refresh extends the current transaction
        // rather than starting a new one.
        uiHandler.removeCallbacks(finishTask)

        counter++

        val authHash = authToken.eraseToken()

        val message = authHash

        val tags = mutableMapOf(
            "counter" to counter,
            "startReason.refreshHash" to refreshToken.eraseToken(),
            "startReason.authHash" to authHash,
        )

        startEvent(Actions.Refresh, message, tags)
    }

    fun endRefresh(error: Throwable?) {
        endEvent(Actions.Refresh, error, true)

        // A successful refresh does not finish the action here; onSetToken does that.
        if (error != null) {
            if (hasCheckError) {
                finish(SpanStatus.INTERNAL_ERROR, null, Clock.utc())
            } else {
                finish(SpanStatus.INTERNAL_ERROR, error, Clock.utc())
            }
        }
    }

    fun onSetToken(authToken: String, refreshToken: String) {
        val authHash = authToken.eraseToken()

        val resultMessage = authHash

        val tags = mutableMapOf(
            "new.refreshHash" to refreshToken.eraseToken(),
            "new.authHash" to authHash,
        )

        // The new token hashes go both on the root span and on a GotNewToken marker under the open
        // Refresh span.
        span?.setTags(tags)

        addEvent(Actions.GotNewToken, resultMessage, tags, Actions.Refresh)

        if (hasCheckError) {
            finish(SpanStatus.INTERNAL_ERROR, null, Clock.utc())
        } else {
            finish(SpanStatus.OK, ts = Clock.utc())
        }
    }

    fun onCheckData(isTokenDataOk: Boolean, message: String) {
        hasCheckError = true

        uiHandler.removeCallbacks(finishTask)

        // A true isTokenDataOk means a still-valid token was treated as invalid, which is reported
        // as a refresh loop. Otherwise the token data did not match the user.
        val actionType = if (isTokenDataOk) Actions.RefreshLoopError else Actions.TokenDataError
        val resultInfo = if (isTokenDataOk) "инвалидирован всё ещё действующий токен" else "данные токена не совпадают с пользователем"

        addEvent(actionType, resultInfo, mapOf("info" to message), Actions.Check)
        setTransactionError(actionType.name, resultInfo)
        finish(SpanStatus.INTERNAL_ERROR, ts = Clock.utc())
    }

    fun startCheck(authToken: String) {
        val authHash = authToken.eraseToken()

        val tags = mutableMapOf(
            "startReason.authHash" to authHash
        )

        startEvent(Actions.Check, authHash, tags)
    }

    fun endCheck(error: Throwable?) {
        endEvent(Actions.Check, error, true)
    }

    //#region finishing
    private var finishTask: Runnable = Runnable {}
    /**
     * Each call replaces the pending task, so only the last call within FINISH_TIMEOUT_MS takes
     * effect, with its status. For example, onSetToken at 0 ms schedules an OK finish at 5000 ms,
     * and startRefresh at 2000 ms cancels it.
     */
    override fun finish(status: SpanStatus, error: Throwable?, ts: Long?) {
        uiHandler.removeCallbacks(finishTask)

        finishTask = Runnable {
            uiHandler.removeCallbacks(finishTask)
            // Resets to a no-op after running, so later removeCallbacks calls target nothing
            // stale.
            finishTask = Runnable {}

            if (span != null) super.finish(status, error, ts)
        }

        uiHandler.postDelayed(
            finishTask,
            FINISH_TIMEOUT_MS
        )
    }
    //#endregion

    enum class Actions {
        TokenExpired,
        TokenError,
        Refresh,
        Check,
        RefreshLoopError,
        TokenDataError,
        GotNewToken
    }

    companion object {
        private const val TAG = "SentryAuthToken"
        private const val FINISH_TIMEOUT_MS = 5000L

        fun active(): SentryAuthToken? {
            // A registered action whose transaction has already finished is treated as absent, so
            // getOrNew will create a fresh one.
            val action = SentryHub.getAction(SentryAction.defaultId(SentryAuthToken::class)) as SentryAuthToken?
            return action?.takeIf { (it.span as? ITransaction)?.isFinished == false }
        }

        fun getOrNew(url: String, e: Throwable, authToken: String) {
            val action = active() ?: SentryAuthToken().apply { start() }

            val errorText = e.toString()
            val tags = mutableMapOf<String, Any>(
                "startReason.url" to url,
                "startReason.authHash" to authToken.eraseToken(),
                "startReason.errorText" to errorText,
            )

            // Only an ApiException carries a code, so other errors get no startReason.code tag.
            if (e is ApiException) tags["startReason.code"] = e.apiCode

            action.span?.setTags(tags)

            action.span?.setTag("withRecovery", "false")

            // Expired tokens are recorded as TokenExpired markers, and every other error as
            // TokenError, both under the root span.
            if (e is MangoApiException.TokenExpired)
                action.addEvent(Actions.TokenExpired, errorText, tags)
            else
                action.addEvent(Actions.TokenError, errorText, tags)
        }
    }
}
