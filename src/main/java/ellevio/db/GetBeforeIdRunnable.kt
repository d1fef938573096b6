/*
 * Loads up to limit messages matching filter from before anchorSid in local history, using the
 * same false flag as FetchMessagesRunnable's before slice. It runs on a worker thread under
 * db.mutex, then posts GetBeforeIdCallback to the UI handler. If there is no helper or the open
 * fails, the callback still runs with an empty list. Because of that, each run that doesn't throw
 * from the query gives exactly one reply.
 */
package ellevio.db

import kotlin.concurrent.withLock
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.singletons.Log

class GetBeforeIdRunnable(
    private val db: HistoryDatabase,
    private val ctxStorage: HistoryStorageImpl,
    private val inlinedDb: HistoryDatabase,
    private val storage: HistoryStorageImpl,
    private val filter: List<MsgKind>,
    private val anchorSid: Long,
    private val limit: Int,
    private val callback: (Long, Int, List<Message>) -> Unit
) : Runnable {
    override fun run() {
        db.mutex.withLock {
            db.initDatabase(ctxStorage.ctx)
            var messages: List<Message>? = null
            val helper = inlinedDb.database
            if (helper != null) {
                try {
                    run query@{
                        val thisDb = try {
                            helper.__private__openDatabase()
                        } catch (e: Exception) {
                            Log.e("SqliteDbHelper", e)
                            // Leaves messages null; it becomes an empty list when the callback is
                            // built.
                            return@query
                        }
                        checkNotNull(thisDb)
                        messages = inlinedDb.getAllBySid(thisDb, filter, anchorSid, limit, false)
                    }
                } finally {
                    helper.__private__closeDatabase()
                }
            }

            // anchorSid and limit are passed back exactly as received, alongside the result.
            val cb = GetBeforeIdCallback(callback, anchorSid, limit, messages ?: listOf())
            storage.handlerUI.post(Runnable(cb))
        }
    }
}
