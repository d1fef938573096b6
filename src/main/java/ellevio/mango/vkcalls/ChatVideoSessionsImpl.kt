/*
 * Keeps active chat video calls in a Room table and mirrors them in an in-memory map keyed by
 * callSid. Every write runs on one single-thread executor, so writes apply in the order they were
 * called. Each write changes the table, swaps in a new map, and posts onChanged to listeners on
 * the UI thread when calls were added or removed. Reads use only the map and never touch the
 * database.
 */
package ellevio.mango.vkcalls

import android.content.Context
import androidx.room.Room
import java.util.concurrent.Executors
import ellevio.api.Events
import ellevio.classes.Storage
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.uiThread

class ChatVideoSessionsImpl(private val context: Context) :
    Storage<ChatVideoSessions.Listener, ChatVideoSessionsNotifier>(ChatVideoSessionsNotifier()),
    ChatVideoSessions {

    private val db = Room.databaseBuilder(
        context,
        ChatVideoSessionDatabase::class.java,
        DATABASE_NAME
    ).fallbackToDestructiveMigration().build()
    private val dao
        get() = db.dao()
    private val queue = Executors.newSingleThreadExecutor()
    /**
     * Replaced as a whole, never mutated; it stays empty until the init load finishes, so earlier
     * lookups return null.
     */
    private var cache: Map<Long, ChatVideoSession> = emptyMap()

    init {
        async(queue) {
            // Listeners are notified only if the load found at least one session.
            cache = dao.getActive(0).associateBy { it.callSid }
            if (cache.isNotEmpty()) uiThread { notifier.onChanged() }
        }
    }

    override fun addListener(listener: ChatVideoSessions.Listener) {
        notifier.addListener(listener)
    }

    override fun removeListener(listener: ChatVideoSessions.Listener) {
        notifier.removeListener(listener)
    }

    override fun getByCallSid(callSid: Long): ChatVideoSession? = cache[callSid]

    // Latest session of the chat, returned only if its join link matches
    override fun getByChat(chatId: String, vksLink: String): ChatVideoSession? {
        val session = cache.values.filter { it.chatId == chatId }.maxByOrNull { it.startedAt }
        return if (session?.callId?.joinUrl == vksLink) session else null
    }

    override fun update(sessions: List<ChatVideoSession>) {
        async(queue) {
            // Sorting by descending startedAt lets putIfAbsent keep only the newest session per
            // chat. For example, three sessions in two chats leave two values, and the size
            // mismatch is logged.
            val sessionsByChat = sessions.sortedByDescending { it.startedAt }.fold(mutableMapOf<String, ChatVideoSession>()) { acc, session ->
                acc.putIfAbsent(session.chatId, session)
                acc
            }.values
            if (sessionsByChat.size != sessions.size) Log.e(TAG, "в чате больше одной активной конференции")
            val callSids = cache.keys
            // The table is refilled from the full list, not the per-chat subset, so several
            // sessions in one chat are all stored.
            dao.cleanUp()
            sessions.forEach { dao.insertOrUpdate(it) }
            cache = dao.getActive(0).associateBy { it.callSid }
            // Only the key sets are compared, so a session whose fields changed under the same
            // callSid does not notify.
            if (callSids != cache.keys) uiThread { notifier.onChanged() }
        }
    }

    override fun handleStart(event: Events.ChatVksEvent) {
        async(queue) {
            // Repeated start events for a known callSid are ignored and do not notify.
            if (!cache.containsKey(event.data.callSid)) {
                dao.insertOrUpdate(event.data)
                cache = cache.plus(event.data.callSid to event.data)
                uiThread { notifier.onChanged() }
            }
        }
    }

    override fun handleEnd(event: Events.ChatVksEvent) {
        async(queue) {
            if (cache.containsKey(event.data.callSid)) {
                dao.remove(event.data.callSid)
                cache = cache.minus(event.data.callSid)
                uiThread { notifier.onChanged() }
            }
        }
    }

    override fun handleEnd(accessKey: String, sessionId: String) {
        async(queue) {
            // Both keys must match, and only the first match is removed.
            cache.values.find { it.accessKey == accessKey && it.sessionId == sessionId }?.let {
                dao.remove(it.callSid)
                cache = cache.minus(it.callSid)
                uiThread { notifier.onChanged() }
            }
        }
    }

    override fun eraseAll() {
        async(queue) {
            // Clears the map and deletes the database file without notifying listeners.
            cache = emptyMap()
            context.deleteDatabase(DATABASE_NAME)
        }
    }

    companion object {
        private val DATABASE_NAME = "chat_video_sessions.db"
        private val TAG: String = ChatVideoSessionsImpl::class.java.simpleName
    }
}
