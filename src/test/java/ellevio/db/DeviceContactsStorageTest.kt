/*
 * Runs the app's registered DeviceContactsStorage against PhoneBook, a content provider installed
 * under the contacts authority. PhoneBook answers queries on raw_contacts with an empty cursor and
 * answers any other query with one contact's data rows, one row per detail. Each test grants
 * READ_CONTACTS and registers the provider before asking the storage for its contacts. The first
 * test checks the name, note, website, company, phone and email read from those rows. The second
 * checks that a birthday written as "90-05-17" comes back as 17 May 1990.
 */
package ellevio.db

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import ellevio.messenger.Company
import ellevio.messenger.DeviceContactsStorage
import ellevio.messenger.EmailKind
import ellevio.messenger.PhoneKind
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.util.Calendar

/** The device contacts storage as the app registers it reads a contact's details from the phone book. */
@RunWith(RobolectricTestRunner::class)
class DeviceContactsStorageTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun deviceContactsAreReadFromThePhoneBook() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        // All seven rows share lookup key lk7, raw contact id 70 and contact id 7, and single()
        // fails unless they come back as exactly one contact.
        val eve = Injekt.get<DeviceContactsStorage>().contacts().single()
        // The name row holds "Eve Stone" in data1, "Eve" in data2 and "Stone" in data3, while the
        // note and website rows hold their values in data1.
        assertEquals(listOf("Eve", "Stone", "Eve Stone", "neighbour", "https://eve.example"),
            listOf(eve.givenName, eve.familyName, eve.fullName, eve.note, eve.url))
        // The organization row carries the company in data1, the title in data4 and the department
        // in data5. The expected Company lists them as company, department, title.
        assertEquals(Company("Acme", "R&D", "CTO"), eve.company)
        // The kind is compared as PhoneKind.MOBILE.value against the Phone.TYPE_MOBILE put in
        // data2 of the phone_v2 row, and the number keeps its plus, spaces and dashes.
        assertEquals(listOf("+7 999 000-00-07" to PhoneKind.MOBILE.value), eve.phones!!.map { it.value to it.kind })
        // The Email.TYPE_WORK in data2 of the email_v2 row is expected as EmailKind.WORK.value.
        assertEquals(listOf("eve@example.com" to EmailKind.WORK.value), eve.emails!!.map { it.value to it.kind })
    }

    @Test
    fun aBirthdayWithATwoDigitYearIsReadInItsCentury() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY)
        // The birthday is a millisecond time, and it is read back through a Calendar in the
        // default zone.
        val born = Calendar.getInstance().apply { timeInMillis = Injekt.get<DeviceContactsStorage>().contacts().single().birthday!! }
        // Calendar.MAY is 4 because months count from zero, and the two-digit year 90 of
        // "90-05-17" must come back as 1990.
        assertEquals(listOf(1990, Calendar.MAY, 17), listOf(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH)))
    }

    /** The phone book: ContactsContract.Data rows of one contact, a row per detail. */
    class PhoneBook : ContentProvider() {
        /**
         * These are the cursor's column names in the order that row fills them, so the two must
         * change together.
         */
        private val columns = arrayOf("lookup", "raw_contact_id", "contact_id", "mimetype", "display_name",
            "display_name_source", "data1", "data2", "data3", "data4", "data5", "photo_uri")
        /**
         * Builds one data row from the fixed contact columns, then the given values padded with
         * nulls up to data5, then a null photo_uri. For example, row("note", "neighbour") gives
         * data1 = neighbour and data2..data5 = null. At most five values may be passed, since 5 -
         * data.size must not be negative.
         */
        private fun row(mime: String, vararg data: Any?) =
            arrayOf<Any?>("lk7", 70, 7, "vnd.android.cursor.item/$mime", "Eve Stone", ContactsContract.DisplayNameSources.STRUCTURED_NAME,
                *data, *arrayOfNulls(5 - data.size), null)

        /**
         * Projection, selection, arguments and order are all ignored, so every query other than
         * raw_contacts gets the same seven rows.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            if (uri.pathSegments.first() == "raw_contacts") MatrixCursor(arrayOf("_id")) else MatrixCursor(columns).apply {
                addRow(row("name", "Eve Stone", "Eve", "Stone"))
                addRow(row("phone_v2", "+7 999 000-00-07", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))
                addRow(row("email_v2", "eve@example.com", ContactsContract.CommonDataKinds.Email.TYPE_WORK))
                // The two nulls fill data2 and data3, so that the title lands in data4 and the
                // department in data5.
                addRow(row("organization", "Acme", null, null, "CTO", "R&D"))
                addRow(row("note", "neighbour"))
                addRow(row("website", "https://eve.example", 5))
                // The birthday is written with a two-digit year, and its Event.TYPE_BIRTHDAY goes
                // in data2.
                addRow(row("contact_event", "90-05-17", ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY))
            }

        /**
         * Only query is used; the other overrides report success on create and otherwise do
         * nothing.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

}
