/*
 * Acts as a single listener that forwards each missed calls count change to every registered
 * listener.
 */
package ellevio.db2.calls

import ellevio.classes.Listeners
import ellevio.messenger.CallsRepository.MissedRepository

internal class MissedRepositoryNotifier : Listeners<MissedRepository.Listener>(), MissedRepository.Listener {

    override fun onMissedCallsCountChanged(missedCallsCount: Int) {
        _listeners.forEach { it.onMissedCallsCountChanged(missedCallsCount) }
    }
}
