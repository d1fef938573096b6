package ellevio.push

import android.app.PendingIntent
import android.content.Context

import androidx.core.app.NotificationCompat
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.TrampolineActivity
import com.pelmebex.talker.sip.CallServiceNotifications
import kotlinx.serialization.Serializable
import ellevio.config.BuildType
import ellevio.messenger.AggregatedContact
import ellevio.messenger.sipUriDisplayName
import ellevio.notifications.CallNotifications
import ellevio.notifications.NotificationBroadcastReceiver
import ellevio.notifications.NotificationType
import ellevio.notifications.notificationCenter
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.generateUniqueInt
import ellevio.utils.uiHandler

import unnamed.PushServiceConfiguration

object PushService {
    private val TAG = PushService::class.java.simpleName

    private fun defaultPushHandler(message: String) {
        // Dev builds surface unknown pushes as a system notification, but only if that type is
        // enabled; with it disabled nothing is shown or logged. Other builds only log them.
        if (BuildType.devFeatures.push.handleUnknownMessages) {
            if (notificationCenter.settingForNotificationType(NotificationType.N11_SYSTEM).enabled) {
                notificationCenter.showEventNotification(
                    NotificationType.N11_SYSTEM, "PUSH unknown message", message,  Clock.utc(),
                    notificationCenter.buildOpenChatListIntent()
                )
            }
        } else {
            Log.iP(TAG, "#PUSH unknown message: $message")
        }
    }

    class VoipPushMetrics(val callId: String, val sipReceiveTime: Long, val pushSendTime: Long, val pushReceiveTime: Long)

    // Timing data per call id; every access synchronizes on the map itself.
    private val voipPushMetrics = LinkedHashMap<String, VoipPushMetrics>()

    // Shows a short-lived "connecting" notification for an incoming VoIP push.
    private fun newCallNotification(push: VoipPush) {
        val displayName = push.payload.from.sipUriDisplayName
        /**
         * Takes the address between angle brackets and drops the scheme: "Bob <sip:1001@host>"
         * gives "1001@host". Without '<' or '>' the whole string is kept, so "sip:1001" gives
         * "1001".
         */
        val number = push.payload.from.substringAfter('<').substringBefore('>').substringAfter(':')

        var contact = notificationCenter.callNotificationsList.contactFromCallNumber(
                number, push.payload.contextId?.toLongOrNull(), false, displayName
            )
        notificationCenter.callNotificationsList.notificationAvatar(contact)
        /**
         * Unless the contact is a room, it is looked up again on the UI thread, after the avatar
         * call, before the notification is built.
         */
        uiHandler.post {
            if (contact.type != AggregatedContact.AggregatedType.ROOM) {
                contact = notificationCenter.callNotificationsList.contactFromCallNumber(
                    number, push.payload.contextId?.toLongOrNull(), false, displayName
                )
            }
            Log.p(TAG, "#newCallNotification $number > ${contact.name}")
            val actionIntent = notificationCenter.buildShowRecentCallsIntent(context)
            val notification: CallNotifications.CallNotification = notificationCenter.callNotificationsList.newCallNotification(
                App.instance, number, contact,
                NotificationType.N05_SIP_CONNECTING, false
            ) { builder, title, contact ->
                val text = CallServiceNotifications.getNotificationText(context, contact,
                    R.string.call_status_init)
                val n = builder.setContentIntent(actionIntent)
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setContentText(text)
                val style = NotificationCompat.BigTextStyle()
                style.setBigContentTitle(title)
                style.bigText(text)
                n.setStyle(style)
            }
            Log.d(TAG, "#newCallNotification : show 'initialization' N05_SIP_CONNECTING")
            notificationCenter.callNotificationsList.showCallNotification("N05_SIP_CONNECTING", notification)
            // The "connecting" notification is removed 1000 ms after it is posted, so it only
            // bridges the moment before the call screen appears.
            uiHandler.postDelayed({
                Log.d(TAG, "#newCallNotification : close 'initialization' N05_SIP_CONNECTING")
                notificationCenter.callNotificationsList.cancelCallNotification(
                    App.instance, "N05_SIP_CONNECTING")
            }, 1000)
        }
    }

