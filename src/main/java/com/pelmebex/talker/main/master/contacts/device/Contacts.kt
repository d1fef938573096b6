/*
 * Builds intents that open a contact editor prefilled from a messenger contact or from one raw
 * number. The target is the device contacts app, the personal shared-contact editor, or the
 * address-book editor for a given source. Each launcher returns silently when the fragment is
 * detached, then builds its intent and starts it. The two Intent extensions turn a BaseContact or
 * a number into ContactsContract insert extras: a list of data rows under Insert.DATA, plus a flag
 * asking the editor to finish after saving. A last helper reads a device contact's display-name
 * source to tell whether a real name was set.
 */
package com.pelmebex.talker.main.master.contacts.device

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Organization
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.CommonDataKinds.Website
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Intents

import com.pelmebex.talker.main.NavigationFragment
import com.pelmebex.talker.main.details.contact.editors.AddressBookContactEditActivity
import com.pelmebex.talker.main.details.contact.editors.PersonalContactEditActivity

import ellevio.mango.AddressBook.AB
import ellevio.mango.AddressBook.MangoAddressBook
import ellevio.messenger.BaseContact
import ellevio.messenger.Company
import ellevio.messenger.EmailKind
import ellevio.messenger.FullName
import ellevio.messenger.MessageContact
import ellevio.messenger.PhoneKind
import ellevio.messenger.SipKind
import ellevio.messenger.ValueWithKind
import ellevio.messenger.WebChatContact
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.copyToClipboard
import ellevio.utils.hasPermission
import ellevio.utils.isPhoneNumber

import uy.kohesive.injekt.injekt
import uy.kohesive.injekt.api.get

/**
 * Opens the system contact inserter filled with the contact's fields. The intent is started only
 * when some activity resolves it, so on a device without a contacts app nothing happens.
 */
fun createDeviceContact(fragment: NavigationFragment, contact: BaseContact) {
    // Every launcher checks for a null context first, because requireContext below throws on a
    // detached fragment.
    if (fragment.context == null) return
    // Ставим флаг true, чтобы "вмержить" имя
    val intent = Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI)
        .putExtraForContactEditor(contact, true)
    if (intent.resolveActivity(fragment.requireContext().packageManager) != null)
        fragment.startActivity(intent)
}

fun createSharedContact(fragment: NavigationFragment, contact: MessageContact) {
    if (fragment.context == null) return
    fragment.startActivity(
        PersonalContactEditActivity.newOrEditIntent(
            fragment.requireContext(),
            account = null, // новый контакт
            newData = contact
        )
    )
}

fun createSharedContact(fragment: NavigationFragment, contact: WebChatContact) {
    if (fragment.context == null) return
    fragment.startActivity(
        PersonalContactEditActivity.newOrEditIntent(
            fragment.requireContext(),
            account = null, // новый контакт
            newData = contact
        )
    )
}

fun createVpbxContact(fragment: NavigationFragment, sourceId: AB.SourceId, contact: WebChatContact) {
    if (fragment.context == null) return
    fragment.startActivity(AddressBookContactEditActivity.newIntent(fragment.requireContext(), sourceId, contact))
}

fun createVpbxContact(fragment: NavigationFragment, sourceId: AB.SourceId, contact: MessageContact) {
    if (fragment.context == null) return
    fragment.startActivity(AddressBookContactEditActivity.newIntent(fragment.requireContext(), sourceId, contact))
}

/**
 * Builds one data row. The MIME type selects the kind of field, then the value and its type code
 * go under the keys that kind uses.
 */
private fun newContactData(mime: String, dataKey: String, dataValue: String, typeKey: String, type: Int) =
    ContentValues().also { data ->
        data.put(ContactsContract.Data.MIMETYPE, mime)
        data.put(dataKey, dataValue)
        data.put(typeKey, type)
    }

/**
 * The same row without a type column, for kinds such as notes that have none.
 */
private fun newContactData(mime: String, dataKey: String, dataValue: String) =
    ContentValues().also { data ->
        data.put(ContactsContract.Data.MIMETYPE, mime)
        data.put(dataKey, dataValue)
    }

/**
 * Fills the insert extras from a contact and returns the same intent for chaining. Each field
 * becomes one ContentValues row in a list, and rows are added only for non-null, non-empty values.
 * Web chat contacts skip birthday, website, SIP and department/title, and their note holds the
 * source text instead.
 */
