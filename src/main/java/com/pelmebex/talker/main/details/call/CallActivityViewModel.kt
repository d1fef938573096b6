/*
 * Actions a call screen delegates: opening chats, showing call quality, finding conference rooms
 * and reporting hidden incoming calls.
 */
package com.pelmebex.talker.main.details.call

import ellevio.messenger.Call
import ellevio.messenger.ConferenceRoom

interface CallActivityViewModel {
    fun openChat(call: Call)
    fun showQuality(call: Call?)
    fun conferenceRoomByNumber(number: String): ConferenceRoom?
    fun reportHideIncomingCall(callId: String, appeared: Long, hideReason: String)
}
