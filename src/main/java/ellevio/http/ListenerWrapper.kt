/*
 * Base for listeners that wrap another listener, forwarding onCanRunEndpoint to it and exposing
 * tags to subclasses.
 */
package ellevio.http

abstract class ListenerWrapper<T: HttpQueue.Listener> (queueTAG: String, val listener: T) :
    HttpQueue.Listener {

    protected val queueTAG = queueTAG
    protected val thisTAG = this.javaClass.simpleName

    override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
        return listener.onCanRunEndpoint(endpoint)
    }
}
