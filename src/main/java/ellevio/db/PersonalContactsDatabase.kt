/*
 * Stores personal contacts in one SQLite table, one row per contact keyed by a text id, with the
 * phone, email and SIP lists kept as serialized text columns. The open-helper hooks create the
 * table, and drop and rebuild it whenever the stored schema version differs from DATABASE_VERSION.
 * Reads select all fourteen columns and pass each row through fullRowParser, which decodes the
 * lists and turns missing text into empty strings to rebuild a PersonalContact. Writes encode the
 * lists back into the same columns. Each call takes the caller's SQLiteDatabase, and failures are
 * logged and turned into an empty list, null or false instead of being thrown.
 */
package ellevio.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.NOT_NULL
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.UNIQUE
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.dropTable
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select

import ellevio.config.BuildType
import ellevio.messenger.Company
import ellevio.messenger.FullName
import ellevio.messenger.PersonalContact
import ellevio.messenger.ValueWithKind
import ellevio.serialization.serializer
import ellevio.singletons.Log

internal class PersonalContactsDatabase(
    ctx: Context
) : SqliteDbHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION)
{

    /**
     * One worker thread, so tasks submitted here run one after another in submission order.
     */
    val queue: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Parameters bind by position, so their order and types must match the column order in both
     * selects: company, position, department, the flags read as Long and the birthday as Long?, as a
     * contact may have none.
     */
    private val fullRowParser = rowSafeParser {
        id: String,
        firstName: String?,
        lastName: String?,
        avatarId: String?,
        birthday: Long?,
        companyName: String?,
        position: String?,
        department: String?,
        phones: String?,
        emails: String?,
        sipIds: String?,
        flags: Long,
        url: String?,
        note: String?
        ->
        val name = FullName.new(firstName, lastName)
        // Null or empty text means the contact has no phones. Text that fails to decode is logged
        // and becomes null, so one bad column does not drop the whole contact.
        val phonesArray = if (phones.isNullOrEmpty()) null else {
            try {
                serializer.decodeFromString<Array<ValueWithKind>?>(phones)
            } catch (e: Exception) {
                Log.w(Array<ValueWithKind>::class.java.name, e)
                if (BuildType.devFeatures.logs.showValidationExceptions) {
                }
                null
            }
        }
        // Decoded the same way as phones: a null, empty or undecodable column gives a null list.
        val emailsArray = if (emails.isNullOrEmpty()) null else {
            try {
                serializer.decodeFromString<Array<ValueWithKind>?>(emails)
            } catch (e: Exception) {
                Log.w(Array<ValueWithKind>::class.java.name, e)
                if (BuildType.devFeatures.logs.showValidationExceptions) {
                }
                null
            }
        }
        // Decoded the same way as phones: a null, empty or undecodable column gives a null list.
        val sipIdsArray = if (sipIds.isNullOrEmpty()) null else {
            try {
                serializer.decodeFromString<Array<ValueWithKind>?>(sipIds)
            } catch (e: Exception) {
                Log.w(Array<ValueWithKind>::class.java.name, e)
                if (BuildType.devFeatures.logs.showValidationExceptions) {
                }
                null
            }
        }
        // Null text columns become "", so the contact and its Company carry no null strings. The
        // flags column is read as a Long and narrowed to Int here.
        PersonalContact(
            id = id,
            name = name,
            avatar = avatarId ?: "",
            birthday = birthday,
            company = Company(
                name = companyName ?: "",
                department = department ?: "",
                position = position ?: ""
            ),
            phones = phonesArray,
            emails = emailsArray,
            sipIds = sipIdsArray,
            flags = flags.toInt(),
            url = url ?: "",
            note = note ?: ""
        )
    }


    /**
     * The true argument is "if not exists", so running this on an existing table keeps its rows.
     * Because the text id is the primary key, replaceContact overwrites a row that has the same
     * id.
     */
    private fun checkTable(db: SQLiteDatabase) {

        db.createTable(
            TABLE_NAME, true
            , cId to (TEXT + NOT_NULL + PRIMARY_KEY + UNIQUE)
            , cFirstName to TEXT
            , cLastName to TEXT
            , cAvatarId to TEXT
            , cBirthday to INTEGER
            , cCompany to TEXT
            , cPosition to TEXT
            , cDepartment to TEXT
            , cPhones to TEXT
            , cEmails to TEXT
            , cSipIds to TEXT
            , cFlags to INTEGER
            , cUrl to TEXT
            , cNote to TEXT
        )
    }

    /**
     * Empties the table but keeps its schema. The read methods call this when a row does not match
     * the parser's types.
     */
    fun cleanup(db: SQLiteDatabase) {
        db.delete(TABLE_NAME)
    }

    override fun onCreate(db: SQLiteDatabase) { checkTable(db) }

    /**
     * The helper calls this only when the stored version is older than DATABASE_VERSION, so the
     * check holds. For example, a file at version 3 opened with version 4 loses the table and all
     * its contacts, and checkTable then recreates it empty.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < DATABASE_VERSION) {
            db.dropTable(TABLE_NAME, true)
        }
        checkTable(db)
    }

    /**
     * This mirrors onUpgrade: a file written by a newer schema is dropped and recreated empty
     * rather than read with the wrong columns.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion > DATABASE_VERSION) {
            db.dropTable(TABLE_NAME, true)
        }
        checkTable(db)
    }

    override fun onOpen(db: SQLiteDatabase) {
    }


    /**
     * The column order here must match the parameter order of fullRowParser. A ClassCastException
     * means a stored value did not fit the parser's types, so the table is wiped and later reads
     * start clean. Any error gives an empty list.
     */
    fun retrieveAll(db: SQLiteDatabase): List<PersonalContact> {
        return try {
            db.select(TABLE_NAME
                , cId
                , cFirstName
                , cLastName
                , cAvatarId
                , cBirthday
                , cCompany
                , cPosition
                , cDepartment
                , cPhones
                , cEmails
                , cSipIds
                , cFlags
                , cUrl
                , cNote
            ).exec {
                parseList(fullRowParser)
            }
        } catch (e: Exception) {
            if (e is ClassCastException) {
                cleanup(db)
            }
            Log.e(TAG, "#retrieveAll #error $e")
            listOf()
        }
    }

    /**
     * parseOpt gives null when no row has this id. Errors also give null, after the same wipe on a
     * type mismatch as in retrieveAll.
     */
    fun retrieve(db: SQLiteDatabase, contactId: String): PersonalContact? {

        return try {
            db.select(
                TABLE_NAME
                , cId
                , cFirstName
                , cLastName
                , cAvatarId
                , cBirthday
                , cCompany
                , cPosition
                , cDepartment
                , cPhones
                , cEmails
                , cSipIds
                , cFlags
                , cUrl
                , cNote
            ).whereSimple("${cId} = ?", contactId)
                    .exec { parseOpt(fullRowParser) }
        } catch (e: Exception) {
            when (e) {
                is ClassCastException -> cleanup(db)
            }
            Log.e(TAG, "#retrieve #error $e")
            null
        }
    }

    /**
     * Rewrites the row found by oldId and may give it a new id, contactId. The method returns true
     * only when exactly one row changed, so an oldId that is not in the table gives false.
     */
    fun updateContact(db: SQLiteDatabase, oldId: String, contactId: String, contact: PersonalContact): Boolean {
        return try {
            assert(oldId != "")
            assert(contactId != "")
            val phones = contact.phones?.let { phones ->
                phones.let { serializer.encodeToString(it) }
            }
            val emails = contact.emails?.let { emails ->
                emails.let { serializer.encodeToString(it) }
            }
            val sipIds = contact.sipIds?.let { sipIds ->
                sipIds.let { serializer.encodeToString(it) }
            }
            db.update(TABLE_NAME
                , cId to contactId
                , cFirstName to contact.name.firstName
                , cLastName to (contact.name.lastName ?: "")
                , cAvatarId to contact.avatar
                , cBirthday to contact.birthday
                , cCompany to contact.company.name
                , cPosition to contact.company.position
                , cDepartment to contact.company.department
                , cPhones to phones
                , cEmails to emails
                , cSipIds to sipIds
                , cFlags to contact.flags
                , cUrl to contact.url
                , cNote to contact.note
            ).whereSimple("${cId} = ?", oldId)
                .exec() == 1
        } catch (e: Exception) {
            Log.e(TAG, "#update #error $e")
            false
        }
    }

    /**
     * The row is inserted when contactId is new and overwritten when it exists. Nothing is
     * returned, and errors are only logged.
     */
    fun replaceContact(db: SQLiteDatabase, contactId: String, contact: PersonalContact) {
        try {
            assert(contactId != "")
            val phones = contact.phones?.let { phones ->
                phones.let { serializer.encodeToString(it) }
            }
            val emails = contact.emails?.let { emails ->
                emails.let { serializer.encodeToString(it) }
            }
            val sipIds = contact.sipIds?.let { sipIds ->
                sipIds.let { serializer.encodeToString(it) }
            }
            db.replace(TABLE_NAME
                , cId to contactId
                , cFirstName to contact.name.firstName
                , cLastName to (contact.name.lastName ?: "")
                , cAvatarId to contact.avatar
                , cBirthday to contact.birthday
                , cCompany to contact.company.name
                , cPosition to contact.company.position
                , cDepartment to contact.company.department
                , cPhones to phones
                , cEmails to emails
                , cSipIds to sipIds
                , cFlags to contact.flags
                , cUrl to contact.url
                , cNote to contact.note
            )
        } catch (e: Exception) {
            Log.e(TAG, "#replace #error $e")
        }
    }



    /**
     * The table is cleared first, so contacts missing from the list disappear. Each row's id comes
     * from the contact's account, not from contact.id. When two contacts map to the same id, the
     * later one in the list wins through replace.
     */
    fun updateAll(db: SQLiteDatabase, contacts: List<PersonalContact>) {
        db.delete(TABLE_NAME)
        for (contact in contacts) {
            replaceContact(db, PersonalContact.getIdFromAccount(contact.account), contact)
        }
    }

    /**
     * Deleting an id that is not stored changes no rows and logs nothing.
     */
    fun removeContact(db: SQLiteDatabase, contactId: String) {
        try {
            db.delete(TABLE_NAME, "${cId} = ?", arrayOf(contactId))
        } catch (e: Exception) {
            Log.e(TAG, "#remove #error $e")
        }
    }


    companion object {

        /**
         * Name of the database file on the device.
         */
        val DATABASE_NAME = "personal_contacts.db"
        /**
         * Raising or lowering this makes the next open drop and recreate the table, which discards
         * the stored contacts.
         */
        private const val DATABASE_VERSION = 4
        private const val TABLE_NAME = "contacts"

        // table fields
        private const val cId = "_id"
        /**
         * Renaming a column needs a version change, because checkTable never alters a table that
         * already exists.
         */
        private const val cFirstName = "firstName"
        private const val cLastName = "lastName"
        private const val cAvatarId = "avatarId"
        private const val cBirthday = "birthday"
        private const val cCompany = "company"
        private const val cPosition = "position"
        private const val cDepartment = "department"
        private const val cPhones = "phones"
        private const val cEmails = "emails"
        private const val cSipIds = "sipIds"
        private const val cFlags = "flags"
        private const val cUrl = "url"
        private const val cNote = "note"

        private val TAG = PersonalContactsDatabase::class.java.name
    }
}
