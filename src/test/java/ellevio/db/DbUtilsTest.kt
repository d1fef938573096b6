/*
 * Runs the shared SQLite helpers against an in-memory database that is created before each test
 * and closed after it. It covers inserts and replaces given as column-value pairs, an update with
 * a where clause, and a LIKE search whose text is escaped with '#'. It also covers rowSafeParser,
 * which turns each row into a name-and-flags pair.
 */
package ellevio.db

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The storages' shared SQLite helpers: rows written as column pairs, updated by a where clause,
 * searched with LIKE on escaped text and read back through the column-checking row parsers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DbUtilsTest {
    private lateinit var db: SQLiteDatabase

    /**
     * Accepts rows of exactly two columns, a String and a Long. Because flags come back as Long,
     * the expected values are written as 1L and 3L.
     */
    private val contactParser = rowSafeParser { name: String, flags: Long -> name to flags }

    @Before
    fun open() {
        db = SQLiteDatabase.create(null)
        db.createTable("contacts", true, "name" to TEXT + NOT_NULL + PRIMARY_KEY, "flags" to INTEGER + NOT_NULL)
    }

    @After
    fun close() = db.close()

    private fun all() = db.select("contacts", "name", "flags").orderBy("name").exec { parseList(contactParser) }

    @Test
    fun rowsAreWrittenUpdatedAndReadBack() {
        db.insertOrThrow("contacts", "name" to "ann", "flags" to 0)
        db.insertOrThrow("contacts", "name" to "bob", "flags" to 0)
        // replace overwrites the row with the same key
        db.replace("contacts", "name" to "ann", "flags" to 1)
        // update returns the number of rows changed: 1 here, since only bob matches.
        assertEquals(1, db.update("contacts", "flags" to 3).whereSimple("name = ?", "bob").exec())

        assertEquals(listOf("ann" to 1L, "bob" to 3L), all())
        // a second insert of the same key is refused
        assertThrows(android.database.SQLException::class.java) {
            db.insertOrThrow("contacts", "name" to "ann", "flags" to 5)
        }
    }

    @Test
    fun likeSearchMatchesWildcardCharactersLiterally() {
        listOf("50%_off", "50 off", "a#b", "ab").forEach { db.insertOrThrow("contacts", "name" to it, "flags" to 0) }

        fun search(text: String) = db.select("contacts", "name", "flags")
            .whereSimple("name LIKE ? ESCAPE '#'", "%" + text.escapeForSqlLike('#') + "%")
            .orderBy("name")
            .exec { parseList(contactParser) }
            .map { it.first }

        // Once escaped, % and _ match themselves, so only 50%_off contains %_. Unescaped, the
        // pattern %%_% would match every non-empty name.
        assertEquals(listOf("50%_off"), search("%_"))
        // # is the escape character itself, so it is escaped too and matches only a#b.
        assertEquals(listOf("a#b"), search("#"))
        assertEquals(listOf("50 off", "50%_off"), search("50"))
    }

    @Test
    fun aRowWithAnotherColumnCountIsRejected() {
        db.insertOrThrow("contacts", "name" to "ann", "flags" to 0)
        assertThrows(SQLiteException::class.java) {
            // Selecting a single column hands the two-column parser a row of the wrong size, which
            // it rejects with SQLiteException.
            db.select("contacts", "name").exec { parseList(contactParser) }
        }
        // values of a type SQLite can't hold are refused before anything is written
        assertThrows(IllegalArgumentException::class.java) {
            db.insertOrThrow("contacts", "name" to "cat", "flags" to 'x')
        }
        // The table still holds only ann, so neither failed call wrote anything.
        assertEquals(listOf("ann" to 0L), all())
    }
}
