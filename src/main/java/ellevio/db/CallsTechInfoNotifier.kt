/*
 * Passes call tech info changes to registered CallsTechInfo listeners, with one notify method for
 * each Listener callback.
 */
package ellevio.db

import ellevio.classes.Listeners
import ellevio.messenger.CallsTechInfo

class CallsTechInfoNotifier
    : Listeners<CallsTechInfo.Listener>()
{
    fun notifyUpdated(contextId: String)
    {
        notify { onUpdated(contextId) }
    }

    fun notifyRemoved(contextId: String)
    {
        notify { onRemoved(contextId) }
    }

    fun notifyAllRemoved()
    {
        notify { onAllRemoved() }
    }
}
