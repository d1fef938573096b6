/*
 * Reads a window of messages around an anchor from local history on a worker thread and hands it
 * to FetchMessagesCallback on the UI handler. Under db.mutex it opens the database and loads up to
 * limitBefore older and limitAfter newer entries, keyed by sid if given, else by local id. It
 * merges them into one list and sets srvcnt and srvreq for a server top-up. If there is no helper
 * or the open fails, the callback is still posted, with an empty list and srvcnt 0.
 */
package ellevio.db

import kotlin.concurrent.withLock
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.singletons.Log

class FetchMessagesRunnable(
    private val db: HistoryDatabase,
    private val ctxStorage: HistoryStorageImpl,
    private val inlinedDb: HistoryDatabase,
    private val storage: HistoryStorageImpl,
    private val anchorSid: Long?,
    private val limitBefore: Int,
    private val filter: List<MsgKind>?,
    private val limitAfter: Int,
    private val anchorLocalId: String?,
    private val chatId: String,
    private val listenerId: Int,
    private val isWebchat: Boolean,
) : Runnable {
    override fun run() {
        // Every runnable here takes db.mutex before initDatabase and the open/close pair, and
        // posts its callback while still holding it.
        db.mutex.withLock {
            db.initDatabase(ctxStorage.ctx)
            val messages = mutableListOf<Message>()
            var srvreq: Long? = null
            var srvcnt = 0
            val helper = inlinedDb.database
            if (helper != null) {
                try {
                    run query@{
                        // An open failure is logged and leaves only the query block, so the close
                        // in finally runs and an empty result is posted.
                        val thisDb = try {
                            helper.__private__openDatabase()
                        } catch (e: Exception) {
                            Log.e("SqliteDbHelper", e)
                            return@query
                        }
                        checkNotNull(thisDb)
                        var before: List<Message>? = null
                        var after: List<Message>? = null
                        if (anchorSid != null) {
                            if (limitBefore > 0) {
                                // In this code, false selects the entries before the anchor and
                                // true those after it.
                                before = inlinedDb.getAllBySid(thisDb, filter, anchorSid, limitBefore, false)
                            }
                            if (limitAfter > 0) {
                                after = inlinedDb.getAllBySid(thisDb, filter, anchorSid, limitAfter, true)
                            }
                        } else if (anchorLocalId != null) {
                            if (limitBefore > 0) {
                                before = inlinedDb.getAllByLocalId(thisDb, filter, anchorLocalId, limitBefore, false)
                            }
                            if (limitAfter > 0) {
                                after = inlinedDb.getAllByLocalId(thisDb, filter, anchorLocalId, limitAfter, true)
                            }
                        } else {
                            // With neither anchor nothing is read, so the list stays empty and no
                            // server request is set, since no message has a sid.
                            Log.w(HistoryStorageImpl.TAG, "#msgs #history #fetch not performed for anchorSid=$anchorSid anchorLocalId=$anchorLocalId")
                        }

                        // The older slice is appended in the reverse of the order getAllBySid
                        // returned it, ahead of the newer slice.
                        before?.asReversed()?.forEach { messages.add(it) }
                        // "after" entries are skipped until the last "before" entry is met again
                        var beforeCut = messages.lastOrNull()
                        after?.forEach { message ->
                            val before = beforeCut
                            if (before != null) {
                                // A match needs both sid and localId equal. If it never appears,
                                // every after entry is dropped. If before was empty, beforeCut is
                                // null and all of after is kept.
                                if (before.sid == message.sid && before.localId == message.localId) {
                                    beforeCut = null
                                }
                            } else {
                                messages.add(message)
                            }
                        }
                        // Fewer local older entries than asked sets a server request. Example:
                        // limitBefore 30 with 12 found gives srvcnt max(50, 30) = 50, paging from
                        // the first message with a sid.
                        if (limitBefore > (before?.size ?: 0)) {
                            // This is the first entry in list order with a non-null sid; entries
                            // without a sid are passed over.
                            val oldest = messages.firstOrNull { it.sid != null }
                            if (oldest != null) {
                                srvcnt = maxOf(50, limitBefore)
                                srvreq = oldest.sid
                            }
                        }
                        // With a sid anchor, a filter, both limits positive and both queries
                        // empty, srvcnt is set while srvreq stays null. The callback then fetches
                        // the latest 50 if its partial check passes.
                        if (limitBefore > 0 && limitAfter > 0 && anchorSid != null && filter != null &&
                            srvreq == null && (before?.size ?: 0) == 0 && (after?.size ?: 0) == 0) {
                            srvcnt = maxOf(50, limitBefore)
                            srvreq = null
                        }
                    }
                } finally {
                    // Closes the database on every exit from the try, including an early return
                    // after a failed open.
                    helper.__private__closeDatabase()
                }
            }
            val callback = FetchMessagesCallback(srvcnt, srvreq, inlinedDb, storage,
                chatId, messages, listenerId, isWebchat, filter)
            // The callback carries the values settled above. The messages list is not modified
            // after this post.
            storage.handlerUI.post(Runnable(callback))
        }
    }
}
