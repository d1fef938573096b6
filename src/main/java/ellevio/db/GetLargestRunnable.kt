/*
 * Reads the largest sid from local history under db.mutex and posts it, with chatId, to the UI
 * handler through GetLargestCallback. The callback gets null when there is no helper or the open
 * fails, as well as when getLargest returns null.
 */
package ellevio.db

import kotlin.concurrent.withLock
import ellevio.singletons.Log

public class GetLargestRunnable(
    private val db: HistoryDatabase,
    private val ctxStorage: HistoryStorageImpl,
    private val inlinedDb: HistoryDatabase,
    private val storage: HistoryStorageImpl,
    private val callback: (String, Long?) -> Unit,
    private val chatId: String) : Runnable {

    override fun run() {
        db.mutex.withLock {
            db.initDatabase(ctxStorage.ctx)
            var sid: Long? = null
            val helper = inlinedDb.database
            if (helper != null) {
                try {
                    run query@{
                        val thisDb = try {
                            helper.__private__openDatabase()
                        } catch (e: Exception) {
                            Log.e("SqliteDbHelper", e)
                            // Leaves sid null, which is what the callback then receives.
                            return@query
                        }
                        checkNotNull(thisDb)
                        // chatId is not passed to getLargest; it only travels to the callback.
                        sid = inlinedDb.getLargest(thisDb)
                    }
                } finally {
                    helper.__private__closeDatabase()
                }
            }
            storage.handlerUI.post(Runnable(GetLargestCallback(callback, chatId, sid)))
        }
    }
}