fun Intent.putExtraForContactEditor(contact: BaseContact, insertName: Boolean): Intent {
    val isWebChatContact = contact is WebChatContact
    val list: ArrayList<ContentValues> = arrayListOf()

    if (insertName) {
        Log.p("Contacts.prepareIntentExtra", "new name: " + contact.name)
        // The plain NAME extra is set alongside the structured-name row. A missing last name is
        // stored as an empty string.
        putExtra(ContactsContract.Intents.Insert.NAME, contact.name.toString())

        list.add(ContentValues().also { data ->
            data.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
            data.put(StructuredName.GIVEN_NAME, contact.name.firstName)
            data.put(StructuredName.FAMILY_NAME, contact.name.lastName ?: "")
        })
    }

    if (!isWebChatContact) {
        contact.birthday?.let { birthday ->
            list.add(
                newContactData(
                    Event.CONTENT_ITEM_TYPE, Event.START_DATE, Clock.formatBirthday(birthday),
                    Event.TYPE, Event.TYPE_BIRTHDAY
                )
            )
        }
        contact.url?.takeIf { it.isNotEmpty() }?.let { url ->
            list.add(newContactData(Website.CONTENT_ITEM_TYPE, Website.URL, url, Website.TYPE, Website.TYPE_WORK)) }
        contact.note?.takeIf { it.isNotEmpty() }?.let { note ->
            list.add(newContactData(Note.CONTENT_ITEM_TYPE, Note.NOTE, note)) }
    } else if (isWebChatContact) {
        // For a web chat contact, the only note written is the source text, and only when the
        // source is non-empty.
        if ((contact as WebChatContact).source.isNotEmpty()) list.add(
            newContactData(Note.CONTENT_ITEM_TYPE,
                Note.NOTE,
                contact.getNotesSourceText()))
    }
    // An organization row is added when any of the three company fields is set. For a web chat
    // contact with only a department or position, the row carries just the MIME type.
    if (contact.company.name.isNotEmpty() || contact.company.department.isNotEmpty() || contact.company.position.isNotEmpty())
        list.add(ContentValues().also { data ->
            data.put(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
            if (contact.company.name.isNotEmpty())
                data.put(Organization.COMPANY, contact.company.name)

            if (!isWebChatContact) {
                if (contact.company.department.isNotEmpty())
                    data.put(Organization.DEPARTMENT, contact.company.department)
                if (contact.company.position.isNotEmpty())
                    data.put(Organization.TITLE, contact.company.position)
            }
        })
    // Each phone maps its kind to the matching Phone type, and any kind not listed becomes
    // TYPE_OTHER. For example, three phones give three rows.
    contact.phones?.forEach { number ->
        val phoneKind = when (number.kindAsPhone) {
            PhoneKind.MOBILE -> Phone.TYPE_MOBILE
            PhoneKind.HOME -> Phone.TYPE_HOME
            PhoneKind.WORK -> Phone.TYPE_WORK
            PhoneKind.HOMEFAX -> Phone.TYPE_FAX_HOME
            PhoneKind.WORKFAX -> Phone.TYPE_FAX_WORK
            PhoneKind.MAIN -> Phone.TYPE_MAIN
            else -> Phone.TYPE_OTHER
        }
        list.add(newContactData(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number.value, Phone.TYPE, phoneKind))
    }
    // SIP rows follow the same mapping, with HOME and WORK kept and everything else set to OTHER.
    if (!isWebChatContact)
        contact.sipIds?.forEach { sip ->
            val sipKind = when (sip.kindAsSip) {
                SipKind.HOME -> SipAddress.TYPE_HOME
                SipKind.WORK -> SipAddress.TYPE_WORK
                else -> SipAddress.TYPE_OTHER
            }
            list.add(newContactData(SipAddress.CONTENT_ITEM_TYPE, SipAddress.SIP_ADDRESS, sip.value, SipAddress.TYPE, sipKind))
        }
    contact.emails?.forEach { email ->
        val emailKind = when (email.kindAsEmail) {
            EmailKind.HOME -> Email.TYPE_HOME
            EmailKind.WORK -> Email.TYPE_WORK
            else -> Email.TYPE_OTHER
        }
        list.add(newContactData(Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email.value, Email.TYPE, emailKind))
    }
    // The row list is attached even when no row was added.
    putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, list)
    // Asks the contacts editor to finish once the save completes.
    putExtra("finishActivityOnSaveCompleted", true)
    return this
}

/**
 * Routes a raw number. Anything isPhoneNumber accepts goes into the PHONE extra as mobile.
 * Anything else becomes a work SIP address row and is also copied to the clipboard.
 */
