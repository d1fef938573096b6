package com.pelmebex.talker.main.details.chat.groups

/**
 * Sheet codes 1 to 4; keep each one distinct.
 */
object GroupProfileSheet {
    const val NAME_SHEET = 1
    const val DESCRIPTION_SHEET = 2
    const val OPTIONS_SHEET = 3
    const val MEMBERS_SHEET = 4
}
