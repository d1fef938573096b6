/*
 * Keeps an in-memory list of user devices mirrored in a DeviceDatabase, filling it once from the
 * database on the database's queue when constructed. Every public method first blocks in
 * waitForInit until that load has finished. It then edits the list on the calling thread, re-sorts
 * it where needed and passes the live list to listeners. Finally it queues the matching database
 * write on db.queue, so writes run one by one in the order they were requested. initSync is a
 * one-shot latch: the load counts it down, and the UI thread later sets it to null and sends the
 * first notification.
 */
package ellevio.db

import android.content.Context
import java.util.concurrent.CountDownLatch
import ellevio.api.JsonUserDevice
import ellevio.classes.Storage
import ellevio.messenger.StatusType
import ellevio.messenger.UserDevice
import ellevio.messenger.UserDeviceStorage
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.startProfiler
import ellevio.utils.stopProfiler
import ellevio.utils.uiThread

class UserDeviceStorageImpl(val ctx: Context) : Storage<UserDeviceStorage.Listener, UserDeviceStorageNotifier>(UserDeviceStorageNotifier()), UserDeviceStorage {
    private val db = DeviceDatabase(ctx)
    /**
     * Counted down exactly once after the initial load; null afterwards, which lets waitForInit
     * skip the latch entirely.
     */
    private var initSync: CountDownLatch? = CountDownLatch(1)

    private var devicesCache = mutableListOf<UserDevice>()

    init {
        async(db.queue) {
            var devices: List<UserDevice>? = null

            db.useDatabase {
                devices = db.retrieveAll(it)
            }

            // Filled on the queue thread before countDown, so a caller released from await sees
            // the loaded devices; a null result leaves the cache empty.
            devicesCache.addAll(devices ?: emptyList())
            initSync?.let { it.countDown() }
            uiThread {
                initSync = null
                notifier.notifyUserDeviceChanged(devicesCache)
            }
        }
    }

    /**
     * Returns the live cache itself, not a copy; reorder sorts it in place before returning.
     */
    override fun devices(reorder: Boolean): List<UserDevice> {
        waitForInit()
        if (reorder) {
            sortDevices()
        }
        return devicesCache
    }

    override fun addDevice(device: UserDevice) {
        waitForInit()
        // A device with the same globalId is replaced rather than duplicated; the conflict is
        // logged and breaks in debug builds.
        val current = devicesCache.firstOrNull { it.globalId == device.globalId }
        if (current != null) {
            devicesCache.remove(current)
            Log.wtf("assert", "deviceId conflict: new: $current, \nold: $device\n${currentStackTrace}")
            breakInDebug()
        }
        devicesCache.add(device)
        sortDevices()
        notifier.notifyUserDeviceChanged(devicesCache)

        async(db.queue) {
            db.useDatabase {
                db.insert(it, device)
            }
        }
    }

    override fun removeDevice(deviceId: String) {
        waitForInit()
        val current = devicesCache.firstOrNull { it.globalId == deviceId }
        current?.let {
            devicesCache.remove(it)
            sortDevices()
            notifier.notifyUserDeviceChanged(devicesCache)
        }

        // Queued whether or not a cached device matched, so the database row is deleted even when
        // the cache had no entry.
        async(db.queue) {
            db.useDatabase {
                db.delete(it, deviceId)
            }
        }
    }

    override fun setDevice(device: UserDevice) {
        waitForInit()
        val current = devicesCache.firstOrNull { it.globalId == device.globalId }
        // Uses UserDevice equality, so an identical device causes neither a notification nor a
        // database write; a changed one is swapped in place without re-sorting.
        if (current == device) {
            Log.d(TAG, "device ${device.globalId} is not changed")
            return
        }
        current?.let {
            devicesCache[devicesCache.indexOf(it)] = device
            notifier.notifyUserDeviceChanged(devicesCache)
        } ?: run {
            Log.d(TAG, "cannot change device, ${device.globalId} is not found in user devices")
            return
        }

        async(db.queue) {
            db.useDatabase {
                db.update(it, device)
            }
        }
    }

    override fun setDevices(items: Array<JsonUserDevice>) {
        waitForInit()
        // Assigns a new list instead of clearing the old one, so lists previously returned by
        // devices() or handed to listeners keep their old contents.
        devicesCache = mutableListOf()
        items.forEach {
            devicesCache.add(it.toUserDevice())
        }
        sortDevices()
        notifier.notifyUserDeviceChanged(devicesCache)
        // Captures a copy of this list so the queued write is unaffected by later changes or a
        // later setDevices that replaces devicesCache.
        val dev = devicesCache.toList()
        // One queued task empties the table and inserts every captured device, so the database
        // ends up holding exactly this set.
        async(db.queue) {
            db.useDatabase { database ->
                db.cleanup(database)
                dev.forEach {
                    db.insert(database, it)
                }
            }
        }
    }

    /**
     * Sorts ascending by status type value, with OFFLINE forced to 100 so it sorts after any lower
     * value; for example 2 against OFFLINE gives 2 - 100 = -98, so the value-2 device comes first.
     * Equal keys put the larger lastSeen first.
     */
    private fun sortDevices() {
        devicesCache.sortWith(Comparator { one, two ->
            val s1 = if (one.status.type == StatusType.OFFLINE) 100 else one.status.type.value
            val s2 = if (two.status.type == StatusType.OFFLINE) 100 else two.status.type.value
            if (s1 == s2) {
                -one.status.lastSeen.compareTo(two.status.lastSeen)
            } else {
                s1 - s2
            }
        })
    }

    /**
     * Clears the cache without notifying listeners, then deletes the whole database file on the
     * queue after any writes already pending.
     */
    override fun eraseAll() {
        waitForInit()
        devicesCache.clear()
        async(db.queue) {
            ctx.deleteDatabase(DeviceDatabase.DATABASE_NAME)
        }
    }

    /**
     * Blocks the caller until the initial load counts the latch down, timing the wait with the
     * profiler; returns at once when initSync is null or already at zero.
     */
    private fun waitForInit() {
        initSync?.let {
            startProfiler("$TAG.init")
            it.await()
            stopProfiler("$TAG.init")
        }
    }

    companion object {
        private val TAG = "UserDeviceStorage"
    }
}
