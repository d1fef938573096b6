/*
 * Keeps each chat's message history in its own local SQLite database and serves it to the
 * messenger layer. Most public calls fetch or lazily create the chat's HistoryDatabase through
 * database() and then submit a Runnable to the shared history executor. Each runnable opens the
 * chat database through withDatabase, reads or writes, refreshes the cached last message, and
 * posts notifier events or callbacks to the main looper. Per-chat task states live in a separate
 * runtime database, dbRuntime, which is reached through its own queue or through useDatabase.
 * eraseAll stops and replaces the executor, closes and deletes every history file, and then
 * broadcasts a full removal.
 */
package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import java.util.LinkedHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import ellevio.classes.Storage
import ellevio.classes.TaskState
import ellevio.messenger.ChatStorage
import ellevio.messenger.DeletedMessage
import ellevio.messenger.HistoryStorage
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.ReactionCount
import ellevio.serialization.json
import kotlinx.serialization.builtins.ListSerializer
import kotlin.concurrent.withLock
import ellevio.messenger.ServerHistory
import ellevio.messenger.WebchatStorage
import ellevio.singletons.Log
import ellevio.utils.ScalingThreadPoolExecutor
import ellevio.utils.async
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.shutdownAndAwaitTermination
import ellevio.utils.uiThread

/**
 * Passes a fresh HistoryStorageNotifier to Storage, and every listener event below goes through
 * that notifier. The class implements HistoryStorage and LocalHistoryStorage over the same set of
 * per-chat databases.
 */
