/*
 * Integer identifiers, one to six, for the sheets of a roster contact profile; the constants carry
 * no behavior of their own.
 */
package com.pelmebex.talker.settings.details

object RosterContactProfileSheet {
    /**
     * 1 - name
     * 2 - numbers
     * 3 - outgoing calls
     * 4 - about
     * 5 - notifications
     * 6 - calls
     */
    const val NAME_SHEET = 1
    const val NUMBERS_SHEET = 2
    const val OUTGOING_CALLS_SHEET = 3
    const val ABOUT_SHEET = 4
    const val NOTIFICATIONS_SHEET = 5
    const val CALLS_SHEET = 6
}
