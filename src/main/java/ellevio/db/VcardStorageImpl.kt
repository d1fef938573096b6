/*
 * Keeps an in-memory map of vcards per account, loaded once from VcardDatabase on the database
 * queue, and serves all reads and writes from that map. Each write updates the map, notifies
 * listeners through VcardStorageNotifier with the old and new values, and then queues the matching
 * database work on db.queue. Every public method calls waitForInit, which blocks on a latch until
 * the first load has filled the cache. After loading, listeners that are already registered get
 * one change event per loaded vcard, starting from Vcard.EMPTY.
 */
package ellevio.db

import android.content.Context
import java.util.concurrent.CountDownLatch
import ellevio.classes.Storage
import ellevio.messenger.FullName
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.startProfiler
import ellevio.utils.stopProfiler
import ellevio.utils.uiThread

class VcardStorageImpl(val ctx: Context) :
    Storage<VcardStorage.Listener, VcardStorageNotifier>(VcardStorageNotifier()),
    VcardStorage {

    /**
     * Counted down once the startup load finishes, then set to null on the UI thread so later
     * calls skip the latch.
     */
    private var initSync: CountDownLatch? = CountDownLatch(1)

    private var vcardCache: MutableMap<String, Vcard> = mutableMapOf()
    private val db = VcardDatabase(ctx)

    /**
     * Loads off the calling thread, so callers that arrive early block in waitForInit instead of
     * seeing a partial cache.
     */
    init {
        async(this, db.queue) {
            db.rw {
                db.retrieveAll(it)?.forEach { (key, vcard) ->
                    vcardCache[key] = vcard
                }
            }
            initSync?.countDown()
            uiThread {
                initSync = null
                // Replays each loaded entry as a change from Vcard.EMPTY, but only to listeners
                // registered by then.
                if (notifier.__listeners.isNotEmpty()) {
                    vcardCache.forEach { (key, vcard) ->
                        notifier.notifyVcardChanged(key, Vcard.EMPTY, vcard)
                    }
                }
            }
        }
    }

    private fun waitForInit() {
        // A null latch means loading is done; otherwise await blocks, and the profiler times the
        // wait.
        val i = initSync ?: return
        startProfiler("VcardStorage.init")
        i.await()
        stopProfiler("VcardStorage.init")
    }

    override fun vcardOrNull(account: String): Vcard? {
        waitForInit()
        return vcardCache[account]
    }

    override fun vcard(account: String): Vcard {
        // Unknown accounts fall back to Vcard.UNKNOWN instead of null.
        return vcardOrNull(account) ?: Vcard.UNKNOWN
    }

    /**
     * Merges a partial change into the cached vcard, and a null argument keeps the old field. It
     * returns early, with no notify and no write, when both arguments are null or when a single
     * given field is unchanged.
     */
    override fun update(account: String, name: FullName?, avatarUri: String?) {
        if (name == null && avatarUri == null) {
            return
        }
        if (name != null && name.firstName.isBlank()) {
            Log.wtf("assert", "Name should be not empty" + "\n" + getCurrentStackTrace())
            breakInDebug()
        }

        waitForInit()
        val oldVcard = vcardCache[account]
        // A new account takes Vcard.UNKNOWN's type, with FullName.UNKNOWN and an empty uri for
        // missing fields.
        val newVcard = if (oldVcard == null) {
            Vcard(
                Vcard.UNKNOWN.type,
                name ?: FullName.UNKNOWN,
                avatarUri ?: ""
            )
        } else {
            if (name != null && avatarUri != null) {
                if (oldVcard.originalName == name && oldVcard.avatarUri == avatarUri) {
                    if (avatarUri.length <= 0) {
                        return
                    }
                }
                oldVcard.copy(originalName = name, avatarUri = avatarUri)
            } else if (name != null) {
                if (oldVcard.originalName == name) {
                    return
                }
                oldVcard.copy(originalName = name)
            } else if (avatarUri != null) {
                // an unchanged non-empty uri is still written again
                if (oldVcard.avatarUri == avatarUri) {
                    if (avatarUri.length <= 0) {
                        return
                    }
                }
                oldVcard.copy(avatarUri = avatarUri)
            } else {
                return
            }
        }

        // The cache and listeners change on the caller's thread, but the database write runs later
        // on db.queue, so readers see the new value before it is stored.
        vcardCache[account] = newVcard
        notifier.notifyVcardChanged(account, oldVcard ?: Vcard.UNKNOWN, newVcard)
        async(this, db.queue) {
            db.rw {
                db.updateVcard(it, account, newVcard)
            }
        }
    }

    /**
     * Replaces the whole vcard without comparing, so listeners are notified even when it is equal.
     */
    override fun update(account: String, vcard: Vcard) {
        waitForInit()
        val oldVcard = vcardCache.put(account, vcard)
        notifier.notifyVcardChanged(account, oldVcard ?: Vcard.UNKNOWN, vcard)
        async(this, db.queue) {
            db.rw {
                db.updateVcard(it, account, vcard)
            }
        }
    }

    /**
     * Only entries that are new to the cache, or that isChanged reports as different, are cached,
     * notified and written; the others are dropped.
     */
    override fun addAll(add: Map<String, Vcard>, completion: (() -> Unit)?) {
        waitForInit()
        val changed = mutableMapOf<String, Vcard>()

        //update cache
        for ((account, vcard) in add) {
            val oldVcard = vcardCache[account]
            if (oldVcard == null || oldVcard.isChanged(vcard)) {
                changed[account] = vcard
                vcardCache[account] = vcard
                notifier.notifyVcardChanged(account, oldVcard ?: Vcard.UNKNOWN, vcard)
            }
        }

        async(this, db.queue) {
            db.rw {
                // All changed rows go into one transaction.
                it.beginTransaction()
                try {
                    for ((account, vcard) in changed) {
                        db.updateVcard(it, account, vcard)
                    }
                    // completion is posted after the writes are issued but before the transaction
                    // is marked successful.
                    uiThread {
                        completion?.invoke()
                    }
                    it.setTransactionSuccessful()
                } finally {
                    it.endTransaction()
                }
            }
        }
    }

    override fun remove(account: String) {
        waitForInit()
        val oldVcard = vcardCache.remove(account)
        // An absent account still notifies, from Vcard.EMPTY to Vcard.EMPTY.
        notifier.notifyVcardChanged(account, oldVcard ?: Vcard.EMPTY, Vcard.EMPTY)
        async(this, db.queue) {
            db.rw {
                db.remove(it, account)
            }
        }
    }

    override fun resetAndClear() {
        eraseAll()
    }

    /**
     * Clears the cache without notifying listeners and deletes the whole database file on the
     * queue.
     */
    override fun eraseAll() {
        waitForInit()
        vcardCache.clear()
        async(this, db.queue) {
            ctx.deleteDatabase(VcardDatabase.DATABASE_NAME)
        }
    }

    override fun isEmpty(): Boolean {
        waitForInit()
        return vcardCache.isEmpty()
    }

}
