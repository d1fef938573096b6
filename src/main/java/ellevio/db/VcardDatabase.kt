/*
 * Stores vcards keyed by account string in one SQLite table and exposes a single-thread executor,
 * queue, on which submitted tasks run one at a time. The table is created if missing on create,
 * upgrade and downgrade. It is dropped first, losing all rows, when the stored version is below
 * DATABASE_VERSION on upgrade or above it on downgrade. Rows are read back as account/Vcard pairs,
 * and read, replace and remove failures are logged and swallowed instead of thrown.
 */
package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.encodeToString
import org.jetbrains.anko.db.BLOB
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import kotlin.io.use
import ellevio.messenger.FullName
import ellevio.messenger.Vcard
import ellevio.messenger.VcardType
import ellevio.serialization.json
import ellevio.serialization.toJsonObjectOrNull
import ellevio.singletons.Log

@Suppress("PrivatePropertyName")
internal class VcardDatabase(ctx: Context) : SqliteDbHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {
    
    companion object {
        private val TAG = VcardDatabase::class.java.name
        
        val DATABASE_NAME = "vcard.db"
        /**
         * Raising this makes an existing database below the new value go through onUpgrade, which
         * drops every stored vcard.
         */
        private const val DATABASE_VERSION = 5
        
        private const val TABLE_NAME = "vcards"
        
        private const val cId = "_id"
        private const val cType = "type"
        private const val cFirstName = "firstName"
        private const val cLastName = "lastName"
        private const val cAvatarUri = "avatarUri"
        private const val cExtra = "extra"
    }
    
    
    val queue: ExecutorService = Executors.newSingleThreadExecutor()
    
    private fun checkTable(db: SQLiteDatabase) {
        // The true flag makes the create conditional, so calling checkTable on an existing table
        // changes nothing.
        db.createTable(TABLE_NAME, true,
                cId to TEXT + NOT_NULL + PRIMARY_KEY + UNIQUE,
                cType to TEXT + NOT_NULL,
                cFirstName to TEXT,
                cLastName to TEXT,
                cAvatarUri to TEXT,
                cExtra to BLOB
        )
    }
    
    override fun onOpen(db: SQLiteDatabase) {
    }
    
    fun cleanup(db: SQLiteDatabase) {
        // Deleting with no where clause removes every row but keeps the table and its schema.
        db.delete(TABLE_NAME)
    }
    
    override fun onCreate(db: SQLiteDatabase) {
        checkTable(db)
    }
    
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < DATABASE_VERSION) {
            Log.w(TAG, "upgrade from $oldVersion to $newVersion")
            // The dropped table is recreated empty by the checkTable call below.
            db.dropTable(TABLE_NAME, true)
        }
        checkTable(db)
    }
    
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion > DATABASE_VERSION) {
            Log.w(TAG, "downgrade from $oldVersion to $newVersion")
            db.dropTable(TABLE_NAME, true)
        }
        checkTable(db)
    }
    
    /**
     * Arguments follow the select column order in retrieveAll; a null avatarUri becomes an empty
     * string, and VcardType.valueOf throws for a stored type name it does not know.
     */
    private val fullRowParser = rowSafeParser { account: String, type: String, firstName: String?, lastName: String?, avatarUri: String?, extra: String? ->
        val name = FullName.new(firstName, lastName)
        Pair(account, Vcard(VcardType.valueOf(type), name, avatarUri ?: "", json.toJsonObjectOrNull(extra)))
    }
    
    fun retrieveAll(db: SQLiteDatabase): List<Pair<String, Vcard>> {
        return try {
            db.select(TABLE_NAME, cId, cType, cFirstName, cLastName, cAvatarUri, cExtra).doExec().use {
                it.parseList(fullRowParser)
            }
        } catch (t: Throwable) {
            // A column type mismatch while parsing wipes the table so later loads start empty; any
            // other error keeps the rows and only returns an empty list.
            if (t is ClassCastException) {
                cleanup(db)
            }
            Log.e(TAG, "#retrieveAll #error $t")
            emptyList()
        }
    }
    
    fun updateVcard(db: SQLiteDatabase, account: String, vcard: Vcard) {
        try {
            // Replaces any row with the same _id, so each account holds at most one vcard; a null
            // lastName or extra is written as an empty string, not NULL.
            db.replaceOrThrow(TABLE_NAME,
                    cId to account,
                    cType to vcard.type.name,
                    cFirstName to vcard.originalName.firstName,
                    cLastName to vcard.originalName.lastName.orEmpty(),
                    cAvatarUri to vcard.avatarUri,
                    cExtra to vcard.extra?.let { json.encodeToString(it) }.orEmpty()
            )
        } catch (t: Throwable) {
            Log.e(TAG, "#replace #error $t")
        }
    }
    
    fun remove(db: SQLiteDatabase, account: String) {
        try {
            // The account is bound as a parameter rather than spliced into the where clause.
            db.delete(TABLE_NAME, "$cId = ?", arrayOf(account))
        } catch (t: Throwable) {
            Log.e(TAG, "#remove #error $t")
        }
    }
}
