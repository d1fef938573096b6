/*
 * Integer identifiers for the profile card sheets: name, SIPs and about.
 */
package com.pelmebex.talker.settings.details

object ProfileSheet {
    const val NAME_SHEET = 1
    const val SIPS_SHEET = 2
    const val ABOUT_SHEET = 3
}
