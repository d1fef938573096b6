/*
 * Caches each account's Status in memory, loads saved rows on the database queue at construction,
 * and queues every later change for writing back. Each public method first blocks in waitForInit
 * until that load ends. Changes notify listeners on the calling thread before they reach disk.
 * While setOnline(false) is in effect, non-offline statuses read and report as OFFLINE without the
 * map changing.
 */
package ellevio.db

import android.content.Context

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch

import ellevio.api.myAccount as currentAccount
import ellevio.classes.Storage
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.StatusType
import ellevio.singletons.Clock
import ellevio.utils.async
import ellevio.utils.startProfiler
import ellevio.utils.stopProfiler
import ellevio.utils.uiThread

class StatusStorageImpl(val ctx: Context)
    : Storage<StatusStorage.Listener, StatusStorageNotifier>(StatusStorageNotifier()), StatusStorage
{
    // This is counted down when the initial load ends and then set to null on the UI thread.
    private var initSync: CountDownLatch? = CountDownLatch(1)

    // Non-null only while offline. It holds the time offline mode began, which is reported as
    // lastSeen.
    private var isOfflineSince: Long? = null

    private val statuses = LinkedHashMap<String, Status>()

    private val db = StatusStorageDatabase(ctx)

    init {
        async(this, db.queue) {
            db.useDatabase {
                db.retrieveAll(it)
            }?.let {
                statuses.putAll(it)
            }
            // Counting down before uiThread lets blocked callers resume without waiting for the UI
            // thread.
            initSync?.countDown()
            uiThread {
                initSync = null
                // Listeners registered during loading get one notification per loaded account.
                if (!notifier.__listeners.isEmpty()) {
                    statuses.forEach {
                        notifier.notifyStatusChanged(it.key, it.value)
                    }
                }
            }
        }
    }

    override fun get(account: String): Status {
        waitForInit()
        val status = statuses[account] ?: Status(StatusType.OFFLINE)
        // For example, a stored ONLINE status with isOfflineSince = 1000 returns a copy with
        // OFFLINE and lastSeen 1000. An unknown account reads as plain OFFLINE.
        if (isOfflineSince != null && status.type != StatusType.OFFLINE) {
            return status.copy(type = StatusType.OFFLINE, lastSeen = isOfflineSince!!)
        } else {
            return status
        }
    }

    override fun set(account: String, status: Status) {
        waitForInit()

        val oldStatus = statuses[account]

        if(oldStatus == status) {
            // no need to notify about status changes if they equals
            return
        }

        statuses.put(account, status)

        // Listeners hear of the change before the row is persisted.
        notifier.notifyStatusChanged(account, status)

        async(this, db.queue) {
            db.useDatabase {
                db.put(it, account, status)
            }
        }
    }

    override fun update(new: Map<String, Status>) {
        waitForInit()

        val toUpdate = LinkedHashMap<String, Status>()
        // A copy of the caller's map; keys that are already stored are removed from it.
        val toInsert = new.toMutableMap()
        val toRemove = ArrayList<String>()

        // For example, stored {a, b} and new {b changed, c} give toRemove [a], toUpdate {b} and
        // toInsert {c}. Then c and b are notified, while a is dropped with no notification.
        statuses.forEach {
            val newStatus = toInsert[it.key]
            if (newStatus != null) {
                if (it.value != newStatus) {
                    toUpdate[it.key] = newStatus
                }
                toInsert.remove(it.key)
            } else {
                toRemove.add(it.key)
            }
        }

        for (x in toRemove) {
            statuses.remove(x)
        }

        for (x in toInsert) {
            statuses[x.key] = x.value
            notifier.notifyStatusChanged(x.key, x.value)
        }

        for (x in toUpdate) {
            statuses[x.key] = x.value
            notifier.notifyStatusChanged(x.key, x.value)
        }

        // The copy keeps later map changes out of this queued rewrite, which clears the table and
        // refills it to match the map.
        val snapshot = LinkedHashMap(statuses)
        async(this, db.queue) {
            db.useDatabase { database ->
                db.cleanup(database)

                snapshot.forEach {
                    db.put(database, it.key, it.value)
                }
            }
        }
    }

    override fun notifyUserStatusChange() {
        waitForInit()
        val myAccount = currentAccount
        // Unlike get, a missing entry here defaults to ONLINE.
        val status = statuses[myAccount] ?: Status(StatusType.ONLINE)
        notifier.notifyStatusChanged(myAccount, status)
    }

    override fun setOnline(online: Boolean) {
        waitForInit()
        // This acts only when the state flips, so repeating the same value sends nothing.
        if (online && isOfflineSince != null || !online && isOfflineSince == null) {
            val isOfflineSince = if (!online) {
                Clock.utc()
            } else {
                null
            }
            this.isOfflineSince = isOfflineSince
            statuses.filter { it.value.type != StatusType.OFFLINE }.forEach {
                if (isOfflineSince != null) {
                    notifier.notifyStatusChanged(it.key, it.value.copy(
                            type = StatusType.OFFLINE,
                            lastSeen = this.isOfflineSince!!))
                } else {
                    notifier.notifyStatusChanged(it.key, it.value)
                }
            }
        }
    }

    override fun eraseAll() {
        waitForInit()
        statuses.clear()
        async(this, db.queue) {
            // This runs after any writes queued earlier.
            ctx.deleteDatabase(StatusStorageDatabase.DATABASE_NAME)
        }
    }

    private fun waitForInit() {
        // Once the latch is null this returns at once; before that, it blocks until the load
        // finishes.
        val initSync = initSync ?: return
        startProfiler("StatusStorage.init")
        initSync.await()
        stopProfiler("StatusStorage.init")
    }
}
