/*
 * A foreground service that shows a notification with a title, a status and the SIP account while
 * it runs. Callers use the companion's start, stop and restart, which send intents carrying an
 * action. onStartCommand builds the notification and enters the foreground on START and RESTART,
 * and leaves it on STOP. The companion flag isStarted is set by start and cleared by stop, and it
 * gates both stop and restart. START and RESTART are sent with startForegroundService, which
 * obliges the service to call startForeground soon after it starts.
 */
package com.pelmebex.talker.sip

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import ellevio.api.mySipAccount
import ellevio.classes.ForegroundService
import ellevio.notifications.NotificationBroadcastReceiver
import ellevio.notifications.NotificationBuilder
import ellevio.notifications.NotificationType
import ellevio.notifications.notificationCenter
import ellevio.singletons.Log
import ellevio.ui.dialogs.KeepAliveNotificationDialog
import ellevio.utils.generateUniqueInt

class KeepAliveService: ForegroundService() {
    companion object {
        private const val TAG = "KeepAliveService"
        const val EXTRA_TITLE = "title"
        const val EXTRA_STATUS = "status"

        const val ACTION_START = "KeepAliveService.START"
        const val ACTION_STOP = "KeepAliveService.STOP"
        const val ACTION_RESTART = "KeepAliveService.RESTART"

        const val KEEP_ALIVE_TIMEOUT = 5000L

        /**
         * Refers to the live service between onCreate and onDestroy; the lint suppression covers
         * holding a Context in a static field.
         */
        @SuppressLint("StaticFieldLeak")
        internal var instance: KeepAliveService? = null
        /**
         * Records what callers asked for, not whether the service really runs: start sets it
         * before launching, even if the launch then fails.
         */
        private var isStarted = false

        fun start(context: Context, title: String, status: String) {
            isStarted = true

            val intent = Intent(context, KeepAliveService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_STATUS, status)

            safeStartService(context, intent, true)
        }

        fun stop(context: Context) {
            // A second stop, or a stop without a start, returns without sending anything.
            if (!isStarted) return
            isStarted = false
            val intent = Intent(context, KeepAliveService::class.java)
                .setAction(ACTION_STOP)
            // STOP does not post a notification, so it uses plain startService;
            // startForegroundService would demand a startForeground call.
            safeStartService(context, intent, false)
        }

        /**
         * Re-posts the notification only after a start, and returns the flag so the caller knows
         * whether a restart was sent.
         */
        fun restart(context: Context): Boolean {
            if (isStarted) {
                val intent = Intent(context, KeepAliveService::class.java)
                    .setAction(ACTION_RESTART)
                safeStartService(context, intent, true)
            }

            return isStarted
        }

        /**
         * Catches any exception, such as the platform refusing to start a service from the
         * background, and logs it instead of passing it to callers.
         */
        private fun safeStartService(context: Context, intent: Intent, useForeground: Boolean) {
            try {
                Log.d(TAG, "#service: ${intent.action}")
                if (useForeground) {
                    ContextCompat.startForegroundService(context, intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Throwable) {
                Log.e(TAG, e)
            }
        }

        /**
         * Computed once and shared by START and RESTART, so a restart replaces the same
         * notification instead of adding another.
         */
        private val keepAliveNotificationId = generateUniqueInt()
    }

    private val keepAliveNotification: NotificationBuilder

    /**
     * Builds one notification template per service instance; each START mutates this builder, so
     * RESTART re-shows the last title and status. The hide action opens the keep-alive dialog, and
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0.
     */
    init {
        val builder = NotificationCompat.Builder(this, "undefined")
            .setSmallIcon(R.drawable.push_icon)
            .setContentIntent(notificationCenter.buildOpenAppIntent())
            .addAction(
                0,
                App.instance.getString(R.string.notify_sip_keepalive_hide),
                PendingIntent.getActivity(
                    App.instance,
                    0,
                    KeepAliveNotificationDialog.showIntent(App.instance),
                    PendingIntent.FLAG_CANCEL_CURRENT or NotificationBroadcastReceiver.immutableFlag
                )
            )
            .setAutoCancel(false)
            .setOngoing(false)
        keepAliveNotification = NotificationBuilder(builder, NotificationType.N13_KEEPALIVE)
            .withSettings(false)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        Log.d(TAG, "#onCreate")
    }

    override fun onDestroy() {
        Log.d(TAG, "#onDestroy")
        super.onDestroy()
        instance = null
    }

    /**
     * Binding is not supported; the service is driven only by start intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * A null or unknown action matches no branch, and the service stays in its current state.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        when (action) {
            ACTION_START -> {
                val title = intent?.getStringExtra(EXTRA_TITLE)
                val status = intent?.getStringExtra(EXTRA_STATUS)
                Log.d(TAG, "#onStartCommand $action, $status")

                keepAliveNotification.builder.apply {
                    setContentTitle(title)
                    // The collapsed line joins the status and the account with " - ", while the
                    // expanded style puts them on separate lines.
                    setContentText("$status - $mySipAccount")
                    val bigText = NotificationCompat.BigTextStyle()
                    bigText.setBigContentTitle(title)
                    bigText.bigText("$status\n$mySipAccount")
                    setStyle(bigText)
                }

                try {
                    val notification = keepAliveNotification.builder.build()
                    // This must run soon after startForegroundService; a failure is only logged
                    // and the service is left running.
                    startForegroundCompat(
                        keepAliveNotificationId,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    )
                } catch (e: Throwable) {
                    Log.e(TAG, e.message)
                }
            }

            ACTION_STOP -> {
                Log.d(TAG, "#onStartCommand $action")
                // Removes the notification before stopping, so it does not outlive the service.
                stopForegroundCompat(true)
                stopSelf()
            }

            ACTION_RESTART -> {
                Log.d(TAG, "#onRestartCommand $action")
                try {
                    stopForegroundCompat(true)
                    NotificationBuilder(keepAliveNotification.builder, NotificationType.N13_KEEPALIVE)
                        .withSettings(false)
                    val notification = keepAliveNotification.builder.build()
                    startForegroundCompat(
                        keepAliveNotificationId,
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    )
                } catch (e: Throwable) {
                    Log.e(TAG, e.message)
                }
            }
        }

        // After the process is killed, the system does not recreate the service; callers must
        // start it again.
        return START_NOT_STICKY
    }

    /**
     * Called when the foreground type's time limit runs out. stop(this) sends STOP through the
     * companion, but only if isStarted is still true.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        Log.e(TAG, "#onTimeout $startId, $fgsType: foreground service type has timed out")
        super.onTimeout(startId, fgsType)
        stop(this)
    }
}
