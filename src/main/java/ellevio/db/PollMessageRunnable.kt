/*
 * Writes a message received by polling into the local history under the database mutex via
 * owner.doUpdateMessage, then updates the cached last message and posts PollMessageNotification
 * with both. If there is no database or it cannot be opened, the result falls back to
 * SqlOpResult.ERROR.
 */
package ellevio.db

import android.database.sqlite.SQLiteDatabase
import ellevio.messenger.Message
import ellevio.singletons.Log
import kotlin.concurrent.withLock

class PollMessageRunnable(private val db: HistoryDatabase,
                          private val owner: HistoryStorageImpl,
                          private val message: Message
): Runnable {

    override fun run(): Unit = db.mutex.withLock {
        db.initDatabase(owner.ctx)
        val result = db.database?.let { dbh ->
            try {
                val sql: SQLiteDatabase? = try {
                    dbh.__private__openDatabase()
                } catch (e: Exception) {
                    Log.e("SqliteDbHelper", e)
                    return@let null
                }
                owner.doUpdateMessage(db, checkNotNull(sql), message)
            } finally {
                dbh.__private__closeDatabase()
            }
        } ?: SqlOpResult.ERROR

        // A message with a server id replaces the stored last one unless that one has a newer server id
        val lastMessage = db.lastMessage
            .run { if (message.sid == null || (this?.sid != null &&
                message.sid!! < this.sid!!)) this else message }
        // With a stored sid of 50, an incoming sid of 40 keeps the stored message, while 60 takes
        // the incoming one. An incoming message without a sid never replaces the stored one, even
        // when nothing is stored. The cache is written back even when the store failed.
        db.lastMessage = lastMessage

        val function: () -> Unit = PollMessageNotification(result, owner, message, lastMessage)
        owner.handlerUI.post(function)
    }
}
