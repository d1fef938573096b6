package ellevio.db

import android.database.sqlite.SQLiteDatabase

/**
 * UPDATE of the given columns; the rows are chosen by [whereSimple] with '?' placeholders bound
 * to the given values in order. Without a where clause every row is updated.
 */
class UpdateQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val values: Array<out Pair<String, Any?>>
) {
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    fun whereSimple(select: String, vararg args: String): UpdateQueryBuilder {
        selection = select
        selectionArgs = if (args.isEmpty()) null else arrayOf(*args)
        return this
    }

    /**
     * Returns the number of rows updated.
     */
    fun exec(): Int = db.update(tableName, values.toContentValues(), selection, selectionArgs)
}
