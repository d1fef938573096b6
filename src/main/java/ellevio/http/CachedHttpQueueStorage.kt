/*
 * Keeps the saved state of one HTTP queue type: the list of saveable endpoints stays in memory
 * while the app runs and is written to the database when the app is not running or debug storage
 * is on. initAsync must run first; it loads the stored list on db.queue, releases the latch and
 * hands the list to the callback on the UI thread. Lifecycle events and queue changes then go
 * through updateDbActions, which keeps the list in memory, writes it, or wipes stale rows, always
 * posting database work to db.queue.
 */
package ellevio.http

import android.content.Context
import java.util.concurrent.CountDownLatch
import ellevio.classes.ApplicationLifecycle
import ellevio.config.BuildType
import ellevio.serialization.xson.Serializer
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.uiThread

class CachedHttpQueueStorage(private val context: Context,
                             private val type: HttpQueueType,
                             serializer: Serializer,
                             private val appLifecycle: ApplicationLifecycle) {
    private val TAG = "${javaClass.simpleName}[${type.name}]"

    private val db = HttpQueueStorage(context, type, serializer)

    /**
     * Mirrors what is stored in the database, or has been posted for storing; new lists are
     * compared against it to decide whether a write or cleanup is needed.
     */
    private var dbActions: List<QueueEndpoint> = emptyList()
    /**
     * In-memory list while the app runs; null means no runtime update has happened yet, or the
     * last update went to the database.
     */
    private var runtimeActions: List<QueueEndpoint>? = null

    /**
     * Released once the initial load finishes and set to null afterwards on the UI thread, so
     * waitForInit returns at once from then on.
     */
    private var initSync: CountDownLatch? = CountDownLatch(1)

    fun waitForInit() {
        initSync?.await()
    }

    init {
        appLifecycle.addListener(object : ApplicationLifecycle.Listener {
            override fun onStart() {
                // Re-runs updateDbActions with the last known list, so a change of
                // appLifecycle.isRunning alone can move the list between memory and database.
                waitForInit()
                updateDbActions(null, null)
            }
            override fun onEnd() {
                waitForInit()
                updateDbActions(null, null)
            }
        })
    }

    fun initAsync(callback: (List<QueueEndpoint>) -> Unit) {
        Log.i(TAG, "#initAsync")
        if (runtimeActions != null) {
            Log.wtf("assert", "Состояние очереди запросов должно быть загружено до вызова updateDbActions" + "\n" + getCurrentStackTrace())
            breakInDebug()
        }
        if (initSync == null) {
            Log.wtf("assert", "Данные можно загружать только 1 раз" + "\n" + getCurrentStackTrace())
            breakInDebug()
        }
        db.disabled = false //Возвращаем возможность запустить updateDbActions, выставленную в eraseAll
        async(db.queue) {
            dbActions = db.useDatabase {
                db.retrieveAll(it)
            } ?: emptyList()
            // Counted down on the worker thread before posting to the UI thread, so waitForInit
            // callers on other threads resume as soon as dbActions is set.
            initSync?.countDown()
            uiThread {
                initSync = null
                callback.invoke(dbActions)
            }
        }
    }

    /**
     * Compares elements by reference, so equal but distinct instances count as changed; only the
     * same instances in the same order count as unchanged.
     */
    private fun isListChanged(newList: List<QueueEndpoint>,
                              savedList: List<QueueEndpoint>): Boolean {
        if (savedList.size != newList.size) {
            return true
        } else {
            for (index in 0 until newList.size)
                if (savedList[index] !== newList[index])
                    return true
        }
        return false
    }

    fun eraseAll() {
        // Stays disabled until enable or initAsync resets it, so updateDbActions skips writes
        // meanwhile; cleanup runs on db.queue before the database file is deleted on the UI
        // thread.
        db.disabled = true
        runtimeActions = null
        dbActions = emptyList()
        async(db.queue) {
            db.rw {
                db.cleanup(it)
            }
            uiThread {
                //TODO если БД удаляется, а после this используется? Надо бы всегда проверять БД, прежде чем в нее писать
                context.deleteDatabase(db.databaseName)
            }
        }
    }

    fun enable() {
        db.disabled = false
    }

    fun updateDbActions(queueType: HttpQueueType?, protectedInterface: ProtectedHttpQueue?) {
        initSync?.count
        require(queueType == null || queueType == type) { "queue.type != type" }

        // True on the first runtime call after init or after a database write, which makes the
        // in-memory branch treat the list as changed.
        val queueInitialized = runtimeActions == null
        val saveToDb = BuildType.devFeatures.http.debugStorage || !appLifecycle.isRunning
        // With a queue interface, only endpoints whose canSave is true are kept, running ones
        // before enqueued ones; without one, the last runtime list, else the stored list, is
        // reused.
        val newList = protectedInterface?.let {
            // сохраняем только те endpoint, которые самостоятельно решили что должны сохраниться
            buildList {
                protectedInterface.running.values.forEach {
                    if (it.canSave) add(it)
                }
                protectedInterface.enqueued.forEach {
                    if (it.canSave) add(it)
                }
            }
        } ?: (runtimeActions ?: dbActions)
        val dbUpdateRequired = isListChanged(newList, dbActions)
        // Example: app running, debug storage off, database holding two endpoints from the last
        // session, new list empty: saveToDb is false and dbUpdateRequired true, so the empty list
        // stays in memory and the stored rows are cleaned up.
        val isListChanged = if (saveToDb) dbUpdateRequired else queueInitialized || isListChanged(newList, runtimeActions!!)
        runtimeActions = if (saveToDb) null else newList

        Log.d(TAG, "#updateDbActions saveToDb = $saveToDb, isListChanged = $isListChanged, dbUpdateRequired = $dbUpdateRequired" +
                "\n newList.size = ${newList.size}, dbActions.size = ${dbActions.size}")

        if (isListChanged) {
            if (saveToDb) {
                val nl = newList.map { it.javaClass.simpleName }.toTypedArray().contentToString()
                // A disabled database takes no writes; clearing dbActions makes any later
                // non-empty list count as changed.
                if (db.disabled) {
                    Log.w(TAG, "#saving data to disabled db $nl")
                    dbActions = emptyList()
                    return
                } else {
                    Log.i(TAG, "#saving data to db $nl")
                }
                dbActions = newList
                async(db.queue) {
                    db.rw {
                        db.putAll(it, newList)
                    }
                }
            } else if (dbUpdateRequired) {
                // Cleanup is posted only while the database still holds entries, so it runs at
                // most once until the next write.
                if (dbActions.isNotEmpty()) {
                    Log.i(TAG, "#cleaning up")
                    dbActions = emptyList()
                    async(db.queue) {
                        db.rw {
                            db.cleanup(it)
                        }
                    }
                }
            }
        }
    }
}
