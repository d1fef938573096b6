package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.io.IOException
import java.util.concurrent.locks.ReentrantLock
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.intParser
import org.jetbrains.anko.db.longParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import ellevio.api.OriginalAuthor
import ellevio.messenger.ChatType
import ellevio.messenger.HistoryStorage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.isLinksFilter
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace

/**
 * Per-chat message cache stored in its own SQLite file, named by databaseName(chat).
 */
class HistoryDatabase(
    val chat: String,
    private val vcardStorage: VcardStorageImpl
) {
    companion object {
        const val FILENAME_PREFIX = "m"

        const val FILENAME_EXTENSION = ".db"

        /**
         * Returns the file size in bytes, or -1 when the file is absent. Throws IOException when
         * the file exists but cannot be written.
         */
        @Throws(IOException::class)
        fun checkSizeLimit(ctx: Context, chat: String): Long {
            val file = ctx.getDatabasePath(databaseName(chat))
            if (file.exists() && file.isFile) {
                if (file.canWrite()) {
                    return file.length()
                } else {
                    throw IOException("'$file' file cannot be written")
                }
            } else {
                return -1
            }
        }

        private val TAG = HistoryDatabase::class.java.name

        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes.
         */
        const val FILE_SIZE_LIMIT = 5 * 1024 * 1024
        const val FILENAME_JOURNAL_EXTENSION = ".db-journal"
        private const val TRUNCATE_ROW_COUNT = 2000

        private const val DATABASE_VERSION = 8
        private const val TABLE_NAME = "messages"

        private const val COLUMN_SrvId = "sid"
        private const val COLUMN_LocalId = "localId"
        private const val COLUMN_STime = "stime"
        private const val COLUMN_Kind = "kind"
        private const val COLUMN_Flags = "flags"
        private const val COLUMN_Author = "author"
        private const val COLUMN_Text = "text"
        private const val COLUMN_Payload = "payload"
        private const val COLUMN_ReplyTo = "replyto"
        private const val COLUMN_OriginalAuthor = "originalAuthor"
        private const val COLUMN_ReactionsCount = "reactionsCount"

        private const val COLUMN_Key = "IdxKey"
        private const val COLUMN_LocalIdIndex = "IdxLocalId"
        private const val COLUMN_SrvIdIndex = "IdxSid"
        private const val COLUMN_TimeIndex = "IdxStime"

        /**
         * "@" becomes "_a_" inside the file name. Example: chat "a@b" gives "ma_a_b.db".
         */
        fun databaseName(chat: String) = "$FILENAME_PREFIX${chat.replace("@", "_a_").replace(Regex("[^a-zA-Z0-9_.-]"), "_")}$FILENAME_EXTENSION"
    }

    /**
     * A fair lock, so waiting threads acquire it in arrival order.
     */
    val mutex = ReentrantLock(true)

    var database: SqliteDbHelper? = null
    var lastMessage: Message? = null
    var firstMessageSid: Long? = null

    /**
     * Does nothing once database is set. An oversized file is truncated before the helper becomes
     * visible through use().
     */
    fun initDatabase(ctx: Context) {
        if (database != null) {
            return
        }

        var checkTruncate = false

        try {
            // checkSizeLimit returns -1 when there is no file, so a fresh chat never triggers
            // truncation.
            checkTruncate = checkSizeLimit(ctx, chat) > FILE_SIZE_LIMIT
        } catch (t: Throwable) {
            Log.e(TAG, t)
            ctx.deleteDatabase(databaseName(chat))
        }

        val dbh = object: SqliteDbHelper(ctx, databaseName(chat), null, DATABASE_VERSION) {

            private fun checkTable(db: SQLiteDatabase) {
                // The primary key is (sid, localId). Sent rows store their server sid with localId
                // "", and pending rows store sid 0 with their localId, so sids are unique among
                // sent rows and localIds are unique among pending ones.
                db.execSQL("""CREATE TABLE IF NOT EXISTS $TABLE_NAME (
                    "$COLUMN_SrvId" INTEGER NOT NULL,
                    "$COLUMN_LocalId" TEXT NOT NULL,
                    "$COLUMN_STime" INTEGER,
                    "$COLUMN_Kind" TEXT,
                    "$COLUMN_Flags" INTEGER,
                    "$COLUMN_Author" TEXT,
                    "$COLUMN_Text" TEXT,
                    "$COLUMN_Payload" TEXT,
                    "$COLUMN_ReplyTo" TEXT,
                    "$COLUMN_OriginalAuthor" TEXT,
                    "$COLUMN_ReactionsCount" TEXT,
                    CONSTRAINT $COLUMN_Key PRIMARY KEY ("$COLUMN_SrvId" ASC, "$COLUMN_LocalId")
                ); """)

                db.execSQL("CREATE INDEX IF NOT EXISTS \"$COLUMN_SrvIdIndex\" ON $TABLE_NAME (\"$COLUMN_SrvId\" ASC)")
                db.execSQL("CREATE INDEX IF NOT EXISTS \"$COLUMN_LocalIdIndex\" ON $TABLE_NAME (\"$COLUMN_LocalId\")")
                db.execSQL("CREATE INDEX IF NOT EXISTS \"$COLUMN_TimeIndex\" ON $TABLE_NAME (\"$COLUMN_STime\" ASC)")
            }

            override fun onCreate(db: SQLiteDatabase) {
                checkTable(db)
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                // onUpgrade only runs when the stored version is lower, so any version change
                // drops the table and rebuilds it empty. The cache is discarded rather than
                // migrated.
                if (oldVersion < DATABASE_VERSION) {
                    db.dropTable(TABLE_NAME, true)
                    db.execSQL("DROP INDEX IF EXISTS \"$COLUMN_SrvIdIndex\" ")
                    db.execSQL("DROP INDEX IF EXISTS \"$COLUMN_LocalIdIndex\" ")
                    db.execSQL("DROP INDEX IF EXISTS \"$COLUMN_TimeIndex\" ")
                    db.execSQL("DROP INDEX IF EXISTS \"$COLUMN_Key\" ")
                }
                checkTable(db)
            }

            override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                if (oldVersion > DATABASE_VERSION) {
                    db.dropTable(TABLE_NAME, true)
                    db.execSQL("DROP INDEX IF EXISTS \"$COLUMN_SrvIdIndex\" ")
                    db.execSQL("DROP INDEX IF EXISTS \"$COLUMN_LocalIdIndex\" ")
                    db.execSQL("DROP INDEX IF EXISTS \"$COLUMN_TimeIndex\" ")
                    db.execSQL("DROP INDEX IF EXISTS \"$COLUMN_Key\" ")
                }
                checkTable(db)
            }

            override fun onOpen(db: SQLiteDatabase) {
                // nothing
            }
        }

        // Truncation runs before database is assigned, so use() returns null to other callers
        // until it finishes.
        if (checkTruncate) {
            dbh.use(false) {
                truncateOld(ctx, this)
            }
        }

        database = dbh
    }

    /**
     * Returns null while initDatabase has not set database.
     */
    fun<T> use(f: (SQLiteDatabase) -> T): T? {
        return database?.use(false, f)
    }

    fun close() = database?.close()

    fun cleanup(db: SQLiteDatabase) {
        db.delete(TABLE_NAME)
    }

    @Throws(SQLiteException::class)
    fun rowCount(db: SQLiteDatabase): Long {
        // count(*) always yields one row, and 0 is only a fallback if parsing gives null.
        return db
            .select(TABLE_NAME, "count(*)")
            .doExec()
            .use {
                it.parseOpt(longParser)
            } ?: 0
    }

    fun truncateOld(ctx: Context, db: SQLiteDatabase) {
        if (db.isReadOnly) {
            Log.w(TAG, "db['$chat'] is readonly")
        } else {
            try {
                Log.w(
                    TAG,
                    "vacuuming table in ${database?.databaseName}, row.count = ${rowCount(db)}"
                )
                // The limit takes an offset of TRUNCATE_ROW_COUNT and a count of 1, so this reads
                // the stime of the 2001st oldest row. Rows older than it are deleted, which
                // removes about 2000 rows. Rows sharing that exact stime are kept.
                val token = db
                    .select(TABLE_NAME, COLUMN_STime)
                    .orderBy(COLUMN_STime, SqlOrderDirection.ASC)
                    .limit(TRUNCATE_ROW_COUNT, 1).doExec().use { it.parseOpt(longParser) } ?: 0
                Log.w(TAG, "vacuuming table: truncating $COLUMN_STime < $token")
                // token is 0 when the table has 2000 rows or fewer. Nothing is deleted in that
                // case, but VACUUM still runs.
                if (token > 0) {
                    db.delete(TABLE_NAME, "$COLUMN_STime < ?", arrayOf("$token"))
                }
                // VACUUM rewrites the file so the space freed by the delete is returned. Without
                // it the file would stay above FILE_SIZE_LIMIT on the next open.
                db.execSQL("VACUUM")
                val newSize = checkSizeLimit(ctx, chat)
                Log.w(
                    TAG,
                    "vacuuming table done: new row.count = ${rowCount(db)}, new size = $newSize"
                )
            } catch (err: Throwable) {
                // todo показывать пользователю (а можно ли?)
                Log.e(TAG, err)
            }
        }
    }

    fun getOne(db: SQLiteDatabase, sid: Long): Message? {
        return try {
            db.select(TABLE_NAME, *allColumns)
                .whereSimple("$COLUMN_SrvId = ?", sid.toString())
                .limit(1).doExec().use { it.parseOpt(fullRowParser) }
        } catch (error: Throwable) {
            Log.e(TAG, "#one #error $error")
            null
        }
    }

    fun getSmallest(db: SQLiteDatabase): Long? {
        return try {
            // "> 0" skips pending rows, which store sid 0.
            db.select(TABLE_NAME, COLUMN_SrvId)
                .whereSimple("$COLUMN_SrvId > 0")
                .orderBy(COLUMN_SrvId, SqlOrderDirection.ASC)
                .limit(1).doExec().use { it.parseOpt(longParser) }
        } catch (error: Throwable) {
            Log.e(TAG, "#getSmallest #error $error")
            null
        }
    }

    fun getLargest(db: SQLiteDatabase): Long? {
        return try {
            db.select(TABLE_NAME, COLUMN_SrvId)
                .whereSimple("$COLUMN_SrvId > 0")
                .orderBy(COLUMN_SrvId, SqlOrderDirection.DESC)
                .limit(1).doExec().use { it.parseOpt(longParser) }
        } catch (error: Throwable) {
            Log.e(TAG, "#getLargest #error $error")
            null
        }
    }

    fun getOne(db: SQLiteDatabase, localId: String): Message? {
        return try {
            db.select(TABLE_NAME, *allColumns)
                .whereSimple("$COLUMN_LocalId = ?", localId)
                .limit(1).doExec().use { it.parseOpt(fullRowParser) }
        } catch (error: Throwable) {
            Log.e(TAG, "#one #error $error")
            null
        }
    }

    fun getAllByTime(
        db: SQLiteDatabase,
        filter: List<MsgKind>?,
        anchorTime: Long,
        count: Int,
        after: Boolean
    ): List<Message>? {
        return try {
            val raw = db.select(TABLE_NAME, *allColumns)
            // Both directions include the anchor time itself. Ties on stime are ordered by sid and
            // then localId, so pages over equal timestamps stay stable. The "before" direction
            // returns newest first.
            if (after) {
                raw
                    .whereSimple("$COLUMN_STime >= ? ${filter.toAndCondition()}", anchorTime.toString())
                    .orderBy(COLUMN_STime, SqlOrderDirection.ASC)
                    .orderBy(COLUMN_SrvId, SqlOrderDirection.ASC)
                    .orderBy(COLUMN_LocalId, SqlOrderDirection.ASC)
            } else {
                raw
                    .whereSimple("$COLUMN_STime <= ? ${filter.toAndCondition()}", anchorTime.toString())
                    .orderBy(COLUMN_STime, SqlOrderDirection.DESC)
                    .orderBy(COLUMN_SrvId, SqlOrderDirection.DESC)
                    .orderBy(COLUMN_LocalId, SqlOrderDirection.DESC)
            }.limit(count).doExec().use { it.parseList(fullRowParser) }
        } catch (error: Throwable) {
            // A row that cannot be read into fullRowParser's types raises ClassCastException. The
            // whole table is then wiped so later loads start from an empty history instead of
            // failing again.
            if (error is ClassCastException) {
                cleanup(db)
            }
            Log.e(TAG, "#allByTime #error $error")
            null
        }
    }

    fun getAllBySid(
        db: SQLiteDatabase,
        filter: List<MsgKind>?,
        anchorSid: Long,
        count: Int,
        after: Boolean
    ): List<Message>? {
        return try {
            // If the anchor sid is stored, paging goes by its stime. Otherwise the nearest stored
            // sids below and above the anchor are used as bounds.
            val one = getOne(db, anchorSid)?.stime
            if (one != null) {
                getAllByTime(db, filter, one, count, after)
            } else {
                val nearestLess = db.select(TABLE_NAME, *allColumns)
                    .whereSimple("$COLUMN_SrvId - $anchorSid < 0 ${filter.toAndCondition()}")
                    .groupBy(COLUMN_STime)
                    .orderBy("min(abs($COLUMN_SrvId-$anchorSid))", SqlOrderDirection.ASC)
                    .orderBy(COLUMN_STime, SqlOrderDirection.ASC)
                    .orderBy(COLUMN_SrvId, SqlOrderDirection.ASC)
                    .orderBy(COLUMN_LocalId, SqlOrderDirection.ASC)
                    .limit(1).doExec().use { it.parseOpt(fullRowParser) }

                val nearestBigger = db.select(TABLE_NAME, *allColumns)
                    .whereSimple("$COLUMN_SrvId - $anchorSid > 0 ${filter.toAndCondition()}")
                    .groupBy(COLUMN_STime)
                    .orderBy("min(abs($COLUMN_SrvId-$anchorSid))", SqlOrderDirection.ASC)
                    .orderBy(COLUMN_STime, SqlOrderDirection.ASC)
                    .orderBy(COLUMN_SrvId, SqlOrderDirection.ASC)
                    .orderBy(COLUMN_LocalId, SqlOrderDirection.ASC)
                    .limit(1).doExec().use { it.parseOpt(fullRowParser) }

                // A missing neighbour widens the range to the open end. 0 covers everything before
                // stimeBigger, and Long.MAX_VALUE covers everything after stimeLess.
                val stimeLess = nearestLess?.stime ?: 0
                val stimeBigger = nearestBigger?.stime ?: Long.MAX_VALUE

                // Counts the rows inside the gap, both ends included, and adds that to count so
                // the page still reaches count rows past the gap. Example: neighbours at stime 100
                // and 130 with 3 rows between them inclusive, after = true and count = 20 gives
                // stime >= 100 ascending, limit 23.
                val offset = db.select(TABLE_NAME, "COUNT(*)")
                    .whereSimple("$COLUMN_STime BETWEEN ? AND ? ${filter.toAndCondition()}", stimeLess.toString(), stimeBigger.toString())
                    .doExec()
                    .use { it.parseOpt(intParser) }

                getAllByTime(db, filter, if (after) stimeLess else stimeBigger, count + (offset ?: 0), after)
            }
        } catch (error: Throwable) {
            if (error is ClassCastException) {
                cleanup(db)
            }
            Log.e(TAG, "#allBySid #error $error")
            null
        }
    }

    fun getAllByLocalId(
        db: SQLiteDatabase,
        filter: List<MsgKind>?,
        anchorLocalId: String,
        count: Int,
        after: Boolean
    ): List<Message>? {
        return try {
            val one = getOne(db, anchorLocalId)
            if (one != null) {
                getAllByTime(db, filter, one.stime, count, after)
            } else {
                // A missing anchor gives null, the same result as a query error.
                Log.w(TAG, "Не удалось получить сообщения с привязкой к localId=$anchorLocalId, т.к. такого сообщения не существует")
                null
            }
        } catch (error: Throwable) {
            if (error is ClassCastException) {
                cleanup(db)
            }
            Log.e(TAG, "#allByLocalId #error $error")
            null
        }
    }

    fun getAllPinned(
        db: SQLiteDatabase,
        count: Int
    ): List<Message>? {
        return try {
            // Pinned means flag bit 2048. Pending rows are excluded by sid > 0. Results come
            // newest first.
            db.select(TABLE_NAME, *allColumns)
                .whereSimple("$COLUMN_SrvId > 0 AND (($COLUMN_Flags & 2048) = 2048)")
                .orderBy(COLUMN_STime, SqlOrderDirection.DESC)
                .orderBy(COLUMN_SrvId, SqlOrderDirection.DESC)
                .orderBy(COLUMN_LocalId, SqlOrderDirection.DESC)
                .limit(count).doExec().use { it.parseList(fullRowParser) }
        } catch (error: Throwable) {
            Log.e(TAG, "#getLatest #error $error")
            null
        }
    }

    fun getLatest(
        db: SQLiteDatabase,
        filter: List<MsgKind>?,
        count: Int = 1
    ): List<Message>? {
        return try {
            db.select(TABLE_NAME, *allColumns)
                .whereSimple(filter.toWhereCondition())
                .orderBy(COLUMN_STime, SqlOrderDirection.DESC)
                .orderBy(COLUMN_SrvId, SqlOrderDirection.DESC)
                .orderBy(COLUMN_LocalId, SqlOrderDirection.DESC)
                .limit(count).doExec().use { it.parseList(fullRowParser) }
        } catch (error: Throwable) {
            Log.e(TAG, "#getLatest #error $error")
            null
        }
    }

    /**
     * Used as the whole WHERE clause, so no leading AND and no parentheses. The links filter means
     * TEXT rows with flag bit 1024 set.
     */
    private fun List<MsgKind>?.toWhereCondition(): String = when {
        isNullOrEmpty() -> ""

        isLinksFilter() -> "$COLUMN_Kind = '${MsgKind.TEXT.value}' AND (($COLUMN_Flags & 1024) = 1024)"

        else -> joinToString(" OR ", "", "") {
            "$COLUMN_Kind = '${it.value}'"
        }
    }

    /**
     * The output starts with "AND" so it can be appended to an existing WHERE clause. The kinds
     * are ORed inside parentheses so they don't bind to the preceding condition. Example: kinds a
     * and b give "AND (kind = 'a' OR kind = 'b')".
     */
    private fun List<MsgKind>?.toAndCondition(): String = when {
        isNullOrEmpty() -> ""

        isLinksFilter() -> "AND ( $COLUMN_Kind = '${MsgKind.TEXT.value}' AND (($COLUMN_Flags & 1024) = 1024) )"

        else -> joinToString(" OR ", "AND (", ")") {
            "$COLUMN_Kind = '${it.value}'"
        }
    }

    fun insertTemp(db: SQLiteDatabase, message: Message): Boolean {
        return if (db.isReadOnly) {
            Log.w(TAG, "db['$chat'] is readonly")
            false
        } else {
            try {
                // Only pending messages belong here: no sid and a non-empty localId. A violation
                // is logged and breaks in debug builds, but the row is still written.
                if (!(message.sid == null && !message.localId.isNullOrEmpty())) {
                    val msg = "Попытка добавить сообщение как отправляемое с неподходящими данными"
                    Log.wtf("assert", msg + "\n" + getCurrentStackTrace())
                    breakInDebug()
                }
                // replaceOrThrow overwrites any row with the same (0, localId) key, so re-saving a
                // pending message doesn't duplicate it.
                val result = db.replaceOrThrow(
                    TABLE_NAME,
                    COLUMN_SrvId to (message.sid ?: 0),
                    COLUMN_LocalId to (message.localId ?: ""),
                    COLUMN_STime to message.stime,
                    COLUMN_Kind to message.kind.value,
                    COLUMN_Flags to message.flags.intValue,
                    COLUMN_Author to message.authorAccount,
                    COLUMN_Text to message.text(ChatType.PRIVATE_CHAT, vcardStorage),
                    COLUMN_Payload to message.payload,
                    COLUMN_ReplyTo to message.replyTo,
                    COLUMN_OriginalAuthor to message.originalAuthor?.toJson(),
                    COLUMN_ReactionsCount to message.reactions
                )
                result != -1L
            } catch (error: Throwable) {
                Log.e(TAG, "#insertTemp #error $error, sid = ${message.sid}, localid = ${message.localId}")
                false
            }
        }
    }

    fun insert(db: SQLiteDatabase, message: Message): SqlOpResult {
        return if (db.isReadOnly) {
            Log.w(TAG, "db['$chat'] is readonly")
            SqlOpResult.ERROR
        } else {
            try {
                if (message.sid == null) {
                    val msg = "Попытка добавить сообщение с неподходящими данными"
                    Log.wtf("assert", msg + "\n" + getCurrentStackTrace())
                    breakInDebug()
                }
                // insertOrThrow throws when a row with this sid already exists. That case is
                // reported as ERROR, the same as any other failure.
                val result = db.insertOrThrow(
                    TABLE_NAME,
                    COLUMN_SrvId to (message.sid ?: 0),
                    COLUMN_LocalId to "",
                    COLUMN_STime to message.stime,
                    COLUMN_Kind to message.kind.value,
                    COLUMN_Flags to message.flags.intValue,
                    COLUMN_Author to message.authorAccount,
                    COLUMN_Text to message.text(ChatType.PRIVATE_CHAT, vcardStorage),
                    COLUMN_Payload to message.payload,
                    COLUMN_ReplyTo to message.replyTo,
                    COLUMN_OriginalAuthor to message.originalAuthor?.toJson(),
                    COLUMN_ReactionsCount to message.reactions
                )
                if (result != -1L) {
                    SqlOpResult.INSERTED
                } else {
                    SqlOpResult.ERROR
                }
            } catch (error: Throwable) {
                SqlOpResult.ERROR
            }
        }
    }

    fun replace(db: SQLiteDatabase, message: Message) {
        if (db.isReadOnly) {
            Log.w(TAG, "db['$chat'] is readonly")
        } else {
            try {
                if (message.sid == null) {
                    val msg = "Попытка обновить сообщение с неподходящими данными"
                    Log.wtf("assert", msg + "\n" + getCurrentStackTrace())
                    breakInDebug()
                }
                // A null sid returns here without writing anything, after the debug assertion
                // above.
                val sid = message.sid
                sid ?: return
                db.replace(
                    TABLE_NAME,
                    COLUMN_SrvId to sid,
                    COLUMN_LocalId to "",
                    COLUMN_STime to message.stime,
                    COLUMN_Kind to message.kind.value,
                    COLUMN_Flags to message.flags.intValue,
                    COLUMN_Author to message.authorAccount,
                    COLUMN_Text to message.text(ChatType.PRIVATE_CHAT, vcardStorage),
                    COLUMN_Payload to message.payload,
                    COLUMN_ReplyTo to message.replyTo,
                    COLUMN_OriginalAuthor to message.originalAuthor?.toJson(),
                    COLUMN_ReactionsCount to message.reactions
                )
            } catch (error: Throwable) {
                Log.e(TAG, "#replace #error $error, sid = ${message.sid}, localid = ${null} (${message.localId})")
            }
        }
    }

    fun updateBySid(db: SQLiteDatabase, message: Message): SqlOpResult {
        return if (db.isReadOnly) {
            Log.w(TAG, "db['$chat'] is readonly")
            SqlOpResult.ERROR
        } else {
            try {
                if (message.sid == null) {
                    val msg = "Попытка обновить сообщение с неподходящими данными"
                    Log.wtf("assert", msg + "\n" + getCurrentStackTrace())
                    breakInDebug()
                }
                val sid = message.sid
                sid ?: return SqlOpResult.ERROR
                val result = db.update(
                    TABLE_NAME,
                    COLUMN_SrvId to sid,
                    COLUMN_LocalId to "",
                    COLUMN_STime to message.stime,
                    COLUMN_Kind to message.kind.value,
                    COLUMN_Flags to message.flags.intValue,
                    COLUMN_Author to message.authorAccount,
                    COLUMN_Text to message.text(ChatType.PRIVATE_CHAT, vcardStorage),
                    COLUMN_Payload to message.payload,
                    COLUMN_ReplyTo to message.replyTo,
                    COLUMN_OriginalAuthor to message.originalAuthor?.toJson(),
                    COLUMN_ReactionsCount to message.reactions
                )
                    .whereSimple("$COLUMN_SrvId = ?", sid.toString())
                    .exec()

                // Zero matched rows is reported as ERROR here. The localId-based updates report it
                // as NOT_FOUND instead.
                if (result == 1) {
                    SqlOpResult.UPDATED
                } else {
                    SqlOpResult.ERROR
                }
            } catch (error: Throwable) {
                Log.e(TAG, "#updateBySid #error $error, sid = ${message.sid}, localid = ${null} (${message.localId})")
                SqlOpResult.ERROR
            }
        }
    }

    fun updateByLocalId(db: SQLiteDatabase, localId: String, message: Message): SqlOpResult {
        return if (db.isReadOnly) {
            Log.w(TAG, "db['$chat'] is readonly")
            SqlOpResult.ERROR
        } else {
            try {
                // A message that has a sid gets its localId cleared, which turns the pending row
                // into a sent row keyed by sid. A message without a sid stays pending, possibly
                // under a new localId.
                val localIdToSet = if (message.sid == null) message.localId else null
                val result = db.update(
                    TABLE_NAME,
                    COLUMN_SrvId to (message.sid ?: 0),
                    COLUMN_LocalId to (localIdToSet ?: ""),
                    COLUMN_STime to message.stime,
                    COLUMN_Kind to message.kind.value,
                    COLUMN_Flags to message.flags.intValue,
                    COLUMN_Author to message.authorAccount,
                    COLUMN_Text to message.text(ChatType.PRIVATE_CHAT, vcardStorage),
                    COLUMN_Payload to message.payload,
                    COLUMN_ReplyTo to message.replyTo,
                    COLUMN_OriginalAuthor to message.originalAuthor?.toJson(),
                    COLUMN_ReactionsCount to message.reactions
                )
                    .whereSimple("$COLUMN_LocalId = ?", localId)
                    .exec()

                if (result == 1) {
                    SqlOpResult.UPDATED
                } else {
                    SqlOpResult.NOT_FOUND
                }
            } catch (error: SQLiteConstraintException) {
                Log.e(TAG, "#updateByLocalId #error $error")

                val existedRecordIsDeleted = remove(db, localId)

                if (existedRecordIsDeleted) {
                    SqlOpResult.UNIQUE_FAILED
                } else {
                    // todo залогировать
                    SqlOpResult.ERROR
                }
            } catch (error: Throwable) {
                Log.e(TAG, "#updateByLocalId #error $error")
                SqlOpResult.ERROR
            }
        }
    }

    fun markMessageSent(
        db: SQLiteDatabase,
        localId: String,
        sid: Long,
        stime: Long
    ): SqlOpResult {
        return if (db.isReadOnly) {
            Log.w(TAG, "db['$chat'] is readonly")
            SqlOpResult.ERROR
        } else {
            try {
                val result = db.update(
                    tableName = TABLE_NAME,
                    values = *arrayOf(
                        COLUMN_SrvId to sid,
                        COLUMN_LocalId to "",
                        COLUMN_STime to stime
                    )
                )
                    .whereSimple("$COLUMN_LocalId = ?", localId)
                    .exec()

                if (result == 1) {
                    SqlOpResult.UPDATED
                } else {
                    SqlOpResult.NOT_FOUND
                }
            } catch (error: SQLiteConstraintException) {
                Log.e(TAG, "#markMessageSent #error $error")

                val existedRecordIsDeleted = remove(db, localId)

                if (existedRecordIsDeleted) {
                    SqlOpResult.UNIQUE_FAILED
                } else {
                    // todo залогировать
                    SqlOpResult.ERROR
                }
            } catch (error: Throwable) {
                Log.e(TAG, "#markMessageSent #error $error")
                SqlOpResult.ERROR
            }
        }
    }

    fun updateMessageFlag(
        db: SQLiteDatabase,
        localId: String,
        flagsToClear: Int,
        flagsToSet: Int
    ): SqlOpResult {
        return if (db.isReadOnly) {
            Log.w(TAG, "db['$chat'] is readonly")
            SqlOpResult.ERROR
        } else {
            try {
                // The result is (flags & ~flagsToClear) | flagsToSet, so a bit named in both
                // arguments ends up set. Example: flags 0b0110, clear 0b0010, set 0b1000 gives
                // 0b1100. execSQL reports no row count, so UPDATED is returned even when no row
                // matched.
                db.execSQL("UPDATE $TABLE_NAME SET $COLUMN_Flags=(($COLUMN_Flags&?)|?) WHERE $COLUMN_LocalId=?", arrayOf<Any>(flagsToClear.inv(), flagsToSet, localId))

                SqlOpResult.UPDATED
            } catch (error: Throwable) {
                Log.e(TAG, "#updateMessageFlag #error $error")
                SqlOpResult.ERROR
            }
        }
    }

    fun updateMessageFlag(
        db: SQLiteDatabase,
        sid: Long,
        flagsToClear: Int,
        flagsToSet: Int
    ): SqlOpResult {
        return if (db.isReadOnly) {
            Log.w(TAG, "db['$chat'] is readonly")
            SqlOpResult.ERROR
        } else {
            try {
                db.execSQL("UPDATE $TABLE_NAME SET $COLUMN_Flags=(($COLUMN_Flags&?)|?) WHERE $COLUMN_SrvId=?", arrayOf<Any>(flagsToClear.inv(), flagsToSet, sid))

                SqlOpResult.UPDATED
            } catch (error: Throwable) {
                Log.e(TAG, "#updateMessageFlag #error $error")
                SqlOpResult.ERROR
            }
        }
    }

    fun updateMessageReactions(
        db: SQLiteDatabase,
        sid: Long,
        reactions: String?
    ): SqlOpResult {
        return if (db.isReadOnly) {
            Log.w(TAG, "db['$chat'] is readonly")
            SqlOpResult.ERROR
        } else {
            try {
                // Only the reactions column changes, and a null clears it. Any result other than
                // one matched row is NOT_FOUND.
                val result = db.update(
                    tableName = TABLE_NAME,
                    values = *arrayOf(
                        COLUMN_ReactionsCount to reactions
                    )
                )
                    .whereSimple("$COLUMN_SrvId = ?", sid.toString())
                    .exec()

                if (result == 1) {
                    SqlOpResult.UPDATED
                } else {
                    SqlOpResult.NOT_FOUND
                }
            } catch (error: Throwable) {
                Log.e(TAG, "#updateMessageReactions #error $error")
                SqlOpResult.ERROR
            }
        }
    }

    fun remove(db: SQLiteDatabase, sid: Long): Boolean? {
        var hadTail: Boolean? = null
        return if (db.isReadOnly) {
            Log.w(TAG, "db['$chat'] is readonly")
            null
        } else {
            try {
                val flags = db.select(TABLE_NAME, COLUMN_Flags)
                    .whereSimple("$COLUMN_SrvId = ?", sid.toString())
                    .limit(1)
                    .doExec().use {
                        it.parseOpt(intParser)
                    }
                // The return value tells the caller whether the deleted row had flag bit 2 set. It
                // is false when no row had that sid. It is null when the database is read-only, or
                // when the read failed before the flag was known.
                hadTail = flags != null && (flags and 2) == 2
                db.delete(TABLE_NAME, "$COLUMN_SrvId = ?", arrayOf("$sid"))
                hadTail
            } catch (error: Throwable) {
                Log.e(TAG, "#removeSid #error $error")
                hadTail
            }
        }
    }

    fun remove(db: SQLiteDatabase, localId: String): Boolean {
        return if (db.isReadOnly) {
            Log.w(TAG, "db['$chat'] is readonly")
            false
        } else {
            val deleted = try {
                db.delete(TABLE_NAME, "$COLUMN_LocalId = ?", arrayOf("$localId"))
            } catch (error: Throwable) {
                Log.e(TAG, "#removeLocalId #error $error")
                return false
            }

            // True only when exactly one pending row was removed.
            deleted == 1
        }
    }

    fun remove(
        db: SQLiteDatabase,
        kindFilter: MsgKind?,
        sidFrom: Long,
        sidTo: Long
    ) {
        if (db.isReadOnly) {
            Log.w(TAG, "db['$chat'] is readonly")
        } else {
            try {
                // Both sid bounds are inclusive. If sidFrom > sidTo, nothing is deleted. A range
                // that includes 0 also removes pending rows.
                if (kindFilter != null) {
                    db.delete(
                        TABLE_NAME,
                        "$COLUMN_SrvId >= ? AND $COLUMN_SrvId <= ? AND $COLUMN_Kind = ?",
                        arrayOf(sidFrom.toString(), sidTo.toString(), kindFilter.value)
                    )
                } else {
                    db.delete(
                        TABLE_NAME,
                        "$COLUMN_SrvId >= ? AND $COLUMN_SrvId <= ?",
                        arrayOf(sidFrom.toString(), sidTo.toString())
                    )
                }
            } catch (error: Throwable) {
                Log.e(TAG, "#remove #error $error")
            }
        }
    }

    fun getLastOne(db: SQLiteDatabase, filter: List<MsgKind>?): Message? {
        return getLatest(db, filter, 1)?.firstOrNull()
    }

    fun getUnread(
        db: SQLiteDatabase,
        lastMyRead: Long,
        toSid: Long?
    ): HistoryStorage.UnreadInfo {
        Log.d(TAG, "#getUnread from: $lastMyRead, to: $toSid - $chat ")
        var unreadTo: Long? = null

        // Counts rows newer than lastMyRead that lack flag bit 2, capped at toSid when it is
        // given. Example: lastMyRead 100 and rows 101, 102, 103 where 102 has bit 2 gives 2.
        // Errors yield 0.
        fun getUnreadCount(db: SQLiteDatabase): Int {
            try {
                val filter = db.select(TABLE_NAME, "COUNT($COLUMN_SrvId)")
                if (toSid == null) {
                    filter.whereSimple("($COLUMN_SrvId > ?) AND (($COLUMN_Flags & 2) = 0)", lastMyRead.toString())
                } else {
                    filter.whereSimple("($COLUMN_SrvId > ?) AND ($COLUMN_SrvId <= ?) AND (($COLUMN_Flags & 2) = 0)", lastMyRead.toString(), toSid.toString())
                }

                return filter.doExec().use { it.parseOpt(intParser) } ?: 0
            } catch (error: Throwable) {
                Log.e(TAG, "#getUnread #error $error")
            }

            return 0
        }

        // Returns the sid of the newest row after lastMyRead that has flag bit 512, or null if
        // there is none or the query fails.
        fun getUnreadTo(db: SQLiteDatabase): Long? {
            try {
                return db.select(TABLE_NAME, COLUMN_SrvId)
                    .whereSimple("($COLUMN_SrvId > ?) AND (($COLUMN_Flags & 512) = 512)", lastMyRead.toString())
                    .orderBy(COLUMN_STime, SqlOrderDirection.DESC)
                    .orderBy(COLUMN_SrvId, SqlOrderDirection.DESC)
                    .orderBy(COLUMN_LocalId, SqlOrderDirection.DESC)
                    .limit(1).doExec().use { it.parseOpt(longParser) }
            } catch (error: Throwable) {
                Log.e(TAG, "#getUnread #error $error")
            }

            return null
        }

        val unread = getUnreadCount(db)

        // unreadTo is only looked up when the caller gave no upper bound and something is unread.
        if (unread > 0 && toSid == null) {
            unreadTo = getUnreadTo(db)
        }

        return HistoryStorage.UnreadInfo(unread, unreadTo)
    }

    /**
     * Parameter order must match allColumns exactly. The text column is not in that projection, so
     * it has no parameter here. A stored sid of 0 and an empty localId are turned back into null,
     * mirroring how they are written.
     */
    private val fullRowParser = rowSafeParser { sid: Long, localId: String, stime: Long, kind: String, flags: Long,
                                       author: String?, payload: String, replyTo: String?, originalAuthor: String?, reactions: String? ->
        Message.newInstance(chat, if (sid != 0L) sid else null, localId.ifEmpty { null },
            stime, kind, flags.toInt(), author, payload, replyTo, OriginalAuthor.fromJson(originalAuthor), reactions
        )
    }

    /**
     * Shared by every full-row select, so any change here must also change fullRowParser.
     */
    private val allColumns = arrayOf(
        COLUMN_SrvId, COLUMN_LocalId, COLUMN_STime, COLUMN_Kind, COLUMN_Flags, COLUMN_Author, COLUMN_Payload, COLUMN_ReplyTo, COLUMN_OriginalAuthor, COLUMN_ReactionsCount
    )

}
