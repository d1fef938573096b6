/*
 * Keeps conference rooms in an in-memory map keyed by account, filled once from a SQLite database
 * on db.queue when the object is built. Reads and writes first block on a latch until that load
 * has finished, then work on the map directly. set and remove update the map, notify listeners at
 * once, and then queue the matching database change, opening and closing the database around it.
 * eraseAll instead deletes the whole database file. A failure to open the database is logged and
 * that database step is skipped, while the map keeps the change.
 */
package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.util.concurrent.CountDownLatch

import ellevio.classes.Listeners
import ellevio.classes.Storage
import ellevio.messenger.ConferenceRoom
import ellevio.messenger.ConferenceRoomStorage
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.startProfiler
import ellevio.utils.stopProfiler
import ellevio.utils.uiThread

class ConferenceRoomStorageImpl(private val ctx : Context) : Storage<ConferenceRoomStorage.Listener, ConferenceRoomStorageImpl.Notifier>(Notifier()), ConferenceRoomStorage {
    /**
     * Each notify method calls the matching callback on every listener in __listeners, in
     * iteration order.
     */
    class Notifier : Listeners<ConferenceRoomStorage.Listener>() {
        fun notifyConferenceRoomsChanged() {
            for (it in __listeners) {
                it.onConferenceRoomsChanged()
            }
        }

        fun notifyConferenceRoomChanged(room : ConferenceRoom) {
            for (it in __listeners) {
                it.onConferenceRoomChanged(room)
            }
        }

        fun notifyConferenceRoomDeleted(account : String) {
            for (it in __listeners) {
                it.onConferenceRoomDeleted(account)
            }
        }
    }

    /**
     * A room whose account is already present replaces the earlier entry. The map is filled on the
     * db.queue thread during the load and changed by callers only after waitForInit returns.
     */
    private val cache = mutableMapOf<String, ConferenceRoom>()
    private val db = ConferenceRoomDatabase(ctx)
    // Released once the rooms have been loaded; cleared on the UI thread afterwards
    private var initSync: CountDownLatch? = CountDownLatch(1)

    init {
        val ref = this
        ref.async(db.queue) {
            // A database that fails to open is logged and treated as empty
            val list = run open@{
                try {
                    val database: SQLiteDatabase? = try {
                        db.__private__openDatabase()
                    } catch (e: Exception) {
                        Log.e("SqliteDbHelper", e)
                        return@open null
                    }
                    // checkNotNull cannot fail here, because a failed open has already returned
                    // null from the block. The finally clause still runs in that case, so
                    // closeDatabase is called after a failed open too.
                    db.retrieveAll(checkNotNull(database))
                } finally {
                    db.__private__closeDatabase()
                }
            }
            for (room in list ?: emptyList()) {
                cache[room.account] = room
            }

            // The count drops before the UI thread post runs, so a UI thread blocked in
            // waitForInit wakes up and can later run the block that clears the latch.
            initSync?.countDown()
            uiThread {
                initSync = null
                // An empty or unreadable database sends no change notification.
                if (cache.isNotEmpty()) {
                    notifier.notifyConferenceRoomsChanged()
                }
            }
        }
    }

    override fun items(): Map<String, ConferenceRoom> {
        waitForInit()
        return cache
    }

    override fun get(account : String): ConferenceRoom? {
        waitForInit()
        return cache[account]
    }

    override fun getByNumber(number: String): ConferenceRoom? {
        waitForInit()
        return cache.values.firstOrNull { it.number == number }
    }

    /**
     * Replaces the whole map. If two rooms share an account, the later one in the list wins.
     * Listeners are told before updateAll runs, so they may read rooms that are not yet saved.
     */
    override fun set(rooms : List<ConferenceRoom>) {
        waitForInit()
        cache.clear()
        for (room in rooms) {
            cache[room.account] = room
        }
        notifier.notifyConferenceRoomsChanged()

        val ref = this
        ref.async(db.queue) {
            // return@open skips updateAll, but the finally clause still closes the database.
            run open@{
                try {
                    val database: SQLiteDatabase? = try {
                        db.__private__openDatabase()
                    } catch (e: Exception) {
                        Log.e("SqliteDbHelper", e)
                        return@open
                    }
                    db.updateAll(checkNotNull(database), rooms)
                } finally {
                    db.__private__closeDatabase()
                }
            }
        }
    }

    /**
     * Inserts or overwrites the single room for its account, and the database row is replaced to
     * match.
     */
    override fun set(room : ConferenceRoom) {
        waitForInit()
        cache[room.account] = room
        notifier.notifyConferenceRoomChanged(room)

        val ref = this
        ref.async(db.queue) {
            run open@{
                try {
                    val database: SQLiteDatabase? = try {
                        db.__private__openDatabase()
                    } catch (e: Exception) {
                        Log.e("SqliteDbHelper", e)
                        return@open
                    }
                    db.replace(checkNotNull(database), room)
                } finally {
                    db.__private__closeDatabase()
                }
            }
        }
    }

    override fun remove(account : String) {
        waitForInit()
        cache.remove(account)
        // The deletion is announced even when the account was not in the map.
        notifier.notifyConferenceRoomDeleted(account)

        val ref = this
        ref.async(db.queue) {
            run open@{
                try {
                    val database: SQLiteDatabase? = try {
                        db.__private__openDatabase()
                    } catch (e: Exception) {
                        Log.e("SqliteDbHelper", e)
                        return@open
                    }
                    db.remove(checkNotNull(database), account)
                } finally {
                    db.__private__closeDatabase()
                }
            }
        }
    }

    override fun eraseAll() {
        waitForInit()
        cache.clear()
        notifier.notifyConferenceRoomsChanged()

        val ref = this
        ref.async(db.queue) {
            // The whole file is removed rather than its rows, which clears every stored room in
            // one step.
            ctx.deleteDatabase(ConferenceRoomDatabase.DATABASE_NAME)
        }
    }

    /**
     * Once the UI thread has cleared initSync, this returns at once. Before that, the caller
     * blocks until the load counts the latch down.
     */
    private fun waitForInit() {
        val initSync = initSync ?: return
        startProfiler("StatusStorage.init")
        initSync.await()
        stopProfiler("StatusStorage.init")
    }
}
