/*
 * Stores per-call technical details keyed by context ID in CallsTechInfoDatabase and reads them
 * back: the ending reason, connection names, jitter and loss, codec, speaker, and push, invite and
 * SIP start times. Each read and write is posted to db.queue, where the database is opened, used
 * once and closed in a finally block, so a failed open only logs and skips that step. Results
 * reach callers, and change events reach listeners through CallsTechInfoNotifier, on the UI
 * thread. Connection, codec and speaker reports pass through last-value maps that drop repeats,
 * and setEndingCode and removeAll empty those maps.
 */
package ellevio.db

import android.content.Context

import ellevio.classes.ConnectionQuality.CallStat
import ellevio.classes.Storage
import ellevio.db.CallsTechInfoDatabase.DataTypes
import ellevio.messenger.CallsTechInfo
import ellevio.messenger.CallsTechInfo.CallTechInfo
import ellevio.messenger.CallsTechInfo.Listener
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.DisconnectReasons
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.uiThread

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The notifier is created here and handed to Storage, and the methods below use it as notifier to
 * send update and removal events.
 */
class CallsTechInfoImpl(
        context: Context
) : Storage<Listener, CallsTechInfoNotifier>(CallsTechInfoNotifier()), CallsTechInfo
{
    // Log tag taken from the runtime simple class name.
    private val TAG = javaClass.simpleName

    // Resolved from Injekt when the object is built; only updateConnection reads it, to get the
    // current connection name.
    private val connectivityMonitor: ConnectivityMonitor = Injekt.get()

    // Provides the work queue and the open and close helpers; every method here pairs one open
    // with one close inside a single queued task and keeps no database open between tasks.
    private val db = CallsTechInfoDatabase(context)
    // Last value written per context ID. It lets repeated connection, codec and speaker reports
    // skip the database write. It is read and updated on the calling thread and cleared on the UI
    // thread or db.queue, always under the map's own lock.
    private var lastConnection = mutableMapOf<String, String>()
    private var lastCodec = mutableMapOf<String, String>()
    private var lastSpeaker = mutableMapOf<String, String>()

    // public fun

    override fun get(contextId: String, callTime: Long, callback: (CallTechInfo?) -> Unit)
    {
        // With an empty context ID the callback runs at once on the calling thread; otherwise it
        // runs later on the UI thread.
        if(contextId.isEmpty())
        {
            callback(null)
            return
        }

        async(db.queue) {
            // a database that fails to open is logged and yields no result; the helper is always closed
            val info = run open@{
                try
                {
                    val readable = try
                    {
                        // An open failure is caught, logged, and ends the block with a null
                        // result, and the finally block below still closes the helper.
                        db.__private__openDatabase()
                    }
                    catch(e: Exception)
                    {
                        Log.e("SqliteDbHelper", e)
                        return@open null
                    }
                    // If the open call gives null instead of throwing, this throws
                    // IllegalStateException, and the finally block still closes the helper.
                    checkNotNull(readable)

                    // A stored ending code becomes a DisconnectReasons from its code and text
                    // pair, or null when none is stored. All other fields come from the same open
                    // database, and missing push, invite or SIP start times become 0. The SIP
                    // start time is looked up by callTime rather than by context ID, because
                    // setSipStartTime stores it without one.
                    db.getEndingCode(readable, contextId)?.let { code_text ->
                        DisconnectReasons(code_text.first, code_text.second)
                    }.let { reason ->
                        CallTechInfo(
                                contextId,
                                endingCode = reason,
                                connection = db.getConnections(readable, contextId),
                                jitter = db.getJitter(readable, contextId),
                                loss = db.getLoss(readable, contextId),
                                codec = db.getCodec(readable, contextId),
                                speaker = db.getSpeaker(readable, contextId),
                                pushTime = db.getPushTime(readable, contextId) ?: 0,
                                inviteTime = db.getInviteTime(readable, contextId) ?: 0,
                                sipStartTime = db.getSipStartTime(readable, callTime) ?: 0
                        )
                    }
                }
                finally
                {
                    db.__private__closeDatabase()
                }
            }

            // The result can be null after a failed open and is handed back on the UI thread.
            uiThread { callback(info) }
        }
    }

    // Reads only the codec, using the same open, query and close steps as get, and answers null at
    // once for an empty context ID.
    override fun getCodec(contextId: String, callback: (String?) -> Unit)
    {
        if(contextId.isEmpty())
        {
            callback(null)
            return
        }

        async(db.queue) {
            val codec = run open@{
                try
                {
                    val readable = try
                    {
                        db.__private__openDatabase()
                    }
                    catch(e: Exception)
                    {
                        Log.e("SqliteDbHelper", e)
                        return@open null
                    }
                    checkNotNull(readable)

                    db.getCodec(readable, contextId)
                }
                finally
                {
                    db.__private__closeDatabase()
                }
            }

            uiThread { callback(codec) }
        }
    }

    // Stores the call's ending code and text. Then, on the UI thread, it drops this context's
    // cached connection, codec and speaker so that later reports of the same values are written
    // again, and it tells listeners the entry changed.
    override fun setEndingCode(contextId: String, reason: DisconnectReasons)
    {
        if(contextId.isEmpty()) return

        async(db.queue) {
            run open@{
                try
                {
                    val writable = try
                    {
                        db.__private__openDatabase()
                    }
                    catch(e: Exception)
                    {
                        Log.e("SqliteDbHelper", e)
                        return@open
                    }
                    checkNotNull(writable)

                    db.putEndingCode(
                            writable,
                            contextId,
                            reason.code,
                            reason.text
                    )
                }
                finally
                {
                    db.__private__closeDatabase()
                }
            }

            uiThread {
                synchronized(lastConnection) { lastConnection.remove(contextId) }
                synchronized(lastCodec) { lastCodec.remove(contextId) }
                synchronized(lastSpeaker) { lastSpeaker.remove(contextId) }
                notifier.notifyUpdated(contextId)
            }
        }
    }

    // Writes a timestamped codec record only when the codec differs from the last one cached for
    // this context.
    override fun setCodec(contextId: String, codec: String)
    {
        if(contextId.isEmpty()) return

        Log.d(TAG, "#setCodec $codec")

        // put returns the previous value. So a first setCodec("a", "x") sees null and writes, a
        // second identical call sees "x" and skips, and setCodec("a", "y") writes again. The cache
        // is updated before the queued write runs.
        if(synchronized(lastCodec) { codec != lastCodec.put(contextId, codec) })
        {

            async(db.queue) {
                run open@{
                    try
                    {
                        val writable = try
                        {
                            db.__private__openDatabase()
                        }
                        catch(e: Exception)
                        {
                            Log.e("SqliteDbHelper", e)
                            return@open
                        }
                        checkNotNull(writable)

                        // The timestamp is taken when the queued task runs. Unlike the speaker and
                        // timing records, the codec record passes true as the final putData
                        // argument.
                        db.putData(
                                writable,
                                contextId,
                                Clock.utc(),
                                DataTypes.CODEC,
                                codec,
                                true
                        )
                    }
                    finally
                    {
                        db.__private__closeDatabase()
                    }
                }
            }
        }
    }

    // Uses the same duplicate check as setCodec, applied to the speaker name, and the write stores
    // false as the final putData argument.
    override fun setSpeaker(contextId: String, name: String)
    {
        if(contextId.isEmpty()) return

        Log.d(TAG, "#setSpeaker $name")

        if(synchronized(lastSpeaker) { name != lastSpeaker.put(contextId, name) })
        {

            async(db.queue) {
                run open@{
                    try
                    {
                        val writable = try
                        {
                            db.__private__openDatabase()
                        }
                        catch(e: Exception)
                        {
                            Log.e("SqliteDbHelper", e)
                            return@open
                        }
                        checkNotNull(writable)

                        db.putData(
                                writable,
                                contextId,
                                Clock.utc(),
                                DataTypes.SPEAKER,
                                name,
                                false
                        )
                    }
                    finally
                    {
                        db.__private__closeDatabase()
                    }
                }
            }
        }
    }

    override fun updateConnection(contextId: String)
    {
        if(contextId.isEmpty()) return

        // The connection name is read on the calling thread and captured by the queued task, so
        // the write stores the value seen at call time. Only a change from the cached name for
        // this context is written.
        connectivityMonitor.getConnectionName().let { connection ->
            if(synchronized(lastConnection) { connection != lastConnection.put(contextId, connection) })
            {

                async(this.db.queue) {
                    run open@{
                        try
                        {
                            val writable = try
                            {
                                db.__private__openDatabase()
                            }
                            catch(e: Exception)
                            {
                                Log.e("SqliteDbHelper", e)
                                return@open
                            }
                            checkNotNull(writable)

                            db.putConnection(
                                    writable,
                                    contextId,
                                    Clock.utc(),
                                    connection
                            )
                        }
                        finally
                        {
                            db.__private__closeDatabase()
                        }
                    }
                }
            }
        }
    }

    // Writes jitter and loss at the sample's own time, then notifies listeners; the notification
    // is sent even when the open failed. A sample whose valid flag is false is stored as -1.0 for
    // both values rather than skipped.
    override fun setQuality(contextId: String, callStat: CallStat)
    {
        if(contextId.isEmpty()) return

        async(db.queue) {
            run open@{
                try
                {
                    val writable = try
                    {
                        db.__private__openDatabase()
                    }
                    catch(e: Exception)
                    {
                        Log.e("SqliteDbHelper", e)
                        return@open
                    }
                    checkNotNull(writable)

                    db.putJitter(
                            writable,
                            contextId,
                            callStat.time,
                            if(callStat.valid) callStat.jitter else -1.0f
                    )
                    db.putLoss(
                            writable,
                            contextId,
                            callStat.time,
                            if(callStat.valid) callStat.loss else -1.0f
                    )
                }
                finally
                {
                    db.__private__closeDatabase()
                }
            }

            uiThread { notifier.notifyUpdated(contextId) }
        }
    }

    // Records a push marker at the time the caller supplies rather than at Clock.utc(), and it
    // sends no listener notification.
    override fun setPushTime(contextId: String, time: Long)
    {
        if(contextId.isEmpty()) return

        Log.d(TAG, "#setPushTime")

        async(db.queue) {
            run open@{
                try
                {
                    val writable = try
                    {
                        db.__private__openDatabase()
                    }
                    catch(e: Exception)
                    {
                        Log.e("SqliteDbHelper", e)
                        return@open
                    }
                    checkNotNull(writable)

                    db.putData(
                            writable,
                            contextId,
                            time,
                            DataTypes.PUSH,
                            "",
                            false
                    )
                }
                finally
                {
                    db.__private__closeDatabase()
                }
            }
        }
    }

    // Records an invite marker stamped with Clock.utc() when the queued task runs, not when this
    // method was called.
    override fun setInviteTime(contextId: String)
    {
        if(contextId.isEmpty()) return

        Log.d(TAG, "#setInviteTime")

        async(db.queue) {
            run open@{
                try
                {
                    val writable = try
                    {
                        db.__private__openDatabase()
                    }
                    catch(e: Exception)
                    {
                        Log.e("SqliteDbHelper", e)
                        return@open
                    }
                    checkNotNull(writable)

                    db.putData(
                            writable,
                            contextId,
                            Clock.utc(),
                            DataTypes.INVITE,
                            "",
                            false
                    )
                }
                finally
                {
                    db.__private__closeDatabase()
                }
            }
        }
    }

    // Not tied to a call: it is stored with an empty context ID, and get finds it by the call's
    // time instead.
    override fun setSipStartTime(time: Long)
    {
        Log.d(TAG, "#setSipStartTime")

        async(db.queue) {
            run open@{
                try
                {
                    val writable = try
                    {
                        db.__private__openDatabase()
                    }
                    catch(e: Exception)
                    {
                        Log.e("SqliteDbHelper", e)
                        return@open
                    }
                    checkNotNull(writable)

                    db.putData(
                            writable,
                            "",
                            time,
                            DataTypes.SIP_START,
                            "",
                            false
                    )
                }
                finally
                {
                    db.__private__closeDatabase()
                }
            }
        }
    }

    // Deletes the context's records on db.queue, then reports the removal on the UI thread; the
    // duplicate caches are not touched here.
    override fun remove(contextId: String)
    {
        if(contextId.isEmpty()) return

        async(db.queue) {
            run open@{
                try
                {
                    val writable = try
                    {
                        db.__private__openDatabase()
                    }
                    catch(e: Exception)
                    {
                        Log.e("SqliteDbHelper", e)
                        return@open
                    }
                    checkNotNull(writable)

                    db.remove(writable, contextId)
                }
                finally
                {
                    db.__private__closeDatabase()
                }
            }

            uiThread { notifier.notifyRemoved(contextId) }
        }
    }

    override fun removeAll()
    {
        // eraseAll runs on db.queue after earlier queued writes. Clearing the caches afterwards
        // makes the next reports be written again.
        async(db.queue) {
            eraseAll()
            synchronized(lastConnection) { lastConnection.clear() }
            synchronized(lastCodec) { lastCodec.clear() }
            synchronized(lastSpeaker) { lastSpeaker.clear() }
            uiThread { notifier.notifyAllRemoved() }
        }
    }

    // Calls db.eraseAll directly on the calling thread instead of queuing it; removeAll calls it
    // from inside a db.queue task.
    override fun eraseAll()
    {
        db.eraseAll()
    }
}