fun Intent.putExtraForAddNumber(context: Context, number: String): Intent {
    if (isPhoneNumber(number))
        putExtra(Intents.Insert.PHONE, number)
            .putExtra(Intents.Insert.PHONE_TYPE, Phone.TYPE_MOBILE)
    else {
        val list: ArrayList<ContentValues> = arrayListOf()
        list.add(ContentValues().also {
            it.put(ContactsContract.Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE)
            it.put(SipAddress.SIP_ADDRESS, number)
            it.put(SipAddress.TYPE, SipAddress.TYPE_WORK)
        })
        putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, list)
        copyToClipboard(context, number, number)
    }
    putExtra("finishActivityOnSaveCompleted", true)
    return this
}

/**
 * An empty number opens a blank raw-contact inserter with no prefilled extras.
 */
fun createDeviceContact(fragment: NavigationFragment, selectedNumber: String) {
    if (fragment.context == null) return

    val intent = Intent(Intent.ACTION_INSERT)
        .setType(ContactsContract.RawContacts.CONTENT_TYPE)
    if (selectedNumber.isNotEmpty()) {
        intent.putExtraForAddNumber(fragment.requireContext(), selectedNumber)
    }
    fragment.startActivity(intent)
}

/**
 * Passes the number to the personal editor as a mobile phone, or opens the editor empty when no
 * number is given.
 */
fun createSharedContact(fragment: NavigationFragment, selectedNumber: String) {
    if (fragment.context == null) return

    val intent =
        if (selectedNumber.isEmpty()) PersonalContactEditActivity.newIntent(fragment.requireContext())
        else PersonalContactEditActivity.newIntent(fragment.requireContext(), selectedNumber, PhoneKind.MOBILE.value)
    fragment.startActivity(intent)
}

/**
 * An empty number opens a blank editor for the source. Otherwise the number is wrapped into an
 * otherwise empty MessageContact and handed to the overload above. It goes in as a mobile phone,
 * or as an OTHER SIP entry when isPhoneNumber rejects it.
 */
fun createVpbxContact(fragment: NavigationFragment, sourceId: AB.SourceId, selectedNumber: String) {
    if (fragment.context == null) return

    if (selectedNumber.isEmpty()) {
        fragment.startActivity(AddressBookContactEditActivity.newIntent(fragment.requireContext(), sourceId))
        return
    }

    val isPhone = isPhoneNumber(selectedNumber)
    val phones = if (isPhone) arrayOf(ValueWithKind(selectedNumber, PhoneKind.MOBILE.value)) else null
    val sips =
        if (isPhone) null else arrayOf(ValueWithKind(selectedNumber, SipKind.OTHER.value))
    val contact = MessageContact(FullName(""), "", null, Company.EMPTY, phones, sips, null, "", "")

    createVpbxContact(fragment, sourceId, contact)
}

/**
 * Triggers a source lookup on the injected address book.
 */
fun checkABSources() {
    injekt.get<MangoAddressBook>().getSources()
}

/**
 * Returns true without querying when READ_CONTACTS is not granted. Otherwise each row's
 * DISPLAY_NAME_SOURCE is checked and the last row decides. The name counts as empty unless it came
 * from a structured or phonetic name, so a name taken from a phone number gives true. With no
 * rows, or a failure before the first row, the result stays false.
 */
fun isDeviceContactNameEmpty(context: Context, uri: Uri): Boolean {
    if (!context.hasPermission(Manifest.permission.READ_CONTACTS)) return true
    var isNameEmpty = false
    var cursor: Cursor? = null
    try {
        cursor = context.contentResolver.query(uri, arrayOf(ContactsContract.Contacts.Entity.DISPLAY_NAME_SOURCE), null, null, null)
        // A null cursor throws here and ends in the catch.
        while (checkNotNull(cursor).moveToNext()) {
            val nameSource = cursor.getInt(0)
            // Имя считается заданным, только если оно взято из структурированного или фонетического имени
            isNameEmpty = nameSource != ContactsContract.DisplayNameSources.STRUCTURED_NAME && nameSource != ContactsContract.DisplayNameSources.STRUCTURED_PHONETIC_NAME
        }
        cursor.close()
    } catch (e: Throwable) {
        Log.e("Contacts.isDeviceContactNameEmpty", "#isDeviceContactNameEmpty exception: $e")
    } finally {
        cursor?.close()
    }
    return isNameEmpty
}
