/*
 * Callback that creates a conference, taking a limit that may be null.
 */
package com.pelmebex.talker.main.details.chat

interface GroupCallLimitListener {
    fun createConference(limit: Int?)
}
