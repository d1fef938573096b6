/*
 * Keeps a per-call log of call-quality samples in one SQLite table, where each row holds a
 * contextId, a ts, an optional numeric or text value and a short type tag. Callers pass an open
 * SQLiteDatabase to the put and get methods. Put methods refuse read-only handles and return
 * SqlOpResult. Get methods log any exception and return null or an empty list. checkTable runs on
 * create, upgrade and downgrade: it creates the table and, once more than 1000 distinct calls are
 * stored, deletes whole calls, oldest first sample first.
 */
package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.jetbrains.anko.db.IntParser
import org.jetbrains.anko.db.LongParser
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.StringParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import ellevio.singletons.Log

class CallsTechInfoDatabase(private val context: Context) : SqliteDbHelper(context, "callstechinfo", null, 1) {
    /**
     * Tags stored in the data_type column; rows are matched by value, not by the enum name.
     */
    enum class DataTypes(val value: String) {
        JITTER("J"),
        LOSS("L"),
        CONNECTION("C"),
        ENDING_CODE("E"),
        CODEC("codec"),
        SPEAKER("speaker"),
        PUSH("push"),
        INVITE("invite"),
        SIP_START("sipstart"),
        UNKNOWN("");

        companion object {
            /**
             * Filled once from every constant, so a tag read back from the table maps to its
             * constant.
             */
            private val lookup = HashMap<String, DataTypes>()
            init {
                for (s in DataTypes.values())
                    lookup[s.value] = s
            }
            /**
             * A null or unmatched string returns UNKNOWN; for example "codec" gives CODEC and "X"
             * gives UNKNOWN.
             */
            fun byOrdinal(value: String?): DataTypes {
                return lookup[value ?: UNKNOWN.value] ?: UNKNOWN
            }
        }
    }

    /**
     * A single worker runs submitted tasks one at a time in submission order; nothing in this
     * class submits to it or shuts it down.
     */
    val queue: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Deletes the whole database file by name, not only the table, so every call's rows are lost.
     */
    fun eraseAll() {
        context.deleteDatabase(DATABASE_NAME)
    }

    /**
     * Creates the table if absent, then enforces HISTORY_DEPTH_LIMIT; data_type must be set, while
     * data and text_data may be null depending on which put method wrote the row.
     */
    private fun checkTable(db: SQLiteDatabase?) {
        // forget outdated data automatically
        val script = """CREATE TABLE IF NOT EXISTS $TABLE_NAME (
            "$COLUMN_ContextId" TEXT NOT NULL,
            "$COLUMN_Time" INTEGER NOT NULL,
            "$COLUMN_Data" FLOAT,
            "$COLUMN_TextData" STRING,
            "$COLUMN_DataType" STRING NOT NULL
        ); """
        // On a null handle the safe call skips the script, and the block below is skipped as well.
        db?.execSQL(script)
        if (db != null) {
            try {
                // Depth counts distinct calls, not rows; for example 1003 stored calls gives
                // truncateOld(db, 3).
                val depth = getDepth(db)
                if (depth > HISTORY_DEPTH_LIMIT)
                    truncateOld(db, depth - HISTORY_DEPTH_LIMIT)
            } catch (ex: Throwable) {
                eraseAll()
                Log.e(TAG, ex)
            }
        }
    }

    @Throws(SQLiteException::class)
    private fun truncateOld(db: SQLiteDatabase, dropCount: Int) {
        // With a read-only handle nothing is deleted, so history stays above the limit until a
        // writable handle reaches checkTable.
        if (db.isReadOnly) {
            Log.w(TAG, "db is readonly")
            return
        }
        Log.w(TAG, "vacuuming table in $databaseName")
        // Picks the dropCount distinct contextIds whose earliest ts is oldest. Each delete then removes every
        // row of that call, and rows with an empty contextId are never deleted here.
        val calls = db.select(CallsTechInfoDatabase.TABLE_NAME, CallsTechInfoDatabase.COLUMN_ContextId)
            .groupBy(CallsTechInfoDatabase.COLUMN_ContextId)
            .orderBy("min(${CallsTechInfoDatabase.COLUMN_Time})", SqlOrderDirection.ASC)
            .limit(dropCount)
            .parseList(StringParser)

        Log.w(TAG, "vacuuming table: remove $dropCount calls")
        // If the query returns no ids, both the deletes and VACUUM are skipped.
        if (calls.isNotEmpty()) {
            for (contextId in calls)
                if (contextId.isNotEmpty())
                    db.delete(TABLE_NAME, "$COLUMN_ContextId = ?", arrayOf(contextId))
            // VACUUM rebuilds the file so the space freed by the deleted rows is given back.
            db.execSQL("VACUUM")
            Log.w(TAG, "vacuuming table done")
        }
    }

