/*
 * Forwards call-storage events to every registered ActiveCallStorage.Listener. Each method posts
 * one loop over the listener list to the UI handler, so listeners run on the UI thread whichever
 * thread made the call. The returned Boolean is the result of Handler.post: it tells whether the
 * task was queued, not whether any listener ran or how many listeners there were.
 */
package ellevio.db

import ellevio.classes.Listeners
import ellevio.messenger.ActiveCallStorage
import ellevio.messenger.Call
import ellevio.utils.uiHandler

class ActiveCallStorageNotifier : Listeners<ActiveCallStorage.Listener>() {
    /**
     * Listeners receive both the old and the new call, so they can compare the status before and
     * after the change.
     */
    fun notifyCallStatusChanged(old: Call, call: Call) : Boolean {
        return uiHandler.post {
            for (listener in _listeners) {
                listener.onCallStatusChanged(old, call)
            }
        }
    }
    fun notifyCallCreated(call: Call, requestId: Int?) : Boolean {
        return uiHandler.post {
            for (listener in _listeners) {
                listener.onCallCreated(call, requestId)
            }
        }
    }
    fun notifyCallEnded(callId: String, notificationId: String?) : Boolean {
        return uiHandler.post {
            for (listener in _listeners) {
                // A null notification id reaches listeners as an empty string, so listeners never
                // see null here.
                listener.onCallEnded(callId, notificationId.orEmpty())
            }
        }
    }
    fun notifyCallDurationChanged(call: Call) : Boolean {
        return uiHandler.post {
            for (listener in _listeners) {
                listener.onCallDurationChanged(call)
            }
        }
    }
    fun notifyCallsReordered() : Boolean {
        return uiHandler.post {
            for (listener in _listeners) {
                listener.onCallsReordered()
            }
        }
    }
    fun notifyCallCreateError(requestId: Int?) : Boolean {
        return uiHandler.post {
            for (listener in _listeners) {
                listener.onCallCreateError(requestId)
            }
        }
    }
}
