/*
 * Integer codes for profile sheet item actions such as call, message and menu.
 */
package com.pelmebex.talker.settings.details

object ProfileSheetAction {
    const val CALL = 2
    const val VIDEOCALL = 3
    const val EMAIL = 4
    const val MESSAGE = 5
    const val MENU = 6
}
