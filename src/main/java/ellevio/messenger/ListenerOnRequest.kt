/*
 * Declares tracking and release of RemoteHistoryListener callbacks plus removal of queued endpoint
 * actions.
 */
package ellevio.messenger

import ellevio.http.QueueEndpoint

interface ListenerOnRequest<T> where T : RemoteHistoryListener {

    fun hasListener(callbackListener: T): Boolean

    fun releaseListener(callbackListener: T)

    fun removeAction(action: QueueEndpoint)
}
