/*
 * Holds integer identifiers for the address-book profile sheets, numbered 1 to 4: name, numbers,
 * about and calls.
 */
package com.pelmebex.talker.settings.details

object AddressBookProfileSheet {
    // Sheets

    const val NAME_SHEET = 1
    const val NUMBERS_SHEET = 2
    const val ABOUT_SHEET = 3
    const val CALLS_SHEET = 4
}
