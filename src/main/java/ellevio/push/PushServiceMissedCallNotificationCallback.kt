/*
 * Fills in a missed-call notification builder from values fixed at construction. Tapping the
 * notification fires the open intent, dismissing it broadcasts a cancel for the notification id,
 * and a call-back action fires the callback intent. The timestamp is shown from the given UTC
 * time.
 */
package ellevio.push

import android.app.PendingIntent

import androidx.core.app.NotificationCompat

import com.pelmebex.talker.R

import kotlin.jvm.internal.Lambda

import ellevio.messenger.AggregatedContact
import ellevio.notifications.CallNotifications
import ellevio.notifications.NotificationBroadcastReceiver
import ellevio.utils.generateUniqueInt

/**
 * Set up the notification before displaying it.
 */
internal class PushServiceMissedCallNotificationCallback(
    private val notificationId: String,
    private val openIntent: PendingIntent,
    private val utcTime: Long,
    private val callbackIntent: PendingIntent,
    private val text: String
) : Lambda<Unit>(3), Function3<NotificationCompat.Builder, String, AggregatedContact, Unit> {

    /**
     * Changes the passed builder in place and returns Unit. The title appears only in the expanded
     * style, and the collapsed view shows the stored text.
     */
    override fun invoke(
        notification: NotificationCompat.Builder,
        title: String,
        contact: AggregatedContact
    ) {
        // The cancel intent is used when the notification is deleted
        val cancelIntent = CallNotifications.getCancelIntent(PushService.context, notificationId)

        // A fresh request code from generateUniqueInt combined with FLAG_CANCEL_CURRENT keeps this
        // delete intent from matching, and so reusing, an earlier pending intent with the same
        // cancel intent.
        val cancelPendingIntent = PendingIntent.getBroadcast(
            PushService.context,
            generateUniqueInt(),
            cancelIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or NotificationBroadcastReceiver.immutableFlag
        )

        // The inbox style has a single line, so when expanded it shows the title above the same
        // text as the collapsed view.
        val style = NotificationCompat.InboxStyle()
        style.setBigContentTitle(title)
        style.addLine(text)

        // Set up the notification
        notification
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .setOngoing(false)
            .setShowWhen(true)
            .setWhen(utcTime)
            .setDeleteIntent(cancelPendingIntent)
            .addAction(
                R.drawable.notification_center_icon_answer,
                PushService.context.getString(R.string.call_service_action_call_back),
                callbackIntent
            )
            .setContentText(text)
            .setStyle(style)
    }
}