    private fun missedCallNotification(notificationId: String, push: MissedCallPush, sentTime: Long) {
        // "sip:1001" becomes "1001"; a number without ':' is kept unchanged.
        val number = push.number.substringAfter(':')
        var contact = notificationCenter.callNotificationsList.contactFromCallNumber(
            number, push.context_id.toLongOrNull(), true, null)
        notificationCenter.callNotificationsList.notificationAvatar(contact)
        uiHandler.post {
            if (contact.type != AggregatedContact.AggregatedType.ROOM) {
                contact = notificationCenter.callNotificationsList.contactFromCallNumber(
                    number, push.context_id.toLongOrNull(), false, null)
            }
            Log.p(TAG, "#missedCallNotification $number > ${contact.name}")
            val actionIntent = notificationCenter.buildShowRecentCallsIntent(context)
            // A fresh request code keeps each call-back PendingIntent separate, so
            // FLAG_UPDATE_CURRENT cannot overwrite the intent of another missed-call notification.
            val callBackIntent = PendingIntent.getActivity(context, CallServiceNotifications.nextRequestId(),
                TrampolineActivity.intentMakeCall(context, number, notificationId),
                PendingIntent.FLAG_UPDATE_CURRENT or NotificationBroadcastReceiver.immutableFlag)
            // Falls back to the push send time when the payload has no start time.
            val time = push.start_time ?: sentTime
            val text = context.getString(R.string.call_service_missed_at, Clock.formatMissedCallPushTime(time))
            val notification: CallNotifications.CallNotification = notificationCenter.callNotificationsList.newCallNotification(
                App.instance, number, contact, NotificationType.N03_MISSED_CALL, false) { builder, title, contact ->
                val deleteIntent = PendingIntent.getBroadcast(context, generateUniqueInt(),
                    CallNotifications.getCancelIntent(context, notificationId),
                    PendingIntent.FLAG_CANCEL_CURRENT or NotificationBroadcastReceiver.immutableFlag)
                val n = builder.setContentIntent(actionIntent)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setShowWhen(true)
                    .setWhen(time)
                    .setDeleteIntent(deleteIntent)
                    .addAction(R.drawable.notification_center_icon_answer, context.getString(R.string.call_service_action_call_back), callBackIntent)
                    .setContentText(text)
                val style = NotificationCompat.InboxStyle()
                style.setBigContentTitle(title)
                style.addLine(text)
                n.setStyle(style)
            }
            notificationCenter.callNotificationsList.showMissedCallNotification(notificationId, notification)
        }
    }

    @Serializable
    class BadgePush(
        val badge: Int, val badgeWebChat: Int?
    ) {
        companion object {
            const val ACTION = "badgeupdate"
        }
    }

    fun checkPushToken(context: Context) {
        PushServiceConfiguration.checkPushToken(context)
    }

    private fun prepareVoipPushMetrics(push: VoipPush) {
        // A missing call id becomes the empty key, so all pushes without an id share, and
        // overwrite, one entry.
        val callId = push.payload.callId.orEmpty()
        synchronized(voipPushMetrics) {
            // A later push for the same call id replaces the earlier timings.
            voipPushMetrics[callId] = VoipPushMetrics(callId, push.payload.sipReceiveTime,
                push.pushSendTime, Clock.utc())
        }
    }

    fun metricsForIncomingCall(callId: String): Map<String, Any?> {
        // Returns an empty map when no push was recorded for this call id.
        val m = synchronized(voipPushMetrics) { voipPushMetrics[callId] } ?: return mapOf()
        // Integer division by 100 truncates: receive 5350 and send 3000 report 23.
        return mapOf("diffSIPReceiveTime" to (m.pushReceiveTime - m.sipReceiveTime) / 100,
            "diffPushSendTime" to (m.pushReceiveTime - m.pushSendTime) / 100)
    }

    fun metricsForHideIncomingCall(callId: String,
                                   incomingCallAppeared: Long): Map<String, Any?> {
        val m = synchronized(voipPushMetrics) { voipPushMetrics[callId] } ?: return mapOf()
        // diffShowIncomingCallScreen is measured from push receipt to the given appearance time,
        // also divided by 100.
        return mapOf("diffSIPReceiveTime" to (m.pushReceiveTime - m.sipReceiveTime) / 100,
            "diffPushSendTime" to (m.pushReceiveTime - m.pushSendTime) / 100,
            "diffShowIncomingCallScreen" to (incomingCallAppeared - m.pushReceiveTime) / 100)
    }
}
