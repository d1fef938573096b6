/*
 * Posts a reminder notification offering to call a number or dismiss the reminder. The call action
 * starts CallService with ACTION_MAKE_CALL and the number under "ABONENT_ID". The cancel action
 * broadcasts ACTION_CANCEL_REMIND_NOTIFICATION with the number under EXTRA_NUMBER to
 * NotificationBroadcastReceiver. The finished builder is handed to NotificationBuilder as an
 * N014_REMINDER notification.
 */
@file:JvmName("RemindMeNotificationsKt")

package com.pelmebex.talker.main.details.call

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.pelmebex.talker.CallService
import com.pelmebex.talker.R
import com.pelmebex.talker.sip.CallServiceNotifications
import ellevio.notifications.NotificationBroadcastReceiver
import ellevio.notifications.NotificationBuilder
import ellevio.notifications.NotificationType
import ellevio.utils.generateUniqueInt

internal const val KEY_NUMBER = "number"
internal const val KEY_TEXT = "text"
internal const val KEY_NOTIFICATION_ID = "id"
internal const val WORKER_TAG_PREFIX = "remind_me_about_"
const val EXTRA_NUMBER = "number"
const val ACTION_CANCEL_REMIND_NOTIFICATION = "com.pelmebex.talker.ACTION_CANCEL_REMIND_NOTIFICATION"

/**
 * notificationId is used only as the id the notification is posted under, while text becomes its
 * title.
 */
internal fun showNotification(context: Context, notificationId: String, text: String, number: String) {
    val id = notificationId
    var reqCode = CallServiceNotifications.nextRequestId()
    val callIntent = Intent(context, CallService::class.java).apply {
        action = CallService.Actions.ACTION_MAKE_CALL.value
        putExtra("ABONENT_ID", number)
    }

    // FLAG_UPDATE_CURRENT keeps a matching pending intent but replaces its extras with this
    // number.
    val callPendingIntent = PendingIntent.getService(context, reqCode, callIntent, NotificationBroadcastReceiver.immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT)
    reqCode = generateUniqueInt()
    val cancelIntent = Intent(context, NotificationBroadcastReceiver::class.java).apply {
        action = ACTION_CANCEL_REMIND_NOTIFICATION
        putExtra(EXTRA_NUMBER, number)
    }

    // FLAG_CANCEL_CURRENT discards any matching earlier pending intent, so only this one can fire
    // the cancel broadcast.
    val cancelPendingIntent = PendingIntent.getBroadcast(context, reqCode, cancelIntent, NotificationBroadcastReceiver.immutableFlag or PendingIntent.FLAG_CANCEL_CURRENT)
    val builder = NotificationCompat.Builder(context, "undefined").apply {
        setSmallIcon(R.drawable.push_icon)
        setOnlyAlertOnce(false)
        setAutoCancel(true)
        setShowWhen(false)
        setContentTitle(text)
        // Being ongoing keeps the notification from being swiped away, which leaves the cancel
        // action as the way to dismiss it.
        setOngoing(true)
        addAction(0, context.getString(R.string.chat_make_call), callPendingIntent)
        addAction(0, context.getString(R.string.btn_cancel2), cancelPendingIntent)
    }

    NotificationBuilder(builder, NotificationType.N014_REMINDER)
        .withSettings(false)
        .asyncNotify(context, id)
}
