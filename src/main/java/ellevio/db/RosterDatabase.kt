/*
 * Stores roster contacts in one SQLite table keyed by account, with an integer flags column. Each
 * read or write method works on a database the caller has already opened. The class holds the
 * table schema and recreates the table when the database version changes. It also provides a
 * single-thread executor so callers can run their database work one task at a time.
 */
package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.*
import ellevio.messenger.RosterContact
import ellevio.singletons.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class RosterDatabase(ctx: Context)
  : SqliteDbHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {

  /**
   * Tasks submitted here run one at a time, in the order they were submitted.
   */
  val queue: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * Values arrive in select order (account, then flags); flags is read as a Long and narrowed to
   * an Int.
   */
  private val fullRowParser = rowParser { account: String, flags: Long ->
    RosterContact(
      account = account,
      flags = flags.toInt()
    )
  }

  /**
   * Creates the table only if it is absent, so calling this on an existing database leaves the
   * table and its rows untouched.
   */
  private fun SQLiteDatabase.checkTable() =
    createTable(
      TABLE_NAME, true,
      cAccount to TEXT + NOT_NULL + PRIMARY_KEY + UNIQUE,
      cFlags to INTEGER + NOT_NULL
    )

  override fun onCreate(db: SQLiteDatabase) = db.checkTable()

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // When the stored version is older, the table is dropped and all stored contacts are lost;
    // checkTable then recreates it empty.
    if (oldVersion < DATABASE_VERSION) {
      db.dropTable(TABLE_NAME, true)
    }
    db.checkTable()
  }

  override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion > DATABASE_VERSION) {
      db.dropTable(TABLE_NAME, true)
    }
    db.checkTable()
  }

  override fun onOpen(db: SQLiteDatabase) {

  }

  /**
   * Returns every stored row as a contact; after any failure it logs the error and returns an
   * empty list.
   */
  fun retrieveAll(db: SQLiteDatabase): List<RosterContact> {
    try {
      with(db.select(TABLE_NAME, cAccount, cFlags)) {
        return exec { parseList(fullRowParser) }
      }
    } catch (e: Throwable) {
      // Stored rows of an unexpected type: drop them
      if (e is ClassCastException)
        cleanup(db)
      Log.e(TAG, "#retrieveAll #error $e")
      return emptyList()
    }
  }

  fun updateContact(db: SQLiteDatabase, contact: RosterContact) {
    try {
      with(contact) {
        db.replace(
          TABLE_NAME,
          cAccount to account,
          cFlags to flags
        )
      }
    } catch (e: Throwable) {
      Log.e(TAG, "#replace #error $e")
    }
  }

  fun removeContact(db: SQLiteDatabase, account: String) {
    try {
      // The account is bound as an argument; if no row matches, nothing is deleted and no error is
      // raised.
      db.delete(TABLE_NAME, "$cAccount = ?", arrayOf(account))
    } catch (e: Throwable) {
      Log.e(TAG, "#delete #error $e")
    }
  }

  fun cleanup(db: SQLiteDatabase) {
    // Deletes every row but keeps the table.
    db.delete(TABLE_NAME)
  }

  companion object {
    private val TAG = RosterDatabase::class.java.name
    private const val DATABASE_VERSION = 1
    val DATABASE_NAME = "roster.db"
    private const val TABLE_NAME = "roster"
    private const val cAccount = "account"
    private const val cFlags = "flags"
  }
}
