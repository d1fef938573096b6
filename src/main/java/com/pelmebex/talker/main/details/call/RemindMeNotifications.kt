/*
 * Schedules and cancels a one-time reminder to call a phone number back. remindMe builds the
 * reminder text and puts the notification tag, number and text into a broadcast intent for
 * RemindMeReceiver. It then schedules that intent with AlarmManager. When the alarm fires, the
 * receiver calls showNotification, which posts a notification with call and cancel actions. cancel
 * rebuilds the same intent from the number to find and drop the pending alarm, then removes any
 * shown notification by its tag. Both methods identify a reminder only by the normalized number,
 * so each number has at most one reminder at a time.
 */
package com.pelmebex.talker.main.details.call

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.pelmebex.talker.R
import com.pelmebex.talker.TrampolineActivity
import com.pelmebex.talker.sip.CallServiceNotifications
import ellevio.messenger.AggregatedContact
import ellevio.notifications.NotificationBroadcastReceiver
import ellevio.notifications.NotificationBuilder
import ellevio.notifications.NotificationCenterImpl
import ellevio.notifications.NotificationType
import ellevio.notifications.notificationCenter
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.generateUniqueInt
import ellevio.utils.getNameTag
import ellevio.utils.uiHandler

class RemindMeNotifications
constructor(private val context: Context) {

    // PendingIntent matching ignores extras but compares data, and every request code here is 0.
    // The tel: URI is therefore the only thing that keeps reminders for different numbers apart,
    // and remindMe and cancel must build it the same way.
    private fun getAlarmIntent(normalizedNumber: String): Intent =
        Intent(context, RemindMeReceiver::class.java).apply {
            data = Uri.parse("tel:$normalizedNumber")
        }

    fun remindMe(
        number: String,
        name: String,
        delayMinutes: Int,
    ) {
        Log.p(TAG, "#remindMe $number, $name, $delayMinutes")
        // Normalizing means differently formatted forms of one number share a single alarm and
        // notification tag.
        val normalizedNumber = AggregatedContact.normalizeNumberForFilter(number)
        // For example, 15 minutes gives 15 * 60 * 1000L = 900000 ms.
        val delayMs = delayMinutes * 60 * 1000L
        val remindT = Clock.utc() + delayMs
        // remindT is used only to show the reminder time inside the notification text.
        val timeStr = Clock.formatChatMessageTime(remindT)
        // When the reminder notification type is set to hide content, the contact name is replaced
        // by the bracketed hidden-number string.
        val text =
            if (notificationCenter
                    .settingForNotificationType(NotificationType.N014_REMINDER)
                    .showContent
            ) {
                context.getString(
                    R.string.call_reminder_call_to,
                    name,
                    timeStr,
                )
            } else {
                context.getString(
                    R.string.call_reminder_call_to,
                    "[${context.getString(R.string.call_info_hidden_number)}]",
                    timeStr,
                )
            }

        val intent =
            getAlarmIntent(normalizedNumber).apply {
                // The tag is the prefix plus the normalized number, and cancel removes the
                // notification under this same tag.
                putExtra(KEY_NOTIFICATION_ID, "$WORKER_TAG_PREFIX$normalizedNumber")
                putExtra(KEY_NUMBER, normalizedNumber)
                putExtra(KEY_TEXT, text)
            }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing reminder for this number.
        // AlarmManager also replaces an alarm that uses a matching PendingIntent, so a new
        // reminder overrides the old one.
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT or
                    PendingIntent.FLAG_UPDATE_CURRENT or
                    NotificationBroadcastReceiver.immutableFlag,
            )
        val alarmManager =
            context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // Without an AlarmManager, nothing is scheduled and the reminder is lost apart from the
        // log line.
        if (alarmManager == null) {
            Log.e(TAG, "No alarm manager")
            return
        }

        // Schedule backup alarm at (delayMs + 20 s)
        // in case user denies permission to exact alarm
        val triggerAtMillis = System.currentTimeMillis() + delayMs
        // Before Android 12 (S), exact alarms need no permission check. setExactAndAllowWhileIdle
        // also fires while the device is in Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent,
            )
            return
        }

        // This path runs when exact alarms are not allowed. An in-process timer fires after
        // delayMs, sends the pending broadcast if it still exists, and then cancels it in
        // AlarmManager so the backup alarm does not fire a second time. The timer only runs if the
        // process is still alive at that point.
        uiHandler.postDelayed({
            // FLAG_NO_CREATE returns null if the reminder was already sent or cancelled, so the
            // timer does nothing in that case.
            val pendingIntent =
                PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT or
                        PendingIntent.FLAG_NO_CREATE or
                        NotificationBroadcastReceiver.immutableFlag,
                )
            pendingIntent?.let {
                try {
                    pendingIntent.send()
                } catch (e: Throwable) {
                    Log.e(this::class.getNameTag(), e)
                }
                alarmManager.cancel(pendingIntent)
            }
        }, delayMs)
        // This inexact alarm shares the PendingIntent with the timer above. Whichever path fires
        // first consumes the one-shot intent.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis + 20_000L, pendingIntent)
    }

    // The notification is removed even when no pending alarm is found, which covers reminders that
    // have already fired.
    fun cancel(number: String) {
        Log.p(TAG, "#cancel $number")
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        @Suppress("KotlinConstantConditions")
        if (alarmManager === null) return

        val normalizedNumber = AggregatedContact.normalizeNumberForFilter(number)
        val intent = getAlarmIntent(normalizedNumber)
        // FLAG_NO_CREATE only looks up an existing reminder for this number and never creates one.
        val pendingIntent =
            PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT or
                    PendingIntent.FLAG_NO_CREATE or
                    NotificationBroadcastReceiver.immutableFlag,
            )
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            // Cancelling the PendingIntent itself makes later lookups return null, including the
            // fallback timer in remindMe.
            pendingIntent.cancel()
        } else Log.wP(TAG, "#cancel $number intent not found")

        // cancel old notification
        NotificationCenterImpl.notificationManager(context).cancel(
            "$WORKER_TAG_PREFIX$normalizedNumber",
            0
        )
    }

    companion object {
        private const val TAG = "RemindMeNotifications"
    }
}

