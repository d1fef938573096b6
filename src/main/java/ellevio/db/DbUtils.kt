/*
 * Extension helpers over Android's SQLiteDatabase and Anko's RowParser. The insert and replace
 * helpers turn vararg column-to-value pairs into ContentValues through toContentValues and hand
 * them to the platform call, while update passes the raw pairs to UpdateQueryBuilder. The
 * rowSafeParser overloads wrap a typed lambda as a RowParser that checks the column count and maps
 * null or Unit cells to null through nonUnit before casting. applyArguments fills {key}
 * placeholders in a where clause with SQL literals, and escapeForSqlLike escapes LIKE wildcards in
 * a search string.
 */
package ellevio.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.jetbrains.anko.db.RowParser

/**
 * Group 1 is the single character before the opening brace, which must not be a backslash, so
 * writing \{key} leaves that placeholder untouched; group 2 is the key, any run of characters
 * other than braces.
 */
private val ARG_PATTERN   = Pattern.compile("([^\\\\])\\{([^\\{}]+)\\}")

/**
 * Calls the platform replace with a null nullColumnHack, so it returns the row id or -1 on failure
 * instead of throwing; passing no pairs gives an empty ContentValues, which the platform cannot
 * insert as a row.
 */
fun SQLiteDatabase.replace(tableName: String, vararg values: Pair<String, Any?>): Long {
    return this.replace(tableName, null, values.toContentValues())
}

/**
 * Unlike the other helpers, the pairs are not converted here; they go as given to
 * UpdateQueryBuilder along with the database and table name.
 */
fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder {
    return UpdateQueryBuilder(this, tableName, values)
}

/**
 * On failure the platform call throws SQLException instead of returning -1; a value of an
 * unsupported type fails earlier with IllegalArgumentException from toContentValues.
 */
fun SQLiteDatabase.insertOrThrow(tableName: String, vararg values: Pair<String, Any?>): Long {
    return this.insertOrThrow(tableName, null, values.toContentValues())
}

fun SQLiteDatabase.replaceOrThrow(tableName: String, vararg values: Pair<String, Any?>): Long {
    return this.replaceOrThrow(tableName, null, values.toContentValues())
}

/**
 * Builds a lookup map from the pairs; on a duplicate key the later pair wins because each put
 * overwrites the earlier entry.
 */
private fun applyArguments(whereClause: String, vararg args: Pair<String, Any?>): String {
    val idx = HashMap<String, Any?>()
    args.forEach { c ->
        idx[c.first] = c.second
    }
    return applyArguments(whereClause, idx)
}

// Replaces each {key} placeholder with the matching value rendered as an SQL literal
private fun applyArguments(whereClause: String, args: Map<String, Any?>): String {
    val matcher = ARG_PATTERN.matcher(whereClause)
    val newString = StringBuffer(whereClause.length)
    while (matcher.find()) {
        val key = matcher.group(2) ?: throw IllegalStateException("Can't find a key")
        // A key that is absent, or present but mapped to null, throws, so a placeholder never
        // renders as SQL NULL.
        val value = args[key] ?: throw IllegalStateException("Can't find a value for key $key")
        // Numbers go in bare and booleans as 1 or 0; anything else becomes a quoted string with
        // each single quote doubled, so "x={n} and y>{a}" with n = "it's" and a = 30 yields
        // "x='it''s' and y>30".
        val replacement = when (value) {
            is Int, is Long, is Byte, is Short, is Float, is Double -> value.toString()
            is Boolean -> if (value) "1" else "0"
            else -> "'" + value.toString().replace("'", "''") + "'"
        }
        // The match consumed the character before the brace, so it is written back ahead of the
        // value; without it that character would vanish from the output.
        val pref = matcher.group(1) ?: throw IllegalStateException("Required value was null.")
        // quoteReplacement stops $ and backslash characters inside values from being read by
        // appendReplacement as group references or escapes.
        matcher.appendReplacement(newString, Matcher.quoteReplacement(pref + replacement))
    }
    // Copies the text after the last placeholder; a clause without placeholders comes back
    // unchanged.
    matcher.appendTail(newString)
    return newString.toString()
}

/**
 * Puts pairs into ContentValues in array order; a repeated key is put again, so the later value is
 * the one kept.
 */
