/*
 * Integer ids one to five for the personal contact profile's sheets.
 */
package com.pelmebex.talker.settings.details

object PersonalContactProfileSheet {
    const val NAME_SHEET = 1
    const val NUMBERS_SHEET = 2
    const val ABOUT_SHEET = 3
    const val NOTIFICATIONS_SHEET = 4
    const val CALLS_SHEET = 5
}
