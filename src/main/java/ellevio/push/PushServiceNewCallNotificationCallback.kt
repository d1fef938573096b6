/*
 * Fills in a notification builder for a new call, using text built from the contact and the
 * call-init status string. Auto-cancel is off, so a tap opens the intent without dismissing the
 * notification. It is also not ongoing, so the user can still swipe it away.
 */
package ellevio.push

import android.app.PendingIntent

import androidx.core.app.NotificationCompat

import com.pelmebex.talker.R
import com.pelmebex.talker.sip.CallServiceNotifications

import kotlin.jvm.internal.Lambda

import ellevio.messenger.AggregatedContact

/**
 * Set up the notification before displaying it.
 */
internal class PushServiceNewCallNotificationCallback(
    private val openIntent: PendingIntent
) : Lambda<Unit>(3), Function3<NotificationCompat.Builder, String, AggregatedContact, Unit> {

    /**
     * Unlike the missed-call callback, this sets no delete intent, action or timestamp. The title
     * is used only by the expanded style.
     */
    override fun invoke(
        notification: NotificationCompat.Builder,
        title: String,
        contact: AggregatedContact
    ) {
        // The text is derived here from the contact, not passed in, so it follows whatever name
        // the contact resolves to.
        val text = CallServiceNotifications.getNotificationText(
            PushService.context,
            contact,
            R.string.call_status_init
        )

        // Big text style lets the full text wrap when expanded instead of being cut to one line.
        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.setBigContentTitle(title)
        bigTextStyle.bigText(text)

        // Set up the notification
        notification
            .setContentIntent(openIntent)
            .setAutoCancel(false)
            .setOngoing(false)
            .setContentText(text)
            .setStyle(bigTextStyle)
    }
}
