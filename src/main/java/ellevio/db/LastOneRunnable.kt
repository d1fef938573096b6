/*
 * Reads the most recent stored message under the database mutex and caches it in db.lastMessage,
 * without notifying any listener.
 */
package ellevio.db

import android.database.sqlite.SQLiteDatabase
import ellevio.singletons.Log
import kotlin.concurrent.withLock

class LastOneRunnable(private val db: HistoryDatabase,
                      private val owner: HistoryStorageImpl
): Runnable {
    override fun run() = db.mutex.withLock {
        db.initDatabase(owner.ctx)
        val message = db.database?.let { dbh ->
            try {
                val sql: SQLiteDatabase? = try {
                    dbh.__private__openDatabase()
                } catch (e: Exception) {
                    Log.e("SqliteDbHelper", e)
                    return@let null
                }
                db.getLastOne(checkNotNull(sql), null)
            } finally {
                dbh.__private__closeDatabase()
            }
        }
        // Also runs when the database is absent or failed to open, so the cached last message
        // becomes null in those cases.
        db.lastMessage = message
    }
}
