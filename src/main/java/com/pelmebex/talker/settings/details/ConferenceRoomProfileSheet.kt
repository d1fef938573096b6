/*
 * Named integer codes, one to five, each identifying a distinct sheet.
 */
package com.pelmebex.talker.settings.details

object ConferenceRoomProfileSheet {
	const val NAME_SHEET = 1
	const val NUMBERS_SHEET = 2
	const val ABOUT_SHEET = 3
	const val MEMBERS_SHEET = 4
	const val CALLS_SHEET = 5
}
