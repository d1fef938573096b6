/*
 * Keeps one chat's pinned messages in their own SQLite file, named from chatId by databaseName,
 * with one row per server id sid that holds the message JSON plus its time and kind. initDatabase
 * must run first to create the helper, and until then use returns null. use opens the database,
 * runs the given block on it and closes it in finally. The query and write methods take that
 * opened SQLiteDatabase as their first parameter, so they are meant to be called inside a use
 * block. Rows are turned back into Message from the json column alone; read errors are logged and
 * become null, and write errors become 0 or a plain return.
 */
package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.longParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import java.util.concurrent.locks.ReentrantLock
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace

// Константы и методы для работы с БД закрепленных сообщений чата

class PinnedDatabase(
    val chatId: String // определяет имя БД
){
    /**
     * Stays null until initDatabase runs; while it is null, use returns null without touching any
     * file.
     */
    var database : SqliteDbHelper? = null
    var noMoreInit = false

    /**
     * Builds the Message from the JSON text only and ignores the sid value; if Message.fromJson
     * returns null, !! throws, and the read methods' catch blocks log that and return null.
     */
    private val fullRowParser: RowParser<Message> = rowSafeParser { _: Long, json: String -> Message.fromJson(json)!! }
    /**
     * The order must match the two lambda parameters of fullRowParser: sid first, then json.
     */
    private val allColumns = arrayOf(COLUMN_SrvId, COLUMN_Json)

    // ---------------------------------------------------------------------------------------------
    fun initDatabase(ctx: Context) {
        // A second call does nothing, so the helper is created once per instance even if another
        // Context is passed.
        if (database != null)
            return

        val dbName = databaseName(chatId)
        database = object: SqliteDbHelper(ctx, dbName, null, DATABASE_VERSION) {

            override fun onCreate(db: SQLiteDatabase) {
                checkTable(db)
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // With DATABASE_VERSION 1, any stored file with a lower version loses its table
                // and indexes, so cached pinned messages are discarded and checkTable recreates an
                // empty table.
                if (oldVersion < DATABASE_VERSION) {
                    db.dropTable(TABLE_NAME, true)
                    db.execSQL("DROP INDEX IF EXISTS \"$COLUMN_TimeIndex\" ")
                    db.execSQL("DROP INDEX IF EXISTS \"$COLUMN_Key\" ")
                }
                checkTable(db)
            }

            override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // A file written with a higher version is handled the same way: it is dropped and
                // rebuilt empty.
                if (oldVersion > DATABASE_VERSION) {
                    db.dropTable(TABLE_NAME, true)
                    db.execSQL("DROP INDEX IF EXISTS \"$COLUMN_TimeIndex\" ")
                    db.execSQL("DROP INDEX IF EXISTS \"$COLUMN_Key\" ")

                }
                checkTable(db)
            }

            override fun onOpen(db: SQLiteDatabase) {
            }

            private fun checkTable(db: SQLiteDatabase) {
                // sid is the primary key, so replace overwrites a row with the same sid instead of
                // adding a second one; IF NOT EXISTS lets onUpgrade and onDowngrade call this
                // after their drops, or when nothing was dropped.
                db.execSQL("""CREATE TABLE IF NOT EXISTS $TABLE_NAME (
                    "$COLUMN_SrvId" INTEGER NOT NULL,
                    "$COLUMN_STime" INTEGER,
                    "$COLUMN_Kind" TEXT,
                    "$COLUMN_Json" TEXT NOT NULL,
                    CONSTRAINT IdxKey PRIMARY KEY ("$COLUMN_SrvId")
                ); """)

                // The index on stime serves the time ordering used by getLatest and getAll.
                db.execSQL("CREATE INDEX IF NOT EXISTS \"$COLUMN_TimeIndex\" ON $TABLE_NAME (\"$COLUMN_STime\" ASC)") // TODO проверить ASC

            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    fun <T> use(f: SQLiteDatabase.() -> T) : T? {
        val dbHelper = database ?: return null
        try {
            val db = try {
                // If opening fails, the error is logged and null is returned; the finally block
                // still calls close for this attempt.
                dbHelper.__private__openDatabase()
            } catch (e: Exception) {
                Log.e("SqliteDbHelper", e)
                return null
            }
            // The block's result is returned as is, so a block that returns null looks the same as
            // a failed open; exceptions thrown by the block reach the caller after the database is
            // closed.
            return checkNotNull(db).f()
        }
        finally {
            dbHelper.__private__closeDatabase()
        }
    }

    // ---------------------------------------------------------------------------------------------
    fun close() = database?.close()

    // ---------------------------------------------------------------------------------------------
    fun cleanup(db: SQLiteDatabase) {
        // With no where clause, every row is deleted and the table itself is kept.
        db.delete(TABLE_NAME)
    }

    // ---------------------------------------------------------------------------------------------
    fun getOne(db: SQLiteDatabase, sid: Long): Message? {
        return try {
            // Because sid is the primary key, this matches at most one row; it returns null when
            // the row is missing or on any error.
            db.select(TABLE_NAME, *allColumns)
                .whereSimple ("$COLUMN_SrvId = ?", sid.toString())
                .limit(1)
                .parseOpt(fullRowParser)
        } catch (e: Throwable) {
            Log.e(TAG, "#one #error $e")
            null
        }
    }

    // ---------------------------------------------------------------------------------------------
    fun getSmallest(db: SQLiteDatabase): Long? {
        return try {
            // Gives the lowest sid that is not negative, for example 3 from rows 7, 3 and -1; it
            // returns null on an empty table.
            db.select(TABLE_NAME, COLUMN_SrvId)
                .whereSimple("$COLUMN_SrvId >= 0")
                .orderBy(COLUMN_SrvId, SqlOrderDirection.ASC)
                .limit(1)
                .parseOpt(longParser)
        } catch (e: Throwable) {
            Log.e(TAG, "#one #error $e")
            null
        }
    }

    // ---------------------------------------------------------------------------------------------
    fun getLatest(db: SQLiteDatabase, count: Int = 1): List<Message>? {
        return try {
            // Newest first by stime, with sid breaking ties; SQLite sorts NULL stime as smallest,
            // so those rows come last here, and the default count of 1 gives a list of at most one
            // message.
            db.select(TABLE_NAME, *allColumns)
                .orderBy(COLUMN_STime, SqlOrderDirection.DESC)
                .orderBy(COLUMN_SrvId, SqlOrderDirection.DESC)
                .limit(count)
                .parseList(fullRowParser)
        } catch (e: Throwable) {
            Log.e(TAG, "#getLatest #error $e")
            null
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Возвратит сообщения с сортировкой по возрастанию времени
    fun getAll(db: SQLiteDatabase, count: Int): List<Message>? {
        return try {
            // Only sid above 0 is returned, so sid 0 is excluded here although getSmallest
            // includes it; rows are ordered by ascending stime, with sid breaking ties.
            db.select(TABLE_NAME, *allColumns)
                .whereSimple("$COLUMN_SrvId > 0")
                .orderBy(COLUMN_STime, SqlOrderDirection.ASC)
                .orderBy(COLUMN_SrvId, SqlOrderDirection.ASC) // supplement
                .limit(count)
                .parseList(fullRowParser)
        }
        catch (e : Throwable) {
            // A ClassCastException while reading wipes every pinned row of this chat, and the
            // method still returns null.
            if (e is ClassCastException)
                cleanup(db)
            Log.e(TAG, "#allByTime #error $e")
            null
        }
    }

    // ---------------------------------------------------------------------------------------------
    fun replace(db: SQLiteDatabase, message: Message) {
        // A read-only handle cannot be written to, so the call is logged and skipped.
        if (db.isReadOnly) {
            Log.w(TAG, "db['$chatId'] is readonly")
            return
        }
        try {
            // A message without sid has no key, so it is logged with a stack trace, breakInDebug
            // is called and nothing is stored.
            if (message.sid == null) {
                "Попытка обновить сообщение с неподходящими данными".also{
                    Log.wtf("assert", it + "\n" + currentStackTrace)
                    breakInDebug()
                }
                if (message.sid == null) return
            }
            // Inserts the row or overwrites the one with the same sid; kind.value is stored so the
            // range remove can filter on it.
            db.replace(TABLE_NAME,
                COLUMN_SrvId to message.sid,
                COLUMN_STime to message.stime,
                COLUMN_Kind to message.kind.value,
                COLUMN_Json to message.toJson()
            )
        }
        catch (e : Throwable) {
            Log.e(TAG, "#replace #error $e, sid = ${message.sid}, localid = null (${message.localId})")
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Удаляет сообщение по sid
    // Одно сообщение можно удалить только по sid (поэтому в параметре не Message)
    fun remove(db: SQLiteDatabase, sid: Long): Int {
        // Returns the number of deleted rows, which is 0 when the handle is read-only, no row
        // matches or an error occurs.
        if (db.isReadOnly) {
            Log.w(TAG, "db['$chatId'] is readonly")
            return 0
        }
        return try {
            db.delete(TABLE_NAME,
                "$COLUMN_SrvId = ?",
                arrayOf(
                    sid.toString()
                ))
        } catch (e: Throwable) {
            Log.e(TAG, "#remove #error $e")
            0
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Удаляет указанного sid в диапазоне с учетом указанных Kind
    fun remove(db: SQLiteDatabase, kindFilter: MsgKind?, sidFrom: Long, sidTo: Long): Int {
        if (db.isReadOnly) {
            Log.w(TAG, "db['$chatId'] is readonly")
            return 0
        }
        return try {
            // Both bounds are inclusive: sidFrom 10 and sidTo 20 delete sids 10 through 20,
            // limited to kindFilter.value when a filter is given; if sidFrom is greater than
            // sidTo, nothing matches.
            if (kindFilter != null)
                db.delete(TABLE_NAME,
                    "$COLUMN_SrvId >= ? AND $COLUMN_SrvId <= ? AND $COLUMN_Kind = ?",
                    arrayOf(
                        sidFrom.toString(),
                        sidTo.toString(),
                        kindFilter.value
                    ))
            else
                db.delete(TABLE_NAME,
                    "$COLUMN_SrvId >= ? AND $COLUMN_SrvId <= ?",
                    arrayOf(
                        sidFrom.toString(),
                        sidTo.toString()
                    ))
        } catch (e: Throwable) {
            Log.e(TAG, "#remove #error $e")
            0
        }
    }

    // ---------------------------------------------------------------------------------------------
    val mutex = ReentrantLock(true)


    // ---------------------------------------------------------------------------------------------
    companion object {
        // Any change here sends existing files through onUpgrade or onDowngrade, and both of them
        // discard the stored rows.
        private const val DATABASE_VERSION = 1
        const val FILENAME_PREFIX = "pinned"
        const val FILENAME_EXTENSION = ".db"
        const val FILENAME_JOURNAL_EXTENSION = ".db-journal"
        private const val TABLE_NAME = "pinned"
        private const val COLUMN_Key = "IdxKey"
        private const val COLUMN_SrvId = "sid"
        private const val COLUMN_Kind = "kind"
        private const val COLUMN_STime = "stime"
        private const val COLUMN_Json = "json"
        private const val COLUMN_TimeIndex = "IdxStime"
        private const val TAG = "PinnedDatabase"

        // '@' becomes "_a_" and every other character outside letters, digits, '_', '.' and '-'
        // becomes '_', so "bob@host" gives "pinnedbob_a_host.db"; "a b" and "a_b" map to the same
        // file.
        fun databaseName(chat: String) = FILENAME_PREFIX + chat.replace("@", "_a_").replace(Regex("[^a-zA-Z0-9_.-]"), "_") + FILENAME_EXTENSION
    }
}
