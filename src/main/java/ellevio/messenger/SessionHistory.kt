/*
 * Declares per-store history sync: requesting it, reading and setting its TaskState, advancing its
 * sid, and fetching unread history; RemoteHistoryListener listeners come through
 * ListenerOnRequest.
 */
package ellevio.messenger

import ellevio.classes.TaskState

interface SessionHistory : ListenerOnRequest<RemoteHistoryListener> {
    fun requestSync(store: HistoryStore)
    fun getSyncState(store: HistoryStore): TaskState
    fun setSyncState(store: HistoryStore, value: TaskState)
    fun updateSyncSid(store: HistoryStore, sid: Long)
    fun requestUnreadHistory(localHistory: LocalHistoryStorage, store: HistoryStore, brokenChats: Map<String, Chat>)
}
