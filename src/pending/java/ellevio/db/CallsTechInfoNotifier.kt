package ellevio.db

import ellevio.classes.Listeners
import ellevio.messenger.CallsTechInfo

class CallsTechInfoNotifier
    : Listeners<CallsTechInfo.Listener>()
{
    // Listeners are called in iteration order, with the same context ID.
    fun notifyUpdated(contextId: String)
    {
        forEach { onUpdated(contextId) }
    }

    fun notifyRemoved(contextId: String)
    {
        forEach { onRemoved(contextId) }
    }

    fun notifyAllRemoved()
    {
        forEach { onAllRemoved() }
    }
}
