/*
 * Keeps a started, unbound service in the foreground with a status notification, driven entirely
 * by intents. The companion's start, stop and restart build an intent with an action and send it
 * through safeStartService, and onStartCommand acts on that action. One notification builder per
 * service instance is changed in place by START and posted again by RESTART, so a restart keeps
 * the last title and text. The companion flag isStarted gates stop and restart: stop sends nothing
 * unless start ran first, and restart reports whether it sent anything.
 */
package com.pelmebex.talker

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import ellevio.api.mySipAccount
import ellevio.notifications.NotificationBroadcastReceiver
import ellevio.notifications.NotificationBuilder
import ellevio.notifications.NotificationType
import ellevio.notifications.notificationCenter
import ellevio.singletons.Log
import ellevio.ui.dialogs.KeepAliveNotificationDialog
import ellevio.utils.generateUniqueInt

class KeepAliveService : Service()
{
    /**
     * Built once per service instance and shared by the START and RESTART branches. Its action
     * opens the dialog from a PendingIntent with FLAG_CANCEL_CURRENT, so any earlier PendingIntent
     * for that intent is replaced rather than reused.
     */
    private val keepAliveNotification = NotificationBuilder(
        NotificationCompat.Builder(this, "undefined")
            .setSmallIcon(R.drawable.push_icon)
            .setContentIntent(notificationCenter.buildOpenAppIntent())
            .addAction(
                0,
                App.instance.getString(R.string.notify_sip_keepalive_hide),
                PendingIntent.getActivity(
                    App.instance,
                    0,
                    KeepAliveNotificationDialog.showIntent(App.instance),
                    NotificationBroadcastReceiver.immutableFlag or PendingIntent.FLAG_CANCEL_CURRENT
                )
            )
            .setAutoCancel(false)
            .setOngoing(false),
        NotificationType.N13_KEEPALIVE
    ).withSettings(false)

    override fun onCreate()
    {
        super.onCreate()
        // Set here and cleared in onDestroy, so it is non-null only while the service exists.
        instance = this
        Log.d(TAG, "#onCreate")
    }

    override fun onDestroy()
    {
        Log.d(TAG, "#onDestroy")
        super.onDestroy()
        instance = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        val action = intent?.action

        // A null intent or an unrecognised action does nothing, and the service still returns
        // START_NOT_STICKY.
        if (null != action)
        {
            when (action)
            {
                ACTION_START ->
                {
                    val title = intent.getStringExtra(EXTRA_TITLE)
                    val status = intent.getStringExtra(EXTRA_STATUS)
                    Log.d(TAG, "#onStartCommand $action, $status")
                    // Example: status "Registered" and account "100" give the text "Registered -
                    // 100". A missing status extra shows as "null".
                    keepAliveNotification.builder
                        .setContentTitle(title)
                        .setContentText(status + " - " + mySipAccount)
                        .setStyle(
                            NotificationCompat.BigTextStyle().also { style ->
                                style.setBigContentTitle(title)
                                style.bigText(status + "\n" + mySipAccount)
                            }
                        )

                    try
                    {
                        // A failure here is only logged, so the service keeps running without
                        // foreground status.
                        startForeground(keepAliveNotificationId, keepAliveNotification.builder.build())
                    }
                    catch (e: Throwable)
                    {
                        Log.e(TAG, e.message)
                    }
                }

                ACTION_RESTART ->
                {
                    Log.d(TAG, "#onRestartCommand $action")
                    try
                    {
                        // Removes the current notification, re-applies the type settings to the
                        // same builder, then posts it again under the same id.
                        stopForeground(true)
                        // re-applies the notification settings to the shared builder
                        NotificationBuilder(
                            keepAliveNotification.builder,
                            NotificationType.N13_KEEPALIVE
                        ).withSettings(false)
                        startForeground(keepAliveNotificationId, keepAliveNotification.builder.build())
                    }
                    catch (e: Throwable)
                    {
                        Log.e(TAG, e.message)
                    }
                }

                ACTION_STOP ->
                {
                    Log.d(TAG, "#onStartCommand $action")
                    stopForeground(true)
                    stopSelf()
                }
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder?
    {
        return null
    }

    companion object
    {
        private val TAG = KeepAliveService::class.java.simpleName
        // Generated once per process, so every START and RESTART posts to the same notification
        // id.
        private val keepAliveNotificationId = generateUniqueInt()
        const val KEEP_ALIVE_TIMEOUT = 5_000L

        const val ACTION_START = "KeepAliveService.START"
        const val ACTION_STOP = "KeepAliveService.STOP"
        const val ACTION_RESTART = "KeepAliveService.RESTART"
        const val EXTRA_TITLE = "title"
        const val EXTRA_STATUS = "status"

        internal var instance: KeepAliveService? = null

        // Tracks calls made through this companion, not whether the service is actually running.
        // It is set before the intent is delivered.
        private var isStarted = false

        fun start(context: Context, title: String, status: String)
        {
            isStarted = true
            val intent = Intent(context, KeepAliveService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_STATUS, status)
            safeStartService(context, intent)
        }

        fun stop(context: Context)
        {
            // A second stop, or a stop without a prior start, sends no intent.
            if (!isStarted) return else isStarted = false
            val intent = Intent(context, KeepAliveService::class.java)
                .setAction(ACTION_STOP)

            safeStartService(context, intent)
        }

        fun restart(context: Context): Boolean
        {
            if (isStarted)
            {
                val intent = Intent(context, KeepAliveService::class.java)
                    .setAction(ACTION_RESTART)
                safeStartService(context, intent)
            }
            // True only when a restart intent was sent.
            return isStarted
        }

        private fun safeStartService(context: Context, intent: Intent)
        {
            try
            {
                // Errors from startService, such as start restrictions on newer Android versions,
                // are logged and swallowed. Callers see no failure, and isStarted keeps whatever
                // value it was given.
                context.startService(intent)
            }
            catch (e: Throwable)
            {
                Log.e(TAG, e.message.orEmpty(), e)
            }
        }
    }
}
