/*
 * Keeps the app in the foreground while video calls are active, with one ongoing notice per call
 * keyed by its join link. The companion's show and hide serialize the JoinParameters into an
 * intent extra and start the service, and onStartCommand decodes the extra and dispatches on the
 * action. Showing a notice records the call in an insertion-ordered map and builds a notification
 * with an end-call action. It then promotes the service with microphone, camera and phone-call
 * types and schedules itself to redraw just after each second of call duration. Hiding a notice
 * cancels that refresh, then either falls back to the most recently added remaining call's notice
 * or leaves the foreground and stops the service.
 */
package ellevio.classes

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Typeface
import android.media.AudioAttributes
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.pelmebex.talker.App
import com.pelmebex.talker.R
import com.pelmebex.talker.main.details.videocalls.VideoCallActivity

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import ellevio.mango.vkcalls.JoinParameters
import ellevio.mango.vkcalls.VideoCalls
import ellevio.notifications.NotificationBroadcastReceiver
import ellevio.notifications.existingChannel
import ellevio.serialization.serializer
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.generateUniqueInt
import ellevio.utils.getColorValue
import ellevio.utils.getStringValue
import ellevio.utils.postDebounced

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class VideoCallForegroundService : ForegroundService() {

    private val videoCalls: VideoCalls = Injekt.get()
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by vkJoinLink, and insertion order decides which remaining call's notice takes over
     * when one is hidden.
     */
    private val notifications = LinkedHashMap<String, NotificationData>()

    companion object {
        private val TAG = VideoCallForegroundService::class.java.simpleName
        // The id of a channel created here is this prefix plus Clock.utc(), so a recreated channel
        // gets a new id.
        private const val FOREGROUND_NOTIFICATION_CHANNEL = "videocallnotification."
        // Actions are bare suffixes that onHandleIntent compares exactly against intent.action.
        private const val ACTION_SHOW = ".SHOW"
        private const val ACTION_HIDE = ".HIDE"
        private const val ACTION_STOP = ".STOP"
        private const val ACTION_TOGGLE_MIC = ".MIC"
        private const val EXTRA_JOINTTO = "joinTo"

        // The service is started with startService, not startForegroundService, and any failure is
        // only logged by safeStartService.
        fun show(joinTo: JoinParameters) {
            Log.d(TAG, "#show")
            val intent = Intent(App.instance, VideoCallForegroundService::class.java)
            intent.action = ACTION_SHOW
            intent.putExtra(EXTRA_JOINTTO, serializer.encodeToString(joinTo))
            safeStartService(intent)
        }

        fun hide(joinTo: JoinParameters) {
            val intent = Intent(App.instance, VideoCallForegroundService::class.java)
            intent.action = ACTION_HIDE
            intent.putExtra(EXTRA_JOINTTO, serializer.encodeToString(joinTo))
            safeStartService(intent)
        }

        // Exceptions from startService, such as those Android raises when a background app may not
        // start a service, are logged and dropped.
        private fun safeStartService(intent: Intent) {
            try {
                App.instance.startService(intent)
            } catch (e: Throwable) {
                Log.e(TAG, e)
            }
        }

        // A new request code on every call keeps each PendingIntent distinct; the intent carries
        // only the action, which flips isMicOn on the active call.
        fun toggleMicIntent(context: Context): PendingIntent {
            val requestCode = generateUniqueInt()
            return PendingIntent.getService(
                context,
                requestCode,
                Intent(context, VideoCallForegroundService::class.java)
                    .apply {
                        action = ACTION_TOGGLE_MIC
                    },
                NotificationBroadcastReceiver.immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // Built like toggleMicIntent; its action hangs up the active call with the reason "end
        // call".
        fun stopIntent(context: Context): PendingIntent {
            val requestCode = generateUniqueInt()
            return PendingIntent.getService(
                context,
                requestCode,
                Intent(context, VideoCallForegroundService::class.java)
                    .apply {
                        action = ACTION_STOP
                    },
                NotificationBroadcastReceiver.immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    /**
     * The notification id stays fixed for the call's lifetime so each refresh replaces the same
     * notice. The single Runnable instance lets the handler find and remove the pending refresh.
     */
    data class NotificationData(
        val notificationId: Int,
        val joinParameters: JoinParameters,
        val updateTask: Runnable,
    )

    override fun onBind(intent: Intent): IBinder? = null

    /**
     * A null intent is ignored, and with START_NOT_STICKY the system does not recreate the service
     * after its process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let { onHandleIntent(it) }
        return START_NOT_STICKY
    }

    private fun onHandleIntent(intent: Intent) {
        // An absent, empty or undecodable extra yields null, so SHOW and HIDE then do nothing; the
        // mic and stop actions need no extra.
        val joinTo = intent.getStringExtra(EXTRA_JOINTTO)?.takeIf { it.isNotEmpty() }?.let { serializedJoinParameters ->
            try {
                serializer.decodeFromString<JoinParameters?>(serializedJoinParameters)
            } catch (e: Exception) {
                Log.w(JoinParameters::class.java.name, e)
                null
            }
        }
        Log.p(TAG, "#onHandleIntent: ${intent.extras}")
        when (intent.action) {
            ACTION_SHOW -> {
                if (joinTo != null) showForegroundNotice(joinTo)
            }

            ACTION_HIDE -> {
                if (joinTo != null) stopForeground(joinTo)
            }

            ACTION_TOGGLE_MIC -> {
                // Mic and stop act on videoCalls.activeCall whichever notice was tapped, and do
                // nothing when no call is active.
                videoCalls.activeCall?.let { it.isMicOn = !it.isMicOn }
            }

            ACTION_STOP -> {
                videoCalls.activeCall?.hangup("end call")
            }
        }
    }

    /**
     * Below Android O channels do not exist, so "" is returned; any error is logged and also gives
     * "".
     */
    private fun getNotificationChannel(): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return ""
        return try {
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A channel kept as is gets no changes; a new one is built only when none exists or
            // the old one was deleted.
            var channel = notificationManager.existingChannel(FOREGROUND_NOTIFICATION_CHANNEL)
            // a channel with another importance is recreated under a new id
            if (channel != null && channel.importance != NotificationManager.IMPORTANCE_DEFAULT) {
                notificationManager.deleteNotificationChannel(channel.id)
                channel = null
            }
            (channel ?: NotificationChannel(
                FOREGROUND_NOTIFICATION_CHANNEL + Clock.utc(),
                getString(R.string.notify_name_videocall),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = getString(R.string.notify_description_videocall)
                enableLights(false)
                enableVibration(false)
                setShowBadge(false)
                // A null sound, together with no lights, vibration or badge, keeps the channel
                // silent on every refresh.
                setSound(
                    null,
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                )
                notificationManager.createNotificationChannel(this)
            }).id
        } catch (e: Throwable) {
            Log.e(TAG, "#initNotificationChannel ${e.message}")
            ""
        }
    }

    private fun showForegroundNotice(joinTo: JoinParameters) {
        // getOrPut reuses the entry on repeated SHOW and on refreshes, keeping the notification id
        // and update task. The task calls this method again with the same joinTo, which forms the
        // refresh loop.
        val data = notifications.getOrPut(joinTo.vkJoinLink) {
            NotificationData(
                notificationId = generateUniqueInt(),
                joinParameters = joinTo,
                updateTask = Runnable { showForegroundNotice(joinTo) }
            )
        }
        try {
            val notificationChannel = getNotificationChannel()
            // Tapping the notice opens VideoCallActivity to join this call.
            val pendingIntent =
                PendingIntent.getActivity(
                    this,
                    generateUniqueInt(),
                    VideoCallActivity.intentToJoinCall(this, joinTo),
                    NotificationBroadcastReceiver.immutableFlag or PendingIntent.FLAG_UPDATE_CURRENT
                )
            val endCallPendingIntent = stopIntent(this)
            // All three start offsets equal the empty builder's length (0), so each span covers
            // exactly the end-call label, which is then frozen into a SpannedString.
            val textHangup = SpannableStringBuilder().apply {
                val fontSizeStart = length
                val color = getColorValue(R.color.callui_end_button_normal)
                val colorStart = length
                val boldStart = length
                append(getStringValue(R.string.call_service_action_end_call))

                setSpan(
                    StyleSpan(Typeface.BOLD),
                    boldStart,
                    length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                setSpan(
                    ForegroundColorSpan(color),
                    colorStart,
                    length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                setSpan(
                    RelativeSizeSpan(0.9f),
                    fontSizeStart,
                    length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }.let { SpannedString(it) }
            // Read from the currently active call in milliseconds, as the division by 1000 shows;
            // with no active call the text falls back to the connecting string.
            val duration = videoCalls.activeCall?.duration

            val title = getStringValue(R.string.videocall_title)
            val description = duration?.let {
                val timeElapsed = Clock.formatDuration(it / 1000)
                timeElapsed
            } ?: getStringValue(R.string.sip_status_connecting1)

            val foregroundNotice =
                NotificationCompat
                    .Builder(this, notificationChannel)
                    .setSmallIcon(R.drawable.push_icon)
                    .setContentTitle(title)
                    .setContentText(description)
                    .setContentIntent(pendingIntent)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setColorized(true)
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setStyle(NotificationCompat.BigTextStyle()
                        .setBigContentTitle(title).bigText(description)
                    )
                    .addAction(
                        R.drawable.notification_center_icon_end_call,
                        textHangup,
                        endCallPendingIntent,
                    )
                    .build()

            val foregroundServiceType =
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL

            // Reusing the call's fixed notification id replaces the notice in place, and
            // setOnlyAlertOnce keeps updates from alerting again.
            startForegroundCompat(
                data.notificationId,
                foregroundNotice,
                foregroundServiceType
            )
            // refresh the notice just after the call duration passes the next full second
            val oneSec = 1000L
            // With a duration of 12345 ms: 12345 % 1000 = 345, so 1000 - 345 + 10 = 665 ms, firing
            // at about 13010 ms. With no duration: 1000 - 500 + 10 = 510 ms.
            val postpone = oneSec - ((duration ?: oneSec / 2) % oneSec) + 10
            uiHandler.postDebounced(data.updateTask, postpone)
        } catch (e: Throwable) {
            // A failure skips the scheduling above, so the refresh loop for this call ends here.
            Log.e(TAG, "startForeground[${data.joinParameters.vkJoinLink}] error: ${e.message}")
        }
    }

    private fun stopForeground(joinTo: JoinParameters) {
        // An unknown join link leaves everything unchanged.
        val data = notifications[joinTo.vkJoinLink] ?: return
        // Cancelled before the entry is removed, because a pending run would call getOrPut and
        // insert the call again.
        uiHandler.removeCallbacks(data.updateTask)
        notifications.remove(joinTo.vkJoinLink)
        // Another call still has a notice: keep the service in the foreground with that notice.
        val remaining = notifications.values.lastOrNull()
        if (remaining != null) {
            // The remaining call's notice is posted before this call's notification is cancelled,
            // so the service stays in the foreground throughout.
            showForegroundNotice(remaining.joinParameters)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(data.notificationId)
            return
        }
        // The last call is gone, so the service leaves the foreground and stops itself.
        stopForegroundCompat(true)
        stopSelf()
    }
}
