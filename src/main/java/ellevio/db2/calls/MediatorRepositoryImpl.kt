/*
 * Coordinates the calls history storage by building one Room database per CallListType and
 * wrapping each in a LocalStorageImpl and a PersistentRepositoryImpl, and it creates
 * FilteredRepositoryImpl instances on request. Incoming updates and sync batches are validated and
 * filtered on a single-thread executor, then passed on the UI thread to every persistent and
 * filtered repository. It also keeps the missed calls count, which is cached in memory, stored in
 * shared preferences and reported to listeners through MissedRepositoryNotifier. cleanUp resets
 * the preferences and the repositories, then clears the database tables on the same queue.
 */
package ellevio.db2.calls

import android.content.Context
import android.util.MalformedJsonException
import androidx.room.Room
import java.util.Locale
import java.util.concurrent.Executors
import ellevio.config.SharedPreferenceNames
import ellevio.db.escapeForSqlLike
import ellevio.messenger.CallItem
import ellevio.messenger.CallListType
import ellevio.messenger.CallsHistoryFilter
import ellevio.messenger.CallsRepository
import ellevio.messenger.CallsRepository.FilteredRepository
import ellevio.messenger.CallsRepository.MediatorRepository
import ellevio.messenger.CallsRepository.MissedRepository
import ellevio.messenger.CallsRepository.OnlineRepository.UIListener
import ellevio.messenger.DeletedMessage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.ServerCallsHistory
import ellevio.messenger.UpdateMessage
import ellevio.messenger.sortMessagesBySid
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.uiThread

