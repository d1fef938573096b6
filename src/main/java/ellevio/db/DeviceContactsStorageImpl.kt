/*
 * Reads the device address book through the contacts provider, merges each contact's data rows
 * into one DeviceContact per contact id, and caches the resulting list until something clears it.
 * contacts() first collects the raw contact ids of the excluded account types, then walks a Data
 * query sorted by contact id and raw contact id, filling one MutableDeviceContact per contact and
 * converting them all at the end. The cache is shared under LOCK and is cleared by update(),
 * eraseAll() and observer unregistration. While listeners exist, a content observer hands provider
 * changes to postDebounced, which runs update(). update() then notifies listeners, and
 * beginUpdate()/endUpdate() hold those changes back and report them once.
 */
package ellevio.db

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import ellevio.classes.Storage
import ellevio.config.BuildType
import ellevio.messenger.Company
import ellevio.messenger.DeviceContact
import ellevio.messenger.DeviceContactsStorage
import ellevio.messenger.EmailKind
import ellevio.messenger.PhoneKind
import ellevio.messenger.SipKind
import ellevio.messenger.ValueWithKind
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.hasPermission
import ellevio.utils.postDebounced

class DeviceContactsStorageImpl(private val context: Context) :
    Storage<DeviceContactsStorage.Listener, DeviceContactsStorageNotifier>(DeviceContactsStorageNotifier()),
    DeviceContactsStorage {

    /**
     * Guards every read and write of contactsCache, so a clearing call and a finished rebuild
     * cannot interleave their writes.
     */
    private val LOCK = Object()

    /**
     * A null value means the next contacts() call rebuilds the list from the provider; a non-null
     * list, even an empty one, is returned as is.
     */
    @Volatile
    private var contactsCache: List<DeviceContact>? = null
    private var isObserverRegistered: Boolean = false
    /**
     * Nesting depth of beginUpdate/endUpdate pairs; while it is above zero the observer ignores
     * change notifications.
     */
    private var updateCounter: Int = 0

    // Raw contacts of these account types are excluded from the device contacts
    private val accountFilter = "(account_type IN (\n" +
            "'ellevio.contacts.account',\n" +
            "'com.viber.voip',\n" +
            "'com.skype.contacts.sync',\n" +
            "'org.telegram.messenger',\n" +
            "'com.whatsapp'))"

    /**
     * Limits Data rows to the mime types the parsing loop in contacts() has branches for; a type
     * added here without a matching branch is read and then ignored.
     */
    private val dataGroupFilter = "(mimetype IN (\n" +
            "'vnd.android.cursor.item/name',\n" +
            "'vnd.android.cursor.item/phone_v2',\n" +
            "'vnd.android.cursor.item/sip_address',\n" +
            "'vnd.android.cursor.item/email_v2',\n" +
            "'vnd.android.cursor.item/website',\n" +
            "'vnd.android.cursor.item/organization',\n" +
            "'vnd.android.cursor.item/note',\n" +
            "'vnd.android.cursor.item/contact_event'))"

    /**
     * Returns the ids of raw contacts whose account type matches accountFilter, so contacts() can
     * drop a name_raw_contact_id that points at one of them. On any failure it logs and returns
     * whatever ids were collected, possibly none.
     */
    private fun getBlackListedRawIds(): MutableSet<Long> {
        val result: MutableSet<Long> = mutableSetOf()
        var cursor: Cursor? = null
        try {
            // A null cursor fails checkNotNull and lands in the catch, giving an empty set.
            cursor = checkNotNull(
                context.contentResolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    arrayOf(ContactsContract.RawContacts._ID),
                    accountFilter,
                    null,
                    null
                )
            )

            while (cursor.moveToNext()) {
                result.add(cursor.getLong(0))
            }
        } catch (ex: Throwable) {
            Log.e(TAG, "#getBlackListedRawIds exception: $ex")
        } finally {
            cursor?.close()
        }
        return result
    }

    /**
     * Returns the cached list when present; otherwise builds it from the provider and caches it.
     * Without READ_CONTACTS it returns an empty list and caches nothing, so a later call retries.
     * The query runs outside LOCK, so two concurrent callers with an empty cache may each query,
     * and the last one to finish writes the cache.
     */
    override fun contacts(): List<DeviceContact> {

        synchronized(LOCK) {
            contactsCache?.let {
                return it
            }
        }

        if (!hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            Log.d(TAG, "#contacts: no permissions")
            return emptyList()
        }
        Log.d(TAG, "#contacts going to get contacts from device")

        // Loaded before the Data query because each new contact checks its name raw contact id
        // against this set.
        val blackList = getBlackListedRawIds()
        val contacts = mutableListOf<MutableDeviceContact>()

        var cursor: Cursor? = null

        try {
            // Selects rows of the handled mime types whose account type is null or not excluded.
            // The ordering by contact id, then raw contact id, is what lets the loop treat a
            // change of contact id as the end of the previous contact.
            cursor = checkNotNull(
                context.contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    "$dataGroupFilter AND (account_type IS NULL OR not $accountFilter)",
                    null,
                    "${ContactsContract.Data.CONTACT_ID} ASC, ${ContactsContract.Data.RAW_CONTACT_ID} ASC"
                )
            )

            // Placeholder with an empty lookup key; it is replaced on the first row and is never
            // added, because only contacts with a non-empty lookup key are stored.
            var contact = MutableDeviceContact(0, 0, "", null)
            var displayNameFromSource = false
            val lookupIndex = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY)
            val rawContactIndex = cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)
            val contactIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)
            val mimetypeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)
            val displayNameIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)
            val displayNameSourceIndex =
                cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_SOURCE)
            val givenNameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
            val familyNameIndex =
                cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
            // The generic data1 column; on organization rows the provider stores the company name
            // there.
            val companyIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DATA1)
            val jobTitleIndex =
                cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE)
            val jobDepartmentIndex =
                cursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DEPARTMENT)
            val noteIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Note.DATA1)
            val photoUriIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)
            val valueIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val typeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
            val labelIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)
            // getColumnIndex returns -1 when the provider has no such column, and that case is
            // handled where the id is read.
            val nameContactIndex =
                cursor.getColumnIndex("name_raw_contact_id")

            // Raw contact id the provider uses for the contact's display name, or null when it is
            // missing or belongs to an excluded account; the name branch below prefers rows from
            // this raw contact.
            var nameContactId: Long? = null

            val MIMETYPE_NAME = "vnd.android.cursor.item/name"
            val MIMETYPE_PHONE = "vnd.android.cursor.item/phone_v2"
            val MIMETYPE_SIP = "vnd.android.cursor.item/sip_address"
            val MIMETYPE_EMAIL = "vnd.android.cursor.item/email_v2"
            val MIMETYPE_WEBSITE = "vnd.android.cursor.item/website"
            val MIMETYPE_ORGANIZATION = "vnd.android.cursor.item/organization"
            val MIMETYPE_NOTE = "vnd.android.cursor.item/note"
            val MIMETYPE_BIRTH = "vnd.android.cursor.item/contact_event"

            while (cursor.moveToNext()) {

                val rawId = cursor.getLong(rawContactIndex)
                val itemId = cursor.getLong(contactIndex)
                val lookupKey = cursor.getString(lookupIndex) ?: ""

                // Rows without a lookup key are skipped entirely, so they never start or extend a
                // contact.
                if (lookupKey.isEmpty()) {
                    if (BuildType.devFeatures.logs.logsForTesters) {
                        Log.w(TAG, "device contact rawId='$rawId' has no lookup data, skipped")
                    }
                    continue
                }

                // Rows are sorted by contact id, so a new id starts the next contact
                if (itemId != contact.contactId) {
                    // Stores the finished contact before starting the next one; only the
                    // placeholder has an empty key, since rows with empty keys are skipped
                    // earlier.
                    if (contact.lookupKey.isNotEmpty()) {
                        contacts.add(contact)
                    }

                    // The display name is kept only when the provider built it from a structured
                    // or phonetic name; otherwise fullName stays null.
                    val displayNameSource = cursor.getInt(displayNameSourceIndex)
                    displayNameFromSource =
                        displayNameSource == ContactsContract.DisplayNameSources.STRUCTURED_NAME ||
                                displayNameSource == ContactsContract.DisplayNameSources.STRUCTURED_PHONETIC_NAME

                    nameContactId =
                        if (nameContactIndex == -1) null else cursor.getLong(nameContactIndex)
                    if (nameContactId != null && blackList.contains(nameContactId)) {
                        nameContactId = null
                    }

                    // primaryRawId falls back to the raw id of the contact's first row when no
                    // usable name raw contact exists.
                    contact = MutableDeviceContact(
                        nameContactId ?: rawId,
                        itemId,
                        lookupKey,
                        displayNameIndex.takeIf { displayNameFromSource }?.let {
                            cursor.getString(it)
                        },
                        avatar = cursor.getString(photoUriIndex).takeIf {
                            !it.isNullOrEmpty()
                        }?.let {
                            ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, itemId).toString()
                        }
                    )
                }

                when (cursor.getString(mimetypeIndex)) {
                    // Empty values are dropped, and duplicates are dropped through Number.equals.
                    // Two rows with "123" as mobile give one entry, while "123" as home and as
                    // mobile give two. The list is created lazily, so a contact without phones
                    // keeps null.
                    MIMETYPE_PHONE -> {
                        val value = cursor.getString(valueIndex)
                        val type = cursor.getInt(typeIndex)
                        val typeCustomLabel = cursor.getString(labelIndex)
                        if (!value.isNullOrEmpty()) {
                            Number(value, type, typeCustomLabel).apply {
                                if (contact.phones?.contains(this) != true) {
                                    (contact.phones ?: mutableListOf<Number>().also {
                                        contact.phones = it
                                    }).add(this)
                                }
                            }
                        }
                    }

                    // Same duplicate and lazy-list handling as phones; the columns are read
                    // through the Phone constants because these mime types keep value, type and
                    // label in the same generic columns.
                    MIMETYPE_SIP -> {
                        val value = cursor.getString(valueIndex)
                        val type = cursor.getInt(typeIndex)
                        val typeCustomLabel = cursor.getString(labelIndex)
                        if (!value.isNullOrEmpty()) {
                            Number(value, type, typeCustomLabel).apply {
                                if (contact.sipIds?.contains(this) != true) {
                                    (contact.sipIds ?: mutableListOf<Number>().also {
                                        contact.sipIds = it
                                    }).add(this)
                                }
                            }
                        }
                    }

                    // Same handling again for email rows, stored as Number values and mapped to
                    // email kinds only at conversion.
                    MIMETYPE_EMAIL -> {
                        val value = cursor.getString(valueIndex)
                        val type = cursor.getInt(typeIndex)
                        val typeCustomLabel = cursor.getString(labelIndex)
                        if (!value.isNullOrEmpty()) {
                            Number(value, type, typeCustomLabel).apply {
                                if (contact.emails?.contains(this) != true) {
                                    (contact.emails ?: mutableListOf<Number>().also {
                                        contact.emails = it
                                    }).add(this)
                                }
                            }
                        }
                    }

                    // Blank strings count as missing. A row is kept when at least one of company,
                    // title or department is present, with the missing ones stored as empty
                    // strings. Only the first company survives the conversion to DeviceContact.
                    MIMETYPE_ORGANIZATION -> {
                        val company = cursor.getString(companyIndex)?.takeIf { it.isNotBlank() }
                        val jobTitle = cursor.getString(jobTitleIndex)?.takeIf { it.isNotBlank() }
                        val jobDep = cursor.getString(jobDepartmentIndex)?.takeIf { it.isNotBlank() }
                        if (company != null || jobTitle != null || jobDep != null) {
                            Company(company ?: "", jobDep ?: "", jobTitle ?: "").apply {
                                if (contact.companies?.contains(this) != true) {
                                    (contact.companies ?: mutableListOf<Company>().also {
                                        contact.companies = it
                                    }).add(this)
                                }
                            }
                        }
                    }

                    MIMETYPE_NAME -> {
                        // A name row is taken when it comes from the name raw contact, or when
                        // there is none, and the display name came from a structured source. It is
                        // also taken whenever no name has been stored yet. So the first non-empty
                        // name fills the fields, and a later preferred row may overwrite them.
                        if ((rawId == nameContactId || nameContactId == null) && displayNameFromSource
                            || contact.givenName == null && contact.familyName == null
                        ) {
                            var givenName = cursor.getString(givenNameIndex)
                            var familyName = cursor.getString(familyNameIndex)

                            // A family-only name moves into the given name: given null and family
                            // "Smith" become given "Smith", family null.
                            if (givenName.isNullOrEmpty() && !familyName.isNullOrEmpty()) {
                                givenName = familyName
                                familyName = null
                            }

                            // Both fields are written together, so a preferred row replaces the
                            // whole stored name rather than merging with it.
                            if (!givenName.isNullOrEmpty() || !familyName.isNullOrEmpty()) {
                                contact.givenName = givenName
                                contact.familyName = familyName
                            }
                        }
                    }

                    MIMETYPE_WEBSITE -> {
                        // The first non-empty URL is kept unless a later row has type 5, which
                        // replaces it; several type-5 rows leave the last one.
                        if (contact.url == null || cursor.getInt(typeIndex) == 5) {
                            val url = cursor.getString(valueIndex)
                            if (!url.isNullOrEmpty()) {
                                contact.url = url
                            }
                        }
                    }

                    MIMETYPE_NOTE -> {
                        val note = cursor.getString(noteIndex)
                        // Only the first non-empty note per contact is kept.
                        if (contact.note == null && !note.isNullOrEmpty()) {
                            contact.note = note
                        }
                    }

                    MIMETYPE_BIRTH -> {
                        // Only birthday events are read. Another birthday row can still overwrite
                        // the stored one while it is null or 0, for example when an earlier date
                        // failed to parse.
                        if (cursor.getInt(typeIndex) == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY
                            && (contact.birthday ?: 0L) == 0L
                        ) {
                            cursor.getString(valueIndex).orEmpty().also {
                                if (it.isNotEmpty()) {
                                    contact.birthday = Clock.tryParseDate(it)
                                }
                            }
                        }
                    }
                }
            }
            // The loop only stores a contact when the next one begins, so the last contact is
            // added here. After an exception this line is skipped, and the contact being built at
            // that moment is lost.
            if (contact.lookupKey.isNotEmpty()) {
                contacts.add(contact)
            }
        } catch (ex: Throwable) {
            // On failure the contacts gathered so far are still converted and cached below, so a
            // partial or empty list may be served until the cache is cleared.
            Log.e(TAG, "#contacts exception: $ex")
        } finally {
            cursor?.close()
        }

        // Conversion and the cache write share one lock, so the cached list is never seen
        // half-built by a clearing call. Null text fields become empty strings, and each Number
        // list becomes an array of value-with-kind pairs.
        val result = synchronized(LOCK) {
            contacts.map {
                DeviceContact(
                    it.primaryRawId,
                    it.contactId,
                    it.lookupKey,
                    it.givenName,
                    it.familyName,
                    it.fullName,
                    it.avatar ?: "",
                    it.birthday,
                    company = it.companies?.first() ?: Company.EMPTY,
                    phones = it.phones?.map { phone -> phone.phoneTypeToValueWithKind() }
                        ?.toTypedArray(),
                    emails = it.emails?.map { email -> email.emailTypeToValueWithKind() }
                        ?.toTypedArray(),
                    sipIds = it.sipIds?.map { sip -> sip.sipTypeToValueWithKind() }?.toTypedArray(),
                    url = it.url ?: "",
                    note = it.note ?: ""
                )
            }.also { contactsCache = it }
        }

        // The list written above is returned even if update() clears the cache afterwards.
        return result
    }

    /**
     * Drops the cache and tells listeners; their next contacts() call rebuilds the list from the
     * provider.
     */
    override fun update() {
        synchronized(LOCK) {
            contactsCache = null
        }
        notifier.onDeviceContactsChanged()
    }

    /**
     * Callers must pair this with endUpdate; an unmatched call leaves the observer ignoring every
     * change.
     */
    override fun beginUpdate() {
        updateCounter++
    }

    override fun endUpdate() {
        // Only the outermost endUpdate triggers a single change notification, routed through the
        // observer so it takes the same delayed path.
        if (--updateCounter == 0) {
            deviceContactsObserver.onChange(false)
        }
    }

    /**
     * Bound to the main looper, so observer callbacks and the update task both run on the main
     * thread.
     */
    private val updateHandler = Handler(Looper.getMainLooper())
    private val updateTask = Runnable { update() }

    private val deviceContactsObserver = object : ContentObserver(updateHandler) {
        override fun onChange(selfChange: Boolean) {
            // Forwards to the two-argument form, so both callback signatures go through the
            // updateCounter check.
            onChange(selfChange, null)
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            Log.d(TAG, "#onChange $selfChange, $uri")
            // Changes made between beginUpdate and endUpdate are reported once by endUpdate
            if (updateCounter == 0) {
                // Hands updateTask to postDebounced with 1000 rather than calling update()
                // directly, so a burst of provider changes is turned into posted update tasks
                // instead of immediate rebuilds.
                updateHandler.postDebounced(updateTask, 1000)
            }
        }
    }

    /**
     * Registers once for the contacts URI including descendants, and only with READ_CONTACTS. It
     * is attempted only when the listener set is empty, so without the permission at that moment
     * nothing is registered until the listener set empties and fills again.
     */
    private fun registerObserver() {
        if (!isObserverRegistered && hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            context.contentResolver.registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI,
                true,
                deviceContactsObserver
            )
            isObserverRegistered = true
        }
    }

    private fun unregisterObserver() {
        if (isObserverRegistered) {
            context.contentResolver.unregisterContentObserver(deviceContactsObserver)
            isObserverRegistered = false

            // With no observer the cache could go stale unnoticed, so it is dropped and the next
            // contacts() call reads fresh data.
            synchronized(LOCK) {
                contactsCache = null
            }
        }
    }

    override fun addListener(listener: DeviceContactsStorage.Listener) {
        // Checked before super.addListener so the observer starts with the first listener only.
        if (notifier.__listeners.isEmpty()) {
            registerObserver()
        }
        super.addListener(listener)
    }

    override fun removeListener(listener: DeviceContactsStorage.Listener) {
        super.removeListener(listener)
        // Checked after removal so the observer stops when the last listener leaves.
        if (notifier.__listeners.isEmpty()) {
            unregisterObserver()
        }
    }

    /**
     * Working record filled row by row in contacts(). Identity fields are fixed when a new contact
     * id begins, and the lists stay null until a first value arrives.
     */
    class MutableDeviceContact(
        val primaryRawId: Long,
        val contactId: Long,
        val lookupKey: String,
        val fullName: String?,
        var phones: MutableList<Number>? = null,
        var sipIds: MutableList<Number>? = null,
        var emails: MutableList<Number>? = null,
        var companies: MutableList<Company>? = null,
        var givenName: String? = null,
        var familyName: String? = null,
        var avatar: String? = null,
        var birthday: Long? = null,
        var url: String? = null,
        var note: String? = null
    )

    /**
     * One phone, SIP or email entry with its provider type and custom label; the type is mapped to
     * a kind only at conversion time.
     */
    class Number(
        val value: String,
        val type: Int = 0,
        val typeCustomLabel: String? = null
    ) {
        /**
         * Replaces only the value and keeps type and label; a null argument gives an equal copy.
         */
        fun copy(value: String?): Number {
            return Number(value ?: this.value, type, typeCustomLabel)
        }

        /**
         * Known phone types map to fixed kinds, with work mobile folded into WORK. Any other type
         * uses the kind that byOrdinal gives for the custom label, and the kind's value is
         * returned with the number.
         */
        fun phoneTypeToValueWithKind(): ValueWithKind {
            return ValueWithKind(
                value,
                when (type) {
                    ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> PhoneKind.HOME
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE ->  PhoneKind.MOBILE
                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> PhoneKind.WORK
                    ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK -> PhoneKind.WORKFAX
                    ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME -> PhoneKind.HOMEFAX
                    ContactsContract.CommonDataKinds.Phone.TYPE_OTHER -> PhoneKind.OTHER
                    ContactsContract.CommonDataKinds.Phone.TYPE_MAIN -> PhoneKind.MAIN
                    ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE -> PhoneKind.WORK
                    else -> PhoneKind.byOrdinal(typeCustomLabel)
                }.value
            )
        }

        /**
         * Same scheme for email types: home, work and other are fixed, and anything else goes
         * through the custom label.
         */
        fun emailTypeToValueWithKind(): ValueWithKind {
            return ValueWithKind(
                value,
                when (type) {
                    ContactsContract.CommonDataKinds.Email.TYPE_HOME -> EmailKind.HOME
                    ContactsContract.CommonDataKinds.Email.TYPE_WORK -> EmailKind.WORK
                    ContactsContract.CommonDataKinds.Email.TYPE_OTHER -> EmailKind.OTHER
                    else -> EmailKind.byOrdinal(typeCustomLabel)
                }.value
            )
        }

        /**
         * Same scheme for SIP address types.
         */
        fun sipTypeToValueWithKind(): ValueWithKind {
            return ValueWithKind(
                value,
                when (type) {
                    ContactsContract.CommonDataKinds.SipAddress.TYPE_HOME -> SipKind.HOME
                    ContactsContract.CommonDataKinds.SipAddress.TYPE_WORK -> SipKind.WORK
                    ContactsContract.CommonDataKinds.SipAddress.TYPE_OTHER -> SipKind.OTHER
                    else -> SipKind.byOrdinal(typeCustomLabel)
                }.value
            )
        }

        /**
         * Equality over type, value and label is what the contains checks in contacts() use to
         * drop duplicate entries.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Number) return false
            return type == other.type && value == other.value && typeCustomLabel == other.typeCustomLabel
        }
    }

    /**
     * Clears only the cache; the observer and listeners stay in place, and nobody is notified.
     */
    override fun eraseAll() {
        synchronized(LOCK) {
            contactsCache = null
        }
    }

    companion object {
        /**
         * Fully qualified class name used as the tag for every log call in this class.
         */
        private val TAG = DeviceContactsStorageImpl::class.java.name
    }
}