internal fun Array<out Pair<String, Any?>>.toContentValues(): ContentValues {
    val result = ContentValues()
    forEach { pair ->
        val key = pair.first
        val value = pair.second
        when (value) {
            // Null becomes an explicit NULL column; each listed type uses its own put overload,
            // and any other type, such as a Char or a List, throws IllegalArgumentException naming
            // its class.
            null -> result.putNull(key)
            is Boolean    -> result.put(key, value)
            is Double     -> result.put(key, value)
            is Float      -> result.put(key, value)
            is Long       -> result.put(key, value)
            is Int        -> result.put(key, value)
            is Short      -> result.put(key, value)
            is Byte       -> result.put(key, value)
            is String     -> result.put(key, value)
            is ByteArray  -> result.put(key, value)
            else          -> throw IllegalArgumentException("Non-supported value type: ${value::class.java.name}")
        }
    }
    return result
}

/**
 * Treats Unit the same as null, so every rowSafeParser overload hands its lambda null for a cell
 * holding either one; any other value is returned as is.
 */
fun nonUnit(value: Any?): Any? {
    if (value == null || value is Unit) {
        return null
    }
    return value
}

/**
 * Each overload returns a RowParser whose parseRow demands exactly as many columns as the lambda
 * has parameters and passes column k to parameter k+1 in order; a row of another width throws
 * SQLiteException before the lambda runs.
 */
fun <T1, T2, R> rowSafeParser(parser: (T1, T2) -> R): RowParser<R> =
        object: RowParser<R> {
            override fun parseRow(columns: Array<Any?>): R {
                if (columns.size != 2) throw SQLiteException("Invalid row: 2 columns required")
                // The casts to type parameters are unchecked because of erasure, so a cell of the
                // wrong type surfaces as ClassCastException inside parser where the value is used,
                // not at this call.
                return parser(
                    nonUnit(columns[0]) as T1,
                    nonUnit(columns[1]) as T2
                )
            }
        }

fun <T1, T2, T3, R> rowSafeParser(parser: (T1, T2, T3) -> R): RowParser<R> =
        object: RowParser<R> {
            override fun parseRow(columns: Array<Any?>): R {
                if (columns.size != 3) throw SQLiteException("Invalid row: 3 columns required")
                return parser(
                    nonUnit(columns[0]) as T1,
                    nonUnit(columns[1]) as T2,
                    nonUnit(columns[2]) as T3
                )
            }
        }

fun <T1, T2, T3, T4, R> rowSafeParser(parser: (T1, T2, T3, T4) -> R): RowParser<R> =
        object: RowParser<R> {
            override fun parseRow(columns: Array<Any?>): R {
                if (columns.size != 4) throw SQLiteException("Invalid row: 4 columns required")
                return parser(
                    nonUnit(columns[0]) as T1,
                    nonUnit(columns[1]) as T2,
                    nonUnit(columns[2]) as T3,
                    nonUnit(columns[3]) as T4
                )
            }
        }

fun <T1, T2, T3, T4, T5, R> rowSafeParser(parser: (T1, T2, T3, T4, T5) -> R): RowParser<R> =
        object: RowParser<R> {
            override fun parseRow(columns: Array<Any?>): R {
                if (columns.size != 5) throw SQLiteException("Invalid row: 5 columns required")
                return parser(
                    nonUnit(columns[0]) as T1,
                    nonUnit(columns[1]) as T2,
                    nonUnit(columns[2]) as T3,
                    nonUnit(columns[3]) as T4,
                    nonUnit(columns[4]) as T5
                )
            }
        }

fun <T1, T2, T3, T4, T5, T6, R> rowSafeParser(parser: (T1, T2, T3, T4, T5, T6) -> R): RowParser<R> =
        object: RowParser<R> {
            override fun parseRow(columns: Array<Any?>): R {
                if (columns.size != 6) throw SQLiteException("Invalid row: 6 columns required")
                return parser(
                    nonUnit(columns[0]) as T1,
                    nonUnit(columns[1]) as T2,
                    nonUnit(columns[2]) as T3,
                    nonUnit(columns[3]) as T4,
                    nonUnit(columns[4]) as T5,
                    nonUnit(columns[5]) as T6
                )
            }
        }

fun <T1, T2, T3, T4, T5, T6, T7, T8, R> rowSafeParser(parser: (T1, T2, T3, T4, T5, T6, T7, T8) -> R): RowParser<R> =
        object: RowParser<R> {
            override fun parseRow(columns: Array<Any?>): R {
                if (columns.size != 8) throw SQLiteException("Invalid row: 8 columns required")
                return parser(
                    nonUnit(columns[0]) as T1,
                    nonUnit(columns[1]) as T2,
                    nonUnit(columns[2]) as T3,
                    nonUnit(columns[3]) as T4,
                    nonUnit(columns[4]) as T5,
                    nonUnit(columns[5]) as T6,
                    nonUnit(columns[6]) as T7,
                    nonUnit(columns[7]) as T8
                )
            }
        }

fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, R> rowSafeParser(parser: (T1, T2, T3, T4, T5, T6, T7, T8, T9) -> R): RowParser<R> =
        object: RowParser<R> {
            override fun parseRow(columns: Array<Any?>): R {
                if (columns.size != 9) throw SQLiteException("Invalid row: 9 columns required")
                return parser(
                    nonUnit(columns[0]) as T1,
                    nonUnit(columns[1]) as T2,
                    nonUnit(columns[2]) as T3,
                    nonUnit(columns[3]) as T4,
                    nonUnit(columns[4]) as T5,
                    nonUnit(columns[5]) as T6,
                    nonUnit(columns[6]) as T7,
                    nonUnit(columns[7]) as T8,
                    nonUnit(columns[8]) as T9
                )
            }
        }

fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> rowSafeParser(parser: (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10) -> R): RowParser<R> =
        object: RowParser<R> {
            override fun parseRow(columns: Array<Any?>): R {
                if (columns.size != 10) throw SQLiteException("Invalid row: 10 columns required")
                return parser(
                    nonUnit(columns[0]) as T1,
                    nonUnit(columns[1]) as T2,
                    nonUnit(columns[2]) as T3,
                    nonUnit(columns[3]) as T4,
                    nonUnit(columns[4]) as T5,
                    nonUnit(columns[5]) as T6,
                    nonUnit(columns[6]) as T7,
                    nonUnit(columns[7]) as T8,
                    nonUnit(columns[8]) as T9,
                    nonUnit(columns[9]) as T10
                )
            }
        }

fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> rowSafeParser(parser: (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14) -> R): RowParser<R> =
        object: RowParser<R> {
            override fun parseRow(columns: Array<Any?>): R {
                if (columns.size != 14) throw SQLiteException("Invalid row: 14 columns required")
                return parser(
                    nonUnit(columns[0]) as T1,
                    nonUnit(columns[1]) as T2,
                    nonUnit(columns[2]) as T3,
                    nonUnit(columns[3]) as T4,
                    nonUnit(columns[4]) as T5,
                    nonUnit(columns[5]) as T6,
                    nonUnit(columns[6]) as T7,
                    nonUnit(columns[7]) as T8,
                    nonUnit(columns[8]) as T9,
                    nonUnit(columns[9]) as T10,
                    nonUnit(columns[10]) as T11,
                    nonUnit(columns[11]) as T12,
                    nonUnit(columns[12]) as T13,
                    nonUnit(columns[13]) as T14
                )
            }
        }

/**
 * The widest overload: columns[0] through columns[19] go to T1 through T20, after the same
 * exact-width check as the narrower forms.
 */
fun <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, T17, T18, T19, T20, R> rowSafeParser(parser: (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, T17, T18, T19, T20) -> R): RowParser<R> =
        object: RowParser<R> {
            override fun parseRow(columns: Array<Any?>): R {
                if (columns.size != 20) throw SQLiteException("Invalid row: 20 columns required")
                return parser(
                    nonUnit(columns[0]) as T1,
                    nonUnit(columns[1]) as T2,
                    nonUnit(columns[2]) as T3,
                    nonUnit(columns[3]) as T4,
                    nonUnit(columns[4]) as T5,
                    nonUnit(columns[5]) as T6,
                    nonUnit(columns[6]) as T7,
                    nonUnit(columns[7]) as T8,
                    nonUnit(columns[8]) as T9,
                    nonUnit(columns[9]) as T10,
                    nonUnit(columns[10]) as T11,
                    nonUnit(columns[11]) as T12,
                    nonUnit(columns[12]) as T13,
                    nonUnit(columns[13]) as T14,
                    nonUnit(columns[14]) as T15,
                    nonUnit(columns[15]) as T16,
                    nonUnit(columns[16]) as T17,
                    nonUnit(columns[17]) as T18,
                    nonUnit(columns[18]) as T19,
                    nonUnit(columns[19]) as T20
                )
            }
        }

/**
 * Prefixes every _, % and the escape character itself with escape, so the result matches literally
 * in a LIKE whose ESCAPE clause names the same character; with escape '!', "50%_a!" becomes
 * "50!%!_a!!".
 */
fun String.escapeForSqlLike(escape: Char): String {
    val b = StringBuilder()
    val l = length
    for (i in 0 .. l - 1) {
        val c = this[i]
        if (c == '_' || c == '%' || c == escape) {
            b.append(escape)
        }
        b.append(c)
    }
    return b.toString()
}
