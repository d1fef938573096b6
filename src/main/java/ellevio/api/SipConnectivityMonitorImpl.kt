/*
 * Keeps the current SIP online status and tells registered listeners about it on the UI thread.
 * Every assignment to status is logged, but listeners are notified only when the value actually
 * changes. When the first listener arrives, a delayed post reports the current status to all
 * listeners after five seconds, so they hear a status even if it never changes.
 */
package ellevio.api

import ellevio.classes.Listeners
import ellevio.messenger.SipConnectivityMonitor
import ellevio.messenger.SipConnectivityMonitor.Listener
import ellevio.messenger.SipConnectivityMonitor.OnlineStatus
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.uiHandler

internal class SipConnectivityMonitorImpl : SipConnectivityMonitor {

    private val listeners = Listeners<SipConnectivityMonitor.Listener>()

    private var connectionStartsAt = 0L

    private val SLEEP_TIMEOUT = 5000L

    /**
     * Starts offline. Listeners get the new value from a task posted to the UI handler, not
     * synchronously inside the setter.
     */
    override var status = OnlineStatus.OFFLINE
        set(value) {
            Log.i("SipConnectivityMonitor", value.toString())

            if (field == value) return
            field = value

            uiHandler.post {
                for (listener in listeners._listeners) {
                    listener.onSipConnectivityStatus(value)
                }
            }
        }

    override fun addListener(listener: Listener?) {
        // This check runs before the listener is added, so the delayed report is scheduled only
        // when the list goes from empty to non-empty. A null listener still schedules it before
        // returning.
        if (listeners._listeners.isEmpty()) {
            connectionStartsAt = Clock.system()

            // report the current status to all listeners once the timeout has passed
            uiHandler.postDelayed({
                for (l in listeners._listeners) {
                    l.onSipConnectivityStatus(status)
                }
            }, SLEEP_TIMEOUT)
        }
        listeners.addListener(listener ?: return)
    }

    override fun removeListener(listener: Listener?) {
        listeners.removeListener(listener ?: return)
    }
}
