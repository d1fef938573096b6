/*
 * Ids one and two for the pick-contact profile's name and numbers sheets.
 */
package com.pelmebex.talker.settings.details

object PickContactProfileSheet {
    const val NAME_SHEET = 1
    const val NUMBERS_SHEET = 2
}
