/*
 * Acts as a storage-backed endpoint callback that is its own listener: each of the five events it
 * receives goes straight to the EndpointCallbacksNotifier passed to Storage, which fans it out to
 * registered listeners.
 */
package ellevio.api

import ellevio.classes.Storage
import ellevio.messenger.EndpointCallbacks

class EndpointCallbacksImpl : Storage<EndpointCallbacks.Listener, EndpointCallbacksNotifier>(EndpointCallbacksNotifier()), EndpointCallbacks, EndpointCallbacks.Listener {
    /**
     * eraseAll does nothing, so registered listeners stay in place.
     */
    override fun eraseAll() = Unit
    override fun onSaveOutgoingLineFailed(requestId: Int, account: String, error: String) = notifier.onSaveOutgoingLineFailed(requestId, account, error)
    override fun onWebchatTakeoverFailed(chatId: String, error: Throwable) = notifier.onWebchatTakeoverFailed(chatId, error)
    override fun onChatsHistoryRemoved(success: Boolean) = notifier.onChatsHistoryRemoved(success)
    override fun onChatLinkFailed(localId: String, error: Throwable) = notifier.onChatLinkFailed(localId, error)
    override fun onVideocallRecordEvent(type: Int, sessionId: String, recordId: String) = notifier.onVideocallRecordEvent(type, sessionId, recordId)
}
