/*
 * Carries an SQLite error code and message; the secondary constructors set the code to 0.
 */
package ellevio.db

class SQLiteException(val errCode: Int, errMessage: String) : Exception(errMessage) {
  constructor(errMessage: String?) : this(0, errMessage ?: "")
  constructor() : this(0, "")
}
