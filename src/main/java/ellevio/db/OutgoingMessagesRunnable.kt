/*
 * Stores messages being sent as temporary rows under the database mutex, caches the last one, then
 * posts OutgoingMessagesNotification to the UI handler. All inserts share one opened connection,
 * which is closed in finally.
 */
package ellevio.db

import android.database.sqlite.SQLiteDatabase
import ellevio.messenger.Message
import ellevio.singletons.Log
import kotlin.concurrent.withLock

class OutgoingMessagesRunnable(private val db: HistoryDatabase,
                               private val owner: HistoryStorageImpl,
                               private val messages: List<Message>,
                               private val chatId: String
): Runnable {
    override fun run(): Unit = db.mutex.withLock {
        db.initDatabase(owner.ctx)
        db.database?.let { dbh ->
            try {
                val sql: SQLiteDatabase? = try {
                    dbh.__private__openDatabase()
                } catch (e: Exception) {
                    Log.e("SqliteDbHelper", e)
                    // Skips only the inserts; the cache update and the notification below still
                    // happen after a failed open.
                    return@let
                }
                checkNotNull(sql)
                messages.forEach { db.insertTemp(sql, it) }
            } finally {
                dbh.__private__closeDatabase()
            }
        }
        // Set from the list whether or not the inserts succeeded; an empty list throws here.
        db.lastMessage = messages.last()

        val function: () -> Unit = OutgoingMessagesNotification(messages, owner, chatId)
        owner.handlerUI.post(function)
    }
}
