package com.pelmebex.talker.main.details.contact.editors

import android.view.View
import ellevio.mango.AddressBook.AB
import ellevio.mango.AddressBook.ABContactType
import ellevio.mango.AddressBook.ABPhoneType
import ellevio.messenger.FullName
import ellevio.messenger.PersonalContact
import ellevio.messenger.ValueWithKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/**
 * What the personal contact editor checks before Save: a first name, and the phone/SIP/e-mail rows and their limits;
 * and the address-book editor's own rules: a whole name, its numbers deduplicated and cut at the limit without a report.
 */
@RunWith(RobolectricTestRunner::class)
class PersonalContactEditRulesTest {
    private class Screen : PersonalContactsEditAdapter.Listener {
        var saveEnabled: Boolean? = null
        var exceeded = false
        override fun setSaveEnabled(enable: Boolean) { saveEnabled = enable }
        override fun resetFocus() {}
        override fun setAppBarCollapsed() {}
        override fun onPickDate(item: PersonalContactField, v: View) {}
        override fun onPhonesCountExceeded() { exceeded = true }
    }

    // as the editor starts a new contact
    private val blank = PersonalContact.EMPTY.copy(newName = FullName(""))
    private fun phones(n: Int, from: Int = 0) = Array(n) { ValueWithKind("+7900000${from + it}", "mobile") }
    private fun PersonalContactsEditAdapter.phoneRows() = contactFields.filter { it.isPhoneField }

    @Test
    fun saveNeedsAFirstName() {
        val screen = Screen()
        val adapter = PersonalContactsEditAdapter(blank, screen)
        val first = adapter.contactFields.first { it.itemKind == PersonalContactField.KIND_FIRSTNAME }
        adapter.updateSaveButton()
        assertEquals(false, screen.saveEnabled)
        first.itemValue = "  "
        adapter.updateSaveButton()
        assertEquals(false, screen.saveEnabled)
        first.itemValue = "Ann"
        adapter.updateSaveButton()
        assertEquals(true, screen.saveEnabled)
    }

    @Test
    fun eachGroupKeepsOneBlankRowUpToItsLimit() {
        val adapter = PersonalContactsEditAdapter(blank, Screen())
        val head = adapter.phoneRows().single()
        assertEquals(PersonalContactField.KIND_PHONE_PRIMARY, head.itemKind)
        // typing into the blank row adds another blank row below it
        head.itemValue = "100"
        adapter.update(head)
        assertEquals(listOf("100", null), adapter.phoneRows().map { it.itemValue })
        assertEquals(PersonalContactField.KIND_PHONE, adapter.phoneRows()[1].itemKind)
        // clearing it again leaves that row as the group's only blank one
        head.itemValue = ""
        adapter.update(head)
        assertEquals(listOf(head), adapter.phoneRows())

        // a full group (10 phones) has no blank row; typing in the 5th e-mail adds none
        val full = PersonalContactsEditAdapter(blank.copy(newPhones = phones(10)), Screen())
        assertTrue(full.phoneRows().none { it.isEmpty })
        val emails = full.contactFields.filter { it.isEmailField }
        emails.last().itemValue = "a@b.c"
        full.update(emails.last())
        repeat(3) { full.contactFields.last { it.isEmailField }.let { e -> e.itemValue = "x$it@b.c"; full.update(e) } }
        assertEquals(5, full.contactFields.count { it.isEmailField })
        full.contactFields.last { it.isEmailField }.let { it.itemValue = "last@b.c"; full.update(it) }
        assertEquals(5, full.contactFields.count { it.isEmailField })
        assertNull(full.contactFields.firstOrNull { it.isEmailField && it.isEmpty })
    }

    @Test
    fun insertedNumbersPastTheLimitAreDroppedAndReported() {
        val screen = Screen()
        val inserted = blank.copy(newName = FullName("Bob"), newPhones = phones(3, 50))
        val adapter = PersonalContactsEditAdapter(blank.copy(newPhones = phones(8)), screen, inserted)
        // 8 saved + 2 of the 3 inserted, no blank row
        assertEquals(10, adapter.phoneRows().size)
        assertEquals("+790000051", adapter.phoneRows().last().itemValue)
        assertTrue(screen.exceeded)
        // the inserted name fills the blank one
        assertEquals("Bob", adapter.contactFields.first { it.itemKind == PersonalContactField.KIND_FIRSTNAME }.itemValue)

        val fits = Screen()
        PersonalContactsEditAdapter(blank.copy(newPhones = phones(7)), fits, inserted)
        assertFalse(fits.exceeded)
    }

    @Test
    fun addressBookSaveNeedsANameAndCutsNumbersSilently() {
        var saveEnabled: Boolean? = null
        val screen = object : AddressBookContactEditAdapter.Listener {
            override fun setAppBarCollapsed() {}
            override fun setSaveEnabled(enable: Boolean) { saveEnabled = enable }
        }
        // as the editor starts a new contact
        val source = AB.SourceId.DEFAULT
        val new = AB.Contact(source, "", ABContactType.PERSON, "", null, "", AB.Organization(source, "", ""), "", website = "", comment = "", phones = emptyList(), emails = emptyList())
        val adapter = AddressBookContactEditAdapter(Injekt.get(), new, screen)
        val about = adapter.items.filterIsInstance<AddressBookContactEditAdapter.AboutItem>().single()
        adapter.update(about)
        assertEquals(false, saveEnabled)
        about.name = "  "
        adapter.update(about)
        assertEquals(false, saveEnabled)
        // one field holds the whole name
        about.name = "Ann Lee"
        adapter.update(about)
        assertEquals(true, saveEnabled)

        // a repeated number shows once; past 10 rows the rest, and the blank row, are dropped
        val numbers = List(11) { AB.Phone("$it", "+7900000$it", ABPhoneType.MOBILE, "", "", false) }
        val full = AddressBookContactEditAdapter(Injekt.get(), new.copy(phones = listOf(numbers[0]) + numbers), screen)
        val rows = full.items.filterIsInstance<AddressBookContactEditAdapter.PhoneItem>().map { it.phone.phone }
        assertEquals(numbers.take(10).map { it.phone }, rows)
    }
}