/**
 * Shared prefix of the notification tag that remindMe sets and cancel clears.
 */
private const val WORKER_TAG_PREFIX = "remind_me_about_"
/**
 * Action of the notification's cancel button, sent to NotificationBroadcastReceiver together with
 * EXTRA_NUMBER.
 */
const val ACTION_CANCEL_REMIND_NOTIFICATION = "com.pelmebex.talker.ACTION_CANCEL_REMIND_NOTIFICATION"

/**
 * EXTRA_NUMBER and KEY_NUMBER hold the same "number" key.
 */
const val EXTRA_NUMBER = "number"
/**
 * These keys must match the literal strings that RemindMeReceiver reads.
 */
private const val KEY_NOTIFICATION_ID = "id"
private const val KEY_NUMBER = "number"
private const val KEY_TEXT = "text"

/**
 * Posts the reminder under notificationId. The call action opens TrampolineActivity to dial the
 * number. The cancel action broadcasts ACTION_CANCEL_REMIND_NOTIFICATION. Both actions get fresh
 * request codes, so a new notification does not overwrite the actions of earlier ones.
 */
internal fun showNotification(
    context: Context,
    notificationId: String,
    text: String,
    number: String
) {
    val callIntent =
        PendingIntent.getActivity(
            context,
            CallServiceNotifications.nextRequestId(),
            TrampolineActivity.intentMakeCall(
                context,
                number,
                null,
                true,
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or NotificationBroadcastReceiver.immutableFlag,
        )

    // Cancel notification intent
    val clearIntent =
        PendingIntent.getBroadcast(
            context,
            generateUniqueInt(),
            Intent(context, NotificationBroadcastReceiver::class.java).apply {
                // The action and number let the receiver tell which reminder the cancel button
                // belongs to.
                action = ACTION_CANCEL_REMIND_NOTIFICATION
                putExtra(EXTRA_NUMBER, number)
            },
            PendingIntent.FLAG_CANCEL_CURRENT or
                    NotificationBroadcastReceiver.immutableFlag
        )

    // setOngoing stops the notification from being swiped away, while setAutoCancel still
    // dismisses it when tapped.
    NotificationBuilder(
        NotificationCompat
            .Builder(context, "undefined")
            .setSmallIcon(R.drawable.push_icon)
            .setOnlyAlertOnce(false)
            .setAutoCancel(true)
            .setShowWhen(false)
            .setContentTitle(text)
            .setOngoing(true)
            .addAction(
                0,
                context.getString(R.string.chat_make_call),
                callIntent,
            )
            .addAction(
                0,
                context.getString(R.string.btn_cancel2),
                clearIntent,
            ),
        NotificationType.N014_REMINDER,
    )
        .withSettings(false)
        .asyncNotify(context, notificationId)
}
