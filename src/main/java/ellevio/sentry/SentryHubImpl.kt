/*
 * Wraps a Sentry hub that is built only when enabled, and creates, tracks and ends transactions
 * using per-config TransactionConfig entries. Live SentryAction objects sit in a map keyed by id,
 * guarded by synchronized(actions). The hub reference is guarded separately by a read/write lock.
 * finish() ends every tracked action with DEADLINE_EXCEEDED, then closes the hub. After that,
 * getHub returns null, so capture and newTransaction do nothing.
 */
package ellevio.sentry

import io.sentry.DateUtils
import io.sentry.Hub
import io.sentry.IHub
import io.sentry.ISpan
import io.sentry.ITransaction
import io.sentry.SentryLevel
import io.sentry.SentryNanotimeDate
import io.sentry.SentryOptions
import io.sentry.SentryTraceHeader
import io.sentry.SpanId
import io.sentry.SpanStatus
import io.sentry.TracesSamplingDecision
import io.sentry.TransactionContext
import io.sentry.TransactionOptions
import io.sentry.protocol.SentryId
import io.sentry.protocol.User

import java.util.Date
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.withLock

import ellevio.config.BuildType
import ellevio.sentry.actions.SentryAction
import ellevio.sentry.actions.toSentryDate
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.getNameTag
import ellevio.utils.randomCleanUUID

