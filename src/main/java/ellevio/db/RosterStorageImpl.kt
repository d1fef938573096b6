/*
 * Keeps the roster in an in-memory map that answers reads, and mirrors every change to the roster
 * database on that database's single-thread queue. Construction starts a background load, and each
 * public method first blocks until the load has filled the cache. A mutation replaces the cache
 * map, queues the matching database write and notifies listeners, so writes reach the database in
 * the order they were made.
 */
package ellevio.db

import android.content.Context
import ellevio.api.JsonRosterContact
import ellevio.classes.Storage
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.uiThread
import java.util.concurrent.CountDownLatch

@Suppress("MemberVisibilityCanBePrivate")
public class RosterStorageImpl(
  private val ctx: Context
)
  : Storage<RosterStorage.Listener, RosterStorageNotifier>(
  notifier = RosterStorageNotifier()
), RosterStorage {
  private val db = RosterDatabase(ctx)
  /**
   * Counted down once the initial load completes, then set to null on the UI thread.
   */
  private var initSync: CountDownLatch? = CountDownLatch(1)
  private var cache: Map<String, RosterContact> = emptyMap()

  init {
    // A failed load leaves an empty cache: use returns null when the database can't be opened, and
    // retrieveAll returns an empty list on errors.
    async(this, db.queue) {
      cache = db.use {
        db.retrieveAll(this)
          .associateBy(RosterContact::account) {
            it
          }
      }.orEmpty()
      initSync?.countDown()
      uiThread {
        initSync = null
        notifier.notifyRosterChanged(cache)
      }
    }
  }

  private fun waitForInit() {
    // Does nothing once initSync is null; before that, it blocks until the background load counts
    // down.
    initSync?.await()
  }

  override fun items(): Map<String, RosterContact> {
    waitForInit()
    return cache
  }

  override operator fun get(account: String): RosterContact? {
    waitForInit()
    return cache.get(account)
  }

  override fun addOrUpdate(contact: RosterContact) {
    waitForInit()
    cache = cache + (contact.account to contact)
    async(this, db.queue) {
      db.use {
        db.updateContact(this, contact)
      }
    }
    notifier.notifyRosterContactChanged(contact)
  }

  override fun remove(account: String) {
    waitForInit()
    // Removing an unknown account changes nothing and sends no notification.
    if (cache.containsKey(account)) {
      cache -= account
      async(this, db.queue) {
        db.use {
          db.removeContact(this, account)
        }
      }
      notifier.notifyRosterContactRemoved(account)
    }
  }

  override fun setItems(items: Array<JsonRosterContact>) {
    waitForInit()
    // Entries that fail conversion or have an empty account are logged and skipped; when an
    // account repeats, the last entry wins.
    val withKeys = mutableMapOf<String, RosterContact>()
    items.forEach { contact ->
      try {
        val contact = contact.toRosterContact()
        if (contact.account.isEmpty()) throw RosterStorageException("Invalid RosterContact data : $contact")
        withKeys.put(contact.account, contact)
      } catch (e: Exception) {
        Log.e(TAG, e)
      }
    }
    async(this, db.queue) {
      // Runs as one transaction: the table is cleared and then refilled, so the stored roster
      // matches withKeys.
      db.use(true) {
        db.cleanup(this)
        withKeys.values.forEach { contact ->
          db.updateContact(this, contact)
        }
      }
    }
    cache = withKeys
    notifier.notifyRosterChanged(cache)
  }

  override fun updateFlags(account: String, flags: Int) {
    waitForInit()
    // Only an existing contact is updated; for an unknown account the method returns with no write
    // and no notification.
    cache[account]?.copy(flags = flags)?.let { contact ->
      cache += contact.account to contact
      async(this, db.queue) {
        db.use {
          db.updateContact(this, contact)
        }
      }
      notifier.notifyRosterContactChanged(contact)
    } ?: return
  }

  override fun eraseAll() {
    waitForInit()
    cache = emptyMap()
    notifier.notifyRosterChanged(cache)
    async(this, db.queue) {
      // Deletes the whole database file, and runs only after any writes already on the queue.
      ctx.deleteDatabase(RosterDatabase.DATABASE_NAME)
    }
  }

  companion object {
    private val TAG: String = RosterStorage::class.java.simpleName
  }
}
