/*
 * Keeps one row per account with that account's last known status in a SQLite table, using Anko
 * helpers. Each open path creates the table if it is missing. Upgrade and downgrade drop it first
 * when the stored version differs from DATABASE_VERSION. StatusStorageImpl runs every call here as
 * a task on the single-thread queue.
 */
package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select

import ellevio.messenger.Status
import ellevio.messenger.StatusType
import ellevio.singletons.Log

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StatusStorageDatabase(ctx: Context): SqliteDbHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        val DATABASE_NAME = "statuses.db"

        private const val DATABASE_VERSION = 1

        private val TABLE_NAME = "data"

        private val cAccount = "account"
        private val cType = "statusType"
        private val cText = "statusText"
        private val cLastSeen = "lastSeen"
        private val cDeviceType = "deviceType"

        private val TAG = StatusStorageDatabase::class.java.name
    }

    /**
     * A single thread runs tasks one at a time in the order they were submitted, so update's
     * clear-and-rewrite never interleaves with a put from set.
     */
    val queue: ExecutorService = Executors.newSingleThreadExecutor()

    // Parsers
    private val fullRowParser = rowSafeParser { account: String, type: Long, text: String, lastSeen: Long, deviceType: Long ->
        Pair(account, Status(
                StatusType.byOrdinal(type.toInt()),
                text,
                lastSeen,
                deviceType.toInt()
        ))
    }

    private fun checkTable(db: SQLiteDatabase) {
        // retrieveAll selects these columns in this order, and fullRowParser reads them by
        // position. The true flag adds IF NOT EXISTS, so calling this when the table already
        // exists changes nothing.
        db.createTable(
            TABLE_NAME, true,
            cAccount to TEXT + NOT_NULL + PRIMARY_KEY + UNIQUE,
            cType to INTEGER,
            cText to TEXT,
            cLastSeen to INTEGER,
            cDeviceType to INTEGER
        )
    }

    fun cleanup(db: SQLiteDatabase) {
        // There is no where clause, so every row is removed but the table stays.
        db.delete(TABLE_NAME)
    }

    override fun onCreate(db: SQLiteDatabase) {
        checkTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < DATABASE_VERSION) {
            db.dropTable(TABLE_NAME, true)
        }
        checkTable(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion > DATABASE_VERSION) {
            db.dropTable(TABLE_NAME, true)
        }
        checkTable(db)
    }

    override fun onOpen(db: SQLiteDatabase) {
    }

    fun retrieveAll(db: SQLiteDatabase): List<Pair<String, Status>> {
        try {
            return db.select(
                    TABLE_NAME,
                    cAccount,
                    cType,
                    cText,
                    cLastSeen,
                    cDeviceType
            ).parseList(fullRowParser)
        } catch(e: Exception) {
            // A ClassCastException during the read clears all rows, so the next read finds an
            // empty table instead of failing again. Other exceptions leave the rows alone. Either
            // way the error is logged and an empty list is returned.
            if(e is ClassCastException) {
                cleanup(db)
            }
            Log.e(TAG, "#retrieveAll #error $e")
        }
        return emptyList()
    }

    fun put(db: SQLiteDatabase, account: String, status: Status) {
        try {
            // Insert-or-replace is keyed on the account primary key, so a second put for the same
            // account overwrites its row. A null text is stored as an empty string, and failures
            // are only logged.
            db.replace(
                    TABLE_NAME,
                    cAccount to account,
                    cType to status.type.value,
                    cText to (status.text ?: ""),
                    cLastSeen to status.lastSeen,
                    cDeviceType to status.deviceType
            )
        } catch(e: Exception) {
            Log.e(TAG, "#insert #error $e")
        }
    }
}
