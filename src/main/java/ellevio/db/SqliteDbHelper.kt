package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelmebex.talker.App
import ellevio.singletons.Log
import java.util.concurrent.atomic.AtomicInteger

abstract class SqliteDbHelper(
  ctx: Context,
  name: String,
  factory: SQLiteDatabase.CursorFactory? = null,
  version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

  private var db: SQLiteDatabase? = null
  private val counter = AtomicInteger()

  @Suppress("UNUSED")
  inline fun <T> use(transaction: Boolean = false, f: SQLiteDatabase.() -> T): T? {
    var db: SQLiteDatabase? = null
    var isTransactionActive = false
    try {
      try {
        db = __private__openDatabase()
      }
      catch (e: Exception) {
        Log.e("SqliteDbHelper", e)
        return null
      }
      checkNotNull(db)

      if (transaction) {
        db.beginTransaction()
        isTransactionActive = true
      }
      val result = f(db)
      if (isTransactionActive) {
        db.setTransactionSuccessful()
      }
      return result
    } finally {
      if (isTransactionActive) {
        db?.endTransaction()
      }
      // Runs even when the open threw, which balances the counter increment made before that open
      // attempt.
      __private__closeDatabase()
    }
  }

  /**
   * Runs [f] on the open database, as [use] does; null when the database could not be opened.
   */
  fun <T> useDatabase(f: (SQLiteDatabase) -> T): T? = use { f(this) }

  /**
   * Runs [f] on the open database inside one transaction.
   */
  fun <T> rw(f: (SQLiteDatabase) -> T): T? = use(true) { f(this) }

  // Reference-counted: opened by the first user, closed when the last one releases it
  @Synchronized public fun __private__openDatabase(): SQLiteDatabase {
    if (counter.incrementAndGet() == 1) {
      db = if (App.readOnly) readableDatabase else writableDatabase
    }
    return db!!
  }

  @Synchronized public fun __private__closeDatabase() {
    if (counter.decrementAndGet() == 0) {
      db?.close()
    }
  }
}
