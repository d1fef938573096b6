/*
 * Registers a ContactsContract provider before the app opens, so the picker finds the device
 * contact Dave Device beside the personal contacts from the backend. The picker is built directly
 * from PickContactActivity.pickIntent wrapping a details intent for Bob's chat, which skips the
 * attachment sheet. Tapping Dave starts PickContactDetailsActivity, where his mobile number is
 * checked and OK is pressed. The backend's private chat with Bob must then hold a contact message
 * carrying both Dave's name and his number.
 */
package com.pelmebex.talker.pick

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmebex.talker.R
import ellevio.mango.await
import ellevio.mango.openMainScreen
import ellevio.mango.texts
import ellevio.messenger.ChatStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * The contact picker's device contacts: a contact of the phone's own address book shows beside the
 * personal ones, and its checked number goes to Bob's chat at the back-end stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceContactPickerTest {
    /** The device's address book: Dave Device with a mobile number; no raw contacts of excluded accounts. */
    class DeviceAddressBook : ContentProvider() {
        /**
         * Returning true reports the provider as loaded.
         */
        override fun onCreate() = true
        /**
         * Every query is answered the same way, whatever its projection, selection, arguments or
         * sort. Only the Data URI gets rows.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // Any other URI gets an empty cursor with a single _ID column, rather than null, so a
            // caller sees zero rows.
            if (uri != ContactsContract.Data.CONTENT_URI) return MatrixCursor(arrayOf(ContactsContract.RawContacts._ID))
            val named = ContactsContract.DisplayNameSources.STRUCTURED_NAME
            // The columns use their raw ContactsContract names. By the standard layout, data1 to
            // data3 mean different things for each mimetype.
            return MatrixCursor(arrayOf("lookup", "raw_contact_id", "contact_id", "mimetype", "display_name", "display_name_source",
                "data1", "data2", "data3", "photo_uri", "name_raw_contact_id")).apply {
                // The name row: data1 is the display name, data2 the given name and data3 the
                // family name, as in StructuredName.
                addRow(arrayOf("dave", 7L, 7L, "vnd.android.cursor.item/name", "Dave Device", named, "Dave Device", "Dave", "Device", null, 7L))
                // The phone row of the same raw contact, 7: data1 is the number, data2 the type
                // (mobile) and data3, the label, is null.
                addRow(arrayOf("dave", 7L, 7L, "vnd.android.cursor.item/phone_v2", "Dave Device", named, "+79990000077",
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, null, 7L))
            }
        }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes are not supported: insert returns no URI, and delete and update report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun aDeviceContactIsSentToTheChat() {
        // Registered under the real contacts authority before the main screen opens, so the
        // resolver's queries for that authority reach this provider.
        Robolectric.setupContentProvider(DeviceAddressBook::class.java, ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val backend = stubserver.BackendServer().seed().start()
        val (standIn, main) = openMainScreen(backend)
        try {
            val bobId = "502@users.messenger.example"
            await { Injekt.get<ChatStorage>()[bobId] != null }
            // the picker as the chat's attachment sheet opens it (ContactPickersTest takes that way)
            val picker = Robolectric.buildActivity(PickContactActivity::class.java,
                PickContactActivity.pickIntent(main, PickContactDetailsActivity.intent(main, Injekt.get<ChatStorage>()[bobId]!!))).setup().get()
            // The list of the picker built above, searched by row text in the same way as in
            // ContactPickersTest.
            val list = picker.findViewById<RecyclerView>(R.id.contact_list)
            fun row(name: String) = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).any { t -> t.contains(name) } }
            // the device's contact beside the personal ones
            await { row("Carol") != null && row("Device") != null }
            row("Device")!!.performClick()

            // Drains the picker's started intents up to the details screen's request; first throws
            // if there is none.
            val request = generateSequence { shadowOf(picker).nextStartedActivityForResult }.first { it.intent.component?.className == PickContactDetailsActivity::class.java.name }
            val details = Robolectric.buildActivity(PickContactDetailsActivity::class.java, request.intent).setup().get()
            val items = details.findViewById<RecyclerView>(R.id.recyclerView)
            // Dave in the header shows that the details screen loaded the device contact.
            await { details.findViewById<TextView>(R.id.name).text.contains("Dave") && items.childCount > 0 }
            (0 until items.childCount).map { items.getChildAt(it) }.first { texts(it).any { t -> t.replace(Regex("[^0-9]"), "").endsWith("9990000077") } }
                .findViewById<View>(R.id.clickableView).performClick()
            // The row whose digits end in 9990000077 is checked first; clickMenuItem returns true
            // only if OK was found and handled.
            assertTrue(shadowOf(details).clickMenuItem(R.id.action_ok))
            assertEquals(Activity.RESULT_OK, shadowOf(details).resultCode)

            val private = backend.state.chats.first { it.members.contains(bobId) && it.type == stubserver.BackendState.PRIVATE }
            await { private.messages.any { it.type == "contact" } }
            // The payload must hold Dave's name as well as the number, so the name of a device
            // contact is sent too.
            assertTrue(private.messages.last().payload.toString().let { it.contains("9990000077") && it.contains("Dave") })
        } finally {
            standIn.stop()
            backend.stop()
        }
    }
}
