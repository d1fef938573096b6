/*
 * Fans every UI-listener callback of the online calls repository out to each registered listener,
 * so one object can act as the single listener while many subscribers get the same events.
 */
package ellevio.db2.calls

import ellevio.classes.Listeners
import ellevio.classes.TaskState
import ellevio.messenger.CallItem
import ellevio.messenger.CallsRepository

class OnlineManagerNotifier : Listeners<CallsRepository.OnlineRepository.UIListener>(), CallsRepository.OnlineRepository.UIListener {

    /**
     * Each override passes its arguments unchanged to all entries of __listeners in their
     * iteration order.
     */
    override fun onAdded(call: CallItem) = __listeners.forEach { it.onAdded(call) }
    override fun onUpdated(call: CallItem) = __listeners.forEach { it.onUpdated(call) }
    override fun onRemoved(minSid: Long, maxSid: Long) = __listeners.forEach { it.onRemoved(minSid, maxSid) }
    override fun onChangedByOnline(minSid: Long, maxSid: Long, calls: List<CallItem>) = __listeners.forEach { it.onChangedByOnline(minSid, maxSid, calls) }
    override fun onChangedByRequest(minSid: Long, maxSid: Long, calls: List<CallItem>) = __listeners.forEach { it.onChangedByRequest(minSid, maxSid, calls) }
    override fun onRequestState(state: TaskState) = __listeners.forEach { it.onRequestState(state) }
    override fun onError(error: String) = __listeners.forEach { it.onError(error) }
}
