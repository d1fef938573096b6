/*
 * Mirrors the app's device contacts into the Android contacts provider under a private account
 * type, and adds call, message and profile rows that point back to this app. Registering an
 * account creates the Android account if it is missing, starts listening to DeviceContactsStorage
 * and schedules a sync. Listener events schedule further syncs through a main-thread Handler after
 * a delay. Each sync snapshots roster and vcard data, builds number-to-roster-account maps,
 * compares them with the raw contacts already stored under the account, and then inserts, updates
 * or deletes raw contacts in provider batches. Volatile flags decide when a sync may be scheduled
 * and mute listener events while a sync writes; myAccount is read under a lock, and account and
 * sync work is passed to async with one single-thread executor.
 */
package com.pelmebex.talker.main.master.contacts.device

import android.Manifest
import android.accounts.Account
import android.content.ContentProviderOperation
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import com.pelmebex.talker.R
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.util.Arrays
import java.util.concurrent.Executors
import ellevio.config
import ellevio.config.BuildType
import ellevio.messenger.BaseContact
import ellevio.messenger.ContactType
import ellevio.messenger.DeviceContact
import ellevio.messenger.DeviceContactsStorage
import ellevio.messenger.RosterContact
import ellevio.messenger.RosterStorage
import ellevio.messenger.ValueWithKind
import ellevio.messenger.Vcard
import ellevio.messenger.VcardStorage
import ellevio.singletons.Log
import ellevio.singletons.Paths
import ellevio.utils.asFormattedPhone
import ellevio.utils.asNormalizedPhone
import ellevio.utils.async
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.hasNoPermission
import ellevio.utils.isSipPhoneNumber
import ellevio.utils.removePhonePrefix

