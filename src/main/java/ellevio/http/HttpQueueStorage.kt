/*
 * Persists a queue's pending endpoints in a per-queue SQLite database, one row per endpoint
 * holding its class name and serialized data. putAll replaces the whole table inside one
 * transaction. retrieveAll rebuilds endpoints by loading the stored class by name and
 * deserializing, and drops rows that fail.
 */
package ellevio.http

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.RowParser
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.insertOrThrow
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.rowParser
import org.jetbrains.anko.db.select

import ellevio.db.SqliteDbHelper
import ellevio.serialization.xson.Serializer
import ellevio.singletons.Log

/**
 * Queue storage. Stores pending actions
 */
class HttpQueueStorage(context: Context, type: HttpQueueType, private val serializer: Serializer)
    : SqliteDbHelper(context, DATABASE_NAME(type), version = DATABASE_VERSION) {

    companion object {

        /**
         * If the version on disk is older or newer than this one, the table is dropped, so pending
         * endpoints are lost when the version changes.
         */
        private const val DATABASE_VERSION = 3

        private const val TABLE_NAME = "queue"

        private const val cEndpointClass = "endpoint"

        private const val cData = "data"

        fun DATABASE_NAME(name: HttpQueueType): String {
            return "http3_${name.name.value}.db"
        }
    }

    private val TAG = "${javaClass.simpleName}" + "[${type.name}]"

    /**
     * A single-thread executor runs submitted tasks one at a time, in the order they were
     * submitted.
     */
    val queue: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Set to disable this storage temporarily.
     */
    var disabled = false

    /**
     * The parameter order must match the column order in retrieveAll's select. Any failure yields
     * the DummyApiEndpoint sentinel, so one bad row does not abort the whole load.
     */
    private val fullRowParser: RowParser<QueueEndpoint> = rowParser { typeClass: String, data: String ->
        try {
            Log.i(TAG, "#rowParser typeClass = $typeClass")
            // Loads the fully qualified class name written by putAll, so a renamed or removed
            // class throws and that row becomes the sentinel.
            val clazz = Class.forName(typeClass)
            @Suppress("UNCHECKED_CAST") serializer.deserialize(data, clazz) as QueueEndpoint
        } catch (t: Throwable) {
            Log.e(TAG, "#rowParser #error $t", t)
            DummyApiEndpoint
        }
    }

    private fun checkTable(db: SQLiteDatabase) {
        // With ifNotExists set to true, this can run after every create, upgrade or downgrade even
        // when the table already exists.
        db.createTable(TABLE_NAME, true,
                cEndpointClass to TEXT + NOT_NULL,
                cData to TEXT + NOT_NULL
        )
    }

    fun cleanup(db: SQLiteDatabase) {
        // Without a where clause, this removes every row.
        db.delete(TABLE_NAME)
    }

    override fun onCreate(db: SQLiteDatabase) {
        checkTable(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < DATABASE_VERSION) {
            db.dropTable(TABLE_NAME, true)
        }
        checkTable(db)
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion > DATABASE_VERSION) {
            db.dropTable(TABLE_NAME, true)
        }
        checkTable(db)
    }

    fun retrieveAll(db: SQLiteDatabase): List<QueueEndpoint> {
        try {
            return db.select(TABLE_NAME, cEndpointClass, cData)
                    .exec { parseList(fullRowParser) }.filter { it != DummyApiEndpoint }
        } catch (t: Throwable) {
            // A ClassCastException wipes the stored rows, so the next load starts empty; other
            // errors leave the rows in place.
            if (t is ClassCastException) {
                cleanup(db)
            }
            Log.e(TAG, "#retrieveAll #error $t")
        }

        return emptyList()
    }

    fun putAll(db: SQLiteDatabase, actions: List<QueueEndpoint>) {
        Log.d(TAG, "#putAll")
        // If setTransactionSuccessful is not reached, endTransaction rolls back, so the old rows
        // survive a failed rewrite.
        db.beginTransaction()
        try {
            cleanup(db)
            actions.forEach {
                // A failure is caught for each endpoint, so an endpoint that cannot be serialized
                // is skipped while the rest are still committed.
                try {
                    // Serializes with the runtime class, which is also the name stored for
                    // deserialization.
                    val serialized = serializer.serialize(it, it.javaClass)
                    db.insertOrThrow(TABLE_NAME,
                            cEndpointClass to it.javaClass.name,
                            cData to serialized)
                } catch (t: Throwable) {
                    Log.e(TAG, "#putAll #error $t")
                }
            }
            db.setTransactionSuccessful()
        } catch (t: Throwable) {
            Log.e(TAG, "#putAll #error $t")
        } finally {
            db.endTransaction()
        }
    }
}
