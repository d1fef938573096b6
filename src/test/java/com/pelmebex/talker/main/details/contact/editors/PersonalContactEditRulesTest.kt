package com.pelmebex.talker.main.details.contact.editors

import android.view.View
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

/** What the personal contact editor checks before Save: a first name, and the phone/SIP/e-mail rows and their limits. */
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
}
