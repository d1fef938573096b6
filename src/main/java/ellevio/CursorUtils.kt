/*
 * Extension functions on Android Cursor that read a column by name or by index, with overloads
 * that return a caller-given default instead of throwing.
 */
package ellevio

import android.database.Cursor

fun Cursor.getStringByName(name: String) : String? {
    return this.getString(this.getColumnIndex(name))
}

fun Cursor.getLongByName(name: String) : Long {
    return this.getLong(this.getColumnIndex(name))
}

/**
 * A missing column gives index -1 and returns the default before any read, and any Throwable from
 * getLong is also caught.
 */
fun Cursor.getLongByName(name: String, defaultValue: Long) : Long {
    val columnIndex = this.getColumnIndex(name)
    if (columnIndex == -1) {
        return defaultValue
    }
    try {
        return this.getLong(columnIndex)
    } catch (e: Throwable) {
        return defaultValue
    }
}

fun Cursor.getLong(columnIndex: Int, defaultValue: Long): Long {
    try {
        return this.getLong(columnIndex)
    } catch (e: Throwable) {
        return defaultValue
    }
}

/**
 * The !! turns a null cell into a NullPointerException, which the catch turns into defaultValue,
 * so null cells yield the default.
 */
fun Cursor.getString(columnIndex: Int, defaultValue: String): String {
    try {
        return this.getString(columnIndex)!!
    } catch (e: Throwable) {
        return defaultValue
    }
}
