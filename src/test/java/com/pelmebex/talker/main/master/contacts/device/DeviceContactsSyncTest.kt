/*
 * AddressBook stands in for the phone's contacts provider. Queries on Data.CONTENT_URI return one
 * contact made of a name row and a phone row, other queries get an empty cursor, and every insert
 * is recorded in a shared list. The test grants read and write access to contacts, opens the main
 * screen and waits for one account of AUTHENTICATOR_ACCOUNT_TYPE. It then waits for the
 * message-type row and checks the recorded inserts: the raw contact's account name and type, the
 * name, the number and the messenger address.
 */
package com.pelmebex.talker.main.master.contacts.device

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import ellevio.mango.await
import ellevio.mango.openMainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Signing in registers the app's device account, and its first sync writes a raw contact under that
 * account for the phone's own contact (Bob's number saved as "Bob Home"): name, number, call and
 * message rows pointing at Bob's accounts. The work is AccountManager's own sync task; the sync
 * adapter's onPerformSync only logs.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceContactsSyncTest {
    /** The device's address book with one contact; it keeps what the sync inserts. */
    class AddressBook : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            // Other URIs get an empty cursor with the requested columns, or only _ID when none are
            // requested, so those queries see no rows.
            if (uri != ContactsContract.Data.CONTENT_URI) return MatrixCursor(projection ?: arrayOf(ContactsContract.RawContacts._ID))
            val named = ContactsContract.DisplayNameSources.STRUCTURED_NAME
            // Both rows share the lookup key "bobhome" and ids 9, so they form one contact. In the
            // name row, data1 is the display name and data2 and data3 are the name's parts. In the
            // phone row, data1 is the number and data2 is the phone type.
            return MatrixCursor(arrayOf("lookup", "raw_contact_id", "contact_id", "mimetype", "display_name", "display_name_source",
                "data1", "data2", "data3", "photo_uri", "name_raw_contact_id")).apply {
                addRow(arrayOf("bobhome", 9L, 9L, "vnd.android.cursor.item/name", "Bob Home", named, "Bob Home", "Bob", "Home", null, 9L))
                addRow(arrayOf("bobhome", 9L, 9L, "vnd.android.cursor.item/phone_v2", "Bob Home", named, "+79990000002",
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, null, 9L))
            }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // The values are copied, so later changes the caller makes to its ContentValues do not
            // alter the record.
            inserted += uri to ContentValues(values)
            // Ids come from the list size after adding, so the first insert gets 101, the second
            // 102 and so on.
            return ContentUris.withAppendedId(uri, 100L + inserted.size)
        }
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
        /**
         * The list lives in the companion, so the test reads what the provider instance recorded.
         * CopyOnWriteArrayList lets the test iterate while more inserts may still arrive.
         */
        companion object { val inserted = java.util.concurrent.CopyOnWriteArrayList<Pair<Uri, ContentValues>>() }
    }

    @Test
    fun signingInSyncsTheDeviceContactsIntoTheAppsAccount() {
        Robolectric.setupContentProvider(AddressBook::class.java, ContactsContract.AUTHORITY)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val backend = stubserver.BackendServer().seed().start()
        // The activity is not used, because the checks read only the accounts and the provider's
        // inserts.
        val (standIn, _) = openMainScreen(backend)
        try {
            // The framework's AccountManager is fully qualified because the unqualified name in
            // this package refers to the class that holds AUTHENTICATOR_ACCOUNT_TYPE.
            val accounts = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication())
            await { accounts.getAccountsByType(AccountManager.AUTHENTICATOR_ACCOUNT_TYPE).isNotEmpty() }
            // single() fails if signing in registered more than one account of this type.
            val account = accounts.getAccountsByType(AccountManager.AUTHENTICATOR_ACCOUNT_TYPE).single()

            // the batch's last row: Bob's number on the phone offers a chat with Bob's messenger account
            await { AddressBook.inserted.any { it.second.getAsString("mimetype") == "vnd.android.cursor.item/vnd.ellevio.contacts.account.message" } }
            // This takes the first insert into RawContacts.CONTENT_URI, the raw contact that the
            // later data rows belong to.
            val raw = AddressBook.inserted.first { it.first == ContactsContract.RawContacts.CONTENT_URI }.second
            assertEquals(account.name, raw.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME))
            assertEquals(AccountManager.AUTHENTICATOR_ACCOUNT_TYPE, raw.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE))
            assertTrue(AddressBook.inserted.any { it.second.getAsString("data1") == "Bob Home" })
            assertTrue(AddressBook.inserted.any { it.second.getAsString("data2") == "+79990000002" })
            // The message row's data2 must hold Bob's messenger address, which links the phone's
            // contact to his account.
            assertTrue(AddressBook.inserted.any { it.second.getAsString("mimetype")?.endsWith(".message") == true && it.second.getAsString("data2") == "502@users.messenger.example" })
        } finally {
            standIn.stop()
            backend.stop()
        }
    }
}
