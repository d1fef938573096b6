// Stand-in for Anko's SQLite helpers (org.jetbrains.anko.db), which no registry serves: a small
// working replacement on android.database.sqlite with only the members the app calls.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.atomic.AtomicInteger

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

enum class SqlOrderDirection { ASC, DESC }

class SqlType(val modifier: String) {
    operator fun plus(other: SqlType): SqlType = SqlType("$modifier ${other.modifier}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val BLOB = SqlType("BLOB")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val NOT_NULL = SqlType("NOT NULL")
val UNIQUE = SqlType("UNIQUE")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val cols = columns.joinToString(", ") { "\"${it.first}\" ${it.second.modifier}" }
    execSQL("CREATE TABLE ${if (ifNotExists) "IF NOT EXISTS " else ""}\"$tableName\" ($cols)")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}\"$tableName\"")
}

fun SQLiteDatabase.dropIndex(indexName: String, ifExists: Boolean = false) {
    execSQL("DROP INDEX ${if (ifExists) "IF EXISTS " else ""}\"$indexName\"")
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.insertOrThrow(tableName: String, vararg values: Pair<String, Any?>): Long =
    insertOrThrow(tableName, null, values.toContentValues())

/** Deletes every row of the table; returns how many were deleted. */
fun SQLiteDatabase.delete(tableName: String): Int = delete(tableName, null, null)

fun SQLiteDatabase.select(tableName: String, vararg columns: String): SelectQueryBuilder =
    SelectQueryBuilder(this, tableName).apply { this.columns.addAll(columns) }

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    internal val columns = ArrayList<String>()
    private val orderBy = ArrayList<String>()
    private var groupBy: String? = null
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null
    private var limit: String? = null

    fun groupBy(value: String): SelectQueryBuilder = apply {
        groupBy = if (groupBy == null) value else "$groupBy, $value"
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder = apply {
        orderBy.add(if (direction == SqlOrderDirection.DESC) "$value DESC" else value)
    }

    fun limit(count: Int): SelectQueryBuilder = apply { limit = count.toString() }

    fun limit(offset: Int, count: Int): SelectQueryBuilder = apply { limit = "$offset, $count" }

    /** The clause with '?' placeholders, bound to the given values in order. */
    fun whereSimple(select: String, vararg args: String): SelectQueryBuilder = apply {
        selection = select
        selectionArgs = if (args.isEmpty()) null else arrayOf(*args)
    }

    fun doExec(): Cursor = db.query(
        false, tableName, if (columns.isEmpty()) null else columns.toTypedArray(),
        selection, selectionArgs, groupBy, null,
        if (orderBy.isEmpty()) null else orderBy.joinToString(", "), limit
    )

    fun <T> exec(f: Cursor.() -> T): T = doExec().use { it.f() }

    fun <T : Any> parseOpt(parser: RowParser<T>): T? = exec { parseOpt(parser) }

    fun <T : Any> parseList(parser: RowParser<T>): List<T> = exec { parseList(parser) }
}

private fun Cursor.readRow(): Array<Any?> = Array(columnCount) { i ->
    when (getType(i)) {
        Cursor.FIELD_TYPE_INTEGER -> getLong(i)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
        Cursor.FIELD_TYPE_STRING -> getString(i)
        Cursor.FIELD_TYPE_BLOB -> getBlob(i)
        else -> null
    }
}

/**
 * Leaves the cursor open, unlike Anko's Cursor.parseList, which closes it; here only
 * SelectQueryBuilder.exec closes cursors.
 */
fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> {
    val result = ArrayList<T>(count)
    while (moveToNext()) result.add(parser.parseRow(readRow()))
    return result
}

/** The single row's value, or null when there is none; more than one row is an error. */
fun <T : Any> Cursor.parseOpt(parser: RowParser<T>): T? {
    // Throws IllegalArgumentException where Anko throws SQLiteException, and, unlike Anko, does
    // not close the cursor.
    if (count > 1) throw IllegalArgumentException("parseOpt: the cursor has more than one row")
    if (!moveToFirst()) return null
    return parser.parseRow(readRow())
}

private class SingleColumnParser<T>(private val convert: (Any?) -> T) : RowParser<T> {
    override fun parseRow(columns: Array<Any?>): T {
        // A wrong column count throws IllegalArgumentException in this stub, where Anko throws
        // SQLiteException; the same holds for both rowParser overloads.
        if (columns.size != 1) throw IllegalArgumentException("Invalid row: 1 column required")
        return convert(columns[0])
    }
}

val IntParser: RowParser<Int> = SingleColumnParser { (it as Long).toInt() }
val LongParser: RowParser<Long> = SingleColumnParser { it as Long }
val StringParser: RowParser<String> = SingleColumnParser { it as String }
@get:JvmName("getIntParserLower") val intParser: RowParser<Int> get() = IntParser
@get:JvmName("getLongParserLower") val longParser: RowParser<Long> get() = LongParser

@Suppress("UNCHECKED_CAST")
fun <T1, R> rowParser(parser: (T1) -> R): RowParser<R> = object : RowParser<R> {
    override fun parseRow(columns: Array<Any?>): R {
        if (columns.size != 1) throw IllegalArgumentException("Invalid row: 1 column required")
        return parser(columns[0] as T1)
    }
}

@Suppress("UNCHECKED_CAST")
fun <T1, T2, R> rowParser(parser: (T1, T2) -> R): RowParser<R> = object : RowParser<R> {
    override fun parseRow(columns: Array<Any?>): R {
        if (columns.size != 2) throw IllegalArgumentException("Invalid row: 2 columns required")
        return parser(columns[0] as T1, columns[1] as T2)
    }
}

private fun Array<out Pair<String, Any?>>.toContentValues(): ContentValues {
    val result = ContentValues()
    for ((key, value) in this) {
        when (value) {
            null -> result.putNull(key)
            is Boolean -> result.put(key, value)
            is Byte -> result.put(key, value)
            is Short -> result.put(key, value)
            is Int -> result.put(key, value)
            is Long -> result.put(key, value)
            is Float -> result.put(key, value)
            is Double -> result.put(key, value)
            is String -> result.put(key, value)
            is ByteArray -> result.put(key, value)
            else -> throw IllegalArgumentException("Non-supported value type: ${value.javaClass.name}")
        }
    }
    return result
}

/** An open helper that keeps one database open while any caller of [use] is inside it. */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory? = null, version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {
    private val counter = AtomicInteger()
    private var db: SQLiteDatabase? = null

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized private fun openDatabase(): SQLiteDatabase {
        if (counter.incrementAndGet() == 1) db = writableDatabase
        return db!!
    }

    @Synchronized private fun closeDatabase() {
        if (counter.decrementAndGet() == 0) db?.close()
    }
}