internal class MediatorRepositoryImpl(
    private val context: Context,
    private val serverCallsHistory: ServerCallsHistory,
) : MissedRepository,
    CallsRepository.SessionHandler,
    CallsRepository.SyncHandler,
    CallsRepository.Validator,
    MediatorRepository {

    /**
     * Each list type gets its own database file named "calls_<type>.db", and
     * fallbackToDestructiveMigration drops existing data on a schema change instead of failing.
     */
    private val rooms = CallListType.entries.map {
        val room = Room.databaseBuilder(context, CallDatabase::class.java, "calls_$it.db")
            .fallbackToDestructiveMigration()
            .build()
        it to room
    }.toMap()

    /**
     * This must be declared after rooms because Kotlin runs property initializers in declaration
     * order, and rooms[it]!! would otherwise hit an uninitialized map.
     */
    private val localStorages = CallListType.entries.map {
        val dao = rooms[it]!!.dao()
        val repo = LocalStorageImpl(it, dao)
        it to repo
    }.toMap()

    /**
     * The same local storage is passed for two constructor parameters, and each persistent
     * repository gets its own RemoteStorageImpl built around this mediator.
     */
    private val persistents = CallListType.entries.map {
        val repo = PersistentRepositoryImpl(
            it,
            localStorages[it]!!,
            localStorages[it]!!,
            RemoteStorageImpl(this, serverCallsHistory),
        )
        it to repo
    }.toMap()

    /**
     * Entries are added by newFiltered and dropped by removeFiltered or cleanUp, and every update,
     * removal and sync is forwarded to each entry.
     */
    private val filtered = mutableListOf<FilteredRepository>()

    /**
     * The single worker thread runs validation, database reads and table clearing one at a time,
     * in the order they are submitted.
     */
    private val queue = Executors.newSingleThreadExecutor()

    override fun handleUpdate(call: CallItem) {
        // Validation runs on the queue because checkValid may query a Room dao, and delivery then
        // moves to the UI thread.
        async(this, queue) {
            if (!isValid(call, CallsHistoryFilter.EMPTY_ANY)) {
                return@async
            }
            call.hideMissedNotificationIfAnswered()
            uiThread {
                persistents.forEach { it.value.handleUpdate(call) }
                filtered.forEach { it.handleUpdate(call) }
            }
        }
    }

    /**
     * Unlike handleUpdate, this runs directly on the caller's thread and does no validation.
     */
    override fun handleRemove(minSid: Long, maxSid: Long) {
        persistents.forEach { it.value.handleRemove(minSid, maxSid) }
        filtered.forEach { it.handleRemove(minSid, maxSid) }
    }

    override fun handleSync(updatedOrAdded: List<Message>?, removed: List<DeletedMessage>?) {
        async(this, queue) {
            val newUpdatedOrAdded = mutableListOf<Message>()
            val newRemoved = mutableListOf<DeletedMessage>()
            // An UpdateMessage is unwrapped to its data before conversion, and a message that
            // fails to convert or fails validation is silently dropped.
            updatedOrAdded?.forEach { msg ->
                val item = if (msg is UpdateMessage) CallItem.fromMessage(msg.data) else CallItem.fromMessage(msg)
                if (item == null || !isValid(item, CallsHistoryFilter.EMPTY_ANY)) {
                    return@forEach
                }
                newUpdatedOrAdded += item.message
                item.hideMissedNotificationIfAnswered()
            }
            // Surviving messages are ordered by sid before the repositories see them.
            newUpdatedOrAdded.sortWith(sortMessagesBySid)

            // A deletion is kept only when it has no localId and its kindFilter is null, CALL or
            // VIDEO_SESSION, so a deletion carrying a localId is always skipped.
            removed?.forEach { msg ->
                val shouldRemove = msg.localId == null && (msg.kindFilter == null || msg.kindFilter == MsgKind.CALL || msg.kindFilter == MsgKind.VIDEO_SESSION)
                if (shouldRemove) {
                    newRemoved += msg
                }
            }

            Log.d(TAG, "handleSync: +${updatedOrAdded?.size}/${newUpdatedOrAdded.size}, -${removed?.size}/${newRemoved.size} #new #calls")

            // When nothing survives filtering, the switch to the UI thread is skipped entirely.
            if (newUpdatedOrAdded.isNotEmpty() || newRemoved.isNotEmpty()) {
                uiThread {
                    persistents.forEach { it.value.handleSync(newUpdatedOrAdded, newRemoved) }
                    filtered.forEach { it.handleSync(newUpdatedOrAdded, newRemoved) }
                }
            }
        }
    }

    /**
     * If the count is already 0, onReset is never called. Otherwise the count is zeroed at once,
     * and onReset later receives whatever getMax returns from the ANY local storage.
     */
    override fun resetMissedCallsCount(onReset: (maxSid: Long?) -> Unit) {
        if (missedCallsCountValue == 0) {
            return
        }
        missedCallsCountValue = 0
        val repo = localStorages[CallListType.ANY]!!
        async(this, queue) {
            val maxSid = repo.getMax()
            uiThread {
                onReset(maxSid)
            }
        }
    }

    private val missedNotifier = MissedRepositoryNotifier()

    private var _missedCallsCount: Int? = null

    /**
     * The first read loads the value from preferences and falls back to 0 on any exception, and
     * later reads use the cached value. The setter writes and notifies only when nothing is cached
     * or the value differs, so setting 3 twice in a row notifies once.
     */
    private var missedCallsCountValue: Int
        get() {
            _missedCallsCount?.let { return it }
            with(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)) {
                _missedCallsCount = try {
                    getInt(PREFERENCES_MISSED_CALLS_COUNT, 0)
                } catch (e: Throwable) {
                    Log.e("Utils.suppress", e)
                    0
                }
            }
            return _missedCallsCount!!
        }
        set(value) {
            if (_missedCallsCount == null || value != _missedCallsCount) {
                _missedCallsCount = value
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(PREFERENCES_MISSED_CALLS_COUNT, value)
                    .apply()
                missedNotifier.onMissedCallsCountChanged(value)
            }
        }

    override fun getMissedCallsCount() = missedCallsCountValue

    override fun setMissedCallsCount(count: Int) {
        missedCallsCountValue = count
    }

    override fun addListener(listener: MissedRepository.Listener) {
        missedNotifier.addListener(listener)
    }

    override fun removeListener(listener: MissedRepository.Listener) {
        missedNotifier.removeListener(listener)
    }

    override fun getPersistent(type: CallListType) = persistents[type]!!

    /**
     * Nulling the cache makes the next read reload from the cleared preferences and yield 0, and
     * listeners are not notified of that reset.
     */
    override fun cleanUp() {
        _missedCallsCount = null
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().apply()

        filtered.forEach { it.cleanUp() }
        filtered.clear()
        persistents.forEach { it.value.cleanUp() }

        // Tables are cleared on the queue, after any work already submitted there.
        async(this, queue) {
            rooms.forEach {
                it.value.clearAllTables()
            }
        }
    }

    /**
     * Each filtered repository gets its own memory storage and remote storage but shares the
     * per-type local storage with the persistent repository of the same type.
     */
    override fun newFiltered(type: CallListType, listener: UIListener): FilteredRepository {
        val repo =
            FilteredRepositoryImpl(
                type,
                this,
                MemoryStorageImpl(this),
                localStorages[type]!!,
                RemoteStorageImpl(this, serverCallsHistory),
            )
        repo.addListener(listener)
        filtered.add(repo)
        return repo
    }

    override fun removeFiltered(repository: FilteredRepository, listener: UIListener) {
        filtered.remove(repository)
        repository.removeListener(listener)
        repository.cleanUp()
    }

    /**
     * Both lookups go through the ANY persistent repository, and when allowLocalHistory is false
     * the request goes straight to getRemote.
     */
    override fun getOne(
        sid: Long,
        allowLocalHistory: Boolean,
        callback: (call: CallItem?) -> Unit,
    ) {
        val repo = persistents[CallListType.ANY]!!
        if (allowLocalHistory) {
            repo.get(sid, callback)
        } else {
            repo.getRemote(sid, callback)
        }
    }

    override fun getOne(vksChatAccount: String, callback: (call: CallItem?) -> Unit) {
        val repo = persistents[CallListType.ANY]!!
        repo.getLocal(vksChatAccount, callback)
    }

    /**
     * Any exception, including the one thrown for a missing sid, is logged and reported as invalid
     * rather than propagated.
     */
    override fun isValid(call: CallItem, filter: CallsHistoryFilter): Boolean {
        return try {
            checkValid(call, filter)
        } catch (e: Throwable) {
            Log.e(TAG, "${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    private fun checkValid(call: CallItem, filter: CallsHistoryFilter): Boolean {
        if (call.message.sid == null) {
            throw MalformedJsonException("call.sid can't be null")
        }
        call.validatePayload()
        // Type and period checks come first and need no database, and the dao is queried only when
        // a text query or number list is present.
        if (!call.isValidCall(filter.type)) {
            return false
        }
        filter.period?.let {
            if (call.message.stime !in it.from..it.to) {
                return false
            }
        }
        if (filter.query.isEmpty() && filter.numbers.isEmpty()) {
            return true
        }

        val dao = rooms[filter.type]!!.dao()
        // The query is lowercased and escaped for LIKE with '#' as the escape character. For
        // "7912", the dao receives "%7912%" and the prefix "8912%", while "123" gives "%123%" and
        // "123%". A dao result of 1 means the call matches.
        return filter.query
            .lowercase(Locale.getDefault())
            .escapeForSqlLike('#')
            .let { text ->
                // Also match the number with its leading 7/8 swapped
                val q = if (text.startsWith("79") || text.startsWith("89")) {
                    (if (text.startsWith("79")) "8" else "7") + text.substring(1)
                } else {
                    text
                }
                dao.isValid(
                    call.filterKey,
                    "%$text%",
                    "$q%",
                    filter.numbers.map { it.lowercase() },
                )
            } == 1
    }

    companion object {
        private val TAG = MediatorRepositoryImpl::class.java.simpleName
        private val PREFERENCES_NAME = SharedPreferenceNames.CallsHistory.value
        private const val PREFERENCES_MISSED_CALLS_COUNT = "missedCallsCount"
    }
}
