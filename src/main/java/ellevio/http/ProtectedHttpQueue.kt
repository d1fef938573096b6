/*
 * Exposes queued and running endpoints with predicate-based lookup, filtering and removal; the
 * default onFilterEndpoint matches only the exact same runtime class, not subclasses.
 */
package ellevio.http

interface ProtectedHttpQueue {
    val enqueued: List<QueueEndpoint>
    val running: Map<HttpRequest, QueueEndpoint>
    fun containsActionInQueue(predicate: (QueueEndpoint) -> Boolean): Boolean
    fun onFilterEndpoint(predicate: (QueueEndpoint) -> Boolean): Boolean
    fun onFilterEndpoint(endpoint: QueueEndpoint): Boolean {
        return onFilterEndpoint { it.javaClass == endpoint.javaClass }
    }

    fun removeEnqueuedAction(removeAll: Boolean, predicate: (QueueEndpoint) -> Boolean): Boolean
}
