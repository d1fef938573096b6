/*
 * Checks the string extensions for phone numbers. getAsNormalizedPhone keeps digits, star and hash
 * while dropping spacers and a leading plus. getAsFormattedPhone groups eleven-digit numbers by
 * their 7 or 8 prefix and leaves other text alone. getFindPhone pulls the number out of sip: and
 * tel: addresses.
 */
package ellevio.utils

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Phone numbers as the address book, call list and search normalise, format and find them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhoneNumbersTest {

    @Test
    fun normalisationStripsSpacersAndPlusButLeavesNonNumbers() {
        assertEquals("79123456789", "+7 (912) 345-67-89".getAsNormalizedPhone())
        // A non-breaking space and an en dash are dropped just like ordinary spaces and dashes.
        assertEquals("89123456789", "8 912 345\u00A067\u201389".getAsNormalizedPhone())
        assertEquals("1001", "10-01".getAsNormalizedPhone())
        // USSD-style codes keep their star and hash.
        assertEquals("*100#", "*100#".getAsNormalizedPhone())
        // Text without any digits comes back unchanged.
        assertEquals("alice", "alice".getAsNormalizedPhone())
    }

    @Test
    fun russianNumbersAreFormattedWithTheirPrefixAndShortOnesStayAsTheyAre() {
        assertEquals("+7 912 345-67-89", "+7 (912) 345-67-89".getAsFormattedPhone())
        // Eleven digits starting with 7 are an international number written without its plus.
        assertEquals("+7 912 345-67-89", "79123456789".getAsFormattedPhone())
        // A leading 8 keeps the area code in brackets, unlike the +7 form above.
        assertEquals("8 (912) 345-67-89", "8 912 345 67 89".getAsFormattedPhone())
        assertEquals("1001", "1001".getAsFormattedPhone())
        assertEquals("alice@host", "alice@host".getAsFormattedPhone())
    }

    @Test
    fun findPhoneTakesTheNumberOutOfSipAndTelAddresses() {
        assertEquals("79123456789", "sip:+7 912 345-67-89@voip.example".getFindPhone())
        // getFindPhone can also be called as a plain function, not only as an extension.
        assertEquals("84951234567", getFindPhone("tel:8 (495) 123-45-67"))
        assertEquals("1001", "1001".getFindPhone())
        // A SIP user part without digits gives null.
        assertNull("sip:alice@voip.example".getFindPhone())
        // Service accounts ("000...") are no phone numbers.
        assertNull("sip:000123@voip.example".getFindPhone())
    }
}
