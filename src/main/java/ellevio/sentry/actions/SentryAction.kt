/*
 * Base class for a traced user action backed by one Sentry span. start asks the hub for a new
 * transaction and stores it in span; addAction hangs short child spans under it, and finish, or
 * timeout, unregisters the action from the hub and closes the span. The span is the shared state:
 * most calls do nothing while it is null, so start must come before addAction, timeout or
 * startUrlChild. Id, transaction and config names default to the runtime class name without its
 * "Sentry" prefix.
 */
package ellevio.sentry.actions

import io.sentry.ISpan
import io.sentry.ITransaction
import io.sentry.Instrumenter
import io.sentry.SpanStatus
import io.sentry.protocol.SentryId
import kotlin.reflect.KClass
import okhttp3.HttpUrl
import ellevio.sentry.SentryHub
import ellevio.sentry.SentryHubImpl
import ellevio.sentry.ServiceName
import ellevio.sentry.setErrorTag
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.getCurrentStackTrace

abstract class SentryAction(traceId: SentryId?) {
    companion object {
        const val ServiceTag = "service"
        const val ACTION_NAME_TIMEOUT = "Timeout"
        private const val TAG = "SentryAction"

        /**
         * SentryLogin gives "Login"; a class with no simple name gives the string "null".
         */
        fun <T: SentryAction> KClass<T>.defaultId() : String = simpleName.toString().removePrefix("Sentry")
        fun <T: SentryAction> T.defaultId() : String = this::class.simpleName.toString().removePrefix("Sentry")
        @JvmName("defaultIdOf")
        fun <T: SentryAction> defaultId(cls: KClass<T>) : String = cls.defaultId()
    }

    protected var span : ISpan? = null
    open var traceId : SentryId? = traceId
    open val id : String = this.defaultId()
    open val transactionName : String = this.defaultId()
    open val configName : String = this.defaultId()

    val transactionId: String
        get() {
            // Empty string when no span is open.
            return span?.spanContext?.spanId?.toString() ?: ""
        }

    val isTransaction: Boolean
        get() = span is ITransaction

    /**
     * Every hub call is null-safe, so with no hub the action opens no spans and records nothing.
     */
    protected open val hub: SentryHubImpl? = SentryHub.INSTANCE

    // The span and hub under their getter names, as subclasses read them.
    @JvmName("spanValue")
    protected fun getSpan(): ISpan? = span

    @JvmName("hubValue")
    protected fun getHub(): SentryHubImpl? = hub

    protected open fun newTransaction(): ITransaction? {
        return hub?.newTransaction(traceId, configName, transactionName)
    }

    /**
     * The field is cleared before the hub finishes the span, so a second finish finds no span and
     * does nothing more.
     */
    private fun closeSpan(status: SpanStatus, error: Throwable?, ts: Long? = null) {
        span?.let {
            span = null
            hub?.finishSpan(it, configName, status, error, ts)
        }
    }

    open fun start() {
        // The hub is told of the action even when a span is already open, since this runs before
        // the duplicate check.
        hub?.updateAction(this)

        // A second start keeps the existing span and logs the caller's stack trace.
        span?.let { Log.wtf("check", getCurrentStackTrace()) }
        if (span != null) return

        span = newTransaction()
        // Each transaction is tagged with the service name under the "service" key.
        span?.setTag(ServiceTag, serviceName.toString())
        val spanContext = span?.spanContext

        Log.d(TAG, "#sentry – new transaction ${javaClass.simpleName} ${spanContext?.traceId} – ${spanContext?.spanId}")
    }

    open fun finish(status: SpanStatus, error: Throwable? = null, ts: Long? = null) {
        val spanContext = span?.spanContext

        Log.d(TAG, "#sentry – finish ${javaClass.simpleName} ${spanContext?.traceId} – ${spanContext?.spanId}")
        // The action is unregistered before its span is closed.
        hub?.removeAction(this)

        closeSpan(status, error, ts)
    }

    fun cancel(){
        // Passes null to the hub when there is no span or it is not a transaction.
        val transaction = span as? ITransaction
        hub?.cancelTransaction(transaction)
    }

    abstract val serviceName : ServiceName

    fun addAction(action : String, description : String?, ts: Long, data : Map<String, Any?>?) {
        // The child is started at the given time and finished at once, marking a point-in-time
        // step; with no open span nothing is recorded.
        val child = span?.startChild(action, description, ts.toSentryDate(), Instrumenter.SENTRY)
        child?.let {
            try {
                Log.d(TAG, "#sentry action [${it.spanContext.spanId}] – $action - $description, parent: ${span?.spanContext?.spanId}")
                it.setData("ts", ts)
                data?.forEach {
                    // Values are stored as strings, so a null value becomes "null".
                    child.setData(it.key, it.value.toString())
                }

                hub?.finishSpan(it, configName, SpanStatus.OK, null)
            }
            catch(e : Throwable) {
                // If setting data throws, the child is still finished, with INTERNAL_ERROR and the
                // error attached.
                hub?.finishSpan(it, configName, SpanStatus.INTERNAL_ERROR, e)
            }
        }
    }

    fun setTransactionError(errorName: String, errorText: String? = null) {
        span?.setErrorTag(errorName, errorText, true)
    }
    
    /**
     * The marker and error tag go on before finish, because finish clears the span and later calls
     * would be dropped.
     */
    open fun timeout(timeoutName: String) {
        addAction(ACTION_NAME_TIMEOUT, timeoutName, Clock.utc(), null)
        setTransactionError(timeoutName)
        finish(SpanStatus.INTERNAL_ERROR)
    }

    open fun startUrlChild(urlPath: String): ISpan? {
        // Returns null when no span is open.
        return span?.startChild(urlPath)
    }

    open fun isParentForUrl(url: HttpUrl): Boolean {
        // Defaults to false; subclasses override it to claim requests to their own URLs.
        return false
    }
}
