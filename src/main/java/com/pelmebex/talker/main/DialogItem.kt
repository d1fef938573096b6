/*
 * Screens DetailsDialogActivity can open; each constant's name travels in the intent.
 */
package com.pelmebex.talker.main

enum class DialogItem {
    AB,
    WEBCHAT,
    ROOM,
    DIALPAD,
    MESSAGE_CONTACT,
    PERSONAL_CONTACT,
    ROSTER_CONTACT,
    CALL_DETAILS
}