    /**
     * Removes every row but keeps the table and the file, unlike eraseAll.
     */
    fun cleanup(db: SQLiteDatabase) {
        db.delete(TABLE_NAME)
    }

    /**
     * Creation and trimming share the checkTable path used by upgrade and downgrade.
     */
    override fun onCreate(db: SQLiteDatabase) {
        checkTable(db)
    }

    /**
     * A table from version 1 is kept; from any other old version it is dropped, and checkTable
     * recreates it empty.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion != 1 && db != null)
            db!!.dropTable(TABLE_NAME, true)
        checkTable(db)
    }

    /**
     * Same rule as onUpgrade: only a version 1 table survives.
     */
    override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion != 1 && db != null)
            db.dropTable(TABLE_NAME, true)
        checkTable(db)
    }

    /**
     * Left empty, so opening an existing database never trims history; trimming happens only
     * through checkTable.
     */
    override fun onOpen(db: SQLiteDatabase) {
    }

    /**
     * Pairs the ts column with the Float data column; loss rows use the same layout, so they reuse
     * this parser.
     */
    private val jitterRowParser = rowSafeParser { ts: Long, value: Float -> ts to value }
    private val lossRowParser = jitterRowParser
    /**
     * Ending-code rows keep the numeric code in the ts column (see putEndingCode), so the Long is
     * narrowed back to Int.
     */
    private val endingCodeRowParser = rowSafeParser { time: Long, text: String -> time.toInt() to text }
    /**
     * Pairs ts with text_data; speaker rows have the same shape and reuse it.
     */
    private val connectionRowParser = rowSafeParser { ts: Long, connectionName: String -> ts to connectionName }
    private val speakerRowParser = connectionRowParser

    /**
     * Returns the number of distinct contextIds; if the query yields no value, the result is 0.
     */
    @Throws(SQLiteException::class)
    fun getDepth(db: SQLiteDatabase): Int {
        return db.select(CallsTechInfoDatabase.TABLE_NAME, "count(DISTINCT $COLUMN_ContextId)")
            .parseOpt(IntParser) ?: 0
    }

    /**
     * Returns the ENDING_CODE row with the largest ts for this call as (code, text). Because ts
     * holds the code, several rows would be ranked by code value, although putEndingCode leaves
     * only one. Returns null if there is no row or the query fails.
     */
    fun getEndingCode(db: SQLiteDatabase, contextId: String): Pair<Int, String>? {
        return try {
        db.select(
            CallsTechInfoDatabase.TABLE_NAME, CallsTechInfoDatabase.COLUMN_Time,
            CallsTechInfoDatabase.COLUMN_TextData
        )
            .whereSimple("$COLUMN_ContextId = ? AND $COLUMN_DataType = ?", contextId, DataTypes.ENDING_CODE.value)
            .orderBy(CallsTechInfoDatabase.COLUMN_Time, SqlOrderDirection.DESC)
            .limit(1).parseOpt(endingCodeRowParser)
        } catch (ex: Throwable) { Log.e(TAG, "#getEndingCode ${ex}"); null}
    }

    /**
     * Returns the text of the CODEC row with the latest ts, or null if there is none or the query
     * fails.
     */
    fun getCodec(db: SQLiteDatabase, contextId: String): String? {
        return try {
            db.select(
                CallsTechInfoDatabase.TABLE_NAME,
                CallsTechInfoDatabase.COLUMN_TextData
            )
                .whereSimple("$COLUMN_ContextId = ? AND $COLUMN_DataType = ?", contextId, DataTypes.CODEC.value)
                .orderBy(CallsTechInfoDatabase.COLUMN_Time, SqlOrderDirection.DESC)
                .limit(1).parseOpt(StringParser)
        } catch (ex: Throwable) { Log.e(TAG, "#getCodec ${ex}"); null}
    }

    /**
     * Returns every SPEAKER row of the call as (ts, text), oldest first.
     */
    fun getSpeaker(db: SQLiteDatabase, contextId: String): List<Pair<Long, String>> {
        return try {
            db.select(
                CallsTechInfoDatabase.TABLE_NAME, CallsTechInfoDatabase.COLUMN_Time,
                CallsTechInfoDatabase.COLUMN_TextData
            )
                .whereSimple("$COLUMN_ContextId = ? AND $COLUMN_DataType = ?", contextId, DataTypes.SPEAKER.value)
                .orderBy(CallsTechInfoDatabase.COLUMN_Time, SqlOrderDirection.ASC)
                .parseList(speakerRowParser)
        } catch (ex: Throwable) { Log.e(TAG, "#getSpeaker ${ex}"); listOf<Pair<Long, String>>()}
    }

    /**
     * Returns every CONNECTION row of the call as (ts, name), oldest first, giving the full
     * history that putConnection appends.
     */
    fun getConnections(db: SQLiteDatabase, contextId: String): List<Pair<Long, String>> {
        return try {
            db.select(
                CallsTechInfoDatabase.TABLE_NAME,
                CallsTechInfoDatabase.COLUMN_Time,
                CallsTechInfoDatabase.COLUMN_TextData
            )
                .whereSimple("$COLUMN_ContextId = ? AND $COLUMN_DataType = ?", contextId, DataTypes.CONNECTION.value)
                .orderBy(CallsTechInfoDatabase.COLUMN_Time, SqlOrderDirection.ASC)
                .parseList(connectionRowParser)
        } catch (ex: Throwable) { Log.e(TAG, "#getConnections ${ex}"); listOf<Pair<Long, String>>()}
    }

    /**
     * Returns every JITTER sample of the call as (ts, value), oldest first.
     */
    fun getJitter(db: SQLiteDatabase, contextId: String): List<Pair<Long, Float>> {
        return try {
            db.select(
                CallsTechInfoDatabase.TABLE_NAME, CallsTechInfoDatabase.COLUMN_Time,
                CallsTechInfoDatabase.COLUMN_Data
            )
                .whereSimple("$COLUMN_ContextId = ? AND $COLUMN_DataType = ?", contextId, DataTypes.JITTER.value)
                .orderBy(CallsTechInfoDatabase.COLUMN_Time, SqlOrderDirection.ASC)
                .parseList(jitterRowParser)
        } catch (ex: Throwable) { Log.e(TAG, "#getJitter ${ex}"); listOf<Pair<Long, Float>>()}
    }

    /**
     * Returns every LOSS sample of the call as (ts, value), oldest first.
     */
    fun getLoss(db: SQLiteDatabase, contextId: String): List<Pair<Long, Float>> {
        return try {
            db.select(
                CallsTechInfoDatabase.TABLE_NAME,
                CallsTechInfoDatabase.COLUMN_Time,
                CallsTechInfoDatabase.COLUMN_Data
            )
                .whereSimple("$COLUMN_ContextId = ? AND $COLUMN_DataType = ?", contextId, DataTypes.LOSS.value)
                .orderBy(CallsTechInfoDatabase.COLUMN_Time, SqlOrderDirection.ASC)
                .parseList(lossRowParser)
        } catch (ex: Throwable) { Log.e(TAG, "#getLoss ${ex}"); listOf<Pair<Long, Float>>()}
    }

    /**
     * Returns the earliest ts among the call's PUSH rows, or null.
     */
    fun getPushTime(db: SQLiteDatabase, contextId: String): Long? {
        return try {
        db.select(
                CallsTechInfoDatabase.TABLE_NAME,
                CallsTechInfoDatabase.COLUMN_Time
        )
            .whereSimple("$COLUMN_ContextId = ? AND $COLUMN_DataType = ?", contextId, DataTypes.PUSH.value)
            .orderBy(CallsTechInfoDatabase.COLUMN_Time, SqlOrderDirection.ASC)
            .limit(1).parseOpt(LongParser)
        } catch (ex: Throwable) { Log.e(TAG, "#getPushTime ${ex}"); null }
    }

    /**
     * Returns the earliest ts among the call's INVITE rows, or null.
     */
    fun getInviteTime(db: SQLiteDatabase, contextId: String): Long? {
        return try {
        db.select(
            CallsTechInfoDatabase.TABLE_NAME,
            CallsTechInfoDatabase.COLUMN_Time
        )
            .whereSimple("$COLUMN_ContextId = ? AND $COLUMN_DataType = ?", contextId, DataTypes.INVITE.value)
            .orderBy(CallsTechInfoDatabase.COLUMN_Time, SqlOrderDirection.ASC)
            .limit(1).parseOpt(LongParser)
        } catch (ex: Throwable) { Log.e(TAG, "#getInviteTime ${ex}"); null }
    }


    /**
     * Does not filter on data type. It looks only at rows whose contextId is empty and takes the
     * latest ts at or before callTime. For example, with such rows at 100 and 250 and a callTime
     * of 200, it returns 100.
     */
    fun getSipStartTime(db: SQLiteDatabase, callTime: Long): Long? {
        return try {
            db.select(
                CallsTechInfoDatabase.TABLE_NAME,
                CallsTechInfoDatabase.COLUMN_Time
            )
                .whereSimple("$COLUMN_ContextId = ? AND $COLUMN_Time <= $callTime", "")
                .orderBy(CallsTechInfoDatabase.COLUMN_Time, SqlOrderDirection.DESC)
                .limit(1).parseOpt(LongParser)
        } catch (ex: Throwable) {
            Log.e(TAG, "#getSipStartTime ${ex}");
            null
        }
    }

    /**
     * Replaces the call's ending code: it first deletes existing ENDING_CODE rows, then inserts
     * one row with the code in ts and the text in text_data.
     */
    fun putEndingCode(db: SQLiteDatabase, contextId: String, code: Int, text: String): SqlOpResult {
        if (db.isReadOnly) {
            Log.w(TAG, "db is readonly")
            return SqlOpResult.ERROR
        }
        try {
            db.delete(
                TABLE_NAME, "$COLUMN_ContextId = ? AND $COLUMN_DataType = ?",
                arrayOf(contextId, DataTypes.ENDING_CODE.value)
            )
        } catch (ex: Throwable) {
            // A failed delete is only logged, so the insert still runs and two ending-code rows
            // may then exist.
            Log.e(TAG, "#putEndingCode $contextId #error $ex");
        }
        return try {
            // SQLiteDatabase.insert reports failure as -1 rather than throwing.
            if (db.insert(
                    TABLE_NAME,
                    COLUMN_ContextId to contextId,
                    COLUMN_Time to code,
                    COLUMN_DataType to DataTypes.ENDING_CODE.value,
                    COLUMN_Data to null,
                    COLUMN_TextData to text
                ) == -1L
            )
                SqlOpResult.ERROR
            else
                SqlOpResult.INSERTED
        } catch (e: Throwable) {
            // Exceptions are turned into ERROR without being logged.
            SqlOpResult.ERROR
        }
    }

    /**
     * Appends a row instead of replacing one, so every connection change of the call is kept.
     */
    fun putConnection(db: SQLiteDatabase, contextId: String, ts: Long, currentConnection: String): SqlOpResult {
        if (db.isReadOnly) {
            Log.w(TAG, "db is readonly")
            return SqlOpResult.ERROR
        }
        return try {
            if (db.insert(
                    TABLE_NAME,
                    COLUMN_ContextId to contextId,
                    COLUMN_Time to ts,
                    COLUMN_DataType to DataTypes.CONNECTION.value,
                    COLUMN_Data to null,
                    COLUMN_TextData to currentConnection
                ) == -1L
            )
                SqlOpResult.ERROR
            else
                SqlOpResult.INSERTED
        } catch (e: Throwable) {
            SqlOpResult.ERROR
        }
    }

    /**
     * Stores the value in data and leaves text_data null, which is the layout jitterRowParser
     * reads.
     */
    fun putJitter(db: SQLiteDatabase, contextId: String, ts: Long, jitter: Float): SqlOpResult {
        if (db.isReadOnly) {
            Log.w(TAG, "db is readonly")
            return SqlOpResult.ERROR
        }
        return try {
            if (db.insert(
                    TABLE_NAME,
                    COLUMN_ContextId to contextId,
                    COLUMN_Time to ts,
                    COLUMN_DataType to DataTypes.JITTER.value,
                    COLUMN_Data to jitter,
                    COLUMN_TextData to null
                ) == -1L
            )
                SqlOpResult.ERROR
            else
                SqlOpResult.INSERTED
        } catch (e: Throwable) {
            SqlOpResult.ERROR
        }
    }

    /**
     * Uses the same layout as putJitter, under the LOSS tag.
     */
    fun putLoss(db: SQLiteDatabase, contextId: String, ts: Long, loss: Float): SqlOpResult {
        if (db.isReadOnly) {
            Log.w(TAG, "db is readonly")
            return SqlOpResult.ERROR
        }
        return try {
            if (db.insert(
                    TABLE_NAME,
                    COLUMN_ContextId to contextId,
                    COLUMN_Time to ts,
                    CallsTechInfoDatabase.COLUMN_DataType to DataTypes.LOSS.value,
                    COLUMN_Data to loss,
                    COLUMN_TextData to null
                ) == -1L
            )
                SqlOpResult.ERROR
            else
                SqlOpResult.INSERTED
        } catch (e: Throwable) {
            SqlOpResult.ERROR
        }
    }

    /**
     * Stores a text sample under any tag, with data left null. When replaceExists is true, earlier
     * rows of the same call and tag are deleted first, so getCodec, for example, sees a single
     * value; when false, the row is appended. A failed delete is only logged and the insert still
     * runs.
     */
    fun putData(
        db: SQLiteDatabase, contextId: String, ts: Long,
        dataType: DataTypes, data: String, replaceExists: Boolean
    ): SqlOpResult {
        if (db.isReadOnly) {
            Log.w(TAG, "db is readonly")
            return SqlOpResult.ERROR
        }
        if (replaceExists) {
            try {
                db.delete(
                    CallsTechInfoDatabase.TABLE_NAME, "${CallsTechInfoDatabase.COLUMN_ContextId} = ? AND ${CallsTechInfoDatabase.COLUMN_DataType} = ?",
                    arrayOf(contextId, dataType.value)
                )
            } catch (ex: Throwable) {
                Log.e(TAG, "#putData $contextId #error $ex");
            }
        }
        return try {
            if (db.insert(
                    CallsTechInfoDatabase.TABLE_NAME,
                    CallsTechInfoDatabase.COLUMN_ContextId to contextId,
                    CallsTechInfoDatabase.COLUMN_Time to ts,
                    CallsTechInfoDatabase.COLUMN_DataType to dataType.value,
                    CallsTechInfoDatabase.COLUMN_Data to null,
                    CallsTechInfoDatabase.COLUMN_TextData to data
                ) == -1L
            )
                SqlOpResult.ERROR
            else
                SqlOpResult.INSERTED
        } catch (e: Throwable) {
            SqlOpResult.ERROR
        }
    }

    /**
     * Deletes every row of one call and returns the deleted count. A read-only handle only
     * triggers a warning before the delete is tried; any exception yields 0.
     */
    fun remove(db: SQLiteDatabase, contextId: String): Int {
        if (db.isReadOnly) {
            Log.w(TAG, "will delete calls from readonly db")
        }
        return try {
            db.delete(
                CallsTechInfoDatabase.TABLE_NAME,
                "${CallsTechInfoDatabase.COLUMN_ContextId} = ?",
                arrayOf(contextId)
            )
        } catch (ex: Throwable) {
            Log.e(TAG, "#remove $contextId #error $ex");
            0
        }
    }

    companion object {
        private val TAG = CallsTechInfoDatabase::class.java.name
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "callstechinfo"
        private const val TABLE_NAME = "callstechinfo"

        private const val COLUMN_ContextId = "contextId"
        /**
         * For ENDING_CODE rows this column holds the numeric code instead of a timestamp.
         */
        private const val COLUMN_Time = "ts"
        private const val COLUMN_Data = "data"
        private const val COLUMN_TextData = "text_data"
        private const val COLUMN_DataType = "data_type"

        /**
         * Counted in distinct calls (contextIds), not rows; checkTable trims down to exactly this
         * many calls.
         */
        private const val HISTORY_DEPTH_LIMIT = 1000
    }
}
