/*
 * Holds the state of one video call and builds it from a messenger Call. fromCall checks that the
 * call id and participant UUID are non-empty. If either check fails, it logs an assertion with the
 * current stack trace and returns null. Otherwise the VideoCall carries only those ids, the
 * caller's name and the conference id, and every other field is empty or null.
 */
package com.pelmebex.talker.main.details.call

import ellevio.messenger.Call
import ellevio.messenger.Chat
import ellevio.messenger.Statistics
import ellevio.singletons.Log
import ellevio.utils.getCurrentStackTrace

/**
 * As a data class, copy() can produce an updated instance while this one stays unchanged.
 */
data class VideoCall(
    val participantUUID: String,
    val myName: String,
    val sipCallId: String,
    val internal_cid: String,
    val real_cid: String,
    val url: String,
    val numbersToInvite:List<String>?,    // при инициации звонка - куда звонить
    val chat: Chat?,
    val sipMakeCallId: Int?,
    val metricUsageType: Statistics.VcsUsageType?,
    val credentialsRequestId: Int?,
    val createConferenceRequestId: Int?,
    val createConferenceCallback: ((VideoCall) -> Unit)?
){
    companion object {
        fun fromCall(call: Call, myName: String): VideoCall? {
            // An absent callId counts as length 0, so both null and an empty id are logged here
            // and then rejected by the return below.
            if ((call.callId?.length ?: 0) <= 0) {
                var msg = "callId не может быть пустым"
                Log.wtf("assert", "${msg}\n${getCurrentStackTrace()}")
            }
            if ((call.callId?.length ?: 0) == 0)
                return null

            // Elvis binds tighter than ==, so this reads as (length ?: 0) == 0, and a null UUID is
            // also caught by the first operand.
            if (call.participantUUID == null || call.participantUUID?.length ?: 0 ==0) {
                var msg = "participantUUID не может быть пустым"
                Log.wtf("assert", "${msg}\n${getCurrentStackTrace()}")
            }
            if (call.participantUUID == null || call.participantUUID?.length ?: 0 ==0 )
                return null

            // A missing conferenceId becomes an empty internal_cid rather than null.
            return VideoCall(
                participantUUID = call.participantUUID,
                myName = myName,
                sipCallId = call.callId,
                internal_cid = call.conferenceId ?: "",
                real_cid = "",
                url = "",
                numbersToInvite = null,
                chat = null,
                sipMakeCallId = null,
                metricUsageType = null,
                credentialsRequestId = null,
                createConferenceRequestId = null,
                createConferenceCallback = null
            )
        }
    }
}
