/*
 * Extension helpers for CallMessage: they convert a message into a CallMessageEntity for storage,
 * check whether it belongs to a call-list type, and cancel a missed-call notification once this
 * account has answered. Further helpers read sid bounds from a list, taking the first element as
 * the upper bound and the last as the lower.
 */
@file:JvmName("CallDatabaseKt")

package ellevio.db2.calls

import com.pelmebex.talker.App
import ellevio.api.myAccount
import ellevio.messenger.CallListType
import ellevio.messenger.CallMessage
import ellevio.notifications.notificationCenter
import ellevio.singletons.Log

fun CallMessage.toEntity(): CallMessageEntity {
    // sid!! throws if sid is null, and the three nulls leave those entity columns unset.
    return CallMessageEntity(sid!!, kind.value, stime, flags, payload, null, null, null, data.filterKey)
}

fun CallMessage.hideMissedNotificationIfAnswered() {
    Log.d("CallMessage", "#hideMissedNotificationIfAnswered ${data.outgoing}, ${data.answeredByAccount}, $currentState")
    // Only incoming calls answered by this account cancel the notification, and nothing happens
    // when notificationId is null.
    if (!data.outgoing && data.answeredByAccount == myAccount) {
        Log.d("CallMessage", "cancelling call notification ${data.notificationId}")
        data.notificationId?.let {
            notificationCenter.callNotificationsList.cancelCallNotification(App.instance, it)
        }
    }
}

fun CallMessage.isValidCall(forType: CallListType): Boolean {
    // A message without a sid is rejected for every list type, including ANY.
    if (sid == null) {
        return false
    }
    return when (forType) {
        CallListType.MISSED -> {
            return data.currentState == CallMessage.MangoCallState.MISSED
        }
        CallListType.RECORDS -> {
            return data.callRecord.type == CallMessage.RecordType.RECORD
        }
        CallListType.VOICEMAIL -> {
            return data.callRecord.type == CallMessage.RecordType.VOICE_MAIL
        }
        CallListType.ANY -> {
            return true
        }
    }
}

fun List<CallMessage>.notEmptySortedListRange(): Pair<Long, Long> {
    require(isNotEmpty())
    // Returns (last sid, first sid), for example (3, 9) for sids [9, 5, 3]; require throws
    // IllegalArgumentException on an empty list.
    return Pair(last().sid!!, first().sid!!)
}

fun List<CallMessage>?.maxSid(): Long? {
    // Null when the list is null or empty.
    return this?.firstOrNull()?.sid
}

fun List<CallMessage>?.minSid(): Long? {
    return this?.lastOrNull()?.sid
}