class SentryHubImpl(
    private val config: SentryConfig,
    user: User?,
    hubEnvironment: HubEnvironment,
    deviceId: String,
) {
    /**
     * Each access is wrapped in synchronized(actions); this lock is separate from readWriteLock,
     * which guards only hub.
     */
    private val actions = mutableMapOf<String, SentryAction>()
    private val readWriteLock = ReentrantReadWriteLock()
    private val readLock = readWriteLock.readLock()
    private val writeLock = readWriteLock.writeLock()
    private val logger = SentryFileLogger()
    /**
     * Computed once; when false, hub stays null and both config lookups return null, so
     * isActionEnabled is false for every action.
     */
    private val enabled = BuildType.devFeatures.metrica.enableSentry && config.dsn.isNotEmpty()
    var userId: String = ""
        private set
    /**
     * Null when disabled, when Hub(options) throws, and after finish.
     */
    private var hub: IHub? = null

    init {
        if (enabled) {
            try {
                val options = SentryOptions()
                options.dsn = config.dsn
                // applyTo runs before the fixed settings below, so those assignments override
                // whatever the config set for the same options.
                config.applyTo(options)
                options.isSendDefaultPii = false
                options.isEnableAutoSessionTracking = false
                options.isAttachStacktrace = false
                options.isAttachThreads = false
                options.isSendClientReports = false
                // The hub-level rate passes every transaction; per-config TracesSamplingDecision
                // values are attached to each TransactionContext in getTransactionContext.
                options.tracesSampleRate = 1.0
                options.environment = hubEnvironment.apiConfig
                options.release = "1.0.10514"
                options.addEventProcessor(TransactionEventProcessor())

                hub = Hub(options)

                hub?.setTag("environment", hubEnvironment.apiConfig)
                hub?.setTag("client.buildFlavor", "mtalkerFull")

                // Runs only after the hub exists so the user and tags land on it; a throw here is
                // logged and leaves the hub in whatever state it reached.
                setUser(user, hubEnvironment.productId, hubEnvironment.abonentId, deviceId)
            } catch (error: Throwable) {
                Log.e(this::class.getNameTag(), error)
            }
        }
    }

    fun setUser(
        user: User?,
        productId: String,
        abonentId: Long,
        deviceId: String,
    ) {
        // Updated even when hub is null; empty when the user or its id is null.
        userId = user?.id ?: ""

        hub?.setUser(user)

        // An empty productId skips the tag, so a productId tag set earlier stays; abonentId and
        // deviceId are always rewritten on a live hub.
        if (productId.isNotEmpty())
            hub?.setTag("productId", productId)

        hub?.setTag("abonentId", abonentId.toString())
        hub?.setTag("deviceId", deviceId)
    }

    fun finish() {
        try {
            logger.log(SentryLevel.INFO, "#finish hub")

            // finish any actions that were started on this hub but never finished
            val existingActions = synchronized(actions) {
                val existing = actions.values.toList()
                actions.clear()
                existing
            }
            // The snapshot is taken and cleared under the map lock, but the actions are finished
            // outside it, before the hub below is closed.
            existingActions.forEach { it.finish(SpanStatus.DEADLINE_EXCEEDED, null) }

            // close the hub and drop the reference to it
            writeLock.withLock {
                hub?.close()
                hub = null
            }
        } catch (e: Throwable) {
            Log.e(this::class.getNameTag(), e)
        }
    }

    /**
     * Returns the reference under the read lock; callers use it after the lock is released.
     */
    private fun getHub(): IHub? = readLock.withLock { hub }

    /**
     * An unknown configName falls back to config.default; for example, a missing entry with
     * default.enabled false yields null.
     */
    private fun getTransactionConfig(configName: String): TransactionConfig? =
        if (enabled) {
            val txConfig = config.transactions[configName] ?: config.default
            when {
                txConfig.enabled -> txConfig
                else -> null
            }
        } else {
            null
        }

    private fun getTransactionContext(
        traceId: SentryId?,
        configName: String,
        transactionName: String,
        operationName: String,
    ): TransactionContext? =
        if (enabled) {
            val txConfig = (config.transactions[configName] ?: config.default).let {
                when {
                    it.enabled -> it
                    else -> null
                }
            }
            if (txConfig != null) {
                logger.log(SentryLevel.DEBUG, "#getTransactionContext $configName, traceId: $traceId")
                // With a traceId, the new transaction joins that trace: a random 16-character span
                // id fills the header that fromSentryTrace treats as the remote parent. The header
                // carries no sampled flag, so the decision is set explicitly afterwards.
                if (traceId != null) {
                    val parentSpanId = SpanId.EMPTY_ID
                    val spanId = SpanId(randomCleanUUID().substring(0, 16))
                    TransactionContext.fromSentryTrace(
                        transactionName, operationName, SentryTraceHeader(traceId, spanId, null)
                    ).apply {
                        samplingDecision =
                            TracesSamplingDecision(txConfig.enabled, txConfig.sampleRate)
                    }
                } else {
                    // Without a traceId, a new trace starts with the config's own sampling
                    // decision.
                    TransactionContext(
                        transactionName,
                        operationName,
                        TracesSamplingDecision(txConfig.enabled, txConfig.sampleRate)
                    )
                }

            } else {
                null
            }
        } else {
            null
        }

    /**
     * Null only when no action has this id; T is erased, so the stored action must really be a T
     * for the caller's use of it.
     */
    fun <T : SentryAction> getAction(id: String): T? =
        synchronized(actions) {
            @Suppress("UNCHECKED_CAST")
            actions[id] as? T
        }

    fun allActions(): List<SentryAction> =
        synchronized(actions) {
            actions.values.toList()
        }

    fun isActionEnabled(action: SentryAction): Boolean =
        getTransactionConfig(action.configName) != null

    /**
     * Replaces any action already stored under the same id.
     */
    fun updateAction(action: SentryAction) =
        synchronized(actions) {
            actions[action.id] = action
        }

    fun removeAction(action: SentryAction) {
        logger.log(SentryLevel.DEBUG, "#removeAction ${action::class.java.simpleName} ${action.traceId}")
        synchronized(actions) {
            actions.remove(action.id)
        }
    }

    /**
     * Does nothing when disabled or after finish; the service tag is set only on this event's
     * scope.
     */
    fun capture(throwable: Throwable, serviceName: ServiceName) {
        logger.log(SentryLevel.DEBUG, "#captureError ${throwable.message}")
        getHub()?.captureException(throwable) {
            it.setTag("service", "$serviceName")
        }
    }

    fun newTransaction(
        traceId: SentryId?,
        configName: String,
        transactionName: String,
        startTime: Long? = null,
    ): ITransaction? {
        logger.log(SentryLevel.DEBUG, "#newTransaction $transactionName, traceId: $traceId")
        val transactionContext = getTransactionContext(traceId, configName, transactionName, "")
        return if (transactionContext != null) {
            TransactionOptions()
                .apply {
                    // Backdates the start: for a startTime 250 ms before Clock.utc(), the
                    // adjustment is 250_000_000 ns. The nano start becomes nanoTime minus that, so
                    // the duration includes those 250 ms.
                    val adjustTimestamp = (if (startTime != null) {
                        DateUtils.millisToNanos(Clock.utc().minus(startTime))
                    } else 0L)

                    if (startTime != null)
                        setStartTimestamp(
                            SentryNanotimeDate(
                                Date(startTime), System.nanoTime() - adjustTimestamp
                            )
                        )
                }
                .let { getHub()?.startTransaction(transactionContext, it) }
        } else {
            null
        }
    }

    fun finishSpan(span: ISpan, configName: String, status: SpanStatus, error: Throwable?, ts: Long? = null) {
        // span can be already finished
        @Suppress("ElvisUsageInsteadOfEquality")
        if (!span.isFinished) {
            // When the config resolves to disabled, the span is left untouched.
            val transactionConfig: TransactionConfig? = getTransactionConfig(configName)
            if (transactionConfig != null) {
                val isTransaction = span is ITransaction
                when (isTransaction) {
                    true -> logger.log(SentryLevel.DEBUG, "#finishSpan transaction ${(span as ITransaction).name} = $status")
                    else -> logger.log(SentryLevel.DEBUG, "#finishSpan ${span.operation} = $status")
                }
                // Only transactions get the error tag, and it never overwrites an existing
                // client.error.
                if (error != null && isTransaction)
                    span.setErrorTag(error::class.java.simpleName, error.message, replaceExisting = false)
                // With onlyFails, a successful transaction is cancelled so that only failures are
                // sent; plain spans always finish normally.
                if (transactionConfig.onlyFails && status.isNotFail && isTransaction) {
                    cancelTransaction(span as ITransaction)
                } else {
                    // A ts value replaces the default end time.
                    span.finish(status, if (ts != null) ts.toSentryDate() else null)
                }
            }
        }
    }

    fun cancelTransaction(transaction: ITransaction?) {
        // transaction can be already finished
        @Suppress("ElvisUsageInsteadOfEquality")
        if (transaction != null && transaction.isFinished == false) {
            // Marking it unsampled before finishing keeps it from being sent; null or
            // already-finished transactions are ignored.
            transaction.spanContext.sampled = false
            transaction.finish(SpanStatus.CANCELLED)
        }
    }
}
