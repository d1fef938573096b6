package com.pelmebex.talker.main.master.contacts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The searchable forms of a contact's values, which contact search and the dial pad's digits match against. */
@RunWith(RobolectricTestRunner::class)
class ContactSearchRulesTest {
    private fun forms(value: String?, type: Int = 1) = SearchableData.build(value, type)?.second?.let { it.number7 to it.number8 }

    @Test
    fun phoneNumbersMatchTypedWithEitherRussianPrefixAndSipOrTextStaysAsIs() {
        // a phone number as typed or stored, spacers dropped: both the 7 and the 8 form, so digits typed either way match
        assertEquals("79990000003" to "89990000003", forms("+7 (999) 000-00-03"))
        assertEquals("79990000003" to "89990000003", forms("8 999 000 00 03"))
        // a short internal number has one form
        assertEquals("101" to null, forms("101"))
        // a SIP address is matched lowercased, before the phone check
        assertEquals("carol@sip.test" to null, forms(" Carol@Sip.Test "))
        // a name, a value of type 0 and a blank value carry no number form
        assertNull(forms("Support line"))
        assertNull(forms("+79990000003", type = 0))
        assertNull(SearchableData.build("   ", 1))
        assertEquals("Support line", SearchableData.build("  Support line ", 1)!!.first)
    }
}