class AccountManager(
    private val context: Context,
    private val rosterStorage: RosterStorage,
    private val deviceContactsStorage: DeviceContactsStorage,
    private val vcardStorage: VcardStorage,
) {
    /**
     * Name of the registered account; null or empty means there is none. Every read and write goes
     * through writeLock, and the sync loop re-reads it for each entry, so unregistering during a
     * sync stops the remaining writes.
     */
    private var myAccount: String? = null
        get() = synchronized(writeLock) { field }
        set(value) = synchronized(writeLock) { field = value }

    private val writeLock = Object()
    private val appName: String = context.getString(R.string.contact_intent_appname)
    /**
     * Single-thread executor passed to every async call in this class: account registration,
     * account removal and the heavy part of syncDeviceContacts.
     */
    private val queue = Executors.newSingleThreadExecutor()
    /**
     * True between startDeviceListener and stopDeviceListener. While it is false, startUpdateTask
     * schedules a sync only if the account has not been initialized yet.
     */
    @Volatile private var allowUpdateDeviceContacts = false
    /**
     * Set while the sync applies its provider batches. During that time the listener drops events
     * and any syncDeviceContacts call returns at once.
     */
    @Volatile private var ignoreEvents = false
    /**
     * Set by the listener when an event arrives and cleared when a sync starts.
     * startDeviceListener replays one pending event if the flag is still set.
     */
    @Volatile private var shouldUpdateDeviceContacts = false

    private var deviceContactsListener: DeviceContactsStorage.Listener? = null
    /**
     * Number of sync runs started. Once it exceeds 1, startUpdateTask schedules only full syncs,
     * so listener-triggered syncs stop being scheduled after the second run has started.
     */
    @Volatile private var syncTaskCounter = 0
    /**
     * True from posting syncDeviceContactsTask until it runs. It blocks new scheduling in between,
     * so requests made during the delay merge into the task already posted.
     */
    @Volatile private var syncTaskPlanned = false
    /**
     * Handler on the main looper, so the delayed sync task starts on the main thread. There
     * syncDeviceContacts reads the roster and vcards before handing the work to the executor.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Clears the planned flag first, so a request arriving during this run can schedule the next
     * one.
     */
    private val syncDeviceContactsTask = Runnable {
        syncTaskPlanned = false
        syncTaskCounter++
        syncDeviceContacts()
    }

    /**
     * Switches to account, creating an Android account of AUTHENTICATOR_ACCOUNT_TYPE when none
     * with that name exists, then starts the listener and schedules a sync. A different name first
     * unregisters the old account. An empty name is stored but does nothing more, and without
     * WRITE_CONTACTS the method stops before any account work. The sync is full only when the
     * account was just created: a first registration gives syncDeviceAccount(true), and a later
     * one with the account present gives false.
     */
    fun registerDeviceAccount(account: String) {
        if (account != myAccount) {
            unregisterDeviceAccount()
            myAccount = account
        }
        if (account.isEmpty()) return
        if (context.hasNoPermission(Manifest.permission.WRITE_CONTACTS)) return
        // Lookup and creation run on the executor; failures there are only logged.
        async(queue) {
            try {
                val accountManager = android.accounts.AccountManager.get(context)
                    ?: return@async
                val accounts = accountManager.getAccountsByType(AUTHENTICATOR_ACCOUNT_TYPE)
                val currentAccount = accounts.firstOrNull { it.name == account }
                if (currentAccount == null) {
                    Log.i(TAG, "registering device account $account")
                    // Marking the account uninitialized makes startUpdateTask accept this sync
                    // even without the listener flag, and lets it pick the 500 ms delay.
                    config.runtime.isAccountInitialized = false
                    val newAccount = Account(account, AUTHENTICATOR_ACCOUNT_TYPE)
                    // Creates the account with an empty password and no extras.
                    accountManager.addAccountExplicitly(newAccount, "", null)
                    // From API 26, account visibility is set per package: the account is hidden
                    // from apps covered by the legacy default key and made visible to this
                    // package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        accountManager.setAccountVisibility(
                            newAccount,
                            android.accounts.AccountManager.PACKAGE_NAME_KEY_LEGACY_NOT_VISIBLE,
                            android.accounts.AccountManager.VISIBILITY_NOT_VISIBLE,
                        )
                        accountManager.setAccountVisibility(
                            newAccount,
                            context.packageName,
                            android.accounts.AccountManager.VISIBILITY_VISIBLE,
                        )
                    }
                }
                // Runs on the executor thread, so the listener is registered and the first sync
                // requested only after the account exists.
                startDeviceListener()
                syncDeviceAccount(currentAccount == null)
            } catch (tr: Throwable) {
                Log.e(TAG, "#registerDeviceAccount", tr)
            }
        }
    }

    /**
     * Clears myAccount at once, so code that reads it stops acting for the old account
     * immediately. The Android account is removed later on the executor, and isAccountInitialized
     * is reset before that removal has run. Nothing happens when no account is set.
     */
    fun unregisterDeviceAccount() {
        if (!myAccount.isNullOrEmpty()) {
            val oldAccount = myAccount
            myAccount = null
            async(queue) {
                try {
                    val accountManager = android.accounts.AccountManager.get(context)
                        ?: return@async
                    val accounts = accountManager.getAccountsByType(
                        AUTHENTICATOR_ACCOUNT_TYPE
                    )
                    val currentAccount = accounts.find { it.name == oldAccount }
                    if (currentAccount != null) {
                        Log.i(TAG, "unregistering device account $oldAccount")
                        accountManager.removeAccountExplicitly(currentAccount)
                    }
                } catch (tr: Throwable) {
                    Log.e(TAG, "#unregisterDeviceAccount", tr)
                }
            }
            config.runtime.isAccountInitialized = false
        }
    }

    /**
     * Unregisters the account. With the debug dev flag, it also wipes every account of this type
     * and its contacts data on the calling thread.
     */
    fun eraseAll() {
        unregisterDeviceAccount()
        if (BuildType.devFeatures.contacts.debug) {
            cleanupAllAccounts()
        }
    }

    /**
     * Adds a Data row insert whose RAW_CONTACT_ID comes from the result of operation 0 in the same
     * batch, so the RawContacts insert must be the first operation in list. Column2 and column3
     * are written only when their names are given; their values may still be null.
     */
    private fun newInsertWithBackReference(list: ArrayList<ContentProviderOperation>,
                                           mime: String,
                                           column1: String, value1: Any?,
                                           column2: String? = null, value2: Any? = null,
                                           column3: String? = null, value3: Any? = null) {
        list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
            .withValue(ContactsContract.Data.MIMETYPE, mime)
            .withValue(column1, value1)
            .apply {
                if (column2 != null) withValue(column2, value2)
                if (column3 != null) withValue(column3, value3)
            }
            .build())
    }

    /**
     * Same as newInsertWithBackReference, but for a raw contact that already exists and is
     * addressed by rawId.
     */
    private fun newInsert(list: ArrayList<ContentProviderOperation>,
                          rawId: Long,
                          mime: String,
                          column1: String, value1: Any?,
                          column2: String? = null, value2: Any? = null,
                          column3: String? = null, value3: Any? = null) {
        list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
            .withValue(ContactsContract.Data.MIMETYPE, mime)
            .withValue(column1, value1)
            .apply {
                if (column2 != null) withValue(column2, value2)
                if (column3 != null) withValue(column3, value3)
            }
            .build())
    }

    /**
     * Queues deletion of every Data row of one MIME type for rawId. The delete is restricted to
     * this account type and the current account name. With no account set, nothing is queued.
     */
    private fun newDeleteData(list: ArrayList<ContentProviderOperation>,
                              rawId: Long, mime: String) {
        val account = myAccount ?: return
        list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
            .withSelection(
                "${ContactsContract.Data.RAW_CONTACT_ID}=? AND " +
                        "${ContactsContract.RawContacts.ACCOUNT_TYPE}=? AND " +
                        "${ContactsContract.RawContacts.ACCOUNT_NAME}=? AND " +
                        "${ContactsContract.Data.MIMETYPE}=?",
                arrayOf(rawId.toString(), AUTHENTICATOR_ACCOUNT_TYPE, account, mime),
            )
            .build())
    }

    /**
     * Writes every row of uri to a semicolon-separated file under the external storage dir,
     * replacing any earlier file of that name. The header is the bracketed column list with ", "
     * turned into ";", so [_id, name] gives [_id;name]. Cells after the first are read as strings
     * and fall back to the blob array's default text; the first column is read as a string only. A
     * null cursor throws via checkNotNull, and the cursor and stream are closed either way.
     */
    private fun dumpIt(uri: Uri, filename: String, sortOrder: String? = null) {
        val file = File(Paths.DIR_EXTERNAL_STORAGE + "MTalker_db" +
                File.separator + filename)
        file.parentFile?.mkdirs()
        file.delete()
        file.createNewFile()
        val stream = PrintStream(BufferedOutputStream(FileOutputStream(file, false)))
        var cursor: Cursor? = null
        try {
            cursor = checkNotNull(context.contentResolver.query(uri, null, null, null, sortOrder))
            stream.println(Arrays.toString(cursor.columnNames).replace(", ", ";"))
            while (cursor.moveToNext()) {
                var data = cursor.getString(0)
                for (index in 1 until cursor.columnCount) {
                    data += try { ";" + cursor.getString(index) }
                    catch (tr: Throwable) { ";" + cursor.getBlob(index) }
                }
                stream.println(data)
            }
        }  finally {
            cursor?.close()
            stream.close()
        }
    }

    /**
     * Dumps raw contacts, data, contacts and aggregation exceptions in that order. The first
     * failure is logged by its message and skips the remaining dumps.
     */
    fun dumpAll() {
        try {
            dumpIt(
                ContactsContract.RawContacts.CONTENT_URI,
                "RawContacts.csv",
                "contact_id ASC, ${ContactsContract.RawContacts.ACCOUNT_TYPE} ASC, " +
                        "${ContactsContract.Data._ID} ASC"
            )
            dumpIt(
                ContactsContract.Data.CONTENT_URI,
                "Data.csv",
                "${ContactsContract.Data.CONTACT_ID} ASC, " +
                        "${ContactsContract.Data.RAW_CONTACT_ID} ASC, " +
                        "${ContactsContract.Data.DATA2} ASC, " +
                        "${ContactsContract.Data._ID} ASC"
            )
            dumpIt(
                ContactsContract.Contacts.CONTENT_URI,
                "Contacts.csv",
                "${ContactsContract.Contacts.DISPLAY_NAME} ASC"
            )
            dumpIt(ContactsContract.AggregationExceptions.CONTENT_URI, "Aggregation.csv")
        } catch (tr: Throwable) {
            Log.e(TAG, tr.message)
        }
    }

    /**
     * Removes one raw contact of this account in a single batch: first its Data rows, then the raw
     * contact itself, matched by _ID. The second delete goes through a URI flagged
     * CALLER_IS_SYNCADAPTER, which the contacts provider treats as a final delete rather than a
     * deleted mark. Errors are logged, not thrown, so the sync loop continues.
     */
    private fun internalDeleteContact(account: String, rawId: Long) {
        try {
            val list = arrayListOf<ContentProviderOperation>()
            val callerIsSyncAdapterUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build()
            list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection("${ContactsContract.Data.RAW_CONTACT_ID}=? AND " +
                        "${ContactsContract.RawContacts.ACCOUNT_TYPE}=? AND " +
                        "${ContactsContract.RawContacts.ACCOUNT_NAME}=?",
                    arrayOf(rawId.toString(), AUTHENTICATOR_ACCOUNT_TYPE, account))
                .build())
            list.add(ContentProviderOperation.newDelete(callerIsSyncAdapterUri)
                .withSelection("${ContactsContract.Data._ID}=? AND " +
                        "${ContactsContract.RawContacts.ACCOUNT_TYPE}=? AND " +
                        "${ContactsContract.RawContacts.ACCOUNT_NAME}=?",
                    arrayOf(rawId.toString(), AUTHENTICATOR_ACCOUNT_TYPE, account))
                .build())
            context.contentResolver.applyBatch(ContactsContract.AUTHORITY, list)
        }  catch (tr: Throwable) {
            Log.e(TAG, "#internalDeleteContact", tr)
        }
    }

    /**
     * Returns null when the cursor has no such column (getColumnIndex gives -1). The string
     * variant can also return null for a SQL NULL value.
     */
    private fun getOptInt(cursor: Cursor, column: String): Int? {
        val idx = cursor.getColumnIndex(column)
        return if (idx < 0) null else cursor.getInt(idx)
    }

    private fun getOptLong(cursor: Cursor, column: String): Long? {
        val idx = cursor.getColumnIndex(column)
        return if (idx < 0) null else cursor.getLong(idx)
    }

    private fun getOptString(cursor: Cursor, column: String): String? {
        val idx = cursor.getColumnIndex(column)
        return if (idx < 0) null else cursor.getString(idx)
    }

    /**
     * Fall back to 0, 0L or an empty string when the column is missing; getSafeString also falls
     * back for a null value.
     */
    private fun getSafeInt(cursor: Cursor, column: String) = getOptInt(cursor, column) ?: 0
    private fun getSafeLong(cursor: Cursor, column: String) = getOptLong(cursor, column) ?: 0L
    private fun getSafeString(cursor: Cursor, column: String) = getOptString(cursor, column) ?: ""

    /**
     * Sets map[mime] = true when the lists differ in size (a null setB counts as 0), or when some
     * item of setA has no item in setB with equal value and kind; otherwise map is left as is.
     * Order is ignored, so [1, 2] against [2, 1] is equal. Matching runs one way, so [1, 1]
     * against [1, 2] also counts as equal. The !! holds because equal sizes with a null setB mean
     * setA is empty and the loop does not run.
     */
    private fun putIfNumbersNotEqual(map: MutableMap<String, Boolean>,
                                     mime: String,
                                     setA: List<ValueWithKind>,
                                     setB: List<ValueWithKind>?) {
        if (setA.size != (setB?.size ?: 0)) {
            map[mime] = true
            return
        }
        for (item in setA) {
            if (setB!!.none { it.value == item.value && it.kind == item.kind }) {
                map[mime] = true
                return
            }
        }
    }

    /**
     * Returns the MIME types whose stored rows for rawId differ from what contact, message (the
     * chat account) and profile2 (the call account) require, listing only changed types. Profile
     * and message start as changed whenever a value is wanted, so a missing row leads to an
     * insert. A stored row replaces that default with an equality check, and a stored row with no
     * wanted value counts as changed, which leads to its removal. With no account or a failed
     * query the result is empty. account is used only in the error log.
     */
    private fun compareDeviceContactData(rawId: Long, account: String,
                                         contact: DeviceContact,
                                         message: String?,
                                         profile2: String?,
                                         ): Map<String, Boolean> {
        val dataMaps = mutableMapOf<String, Boolean>()
        val currentAccount = myAccount ?: return dataMaps
        var cursor: Cursor? = null
        try {
            cursor = checkNotNull(context.contentResolver.query(ContactsContract.Data.CONTENT_URI,
                null,
                "${ContactsContract.Data.RAW_CONTACT_ID}=? AND " +
                        "${ContactsContract.RawContacts.ACCOUNT_TYPE}=? AND " +
                        "${ContactsContract.RawContacts.ACCOUNT_NAME}=?",
                arrayOf(rawId.toString(), AUTHENTICATOR_ACCOUNT_TYPE, currentAccount),
                null))

            val existingInternalSip = mutableListOf<ValueWithKind>()
            // The name starts as unchanged and is flagged only when a stored name row differs. A
            // contact with no stored name row therefore gets no name update.
            dataMaps[ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE] = false
            dataMaps[EllevioContract.CONTENT_ITEM_TYPE_PROFILE] = profile2 != null
            dataMaps[EllevioContract.CONTENT_ITEM_TYPE_MESSAGE] = message != null

            val mimeColIdx = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)
            while (cursor.moveToNext()) {
                val mime = cursor.getString(mimeColIdx) ?: continue
                when (mime) {
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                        // The name is compared through DETAIL, the same DATA1 column the insert
                        // writes.
                        if (getOptString(cursor, EllevioContract.DETAIL) !=
                            contact.fullName) dataMaps[mime] = true
                    }
                    // Stored call rows get an empty kind, so they compare with the wanted numbers
                    // by value only.
                    EllevioContract.CONTENT_ITEM_TYPE_CALL ->
                        existingInternalSip.add(
                            ValueWithKind(getSafeString(cursor, EllevioContract.NUMBER), ""))
                    EllevioContract.CONTENT_ITEM_TYPE_MESSAGE ->
                        dataMaps[EllevioContract.CONTENT_ITEM_TYPE_MESSAGE] =
                            getOptString(cursor, EllevioContract.NUMBER) != message
                    EllevioContract.CONTENT_ITEM_TYPE_PROFILE ->
                        dataMaps[EllevioContract.CONTENT_ITEM_TYPE_PROFILE] =
                            getOptString(cursor, EllevioContract.NUMBER) != profile2
                }
            }
            // Wanted call numbers are the raw phone values and sip ids, the same values the insert
            // paths write to NUMBER.
            val newMangoSip = mutableListOf<ValueWithKind>().apply {
                contact.phones?.forEach { add(ValueWithKind(it.value, "")) }
                contact.sipIds?.forEach { add(ValueWithKind(it.value, "")) }
            }
            putIfNumbersNotEqual(dataMaps,
                EllevioContract.CONTENT_ITEM_TYPE_CALL,
                existingInternalSip,
                newMangoSip)
        } catch (tr: Throwable) {
            Log.e(TAG, "#readContactData $account", tr)
        } finally {
            cursor?.close()
        }
        // Only entries set to true are returned, so the caller can test isEmpty to skip the
        // update.
        val changedMap = mutableMapOf<String, Boolean>()
        for ((key, value) in dataMaps) {
            if (value) changedMap[key] = value
        }
        return changedMap
    }

    /**
     * Adds a call row to an existing raw contact. DETAIL holds the caption formatted from the call
     * string with appName and caption; NUMBER holds the number.
     */
    private fun newInsertCallItems(list: ArrayList<ContentProviderOperation>,
                                   rawId: Long, number: String, caption: String) {
        val profileCaption = context.getString(R.string.contact_intent_call, appName, caption)
        newInsert(list, rawId,
            EllevioContract.CONTENT_ITEM_TYPE_CALL,
            EllevioContract.DETAIL, profileCaption, EllevioContract.NUMBER, number)
    }

    /**
     * Back-referencing twin of newInsertCallItems, for a raw contact inserted earlier in the same
     * batch.
     */
    private fun newInsertCallItemsWithBackReference(
        list: ArrayList<ContentProviderOperation>,
        number: String, caption: String
    ) {
        val profileCaption = context.getString(R.string.contact_intent_call, appName, caption)
        newInsertWithBackReference(list,
            EllevioContract.CONTENT_ITEM_TYPE_CALL,
            EllevioContract.DETAIL, profileCaption, EllevioContract.NUMBER, number)
    }

    /**
     * Posts the sync task only when three conditions hold. Updates must be allowed or the account
     * not yet initialized; no task may already be waiting; and the request must be a full sync, or
     * at most one run may have started. The delay is 500 ms for a full sync of an uninitialized
     * account and 10 s otherwise. For example, a listener event after two runs has fullSync false
     * and syncTaskCounter 2, so nothing is posted.
     */
    private fun startUpdateTask(fullSync: Boolean) {
        Log.d(TAG, "#startUpdateTask: isAccountInitialized=${config.runtime.isAccountInitialized}, " +
                "fullSync=$fullSync, allowUpdateDeviceContacts=$allowUpdateDeviceContacts, " +
                "syncTaskPlanned=${syncTaskPlanned}")
        if ((allowUpdateDeviceContacts || !config.runtime.isAccountInitialized) &&
            !syncTaskPlanned &&
            (fullSync || syncTaskCounter <= 1)) {
            // Drops any earlier copy of the task, so at most one copy is queued.
            uiHandler.removeCallbacks(syncDeviceContactsTask)
            val delay = if (fullSync && !config.runtime.isAccountInitialized) 500L else 10000L
            syncTaskPlanned = true
            uiHandler.postDelayed(syncDeviceContactsTask, delay)
        }
    }

    /**
     * Allows updates, then either replays a pending change to the existing listener or, when an
     * account is set, creates and registers the listener once. Without an account no listener is
     * created; a later call made after registration creates it.
     */
    fun startDeviceListener() {
        allowUpdateDeviceContacts = true
        if (deviceContactsListener != null) {
            if (shouldUpdateDeviceContacts) deviceContactsListener?.onDeviceContactsChanged()
            return
        }

        if (myAccount.isNullOrEmpty()) return

        object : DeviceContactsStorage.Listener {
            override fun onDeviceContactsChanged() {
                // Events are dropped while a sync is writing. Each accepted event schedules a
                // non-full sync.
                if (!ignoreEvents) {
                    Log.i(TAG, "device contacts changed")
                    shouldUpdateDeviceContacts = true
                    startUpdateTask(fullSync = false)
                }
            }
        }.also {
            deviceContactsListener = it
            deviceContactsStorage.addListener(it)
        }
    }

    /**
     * Only blocks further scheduling. The listener stays registered and keeps setting
     * shouldUpdateDeviceContacts, which the next startDeviceListener replays.
     */
    fun stopDeviceListener() {
        allowUpdateDeviceContacts = false
    }

    /**
     * Public entry for scheduling. fullSync affects only the delay and whether the run-count limit
     * applies.
     */
    fun syncDeviceAccount(fullSync: Boolean) {
        Log.i(TAG, "#syncDeviceAccount fullSync = $fullSync")

        startUpdateTask(fullSync)
    }

    /**
     * Planned action for one raw contact, keyed by the device contact's account. loadAccountItems
     * yields only INSERT, UPDATE and DELETE; NONE reaches the else branch of the sync loop.
     */
    enum class SyncAction { NONE, INSERT, UPDATE, DELETE }
    /**
     * rawId is -1 for INSERT, where no raw contact exists yet.
     */
    class SyncData(val action: SyncAction, val rawId: Long)

    /**
     * Writes one new read-only raw contact for contact in a single batch. The batch holds the raw
     * contact row with SOURCE_ID set to contact.account, an optional name row, a call row for each
     * phone and sip id, and profile and message rows when a call or chat account matches. It ends
     * with an aggregation exception that keeps the new row together with contact.primaryRawId.
     * Contacts with no phones and no sip ids are skipped. applyBatch errors are not caught here
     * and reach syncDeviceContacts.
     */
    private fun internalInsertDeviceContact(account: String,
                                            contact: DeviceContact,
                                            canChatAccounts: Map<String, String>, // number to account
                                            canCallAccounts: Map<String, String>, // number to account
                                            ) {
        if (BuildType.devFeatures.contacts.debug) {
            Log.p(TAG, "insert: ${contact.account}, ${contact.fullName}")
        }
        if ((contact.phones?.size ?: 0) + (contact.sipIds?.size ?: 0) == 0) {
            return
        }
        val list = arrayListOf<ContentProviderOperation>()
        list.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, AUTHENTICATOR_ACCOUNT_TYPE)
            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account)
            .withValue(ContactsContract.RawContacts.SOURCE_ID, contact.account)
            .withValue(ContactsContract.RawContacts.RAW_CONTACT_IS_READ_ONLY, 1)
            .build())

        /**
         * Every data row in this batch uses back reference 0, the raw contact insert added above.
         */
        if (!contact.fullName.isNullOrEmpty())
            newInsertWithBackReference(list,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                EllevioContract.DETAIL, contact.fullName)
        var canChat: String? = null
        var canCall: String? = null

        /**
         * Phone rows keep the raw value as NUMBER and show the prefix-stripped, formatted value as
         * the caption. The lookup key is prefix-stripped and normalized, the same form
         * syncDeviceContacts uses for telephony numbers. If the first phone matches only a chat
         * account and the second only a call account, canChat comes from the first and canCall
         * from the second.
         */
        contact.phones?.forEach { phone ->
            val prefixRemoved = phone.value.removePhonePrefix()
            newInsertCallItemsWithBackReference(list, phone.value, prefixRemoved.asFormattedPhone)
            if (canChat == null || canCall == null) {
                val number = prefixRemoved.asNormalizedPhone
                if (canChat == null) canChat = canChatAccounts[number]
                if (canCall == null) canCall = canCallAccounts[number]
            }
        }
        /**
         * Sip ids are looked up with only the prefix removed, the key form syncDeviceContacts uses
         * for sip ids.
         */
        contact.sipIds?.forEach { sipId ->
            newInsertCallItemsWithBackReference(list, sipId.value, sipId.value)
            if (canChat == null || canCall == null) {
                val number = sipId.value.removePhonePrefix()
                if (canChat == null) canChat = canChatAccounts[number]
                if (canCall == null) canCall = canCallAccounts[number]
            }
        }
        /**
         * The profile row's NUMBER holds the matched roster account, not a phone number, and its
         * caption uses an empty second argument.
         */
        if (canCall != null) {
            val profile2Caption = context.getString(
                R.string.contact_intent_call,
                appName,
                "",
            )
            newInsertWithBackReference(list, EllevioContract.CONTENT_ITEM_TYPE_PROFILE,
                EllevioContract.DETAIL, profile2Caption,
                EllevioContract.NUMBER, canCall)
        }

        /**
         * The message row likewise stores the chat account in NUMBER.
         */
        if (canChat != null) {
            val messageCaption = context.getString(
                R.string.contact_intent_message,
                appName,
                "",
            )
            newInsertWithBackReference(list, EllevioContract.CONTENT_ITEM_TYPE_MESSAGE,
                EllevioContract.DETAIL, messageCaption,
                EllevioContract.NUMBER, canChat)
        }

        /**
         * Operation 0 is the raw contact insert, so the new raw contact is paired with the device
         * contact's own raw contact under TYPE_KEEP_TOGETHER.
         */
        list.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
            .withValueBackReference(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, 0)
            .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, contact.primaryRawId)
            .withValue(ContactsContract.AggregationExceptions.TYPE,
                ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
            .build())

        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, list)
    }

    /**
     * Recomputes the chat and call accounts for an existing raw contact and asks
     * compareDeviceContactData which MIME types differ. For each changed type it deletes that
     * type's rows and writes them again from contact; nothing is written when nothing changed. A
     * changed profile or message type with no matching account ends up deleted only.
     */
    private fun internalUpdateDeviceContact(rawId: Long,
                                            contact: DeviceContact,
                                            canChatAccounts: Map<String, String>, // number to account
                                            canCallAccounts: Map<String, String>, // number to account
                                            ) {
        var canChat: String? = null
        var canCall: String? = null

        // Same lookup as the insert path: the first match wins for each map, and phone keys are
        // normalized here too.
        contact.phones?.forEach { phone ->
            if (canChat == null || canCall == null) {
                val number = phone.value.removePhonePrefix().asNormalizedPhone
                if (canChat == null) canChat = canChatAccounts[number]
                if (canCall == null) canCall = canCallAccounts[number]
            }
        }
        contact.sipIds?.forEach { sipId ->
            if (canChat == null || canCall == null) {
                val number = sipId.value.removePhonePrefix()
                if (canChat == null) canChat = canChatAccounts[number]
                if (canCall == null) canCall = canCallAccounts[number]
            }
        }
        val changedMap = compareDeviceContactData(rawId, contact.account, contact,
            canChat, canCall)
        if (changedMap.isEmpty()) return
        if (BuildType.devFeatures.contacts.debug) {
            Log.p(TAG, "updating rawId: $rawId, ${contact.account}, changed: ${changedMap.keys}")
        }
        val list = arrayListOf<ContentProviderOperation>()

        // Each changed type is replaced whole, delete by MIME type then insert, all in one batch.
        if (changedMap[ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE] == true) {
            newDeleteData(list, rawId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            if (!contact.fullName.isNullOrEmpty())
                newInsert(list, rawId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    EllevioContract.DETAIL, contact.fullName)
        }

        if (changedMap[EllevioContract.CONTENT_ITEM_TYPE_CALL] == true) {
            newDeleteData(list, rawId, EllevioContract.CONTENT_ITEM_TYPE_CALL)
            contact.phones?.forEach { phone ->
                newInsertCallItems(list, rawId, phone.value,
                    phone.value.removePhonePrefix().asFormattedPhone)
            }
            contact.sipIds?.forEach { sipId ->
                newInsertCallItems(list, rawId, sipId.value, sipId.value)
            }
        }

        if (changedMap[EllevioContract.CONTENT_ITEM_TYPE_PROFILE] == true) {
            newDeleteData(list, rawId, EllevioContract.CONTENT_ITEM_TYPE_PROFILE)
            if (canCall != null) {
                val caption = context.getString(
                    R.string.contact_intent_call,
                    appName,
                    "",
                )
                newInsert(list, rawId,
                    EllevioContract.CONTENT_ITEM_TYPE_PROFILE,
                    EllevioContract.DETAIL, caption,
                    EllevioContract.NUMBER, canCall)
            }
        }

        if (changedMap[EllevioContract.CONTENT_ITEM_TYPE_MESSAGE] == true) {
            newDeleteData(list, rawId, EllevioContract.CONTENT_ITEM_TYPE_MESSAGE)
            if (canChat != null) {
                val caption = context.getString(
                    R.string.contact_intent_message,
                    appName,
                    "",
                )
                newInsert(list, rawId,
                    EllevioContract.CONTENT_ITEM_TYPE_MESSAGE,
                    EllevioContract.DETAIL, caption,
                    EllevioContract.NUMBER, canChat)
            }
        }

        // Errors from applyBatch propagate to syncDeviceContacts.
        context.contentResolver.applyBatch(ContactsContract.AUTHORITY, list)
    }

    /**
     * Runs only on the main thread, from syncDeviceContactsTask. It gives up while a sync is
     * writing, without WRITE_CONTACTS, or without an account. Otherwise it reads roster items and
     * their vcards here and does the rest on the executor. Roster items without a vcard are left
     * out.
     */
    private fun syncDeviceContacts() {
        if (ignoreEvents) {
            Log.w(TAG, "can''t start syncDeviceContacts ignoreEvents=true")
            return
        }
        if (context.hasNoPermission(Manifest.permission.WRITE_CONTACTS)) {
            return
        }
        val account = myAccount ?: return
        // Cleared before the work runs, so events arriving during this sync mark a new pending
        // change.
        shouldUpdateDeviceContacts = false
        Log.i(TAG, "#syncDeviceContacts")

        val rosterItems = rosterStorage.items()
        val entries = mutableListOf<Pair<RosterContact, Vcard>>()
        for (item in rosterItems) {
            val vcard = vcardStorage.vcardOrNull(item.key)?.let {
                Pair(item.value, it)
            }
            if (vcard != null) {
                entries.add(vcard)
            }
        }
        async(queue) {
            // The executor keeps reusing this thread, so the lowered priority also applies to its
            // later tasks.
            Thread.currentThread().priority = Thread.MIN_PRIORITY

            val canCallAccounts = mutableMapOf<String, String>() // number to account
            val canChatAccounts = mutableMapOf<String, String>() // number to account

            // A roster contact can call when its vcard has a sip id that is not blank after prefix
            // removal, or a telephony number with status "on" whose prefix-stripped form passes
            // isSipPhoneNumber. It can chat when its FLAG_CANCHAT bit is set. A contact that can
            // do neither adds nothing.
            entries.forEach { (rosterItem, vcard) ->
                val canCall = vcard.mangoInfo?.general?.sipIds
                            ?.firstOrNull { s -> s.removePhonePrefix().isNotBlank() } != null
                        || vcard.mangoInfo?.telephony?.numbers
                            ?.firstOrNull { num ->
                                num.status == "on" &&
                                        num.number?.removePhonePrefix()?.isSipPhoneNumber() ?: false
                            } != null
                val canChat = (rosterItem.flags and RosterContact.FLAG_CANCHAT) == RosterContact.FLAG_CANCHAT
                if (!canCall && !canChat) {
                    return@forEach
                }

                // Keys from sip ids, the extension and active telephony numbers each map to the
                // first roster account that claims them. If two contacts share extension 101, the
                // one earlier in entries keeps it. A contact that can only chat adds keys to
                // canChatAccounts only.
                vcard.mangoInfo?.general?.sipIds?.forEach { sipId ->
                    val asNumber = sipId.removePhonePrefix()
                        .takeIf { it.isNotBlank() }

                    if (asNumber != null) {
                        if (canCall && !canCallAccounts.containsKey(asNumber)) {
                            canCallAccounts[asNumber] = rosterItem.account
                        }
                        if (canChat && !canChatAccounts.containsKey(asNumber)) {
                            canChatAccounts[asNumber] = rosterItem.account
                        }
                    }
                }

                // The extension is used as a key without prefix removal or normalization.
                val extension = vcard.mangoInfo?.telephony?.extension
                if (!extension.isNullOrBlank()) {
                    if (canCall && !canCallAccounts.containsKey(extension)) {
                        canCallAccounts[extension] = rosterItem.account
                    }
                    if (canChat && !canChatAccounts.containsKey(extension)) {
                        canChatAccounts[extension] = rosterItem.account
                    }
                }

                vcard.mangoInfo?.telephony?.numbers?.forEach { num ->
                    if (num.status == "on") {
                        // Only numbers with status "on" count. They are keyed prefix-stripped and
                        // normalized, and blank results are skipped.
                        val asNumber = num.number?.removePhonePrefix()?.asNormalizedPhone.orEmpty()
                        if (asNumber.isNotBlank()) {
                            if (canCall && !canCallAccounts.containsKey(asNumber)) {
                                canCallAccounts[asNumber] = rosterItem.account
                            }
                            if (canChat && !canChatAccounts.containsKey(asNumber)) {
                                canChatAccounts[asNumber] = rosterItem.account
                            }
                        }
                    }
                }
            }

            // Device contacts keyed by account; if two share an account, the later one in the list
            // wins.
            val deviceContacts = mutableMapOf<String, DeviceContact>()
            val itemsList = deviceContactsStorage.contacts()
            itemsList.forEach {
                deviceContacts[it.account] = it
            }

            // Builds the action for each source account. Raw contacts already stored under this
            // account whose SOURCE_ID is of device type become UPDATE when the device contact
            // still exists and the raw contact has a non-zero CONTACT_ID, and DELETE otherwise.
            // Device contacts not yet stored become INSERT with rawId -1 if they have a phone or
            // sip id; stored ones that lost all of them become DELETE. Example: stored A and B
            // (with contact ids) and device contacts A with phones and C without give A UPDATE, B
            // DELETE, and C skipped.
            fun loadAccountItems(): Map<String, SyncData> {
                val accountItems = mutableMapOf<String, SyncData>()
                var cursor: Cursor? = null
                try {
                    // Account type and name are passed as URI query parameters, which limits the
                    // rows to this account.
                    val uri: Uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, AUTHENTICATOR_ACCOUNT_TYPE)
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account)
                        .build()
                    cursor = context.contentResolver.query(uri,
                        arrayOf(ContactsContract.RawContacts.SOURCE_ID,
                            ContactsContract.RawContacts._ID,
                            ContactsContract.RawContacts.CONTACT_ID,
                        ),
                        null,
                        null,
                        null)
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            // Only rows whose source id is classed as a device contact are
                            // considered; other rows under the account are left alone.
                            val sourceAccount = cursor.getString(0).orEmpty()
                            if (BaseContact.contactTypeFromAccount(sourceAccount) == ContactType.DEVICE) {
                                val rawId = cursor.getLong(1)
                                val contactId = cursor.getLong(2)
                                val action = if (deviceContacts.containsKey(sourceAccount) &&
                                        contactId != 0L) {
                                    SyncAction.UPDATE
                                } else {
                                    SyncAction.DELETE
                                }
                                accountItems[sourceAccount] = SyncData(action, rawId)
                            }
                        }
                    }
                } catch (tr: Throwable) {
                    Log.e(TAG, "#loadAccountItems", tr)
                } finally {
                    cursor?.close()
                }

                deviceContacts.forEach { (sourceAccount, item) ->
                    val hasPhones = (item.phones?.size ?: 0) + (item.sipIds?.size ?: 0) > 0
                    val syncData = accountItems[sourceAccount]
                    when {
                        syncData == null -> if (hasPhones) {
                            accountItems[sourceAccount] = SyncData(SyncAction.INSERT, -1L)
                        }
                        // A row already marked DELETE stays so. A stored row whose device contact
                        // has no phones left switches to DELETE and keeps its rawId.
                        syncData.action != SyncAction.DELETE && !hasPhones ->
                            accountItems[sourceAccount] = SyncData(SyncAction.DELETE, syncData.rawId)
                    }
                }
                return accountItems
            }

            val accountItems = loadAccountItems()
            // From here until finally, listener events are ignored and DeviceContactsStorage is
            // held in an update. finally restores both even when an insert or update throws, and
            // marks the account initialized either way.
            ignoreEvents = true
            Log.i(TAG, "#syncDeviceContacts deviceContactsStorage.beginUpdate")
            deviceContactsStorage.beginUpdate()
            try {
                for (entry in accountItems) {
                    // Re-read for every entry, so unregistering during the sync stops the loop.
                    // This shadows the account captured before the executor task.
                    val account = myAccount ?: break
                    when (entry.value.action) {
                        SyncAction.INSERT -> {
                            // The !! holds because INSERT and UPDATE are produced only for keys
                            // present in deviceContacts.
                            internalInsertDeviceContact(account,
                                deviceContacts[entry.key]!!,
                                canChatAccounts,
                                canCallAccounts)
                        }
                        SyncAction.UPDATE -> {
                            internalUpdateDeviceContact(entry.value.rawId,
                                deviceContacts[entry.key]!!,
                                canChatAccounts,
                                canCallAccounts)
                        }
                        SyncAction.DELETE -> {
                            internalDeleteContact(account, entry.value.rawId)
                        }
                        else -> {
                            // Only NONE can reach this branch.
                            Log.wtf("assert", "unknown SyncAction ${entry.value.action}, " +
                                    "${entry.value.rawId} for sourceAccount ${entry.key}" +
                                    "\n${getCurrentStackTrace()}")
                            breakInDebug()
                        }
                    }
                }
            } finally {
                ignoreEvents = false
                Log.i(TAG, "#syncDeviceContacts done")
                // Once this is true, later startUpdateTask calls depend on
                // allowUpdateDeviceContacts and use the 10 s delay.
                config.runtime.isAccountInitialized = true
                deviceContactsStorage.endUpdate()
                Log.i(TAG, "#syncDeviceContacts deviceContactsStorage.endUpdate")
            }
        }
    }

    /**
     * Deletes every Data row and raw contact of this account type, for any account name, in one
     * batch, then removes every Android account of the type. It runs on the calling thread, and
     * applyBatch errors propagate to the caller.
     */
    private fun cleanupAllAccounts() {
        if (context.hasNoPermission(Manifest.permission.WRITE_CONTACTS)) {
            return
        }
        Log.i(TAG, "cleaning up device accounts data")
        val accountManager = android.accounts.AccountManager.get(context) ?: return
        val list = arrayListOf<ContentProviderOperation>()
        list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.RawContacts.ACCOUNT_TYPE}=?",
                arrayOf(AUTHENTICATOR_ACCOUNT_TYPE))
            .build())
        // Raw contacts are deleted as sync adapter, so the provider removes them instead of
        // flagging them deleted.
        val callerIsSyncAdapterUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .build()
        list.add(ContentProviderOperation.newDelete(callerIsSyncAdapterUri)
            .withSelection("${ContactsContract.RawContacts.ACCOUNT_TYPE}=?",
                arrayOf(AUTHENTICATOR_ACCOUNT_TYPE))
            .build())

        val operationResults = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, list)
        Log.p(TAG, "cleaning up device accounts data : ${Arrays.toString(operationResults)}")

        accountManager.getAccountsByType(AUTHENTICATOR_ACCOUNT_TYPE).forEach {
            Log.i(TAG, "cleaning up $it data")
            accountManager.removeAccountExplicitly(it)
        }
    }

    /**
     * Column aliases and MIME types for this app's custom Data rows. DETAIL (DATA1) holds the
     * caption or name. NUMBER (DATA2) holds the number for call rows and the roster account for
     * profile and message rows.
     */
    interface EllevioContract {
        companion object {
            const val DETAIL = ContactsContract.Data.DATA1
            const val NUMBER = ContactsContract.Data.DATA2
            const val CONTENT_ITEM_TYPE_CALL =
                "vnd.android.cursor.item/vnd.ellevio.contacts.account.profile"
            const val CONTENT_ITEM_TYPE_MESSAGE =
                "vnd.android.cursor.item/vnd.ellevio.contacts.account.message"
            const val CONTENT_ITEM_TYPE_PROFILE =
                "vnd.android.cursor.item/vnd.ellevio.contacts.account.profile2"
        }
    }

    companion object {
        private const val TAG = "AccountManager"
        /**
         * Account type of the Android account and of every raw contact this class writes; its
         * queries and deletes filter by it.
         */
        const val AUTHENTICATOR_ACCOUNT_TYPE = "ellevio.contacts.account"

        /**
         * Reads NUMBER from the first row of the data URI in intent: the number for call rows, the
         * roster account for profile and message rows. A missing URI, a null cursor, an empty
         * result or any exception gives null, and exceptions are logged.
         */
        fun getContactNumber(context: Context, intent: Intent): String? =
            kotlin.runCatching {
                val contactUri = intent.data!!
                val cursor = checkNotNull(context.contentResolver.query(
                    contactUri,
                    arrayOf(EllevioContract.NUMBER),
                    null,
                    null,
                    null,
                ))
                try {
                    if (cursor.moveToFirst()) {
                        cursor.getString(
                            cursor.getColumnIndex(EllevioContract.NUMBER)
                        )
                    } else {
                        null
                    }
                } finally {
                    cursor.close()
                }
            }.getOrElse {
                Log.e(TAG, "#getContactNumber", it)
                null
            }
    }
}
