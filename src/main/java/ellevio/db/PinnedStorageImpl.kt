/*
 * Keeps a per-chat local cache of pinned messages, active only while the MESSAGE_PIN server toggle
 * is on, and reports changes to listeners on the main thread. get lazily creates a PinnedDatabase
 * for a chat and, unless it is already marked complete, seeds it from the remote pinned history
 * and from the local history's pinned items. A listener registered on the local history store
 * mirrors message adds, edits, unpins and removals into the matching database. All database work
 * goes through one executor under each database's mutex, and results reach the notifier through a
 * main-looper Handler. eraseAll swaps in a fresh executor and remote listener, closes every open
 * database and deletes the pinned database files.
 */
package ellevio.db

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.withLock
import ellevio.classes.Storage
import ellevio.config
import ellevio.config.ServerTogglesPreferences
import ellevio.messenger.DeletedMessage
import ellevio.messenger.HistoryStorage
import ellevio.messenger.HistoryStore
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.Message
import ellevio.messenger.MsgFlags
import ellevio.messenger.MsgKind
import ellevio.messenger.PinnedHistory
import ellevio.messenger.PinnedStorage
import ellevio.messenger.Profile
import ellevio.messenger.RemoteHistoryListener
import ellevio.messenger.UnknownMessage
import ellevio.messenger.UpdateMessage
import ellevio.singletons.Log
import ellevio.utils.ScalingThreadPoolExecutor
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.isInternetAvailable
import ellevio.utils.shutdownAndAwaitTermination
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class PinnedStorageImpl(
    private val ctx: Context,
    private val profile: Profile,
    private val localHistory: LocalHistoryStorage
) : Storage<PinnedStorage.Listener, PinnedStorageNotifier>(PinnedStorageNotifier()), PinnedStorage {

    companion object {
        private val TAG = PinnedStorageImpl::class.java.simpleName
        /**
         * Core and maximum pool size are both 1, passed straight to the executor built in
         * renewExecutor.
         */
        private const val POOL_SIZE = 1
        private const val POOL_MAX_SIZE = 1
        /**
         * Row cap for every getAll read and for the localHistory.getPinned request.
         */
        private const val PINNED_MAX_COUNT = 100
    }

    /**
     * Assigned in init before anything can submit work, and replaced by eraseAll.
     */
    private lateinit var executor: ExecutorService
    /**
     * Its identity is checked in getDb, so replies to requests made through a listener replaced by
     * eraseAll are dropped.
     */
    private lateinit var prepareListener: RemoteHistoryListener

    /**
     * Keyed by chatId and guarded by synchronized(localData); entries are created lazily by
     * existsDatabase and removed only by eraseAll.
     */
    private val localData = mutableMapOf<String, PinnedDatabase>()

    private val handlerUI = Handler(Looper.getMainLooper())

    // ----------------------------------------------------------------
    // ⌺ PinnedStorage
    // ----------------------------------------------------------------
    override fun get(chatId: String, callback: (List<Message>) -> Unit) {
        // With the toggle off the callback runs synchronously with an empty list and no database
        // is created.
        if (!config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.MESSAGE_PIN)) {
            callback(emptyList())
            return
        }
        // createDatabase submits its seeding check first, so on the shared executor it runs before
        // the read below; data that seeding brings in later arrives through notifyChanged, not
        // this callback.
        val db = createDatabase(chatId)
        db.async {
            // A null database yields an empty list rather than null.
            val messages = db.database?.useDatabase { sqlite -> db.getAll(sqlite, PINNED_MAX_COUNT) } ?: emptyList()
            uiThread {
                callback(messages)
            }
        }
    }

    internal fun addOrUpdate(message: Message) {
        // existsDatabase returns null when the toggle is off, making this a no-op.
        val db = existsDatabase(message.chatId) ?: return

        // These checks only log; the message is still written.
        if (!message.flags.pinned) Log.wtf("check", "pinned messages only\n" + getCurrentStackTrace())
        if (message.kind == MsgKind.REMOVED) Log.wtf("check", "RemovedMessage is not supported\n" + getCurrentStackTrace())
        if (message is UpdateMessage) Log.wtf("check", "UpdateMessage is not supported\n" + getCurrentStackTrace())

        db.async {
            db.database?.useDatabase { sqlite -> db.replace(sqlite, message) }
            uiThread {
                notifier.notifyAdded(message)
            }
        }
    }

    internal fun remove(chatId: String, sid: Long) {
        val db = existsDatabase(chatId) ?: return

        db.async {
            val removedCount = db.database?.useDatabase { sqlite -> db.remove(sqlite, sid) }
            // A null database counts as zero removed rows, so listeners hear only about rows
            // actually deleted.
            if ((removedCount ?: 0) > 0) {
                uiThread {
                    notifier.notifyRemoved(chatId, sid)
                }
            }
        }
    }

    // ----------------------------------------------------------------
    // ⌺ Слушатель репозитория сообщений
    // ----------------------------------------------------------------
    private val historyListener = object : HistoryStorage.Listener {

        override fun onHistoryMessagesLoaded(chatId: String, added: List<Message>?, removed: List<DeletedMessage>?, sourceType: HistoryStorage.SourceType, forListenerId: Int?) {
            // A batch with nothing added and nothing removed schedules no work.
            if (added.isNullOrEmpty() && removed.isNullOrEmpty()) return

            val db = existsDatabase(chatId) ?: return
            db.async {
                val msgs = db.database?.useDatabase { sqlite ->

                    added?.forEach { data ->
                        val msg = when (data) {
                            is UpdateMessage -> data.data
                            else -> data
                        }
                        // Each message is routed through onHistoryMessageUpdated, which submits
                        // its own tasks; those run after this task's getAll and report via
                        // notifyAdded or notifyRemoved.
                        if (msg.sid != null) onHistoryMessageUpdated(msg)
                    }

                    removed?.forEach { remove ->
                        db.remove(sqlite, remove.kindFilter, remove.sidFrom, remove.sidTo)
                    }

                    db.getAll(sqlite, PINNED_MAX_COUNT)
                }
                uiThread {
                    notifier.notifyChanged(chatId, msgs)
                }
            }
        }

        // New messages follow the same routing as edits.
        override fun onHistoryMessageAdded(message: Message, sourceType: HistoryStorage.SourceType) {
            onHistoryMessageUpdated(message)
        }

        // Routing: no sid means ignore; kind REMOVED means delete; pinned means insert or replace;
        // anything else is deleted, so unpinning a message drops it from the cache.
        override fun onHistoryMessageUpdated(message: Message) {
            if (message.sid == null) return

            if (message.kind == MsgKind.REMOVED) {
                remove(message.chatId, message.sid!!)
                return
            }
            if (message.flags.pinned) {
                addOrUpdate(message)
                return
            }
            remove(message.chatId, message.sid!!)
        }

        override fun onHistoryMessageRemoved(chatId: String, sid: Long?, localId: String?, outgoing: Boolean?) {
            if (sid != null)
                remove(chatId, sid)
        }

        override fun onHistoryMessagesRemoved(chatId: String?, kindFilter: MsgKind?, fromSid: Long, toSid: Long) {
            // Events without a chat are ignored, and the list is re-read and broadcast only when
            // the range delete removed rows.
            if (chatId == null) return

            val db = existsDatabase(chatId) ?: return

            db.async {
                val removed = db.database?.useDatabase { sqlite -> db.remove(sqlite, kindFilter, fromSid, toSid) }
                if ((removed ?: 0) > 0) {
                    val msgs = db.database?.useDatabase { sqlite -> db.getAll(sqlite, PINNED_MAX_COUNT) }
                    uiThread {
                        notifier.notifyChanged(chatId, msgs)
                    }
                }
            }
        }

        // Last-message and unread changes do not affect pinned state.
        override fun onHistoryLastMessageChanged(chatId: String, lastMessage: Message?) {
        }

        override fun onHistoryUnreadChanged(chatId: String, info: HistoryStorage.UnreadInfo) {
        }
    }

    /**
     * The executor and remote listener must exist before the history listener is added, because
     * its callbacks submit work at once.
     */
    init {
        renewExecutor()
        renewListener()
        localHistory.addListener(historyListener)
    }

    override fun eraseAll() {
        synchronized(localData) {
            // The lock on localData keeps existsDatabase from handing out a database while the old
            // executor is shut down and replaced.
            executor.shutdownAndAwaitTermination(0, 2000)
            renewExecutor()
            // A new listener makes replies to earlier requestSinceId calls resolve no database.
            renewListener()

            // Entries are copied before clear so each removed database can still be closed.
            val items = localData.map { it.value }
            Log.i(TAG, "#eraseAll closing ${items.size} databases")
            localData.clear()

            items.forEach { it.close() }
            Log.i(TAG, "#eraseAll closing done")

            try {
                // The name is only used to reach its parent directory, where the database files
                // live.
                val path: File = ctx.getDatabasePath("foo")
                val result = path.parentFile
                // These returns also leave the synchronized block; the cleared map and new
                // executor stay in place.
                if (result == null || !result.exists()) return
                if (result.isFile) return

                val files = result.listFiles()
                for (file: File in files ?: return) {
                    val fileName = file.name
                    // Example: pinned_42.db and pinned_42.DB-journal are deleted, while
                    // pinned_42.db-wal or history.db are kept.
                    if (file.isFile
                        && fileName!!.startsWith("pinned")
                        && (fileName.endsWith(".db", ignoreCase = true)
                        || fileName.endsWith(".db-journal", ignoreCase = true))
                    ) {
                        val deleting = file.delete()
                        Log.i(TAG, "eraseAll history file '$file' deleting: $deleting")
                    }
                }
            } catch (e: Throwable) {
                // Any failure while listing or deleting is only logged.
                Log.e(TAG, "#eraseAll exception: " + e.message)
            }
        }
    }

    private fun renewListener() {
        prepareListener = object : RemoteHistoryListener {
            // only the current listener resolves databases; replaced listeners are ignored
            private fun getDb(chatId: String): PinnedDatabase? {
                // A listener that is no longer the current one returns null for every chat.
                if (this != prepareListener) return null
                synchronized(localData) {
                    return localData[chatId]
                }
            }

            override fun notifyUpdate(store: HistoryStore, requestId: Int?, chatId: String?, added: List<Message>?, deleted: List<DeletedMessage>?) {
                // A null chat or null list is ignored; an empty list is logged but still leads to
                // a re-read and notifyChanged.
                if (chatId == null || added == null) return
                if (added.isEmpty()) Log.wtf("check", "в этом случае должен вызываться notifyNoMoreItems\n" + getCurrentStackTrace())
                val db = getDb(chatId) ?: return
                db.async {
                    val msgs = db.database?.useDatabase { sqlite ->
                        for (data in added) {
                            // The assertion only logs and breaks in debug; the update is still
                            // unwrapped and stored.
                            if (data is UpdateMessage) {
                                Log.wtf("assert", "server returned UpdateMessage in the pinned history $chatId, ${data.sid}\n" + getCurrentStackTrace())
                                breakInDebug()
                            }
                            val msg = when (data) {
                                is UpdateMessage -> data.data
                                else -> data
                            }
                            db.replace(sqlite, msg)
                        }
                        db.getAll(sqlite, PINNED_MAX_COUNT)
                    }
                    uiThread {
                        notifier.notifyChanged(chatId, msgs)
                    }
                }
            }

            // Stores a marker row with sid 0 and the PINNED flag; createDatabase treats
            // getSmallest returning 0 as complete and skips seeding. No listener is notified.
            override fun notifyNoMoreItems(store: HistoryStore, requestId: Int?, chatId: String?, firstMessageSid: Long) {
                if (chatId == null) return
                val db = getDb(chatId) ?: return
                db.async {
                    db.database?.useDatabase { sqlite ->
                        val noMoreItems: UnknownMessage = Message.EMPTY
                        val marker = noMoreItems.copy(sid = 0, flags = MsgFlags(MsgFlags.PINNED), chatId = chatId)
                        db.replace(sqlite, marker)
                    }
                }
            }
        }
    }

    /**
     * Called on the executor thread from createDatabase's task.
     */
    internal fun prepareDatabase(db: PinnedDatabase) {
        if (db.noMoreInit) return
        // noMoreInit becomes true only when the device is online, so an offline attempt is
        // repeated on the next get.
        db.noMoreInit = isInternetAvailable(ctx)

        val history = Injekt.get<PinnedHistory>()
        // Replies arrive on prepareListener, which writes them and broadcasts the refreshed list.
        history.requestSinceId(db.chatId, 0, prepareListener)

        // Local pinned items are written in a separate task once the local history delivers them.
        localHistory.getPinned(db.chatId, PINNED_MAX_COUNT) { chatId, items ->
            db.async {
                val msgs = db.database?.useDatabase { sqlite ->
                    for (data in items) {
                        db.replace(sqlite, data)
                    }
                    db.getAll(sqlite, PINNED_MAX_COUNT)
                }
                uiThread {
                    notifier.notifyChanged(chatId, msgs)
                }
            }
        }
    }

    private fun createDatabase(chatId: String): PinnedDatabase {
        // get checks the same toggle just before calling, so existsDatabase is expected to return
        // a database here.
        val db = existsDatabase(chatId)!!
        db.async {
            // A null database gives a null result, which also triggers prepareDatabase.
            val isFull = db.database?.useDatabase { sqlite -> db.getSmallest(sqlite) == 0L }
            if (isFull != true) {
                prepareDatabase(db)
            }
        }
        return db
    }

    private fun existsDatabase(chatId: String): PinnedDatabase? {
        if (!config.serverToggles.hasServerFeature(ServerTogglesPreferences.ToggleName.MESSAGE_PIN)) return null

        synchronized(localData) {
            // One PinnedDatabase per chat; it is opened later by initDatabase inside async, not
            // here.
            return localData.getOrPut(chatId) {
                PinnedDatabase(chatId)
            }
        }
    }

    private fun renewExecutor() {
        // Unbounded queue, 20-second keep-alive, threads named from TAG plus a counter such as
        // PinnedStorageImpl #1.
        executor = ScalingThreadPoolExecutor(
            POOL_SIZE, POOL_MAX_SIZE, 20, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>(),
            object : ThreadFactory {
                val counter = AtomicInteger()

                override fun newThread(r: Runnable): Thread {
                    return Thread(r, "$TAG #" + counter.incrementAndGet())
                }
            }
        )
    }

    /**
     * Each task holds the database's mutex and calls initDatabase first, so tasks for one chat
     * never overlap and always find it initialized; the executor field is read at submission, so
     * tasks submitted after eraseAll go to the new executor.
     */
    private inline fun PinnedDatabase.async(crossinline task: () -> Unit) {
        this@PinnedStorageImpl.executor.submit(Runnable {
            mutex.withLock {
                initDatabase(ctx)
                task()
            }
        })
    }

    /**
     * Always posts to the main looper, so the task runs later even when called from the main
     * thread.
     */
    private inline fun uiThread(noinline task: () -> Unit) {
        handlerUI.post(task)
    }

}
