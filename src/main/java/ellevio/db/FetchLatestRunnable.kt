/*
 * Loads the latest local messages on a worker thread under the database mutex, then hands them to
 * FetchLatestNotification on the UI handler. The database is opened and closed around the single
 * getLatest query. With no database or a failed open, null is passed on, which the notification
 * treats as zero messages and so turns into a server request.
 */
package ellevio.db

import android.database.sqlite.SQLiteDatabase
import ellevio.messenger.MsgKind
import ellevio.singletons.Log
import kotlin.concurrent.withLock

class FetchLatestRunnable(private val db: HistoryDatabase,
                          private val owner: HistoryStorageImpl,
                          private val filter: List<MsgKind>?,
                          private val limit: Int,
                          private val chatId: String,
                          private val listenerId: Int,
                          private val isWebchat: Boolean
): Runnable {

    override fun run(): Unit = db.mutex.withLock {
        db.initDatabase(owner.ctx)
        val messages = db.database?.let { dbh ->
            try {
                val sql: SQLiteDatabase? = try {
                    dbh.__private__openDatabase()
                } catch (e: Exception) {
                    Log.e("SqliteDbHelper", e)
                    // Leaving the let block here still runs the finally block, so close is called
                    // even after a failed open.
                    return@let null
                }
                db.getLatest(checkNotNull(sql), filter, limit)
            } finally {
                dbh.__private__closeDatabase()
            }
        }

        // Built and posted while the mutex is held, but the UI-side work runs later on the handler
        // thread, outside the lock.
        val function: () -> Unit = FetchLatestNotification(
            messages, limit, db, owner, chatId, listenerId, isWebchat)
        owner.handlerUI.post(function)
    }
}