class HistoryStorageImpl(
    val ctx: Context,
    private val vcardStorage: VcardStorageImpl
):Storage<HistoryStorage.Listener,HistoryStorageNotifier>(HistoryStorageNotifier()),HistoryStorage, LocalHistoryStorage {

    lateinit var webchatStorage: WebchatStorage
    lateinit var chatStorage: ChatStorage
    /**
     * Assigned from outside after construction. eraseAll reads it first, so erasing before
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var serverHistory: ServerHistory

    /**
     * eraseAll reassigns this field, so every call site reads it at submit time rather than
     * keeping a reference.
     */
    private lateinit var executor:ExecutorService
    /**
     * eraseAll releases this listener from serverHistory before anything else is torn down.
     */
    internal val remoteHistoryListener = HistoryRemoteListener(this)

    /**
     * Maps each chat id to its open HistoryDatabase, so there is one instance per chat. Every
     * access holds synchronized(localData). eraseAll holds the same lock while it closes and
     * deletes, so database() blocks until an erase has finished.
     */
    private val localData: MutableMap<String, HistoryDatabase> = LinkedHashMap()

    /**
     * Task results, notifier events and callbacks produced on executor threads are posted through
     * this handler, so listeners run on the main thread.
     */
    internal val handlerUI = Handler(Looper.getMainLooper())

    /**
     * Separate database holding a TaskState per chat. eraseAll deletes its file by databaseName.
     */
    private val dbRuntime = HistoryRuntime(ctx)

    init {
        renewExecutor()
    }


    /**
     * Reads a page around an anchor, given either as the server sid or as the localId of a message
     * that has no sid yet. Calls with no anchor, or with both limits below 1, return without any
     * notification. The early empty reply is sent on the calling thread, not through handlerUI.
     */
    override fun fetchMessages (
        listenerId: Int,
        chatId:String,
        isWebchat: Boolean,
        filter:List<MsgKind>?,
        anchorSid:Long?,
        anchorLocalId:String?,
        limitBefore:Int,
        limitAfter:Int
    ) {
        // This only reports the assertion through Log.wtf and breakInDebug. The repeated check
        // just below is what returns.
        if (anchorSid == null && anchorLocalId == null) {
            Log.wtf("assert", "один из параметров anchorSid / anchorLocalId должен быть указан" + "\n" + getCurrentStackTrace())
            breakInDebug()
        }

        if (anchorSid == null && anchorLocalId == null) {
            return
        }

        if (limitBefore <1 && limitAfter < 1) {
            return
        }

        val db = database(chatId)

        // Example: limitBefore=20, limitAfter=0, anchorSid=100 and firstMessageSid=150. Nothing
        // older can exist, so an empty FETCH goes straight to listenerId. A null firstMessageSid
        // counts as 0, so in that case only anchors at or below 0 take this shortcut.
        if (limitAfter == 0 && anchorSid != null && anchorSid <= (db.firstMessageSid ?: 0L)) {
            Log.v(TAG, "#msgs #history #fetch nothing before - $anchorSid < ${db.firstMessageSid}")

            notifier.notifyHistoryMessagesLoaded(chatId, null, null, HistoryStorage.SourceType.FETCH, listenerId)
            return
        }
        // Only the real page read is done on the history executor.
        executor.submit(
            FetchMessagesRunnable(
                db,
                this,
                db, this,
                anchorSid,
                limitBefore,
                filter,
                limitAfter,
                anchorLocalId,
                chatId,
                listenerId,
                isWebchat
            )
        )
    }


    /**
     * A null filter becomes an empty list here, whereas getLatest passes null through unchanged.
     */
    override fun fetchLatest (
        listenerId: Int,
        chatId:String,
        isWebchat: Boolean,
        filter:List<MsgKind>?,
        limit:Int
    ) {
        val db = database(chatId)
        executor.submit(
            FetchLatestRunnable(
                db,
                this,
                filter ?: emptyList(),
                limit,
                chatId,
                listenerId,
                isWebchat
            )
        )
    }


    override fun getLatest (
        chatId:String, filter:List<MsgKind>?, limit:Int, callback:(Long, Int, List<Message>) -> Unit
    ) {
        val db = database(chatId)
        // database(chatId) has already run, so even a limit-0 call registers the chat and queues
        // its LastOneRunnable. The empty answer, with anchor Long.MAX_VALUE, is given on the
        // calling thread.
        if (limit == 0) {
            callback(Long.MAX_VALUE, limit, listOf())
            return
        }

        executor.submit(
            GetLatestRunnable(
                db,
                this,
                db, this,
                filter,
                limit,
                callback
            )
        )
    }


    override fun getBeforeId (
        chatId:String,
        filter:List<MsgKind>,
        anchorSid:Long,
        limit:Int,
        callback:(Long, Int, List<Message>) -> Unit
    ) {
        val db = database(chatId)
        // The shortcut applies only when limit is 0 and the anchor is at or below firstMessageSid.
        // Example: firstMessageSid=150, anchorSid=120, limit=0 gives callback(120, 0, []) at once.
        // Any positive limit goes to the executor.
        if (limit == 0 && anchorSid <= (db.firstMessageSid ?: 0L)) {
            Log.d(TAG, "#getBeforeId nothing before - $anchorSid < ${db.firstMessageSid}")

            callback(anchorSid, limit, listOf())
            return
        }
        executor.submit(
            GetBeforeIdRunnable(
                db,
                this,
                db, this,
                filter,
                anchorSid,
                limit,
                callback
            )
        )
    }


    override fun getAfterId (
        chatId:String,
        filter:List<MsgKind>,
        anchorSid:Long,
        limit:Int,
        callback:(Long, Int, List<Message>) -> Unit
    ) {
        val db = database(chatId)
        // With limit 0 the callback gets the anchor back with an empty list, on the calling
        // thread.
        if (limit == 0) {
            callback(anchorSid, limit, listOf())
            return
        }
        executor.submit(
            GetAfterIdRunnable(
                db,
                this,
                db, this,
                filter,
                anchorSid,
                limit,
                callback
            )
        )
    }


    /**
     * Stores firstMessageSid on the chat's HistoryDatabase at once; fetchMessages and getBeforeId
     * read it for their early exits. It then reports an empty load on the calling thread: a SYNC
     * broadcast when no listener asked, otherwise a FETCH for that listener.
     */
    override fun updateNoMessages(
        chatId:String,
        forListenerId: Int?,
        firstMessageSid: Long
    ) {
        database(chatId).firstMessageSid = firstMessageSid
        if (forListenerId == null) {
            notifier.notifyHistoryMessagesLoaded(chatId, null, null, HistoryStorage.SourceType.SYNC, null)
        } else {
            notifier.notifyHistoryMessagesLoaded(chatId, null, null, HistoryStorage.SourceType.FETCH, forListenerId)
        }
    }

    /**
     * Upserts one message on an already opened sqliteDb. A non-empty localId is tried first.
     * NOT_FOUND or ERROR falls back to replace, and UNIQUE_FAILED falls back to updating by sid.
     * Example: a message with an empty localId and sid 42 that is already stored yields NOT_FOUND,
     * then getOne finds 42, then replace runs, and the result is UPDATED.
     */
    internal fun doUpdateMessage(db: HistoryDatabase, sqliteDb: SQLiteDatabase, message:Message): SqlOpResult {
        var result = if (
            message.localId != null &&
            message.localId!!.isNotEmpty()
        ) {
            db.updateByLocalId(sqliteDb, message.localId, message)
        } else {
            SqlOpResult.NOT_FOUND
        }

        when (result) {
            SqlOpResult.NOT_FOUND, SqlOpResult.ERROR -> {
                // Existence is checked before replace so the result can tell an overwritten row
                // (UPDATED) from a new one (INSERTED).
                val isExist =
                    message.sid != null && db.getOne(sqliteDb, message.sid!!) != null
                db.replace(sqliteDb, message)
                result = if (isExist) SqlOpResult.UPDATED else SqlOpResult.INSERTED
            }
            SqlOpResult.UNIQUE_FAILED -> result =
                db.updateBySid(sqliteDb, message)
            else -> {}
        }

        return result
    }

    override fun update(
        chatId: String,
        added: List<Message>?, removed: List<DeletedMessage>?, forListenerId: Int?, lastMyRead:Long
    ) {
        // Additions, removals and the unread recount all run as one task; see updateTask.
        val db = database(chatId)
        executor.submit(
            updateTask(
                db,
                this,
                db, this,
                forListenerId,
                added,
                removed,
                lastMyRead,
                chatId
            )
        )
    }

    override fun update(message: Message, lastMyRead: Long) {
        // The database is chosen by the message's own chatId.
        val db = database(message.chatId)
        executor.submit(
            updateMessageTask(
                db,
                this,
                db, this,
                message,
                lastMyRead
            )
        )
    }


    override fun remove (
        chatId:String,
        sid:Long?,
        localId:String?
    ) {
        // The sid takes precedence; localId is used only when sid is null. See removeTask.
        val db = database(chatId)
        executor.submit(
            removeTask(
                db,
                this,
                db, this,
                sid,
                localId,
                chatId
            )
        )
    }


    override fun removeAll (
        chatId:String
    ) {
        // Wipes the whole chat. Listeners are told the sid range 0 to Long.MAX_VALUE was removed,
        // with no kind filter.
        val db = database(chatId)
        executor.submit(
            removeAllTask(
                db,
                this,
                db,
                chatId,
                this
            )
        )
    }


    override fun removeAll (
        chatId: String,
        kindFilter: MsgKind?,
        fromSid: Long,
        toSid: Long,
        lastMyRead: Long
    ) {
        // Removes a sid range, optionally only one MsgKind, and then recounts unread from
        // lastMyRead.
        Log.w(TAG, "Выполняется очистка локальной истории для беседы $chatId")
        val db = database(chatId)
        executor.submit(
            removeAllFilteredTask(
                db,
                this,
                db, this,
                toSid,
                kindFilter,
                fromSid,
                lastMyRead,
                chatId
            )
        )
    }


    override fun setLastMyRead (
        chatId:String,
        lastMyRead:Long
    ) {
        // Nothing is written here. The task only recounts unread messages against the given
        // lastMyRead and notifies.
        val db = database(chatId)
        executor.submit(
            setLastMyReadTask(
                db,
                this,
                db, this,
                lastMyRead,
                chatId
            )
        )
    }


    /**
     * Queues one task per chat, and all tasks share the result map. The task that fills in the
     * last missing chat posts the callback. Example: a filter of {A:10, B:20} queues two tasks,
     * and whichever finishes second sees size 2 and answers. An empty filter answers at once on
     * the calling thread.
     */
    override fun getUnreadChats (
        maxSid: Long,
        filter:Map<String, Long>,
        callback:(Map<String,Int>) -> Unit
    ) {
        val result = mutableMapOf<String,Int>()
        if (filter.isEmpty()) {
            callback(result)
            return
        }
        for ((chatId, lastMyRead) in filter.iterator()) {
            val db = database(chatId)
            executor.submit(
                getUnreadChatsTask(
                    db,
                    this,
                    db, this,
                    lastMyRead,
                    maxSid,
                    result,
                    chatId,
                    filter,
                    callback
                )
            )
        }
    }


    override fun addOutgoingMessage (
        message: Message
    ) {
        addOutgoingMessages(listOf(message))
    }

    /**
     * Every message is written to the database of the first message's chatId. An empty list is
     * ignored before any database is created.
     */
    override fun addOutgoingMessages(messages: List<Message>) {
        if (messages.isEmpty()) return
        val chatId = messages.first().chatId
        val db = database(chatId)
        executor.submit(OutgoingMessagesRunnable(db, this, messages, chatId))
    }


    override fun addPollMessage (
        message: Message
    ) {
        val db = database(message.chatId)
        executor.submit(PollMessageRunnable(db, this, message))
    }

    /**
     * The row is found by localId and given its server sid and stime. The task then rereads it by
     * the new sid to notify.
     */
    override fun markMessageSent (chatId:String, localId:String, sid:Long, stime:Long) {
        val db = database(chatId)
        executor.submit(markMessageSentTask(db, this, db, this, localId, sid, stime))
    }


    override fun markMessageFailed (
        chatId:String,
        localId:String,
        failed:Boolean
    ) {
        // The same bit mask is passed to clear and to set, so failed=true sets bit 64 and
        // failed=false clears it. With sid null, the row is found by localId.
        updateMessageFlag(
            chatId,
            null,
            localId,
            64, if (failed) 64 else 0)
    }


    override fun updateMessageFlag (
        chatId:String,
        sid:Long?,
        localId: String?,
        flagsToClear:Int,
        flagsToSet:Int
    ) {
        // Both masks are passed to the database; sid wins over localId when both are given.
        val db = database(chatId)
        executor.submit(
            updateMessageFlagTask(
                db,
                this,
                db, this,
                sid,
                flagsToClear,
                flagsToSet,
                localId
            )
        )
    }

    override fun setReaction(chatId: String, sid: Long, reaction: String, isMyReaction: Boolean) {
        // Adjusts the stored reaction counts for one message; see setReactionTask.
        val db = database(chatId)
        executor.submit(
            setReactionTask(
                db,
                this,
                db,
                reaction,
                isMyReaction,
                this,
                sid
            )
        )
    }

    override fun getOne(
        chatId:String, sid:Long, callback:(Message?) -> Unit
    ) {
        val db = database(chatId)
        // The callback gets null when the sid is absent or the database cannot be opened.
        executor.submit(
            getOneTask(
                db,
                this,
                db, this,
                sid,
                callback
            )
        )
    }


    override fun getPinned(
        chatId:String,
        count:Int,
        callback:(String, List<Message>) -> Unit
    ) {
        // The callback receives the chatId along with at most count pinned messages. The list is
        // empty when the database cannot be opened.
        val db = database(chatId)
        executor.submit(
            getPinnedTask(
                db,
                this,
                db, this,
                count, callback, chatId
            )
        )
    }

    override fun resetAndClear() {
        eraseAll()
    }

    /**
     * The order matters. The listener is released first, then, under localData's lock, the
     * executor is stopped and replaced before the databases are closed and their files deleted.
     * Holding the lock keeps database() from handing out a database or queuing work while this
     * runs. The closing broadcast is sent on the calling thread.
     */
    override fun eraseAll() {
        Log.w(TAG, "Выполняется очистка всей локальной истории")

        serverHistory.releaseListener(remoteHistoryListener)


        synchronized(localData) {
            executor.shutdownAndAwaitTermination(0, 2000)
            renewExecutor()
            // The values are copied before clear() so the close loop does not walk the live map.
            val old = ArrayList(localData.values)
            Log.i(TAG, "#eraseAll closing ${old.size} databases")
            localData.clear()
            for (db in old) {
                db.close()
            }
            Log.i(TAG, "#eraseAll closing done")

            try {
                // getDatabasePath returns a file inside the app's databases directory. Only its
                // parent folder is used, so the name passed here does not matter.
                val dbFile = ctx.getDatabasePath("foo")
                val folder = dbFile.parentFile
                if (folder != null && folder.exists() && !folder.isFile) {
                    val files = folder.listFiles()
                    if (files != null) {
                        for (file in files) {
                            val name = file.name
                            // Subfolders are skipped; only plain files are matched and deleted.
                            if (!file.isFile) continue

                            // per-chat history database files and their journals
                            if (
                                    name.startsWith("m") &&
                                    (name.endsWith(".db", true) || name.endsWith(".db-journal", true))
                            ) {
                                val deleted = file.delete()
                                Log.i(TAG, "eraseAll history file '$file' deleting: $deleted")
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // A failure while listing or deleting is logged, and the erase still goes on to
                // drop the runtime database.
                Log.e(TAG, "#eraseAll exception: " + e.message)
            }

            dbRuntime.close()
            ctx.deleteDatabase(dbRuntime.databaseName)
        }

        // A null chat, a null kind and the range 0 to Long.MAX_VALUE tell listeners that all
        // history is gone.
        notifier.notifyHistoryMessagesRemoved(null, null, 0, Long.MAX_VALUE)
    }


    companion object  {
        /**
         * Core and maximum thread counts passed to ScalingThreadPoolExecutor in renewExecutor.
         */
        private const val POOL_SIZE = 1
        private const val POOL_MAX_SIZE = 5
        internal val TAG = HistoryStorageImpl::class.java.name
    }


    /**
     * Rereads the newest row and compares it with the cached lastMessage. They differ when stime,
     * sid, localId or concrete class differ, or when either side is edited, since edited content
     * is not compared. Example: cached sid 10 and new sid 11 gives an update and a post. Both null
     * does nothing. It returns early when the chat's helper has not been created yet.
     */
    internal fun updateLastMessageFromDatabase(db: HistoryDatabase) {
        val sqliteDb = db.database ?: return
        try {
            val sqlite = try {
                sqliteDb.__private__openDatabase()
            } catch (e: Exception) {
                Log.e("SqliteDbHelper", e)
                return
            }
            // A null handle throws here, but the finally block still closes the helper.
            checkNotNull(sqlite)
            val new = db.getLastOne(sqlite, null)
            val last = db.lastMessage
            if (new != null || last != null) {
                if (new == null || last == null || new.stime != last.stime || new.sid != last.sid || new.localId != last.localId || new::class.java.name != last::class.java.name || new.flags.edited || last.flags.edited) {
                    db.lastMessage = new

                    // The cache is updated on the executor thread; only the listener call is
                    // posted to the main thread.
                    handlerUI.post {
                        notifier.notifyHistoryLastMessageChanged(db.chat, new)
                    }
                }
            }
        } finally {
            sqliteDb.__private__closeDatabase()
        }
    }


    override fun setChatState(chatId: String, state: TaskState) {
        Log.d(TAG, "setChatState #csu $chatId, $state")
        // This single-chat write runs on the history executor through dbRuntime.useDatabase.
        // setChatStates uses dbRuntime.queue instead.
        val db = database(chatId)
        executor.submit(setChatStateTask(db, this, this, chatId, state))
    }

    override fun setChatStates(chats: Set<String>, state: TaskState) {
        if (chats.isNotEmpty()) {
            // All chats are written during one open of the runtime database. If the open fails, it
            // is logged and none are written.
            async(dbRuntime.queue) {
                try {
                    val db = try {
                        dbRuntime.__private__openDatabase()
                    } catch (e: Exception) {
                        Log.e("SqliteDbHelper", e)
                        return@async
                    }
                    checkNotNull(db)

                    for (chat in chats) {
                        dbRuntime.setChatState(db, chat, state)
                    }
                } finally {
                    dbRuntime.__private__closeDatabase()
                }
            }
        }
    }

    /**
     * Reads every stored chat state from the runtime database on its queue. The callback goes
     * through uiThread, and it gets an empty map when the open fails.
     */
    override fun invalidChats(callback: (Map<String, TaskState?>) -> Unit) {
        async(dbRuntime.queue) {
            var list: Map<String, TaskState>? = null
            try {
                // The open label lets an open failure leave only this block, so the finally close
                // and the callback below still run.
                run open@{
                    val db = try {
                        dbRuntime.__private__openDatabase()
                    } catch (e: Exception) {
                        Log.e("SqliteDbHelper", e)
                        return@open
                    }
                    checkNotNull(db)

                    list = dbRuntime.getList(db)
                }
            } finally {
                dbRuntime.__private__closeDatabase()
            }

            uiThread { callback(list ?: mapOf()) }
        }
    }

    override fun getSmallest(chatId: String, callback: (String, Long) -> Unit) {
        val db = database(chatId)
        // The callback gets 0 when the database cannot be opened.
        executor.submit(getSmallestTask(db, this, db,  this, callback, chatId))
    }

    override fun getLargest(chatId: String, callback: (String, Long?) -> Unit) {
        val db = database(chatId)
        // Unlike getSmallest, this callback accepts a nullable value.
        executor.submit(GetLargestRunnable(db, this, db, this, callback, chatId))
    }


    /**
     * Returns the chat's HistoryDatabase, creating it on first use. A new instance immediately
     * queues a LastOneRunnable and is stored while the lock is still held, so concurrent callers
     * get the same instance.
     */
    private fun database(chat:String): HistoryDatabase {
        if ("all" == chat) {

        }

        synchronized(localData) {
            var result = localData[chat]
            if (result == null) {
                val db = HistoryDatabase(chat, vcardStorage)
                result = db

                executor.submit(LastOneRunnable(db, this))

                localData[chat] = result
            }
            return result
        }
    }

    private fun renewExecutor() {
        // Core 1, maximum 5, idle keep-alive 20 seconds, an unbounded queue, and threads named by
        // HistoryThreadFactory.
        executor = ScalingThreadPoolExecutor(POOL_SIZE, POOL_MAX_SIZE, 20, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>(), HistoryThreadFactory())

    }

    private fun async(db: HistoryDatabase, task: () -> Unit) {
        // Wraps an arbitrary block for this chat in an AsyncTaskRunnable on the current executor.
        executor.submit(AsyncTaskRunnable(db, this, task))
    }

    // Tasks queued on the history executor. Each holds the chat database's lock while it opens
    // the database, works on it and closes it; listeners hear the result on the UI thread.
    private fun <T> withDatabase(db: HistoryDatabase, block: (SQLiteDatabase) -> T): T? = db.mutex.withLock {
        // initDatabase runs for every task, so the first task of a chat sets up its helper. With
        // no helper, or a failing open, the block is skipped and null comes back, which callers
        // treat as no result.
        db.initDatabase(ctx)
        val helper = db.database ?: return@withLock null
        try {
            val sql = try {
                helper.__private__openDatabase()
            } catch (e: Exception) {
                Log.e("SqliteDbHelper", e)
                return@withLock null
            }
            block(sql)
        } finally {
            // Closing happens in finally, so it runs even when the block throws.
            helper.__private__closeDatabase()
        }
    }

    /**
     * Applies a sync batch. Added messages are replaced row by row. A DeletedMessage with sidFrom
     * equal to sidTo removes that single sid, for example 7..7. Otherwise it removes the range
     * with its kindFilter, for example 7..12. Any localId is removed as well. Unread is recounted
     * last, inside the same open.
     */
    private fun updateTask(db: HistoryDatabase, owner: HistoryStorageImpl, inlinedDb: HistoryDatabase, storage: HistoryStorageImpl,
                           forListenerId: Int?, added: List<Message>?, removed: List<DeletedMessage>?, lastMyRead: Long, chatId: String) = Runnable {
        val unread = withDatabase(db) { sql ->
            added?.forEach { inlinedDb.replace(sql, it) }
            removed?.forEach { d ->
                if (d.sidFrom == d.sidTo) inlinedDb.remove(sql, d.sidFrom)
                else inlinedDb.remove(sql, d.kindFilter, d.sidFrom, d.sidTo)
                d.localId?.let { inlinedDb.remove(sql, it) }
            }
            inlinedDb.getUnread(sql, lastMyRead, null)
        }
        // The last message is refreshed after withDatabase has returned, outside the chat lock.
        storage.updateLastMessageFromDatabase(inlinedDb)
        handlerUI.post {
            // As in updateNoMessages: a requested page is that listener's FETCH, the rest a SYNC broadcast.
            notifier.notifyHistoryMessagesLoaded(chatId, added, removed, if (forListenerId == null) HistoryStorage.SourceType.SYNC else HistoryStorage.SourceType.FETCH, forListenerId)
            // unread is null when the database could not be opened, and then no unread event is
            // sent.
            unread?.let { notifier.notifyHistoryUnreadChanged(chatId, it) }
        }
    }

    /**
     * Updates by sid, or by localId when sid is null. Listeners are notified with the caller's
     * message object, not a reread row, and that happens even if nothing matched.
     */
    private fun updateMessageTask(db: HistoryDatabase, owner: HistoryStorageImpl, inlinedDb: HistoryDatabase, storage: HistoryStorageImpl,
                                  message: Message, lastMyRead: Long) = Runnable {
        val unread = withDatabase(db) { sql ->
            val sid = message.sid
            val localId = message.localId
            if (sid != null) inlinedDb.updateBySid(sql, message) else if (localId != null) inlinedDb.updateByLocalId(sql, localId, message)
            inlinedDb.getUnread(sql, lastMyRead, null)
        }
        storage.updateLastMessageFromDatabase(inlinedDb)
        handlerUI.post {
            notifier.notifyHistoryMessageUpdated(message)
            unread?.let { notifier.notifyHistoryUnreadChanged(message.chatId, it) }
        }
    }

    /**
     * The removal notification is posted even when neither id is given or the database did not
     * open.
     */
    private fun removeTask(db: HistoryDatabase, owner: HistoryStorageImpl, inlinedDb: HistoryDatabase, storage: HistoryStorageImpl,
                           sid: Long?, localId: String?, chatId: String) = Runnable {
        withDatabase(db) { sql ->
            if (sid != null) inlinedDb.remove(sql, sid) else if (localId != null) inlinedDb.remove(sql, localId)
        }
        storage.updateLastMessageFromDatabase(inlinedDb)
        handlerUI.post { notifier.notifyHistoryMessageRemoved(chatId, sid, localId, null) }
    }

    private fun removeAllTask(db: HistoryDatabase, owner: HistoryStorageImpl, inlinedDb: HistoryDatabase, chatId: String, storage: HistoryStorageImpl) = Runnable {
        withDatabase(db) { sql -> inlinedDb.cleanup(sql) }
        storage.updateLastMessageFromDatabase(inlinedDb)
        handlerUI.post { notifier.notifyHistoryMessagesRemoved(chatId, null, 0L, Long.MAX_VALUE) }
    }

    /**
     * The listener event repeats the caller's kindFilter and sid range.
     */
    private fun removeAllFilteredTask(db: HistoryDatabase, owner: HistoryStorageImpl, inlinedDb: HistoryDatabase, storage: HistoryStorageImpl,
                                      toSid: Long, kindFilter: MsgKind?, fromSid: Long, lastMyRead: Long, chatId: String) = Runnable {
        val unread = withDatabase(db) { sql ->
            inlinedDb.remove(sql, kindFilter, fromSid, toSid)
            inlinedDb.getUnread(sql, lastMyRead, null)
        }
        storage.updateLastMessageFromDatabase(inlinedDb)
        handlerUI.post {
            notifier.notifyHistoryMessagesRemoved(chatId, kindFilter, fromSid, toSid)
            unread?.let { notifier.notifyHistoryUnreadChanged(chatId, it) }
        }
    }

    /**
     * Only reads: it counts unread against lastMyRead with no upper sid bound.
     */
    private fun setLastMyReadTask(db: HistoryDatabase, owner: HistoryStorageImpl, inlinedDb: HistoryDatabase, storage: HistoryStorageImpl,
                                  lastMyRead: Long, chatId: String) = Runnable {
        val unread = withDatabase(db) { sql -> inlinedDb.getUnread(sql, lastMyRead, null) }
        handlerUI.post { unread?.let { notifier.notifyHistoryUnreadChanged(chatId, it) } }
    }

    /**
     * Every chat of one request fills the shared result; the last one to finish answers.
     */
    private fun getUnreadChatsTask(db: HistoryDatabase, owner: HistoryStorageImpl, inlinedDb: HistoryDatabase, storage: HistoryStorageImpl,
                                   lastMyRead: Long, maxSid: Long, result: MutableMap<String, Int>, chatId: String,
                                   filter: Map<String, Long>, callback: (Map<String, Int>) -> Unit) = Runnable {
        // A failed open counts as 0 unread, so this chat still fills its slot and the callback can
        // still fire.
        val count = withDatabase(db) { sql -> inlinedDb.getUnread(sql, lastMyRead, maxSid).count } ?: 0
        // Tasks can run on several pool threads at once, so filling the map and checking its size
        // happen in one synchronized step.
        val done = synchronized(result) {
            result[chatId] = count
            // filter's keys are distinct, so reaching filter.size means every chat has answered
            // exactly once.
            result.size == filter.size
        }
        if (done) handlerUI.post { callback(result) }
    }

    /**
     * The row is reread after the flag change. An event is posted only when a row was found, and
     * nothing is written when both ids are null.
     */
    private fun updateMessageFlagTask(db: HistoryDatabase, owner: HistoryStorageImpl, inlinedDb: HistoryDatabase, storage: HistoryStorageImpl,
                                      sid: Long?, flagsToClear: Int, flagsToSet: Int, localId: String?) = Runnable {
        val message = withDatabase(db) { sql ->
            if (sid != null) {
                inlinedDb.updateMessageFlag(sql, sid, flagsToClear, flagsToSet)
                inlinedDb.getOne(sql, sid)
            } else if (localId != null) {
                inlinedDb.updateMessageFlag(sql, localId, flagsToClear, flagsToSet)
                inlinedDb.getOne(sql, localId)
            } else null
        }
        storage.updateLastMessageFromDatabase(inlinedDb)
        message?.let { handlerUI.post { notifier.notifyHistoryMessageUpdated(it) } }
    }

    private fun setReactionTask(db: HistoryDatabase, owner: HistoryStorageImpl, inlinedDb: HistoryDatabase,
                                reaction: String, isMyReaction: Boolean, storage: HistoryStorageImpl, sid: Long) = Runnable {
        // A missing message returns null, so nothing is written or posted.
        val message = withDatabase(db) { sql ->
            val current = inlinedDb.getOne(sql, sid) ?: return@withDatabase null
            // My reaction adds one to its count or takes one away; a count of none drops it
            val counts = current.reactionsCount.orEmpty().toMutableList()
            // indexOfFirst gives -1 when the reaction is absent, and getOrNull(-1) then yields
            // null.
            val at = counts.indexOfFirst { it.reaction == reaction }
            val old = counts.getOrNull(at)
            // Example: an entry with reaction r, count 3, not mine, plus isMyReaction=true becomes
            // r with count 4, mine. Example: r with count 1, mine, plus isMyReaction=false removes
            // the entry. Repeating the current state changes nothing, but the row is still written
            // and an event posted.
            if (isMyReaction && old?.isMy != true) {
                if (old == null) counts += ReactionCount(reaction, 1, true) else counts[at] = ReactionCount(reaction, old.count + 1, true)
            } else if (!isMyReaction && old?.isMy == true) {
                if (old.count <= 1) counts.removeAt(at) else counts[at] = ReactionCount(reaction, old.count - 1, false)
            }
            // The whole list is stored as one JSON array through kotlinx.serialization, and the
            // row is read back for the event.
            inlinedDb.updateMessageReactions(sql, sid, json.encodeToString(ListSerializer(ReactionCount.serializer()), counts))
            inlinedDb.getOne(sql, sid)
        }
        message?.let { handlerUI.post { notifier.notifyHistoryMessageUpdated(it) } }
    }

    private fun getOneTask(db: HistoryDatabase, owner: HistoryStorageImpl, inlinedDb: HistoryDatabase, storage: HistoryStorageImpl,
                           sid: Long, callback: (Message?) -> Unit) = Runnable {
        val message = withDatabase(db) { sql -> inlinedDb.getOne(sql, sid) }
        handlerUI.post { callback(message) }
    }

    private fun getPinnedTask(db: HistoryDatabase, owner: HistoryStorageImpl, inlinedDb: HistoryDatabase, storage: HistoryStorageImpl,
                              count: Int, callback: (String, List<Message>) -> Unit, chatId: String) = Runnable {
        val pinned = withDatabase(db) { sql -> inlinedDb.getAllPinned(sql, count) }
        handlerUI.post { callback(chatId, pinned ?: emptyList()) }
    }

    private fun getSmallestTask(db: HistoryDatabase, owner: HistoryStorageImpl, inlinedDb: HistoryDatabase, storage: HistoryStorageImpl,
                                callback: (String, Long) -> Unit, chatId: String) = Runnable {
        val sid = withDatabase(db) { sql -> inlinedDb.getSmallest(sql) }
        // The callback gets 0 when the smallest sid is unavailable.
        handlerUI.post { callback(chatId, sid ?: 0L) }
    }

    private fun markMessageSentTask(db: HistoryDatabase, owner: HistoryStorageImpl, inlinedDb: HistoryDatabase, storage: HistoryStorageImpl,
                                    localId: String, sid: Long, stime: Long) = Runnable {
        val message = withDatabase(db) { sql ->
            inlinedDb.markMessageSent(sql, localId, sid, stime)
            inlinedDb.getOne(sql, sid)
        }
        storage.updateLastMessageFromDatabase(inlinedDb)
        message?.let { handlerUI.post { notifier.notifyHistoryMessageUpdated(it) } }
    }

    private fun setChatStateTask(db: HistoryDatabase, owner: HistoryStorageImpl, storage: HistoryStorageImpl, chatId: String, state: TaskState) = Runnable {
        // The per-chat database is not touched; only the runtime database records the state.
        dbRuntime.useDatabase { sql -> dbRuntime.setChatState(sql, chatId, state) }
    }

    /**
     * The atomic counter makes names unique across pool threads. renewExecutor creates a new
     * factory, so numbering restarts at history-1 after eraseAll.
     */
    private class HistoryThreadFactory : java.util.concurrent.ThreadFactory {
        private val count = java.util.concurrent.atomic.AtomicInteger()
        override fun newThread(r: Runnable) = Thread(r, "history-${count.incrementAndGet()}")
    }


    private fun uiThread(task: () -> Unit) {
        // The task is only posted; the caller does not wait for it to run.
        handlerUI.post(task)
    }

}
