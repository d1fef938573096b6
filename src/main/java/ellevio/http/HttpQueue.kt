package ellevio.http

interface HttpQueue: ApiService {

    fun enqueueAction(action: QueueEndpoint) {
        // A first-time enqueue that may run at once, with -1 passed as insertToIndex.
        enqueueAction(action, false, true, -1)
    }

    fun enqueueAction(action: QueueEndpoint, isRetrying: Boolean, allowRun: Boolean, insertToIndex: Int)

    fun runActions(ignoreRunningState: Boolean = false)

    /**
     * Removes obsolete endpoints of the same type as [endpoint].
     */
    fun removeObsoleteActionsByEndpoint(endpoint: QueueEndpoint) {
        // This compares exact runtime classes, so subclasses of the endpoint's class are not
        // removed.
        removeObsoleteActionsByEndpoint { it.javaClass == endpoint.javaClass }
    }

    fun removeObsoleteActionsByEndpoint(predicate: (QueueEndpoint) -> Boolean)

    /**
     * Checks if is there anyone [QueueEndpoint] matching [predicate];
     * callback [callback] returns boolean, true if it has, false otherwise
     */
    fun containsAction(predicate: (QueueEndpoint) -> Boolean, callback: (Boolean) -> Unit)

    /**
     * onCanRunEndpoint and onRequestFail each return a Boolean that the queue acts on.
     */
    interface Listener {
        fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean
        fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?)
        fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean
    }

    fun start()

    fun stop(abortRunning: Boolean)

    fun reset(abortRunning: Boolean)

    fun eraseAll()

    val running: Boolean

    val type: HttpQueueType
}
