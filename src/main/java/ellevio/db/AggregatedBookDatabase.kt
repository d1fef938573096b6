/*
 * Caches one aggregated contact per normalized phone number in a single SQLite table, storing each
 * contact as JSON text. The helper creates the table when the database is created and rechecks it
 * on version changes. getOne decodes a stored row and put replaces or deletes it, and both log
 * failures instead of throwing. The public single-thread executor runs submitted tasks one at a
 * time.
 */
package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.serialization.encodeToString

import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select

import ellevio.messenger.AggregatedContact
import ellevio.serialization.json
import ellevio.singletons.Log

internal class AggregatedBookDatabase(
        ctx: Context
) : ManagedSQLiteOpenHelper(ctx, DATABASE_NAME, version = DATABASE_VERSION) {

    companion object {

        private val TAG = AggregatedBookDatabase::class.java.name

        const val DATABASE_NAME = "AggregatedBook.db"
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "data"

        private const val cNormalizedNumber = "normalizedNumber"
        private const val cContact = "contact"

    }

    val queue: ExecutorService = Executors.newSingleThreadExecutor()

    private fun checkTable(db: SQLiteDatabase) {
        // The table is created only if it does not exist, so every lifecycle callback can call
        // this without losing rows; the number key allows at most one row per number.
        db.createTable(TABLE_NAME, true,
                cNormalizedNumber to (TEXT + NOT_NULL + PRIMARY_KEY + UNIQUE),
                cContact to (TEXT + NOT_NULL)
        )
    }

    fun cleanup(db: SQLiteDatabase) {
        // Removes every row but keeps the table.
        db.delete(TABLE_NAME)
    }

    override fun onCreate(db: SQLiteDatabase) {
        checkTable(db)
    }

    override fun onUpgrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
    ) {
        // Only a schema older than version 1 is dropped; otherwise existing rows stay.
        if (oldVersion < 1) {
            db.dropTable(TABLE_NAME, true)
        }
        checkTable(db)
    }

    override fun onDowngrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
    ) {
        // Coming down from a higher version drops the table and its rows, and checkTable then
        // recreates it empty.
        if (oldVersion > 1) {
            db.dropTable(TABLE_NAME, true)
        }
        checkTable(db)
    }

    // Contacts read from this table are final lookups, never marked as updating
    private val fullRowParser = rowParser { normalizedNumber: String, contactJson: String ->
        val contact = if (contactJson.isNotEmpty()) try {
            // An empty column skips decoding, and malformed JSON is logged and yields null, so
            // such a row reads as having no contact.
            json.decodeFromString<AggregatedContact?>(contactJson)
        } catch (e: Exception) {
            Log.w(AggregatedContact::class.java.name, e)
            null
        } else null
        normalizedNumber to contact?.copy(updating = false)
    }

    fun getOne(
            db: SQLiteDatabase,
            number: String
    ): AggregatedContact? = try {
        // parseOpt gives null when no row matches, and use closes the cursor; a missing row and a
        // failed query both return null.
        db.select(TABLE_NAME, cNormalizedNumber, cContact)
                .whereSimple("$cNormalizedNumber = ?", number)
                .doExec().use { it.parseOpt(fullRowParser) }?.second
    } catch (t: Throwable) {
        Log.e(TAG, "#one #error $t")
        null
    }

    fun put(
            db: SQLiteDatabase,
            number: String,
            contact: AggregatedContact?
    ) {
        try {
            // A null contact removes the row rather than storing null, so getOne afterwards
            // returns null for that number.
            if (contact == null) {
                db.delete(TABLE_NAME, "$cNormalizedNumber = ?", arrayOf(number))
            } else {
                // Because the number is the primary key, replace overwrites an existing row for it
                // or inserts a new one.
                db.replace(TABLE_NAME,
                        cNormalizedNumber to number,
                        cContact to json.encodeToString(contact))
            }
        } catch (t: Throwable) {
            Log.e(TAG, "#put #error $t")
        }
    }

}
