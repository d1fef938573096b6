/*
 * Base for queued endpoints that count failures per instance and may veto queuing through
 * onFilter, which accepts by default. Error state is Transient, so a restored endpoint starts at
 * zero.
 */
package ellevio.http

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
abstract class QueueEndpoint : ApiEndpoint() {
    @Transient
    var errorCount: Int = 0
        internal set

    @Transient
    var lastError: Throwable? = null
        protected set

    open fun onFilter(queue: ProtectedHttpQueue
                      , enqueuedActions: List<QueueEndpoint>
                      , runningActions: Map<HttpRequest, QueueEndpoint>
    ): Boolean {
        return true
    }

    fun handleError(error: Throwable) {
        errorCount++
        lastError = error
    }

    abstract fun responseClass(): Class<*>

    abstract val canSave: Boolean
    abstract var flowTag: String?
}
