/*
 * Keeps personal contacts in a SQLite database managed by PersonalContactsDatabase; the
 * asynchronous operations run on that helper's queue and deliver results or change notifications
 * on the UI thread. Each database operation opens the database, makes one helper call, and closes
 * it in a finally block, so the handle is released even when the call throws. A failed open is
 * logged, after which reads return empty or null and writes skip the database step. Writes then
 * update the vcard storage where needed and notify listeners through Notifier, the instance the
 * Storage base class is built with.
 */
package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import ellevio.classes.Listeners
import ellevio.classes.Storage
import ellevio.messenger.PersonalContact
import ellevio.messenger.PersonalContactsStorage
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.messenger.VcardType
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.uiThread

class PersonalContactsStorageImpl(
        private val ctx: Context,
        private val vcardStorage: VcardStorage)
    : Storage<PersonalContactsStorage.Listener, PersonalContactsStorageImpl.Notifier>(Notifier()), PersonalContactsStorage {

    /**
     * Narrows the generic listener fan-out to the single contacts-changed event.
     */
    class Notifier : Listeners<PersonalContactsStorage.Listener>() {
        fun notifyPersonalContactsChanged() {
            notify {
                onPersonalContactsChanged()
            }
        }
    }

    /**
     * All asynchronous operations share db.queue, so a set followed by a remove reaches the
     * database in call order.
     */
    private val db = PersonalContactsDatabase(ctx)

    override fun getContacts(completion: (List<PersonalContact>) -> Unit) {
        async(db.queue) {
            val result = getContactsSync()
            uiThread {
                completion(result)
            }
        }
    }

    /**
     * Runs on the caller's thread; getContacts calls it from db.queue.
     */
    override fun getContactsSync(): List<PersonalContact> {
        val dbhelper = db
        // This local db shadows the field, so helper calls here go through this.db.
        var db: SQLiteDatabase? = null
        var success = true
        try {
            try {
                db = dbhelper.__private__openDatabase()
            } catch (e: Exception) {
                success = false
                Log.e("SqliteDbHelper", e)
            }
            if (success) {
                // A null from retrieveAll becomes an empty list; the finally block still closes
                // the database after this return.
                return this.db.retrieveAll(checkNotNull(db)) ?: emptyList()
            } else return emptyList()
        } finally {
            dbhelper.__private__closeDatabase()
        }
    }

    override fun getContact(account: String, completion: (PersonalContact?) -> Unit) {
        val id = PersonalContact.getIdFromAccount(account)
        // An account with no id completes with null at once, on the caller's thread and without
        // using the queue.
        if (id.isEmpty()) {
            completion(null)
            return
        }
        async(db.queue) {
            val dbhelper = db
            var contact: PersonalContact? = null
            var db: SQLiteDatabase? = null
            var success = true
            try {
                try {
                    db = dbhelper.__private__openDatabase()
                } catch (e: Exception) {
                    success = false
                    Log.e("SqliteDbHelper", e)
                }
                if (success) {
                    // contact stays null if the open failed or retrieve finds nothing; completion
                    // is called in both cases.
                    contact = this@PersonalContactsStorageImpl.db.retrieve(checkNotNull(db), id)
                }
            } finally {
                dbhelper.__private__closeDatabase()
            }
            uiThread {
                completion(contact)
            }
        }
    }

    override fun set(contacts: List<PersonalContact>) {
        async(db.queue) {
            val dbhelper = db
            var db: SQLiteDatabase? = null
            var success = true
            try {
                try {
                    db = dbhelper.__private__openDatabase()
                } catch (e: Exception) {
                    success = false
                    Log.e("SqliteDbHelper", e)
                }
                if (success) {
                    this@PersonalContactsStorageImpl.db.updateAll(checkNotNull(db), contacts)
                }
            } finally {
                dbhelper.__private__closeDatabase()
            }
            // Keyed by account, so for a repeated account the later contact's name and avatar win;
            // LinkedHashMap keeps first-insertion order.
            val vcards = LinkedHashMap<String, Vcard>()
            contacts.forEach {
                vcards[it.account] = Vcard(VcardType.UNKNOWN, it.name, it.avatarUri)
            }
            uiThread {
                vcardStorage.addAll(vcards)
                notifier.notifyPersonalContactsChanged()
            }
        }
    }

    override fun insertOrUpdate(oldId: String?, contact: PersonalContact) {
        val id = PersonalContact.getIdFromAccount(contact.account)
        // An empty id is logged and breakInDebug is called, but the insert is still queued.
        if (id == "") {
            Log.wtf("assert", "invalid contact.id\n" + currentStackTrace)
            breakInDebug()
        }
        async(db.queue) {
            val dbhelper = db
            var db: SQLiteDatabase? = null
            var success = true
            try {
                try {
                    db = dbhelper.__private__openDatabase()
                } catch (e: Exception) {
                    success = false
                    Log.e("SqliteDbHelper", e)
                }
                if (success) {
                    checkNotNull(db)
                    // With oldId "a" the row is updated in place under the new id; with no oldId,
                    // or when updateContact returns false, replaceContact writes the contact under
                    // id.
                    if (oldId.isNullOrEmpty() || !this@PersonalContactsStorageImpl.db.updateContact(db, oldId!!, id, contact)) {
                        this@PersonalContactsStorageImpl.db.replaceContact(db, id, contact)
                    }
                }
            } finally {
                dbhelper.__private__closeDatabase()
            }
            uiThread {
                vcardStorage.update(contact.account, contact.name, contact.avatarUri)
                notifier.notifyPersonalContactsChanged()
            }
        }
    }

    /**
     * The id is passed to removeContact as given, without getIdFromAccount.
     */
    override fun remove(id: String) {
        async(db.queue) {
            val dbhelper = db
            var db: SQLiteDatabase? = null
            var success = true
            try {
                try {
                    db = dbhelper.__private__openDatabase()
                } catch (e: Exception) {
                    success = false
                    Log.e("SqliteDbHelper", e)
                }
                if (success) {
                    this@PersonalContactsStorageImpl.db.removeContact(checkNotNull(db), id)
                }
            } finally {
                dbhelper.__private__closeDatabase()
            }
            uiThread {
                notifier.notifyPersonalContactsChanged()
            }
        }
    }

    override fun eraseAll() {
        // Deletes the database file on db.queue, after any queued writes, then tells listeners.
        async(db.queue) {
            // Deletes the whole database file instead of clearing rows; since the other operations
            // reopen the database per call, the next one sees the new state.
            ctx.deleteDatabase(PersonalContactsDatabase.DATABASE_NAME)
            uiThread {
                notifier.notifyPersonalContactsChanged()
            }
        }
    }
}
