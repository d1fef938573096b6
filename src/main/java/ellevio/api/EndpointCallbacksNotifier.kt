/*
 * Broadcasts each of the five endpoint callback events to every listener held in _listeners, one
 * after another in the collection's order, on the calling thread.
 */
package ellevio.api

import ellevio.classes.Listeners
import ellevio.messenger.EndpointCallbacks

class EndpointCallbacksNotifier : Listeners<EndpointCallbacks.Listener>(), EndpointCallbacks.Listener {
    /**
     * An exception thrown by one listener stops the loop, so later listeners miss that event.
     */
    override fun onSaveOutgoingLineFailed(requestId: Int, account: String, error: String) {
        for (listener in _listeners) listener.onSaveOutgoingLineFailed(requestId, account, error)
    }

    override fun onWebchatTakeoverFailed(chatId: String, error: Throwable) {
        for (listener in _listeners) listener.onWebchatTakeoverFailed(chatId, error)
    }

    override fun onChatsHistoryRemoved(success: Boolean) {
        for (listener in _listeners) listener.onChatsHistoryRemoved(success)
    }

    override fun onChatLinkFailed(localId: String, error: Throwable) {
        for (listener in _listeners) listener.onChatLinkFailed(localId, error)
    }

    override fun onVideocallRecordEvent(type: Int, sessionId: String, recordId: String) {
        for (listener in _listeners) listener.onVideocallRecordEvent(type, sessionId, recordId)
    }
}
