/*
 * Keeps one SQLite row per chat holding its TaskState, so the table tracks which chats still have
 * work. A chat's row is written when it is marked PENDING, updated when RUNNING and removed when
 * DONE, and getList reads every remaining row back as a map. Each method works on a database
 * handle the caller passes in. The single-thread queue is exposed for callers and is not used
 * inside this class.
 */
package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import ellevio.classes.TaskState
import ellevio.singletons.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class HistoryRuntime(ctx: Context) : ellevio.db.SqliteDbHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val TAG = "HistoryRuntime"
        private const val DATABASE_NAME = "history_runtime.db"
        private const val DATABASE_VERSION = 14

        private const val TABLE_NAME = "runtime"

        private const val cChatId = "chat"
        private const val cState = "state"
    }

    /**
     * A single-thread executor runs submitted tasks one at a time in the order they were
     * submitted.
     */
    val queue: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * A stored name that matches no TaskState value is read as PENDING instead of failing, so such
     * a row still shows up in getList.
     */
    private val runtimeParser = rowSafeParser { chatId: String, stateName: String ->
        val state = TaskState.values().firstOrNull { it.toString() == stateName } ?: TaskState.PENDING
        chatId to state
    }

    private fun checkTable (db: SQLiteDatabase) {
        // The true argument makes this a create-if-not-exists, so running it on every create,
        // upgrade or downgrade leaves an existing table and its rows in place.
        db.createTable(
            TABLE_NAME,
            true,
            cChatId to TEXT + NOT_NULL + PRIMARY_KEY + UNIQUE,
            cState to TEXT)
    }

    fun cleanup (db : SQLiteDatabase) {
        db.delete(TABLE_NAME)
    }

    override fun onCreate(db: SQLiteDatabase) {
        checkTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        try {
            checkTable(db)
        } catch (e: Throwable) {
            Log.e(TAG, e)
            // an old version above the new one makes onDowngrade drop and recreate the table
            onDowngrade(db, newVersion+1, newVersion)
        }
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only an oldVersion above 14 drops the table; with the newVersion+1 passed by onUpgrade
        // that is 15 when newVersion is 14.
        if (oldVersion > DATABASE_VERSION) {
            Log.w(TAG, "dropping all tables, indexes from ${databaseName}")
            db.dropTable(TABLE_NAME, true)
        }
        checkTable(db)
    }

    fun setChatState (db: SQLiteDatabase, chatId: String, state: TaskState) {
        try {
            when (state) {
                TaskState.PENDING -> {
                    // Because chat is the primary key, marking an already stored chat PENDING
                    // replaces its row instead of adding a second one.
                    db.replaceOrThrow(TABLE_NAME, cChatId to chatId, cState to state.toString())
                }
                TaskState.RUNNING -> {
                    // This updates an existing row only, so a chat that was never marked PENDING
                    // gets no row from RUNNING.
                    db.update(TABLE_NAME, cState to state.toString()).whereSimple("chat = ?", chatId).exec()
                }
                TaskState.DONE -> {
                    // Deleting the row on DONE keeps finished chats out of getList.
                    db.delete(TABLE_NAME, "chat = ?", arrayOf(chatId))
                }
            }
        } catch (e: Throwable) {
            // Any error is logged and dropped, so callers get no signal that the state change
            // failed.
            Log.e(TAG, "#setChatState #error $chatId $e")
        }
    }

    fun getList (db: SQLiteDatabase): Map<String, TaskState> {
        return try {
            // Chat ids are unique, so toMap loses no entries; any read error returns an empty map
            // instead.
            db.select(TABLE_NAME, cChatId, cState).exec { parseList(runtimeParser) }.toMap()
        } catch (e: Throwable) {
            Log.e(TAG, "#getList #error $e")
            emptyMap()
        }
    }


}
