/*
 * Runs a foreground service that shows an ongoing screen-sharing notification and passes its
 * events to a single delegate. Callers use the companion's start() and stop(). These set or clear
 * the shared delegate under a lock, then ask the system to start or stop the service. Each
 * onStartCommand either builds the notification and enters the foreground, or, when the intent
 * came from the notification's stop button, passes that on to the delegate. The delegate, start
 * counter and notification id live in the companion, so every instance in the process shares them.
 */
package ellevio.classes

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.pelmebex.talker.App
import com.pelmebex.talker.R
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ellevio.notifications.NotificationBroadcastReceiver
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.generateUniqueInt
import ellevio.utils.getNameTag

class MediaProjectionService : ForegroundService() {

    /**
     * Callbacks supplied through start(): showCallIntent gives the activity the notification opens
     * on tap, didStart runs after the service has entered the foreground, and shouldStop runs when
     * the notification's stop button is pressed.
     */
    interface Delegate {
        fun showCallIntent(): Intent
        fun didStart()
        fun shouldStop()
    }

    companion object {
        private val TAG = getNameTag(Companion::class)
        private const val ACTION_STOP = "action2"
        private const val NOTIFICATION_CHANNEL_PREFIX = "mediaprojectionchannel2."
        private var serviceDelegate: Delegate? = null
        /**
         * Counts calls to start(), so an instance can tell whether a newer start has happened since
         * it last ran onStartCommand.
         */
        private var startCount = 0
        /**
         * Fair lock that guards the delegate and the start counter; start() and stop() write them,
         * and the service callbacks read them.
         */
        private val mutex = ReentrantLock(true)
        /**
         * Stays -1 until the first didStart, then keeps one id for the process, so each later
         * start replaces the same notification instead of adding another.
         */
        private var notificationId : Int = -1

        /**
         * Records the delegate and bumps the counter before asking for the service, so the
         * onStartCommand this triggers sees both; a failure to start the service is only logged.
         */
        fun start(delegate: Delegate) {
            mutex.withLock {
                serviceDelegate = delegate
                startCount++
            }
            val ctx = App.instance
            try {
                ctx.startService(
                    Intent(
                        ctx,
                        MediaProjectionService::class.java
                    )
                )
            } catch (e: Throwable) {
                Log.e(getNameTag(this::class), e)
            }
        }

        /**
         * Clears the delegate first, so callbacks that arrive while the service shuts down reach
         * nobody, then asks the system to stop the service; failures are only logged.
         */
        fun stop() {
            mutex.withLock {
                serviceDelegate = null
            }
            val ctx = App.instance
            try {
                ctx.stopService(
                    Intent(
                        ctx,
                        MediaProjectionService::class.java
                    )
                )
            } catch (e: Throwable) {
                Log.e(getNameTag(this::class), e)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Snapshot of the counter, which onDestroy compares to detect a start() that came after
        // this command.
        seenStartCount = mutex.withLock { startCount }
        when(intent?.action) {
            // Sent by the stop button's PendingIntent; the service does not stop itself here, it
            // only tells the delegate.
            ACTION_STOP -> {
                shouldStop()
            }
            else -> {
                didStart()
            }
        }
        // The system does not recreate the service if it is killed.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private var seenStartCount = -1

    override fun onDestroy() {
        mutex.withLock {
            // Clears the delegate only when no start() has happened since this instance's last
            // onStartCommand. Example: start() makes the count 1, onStartCommand stores 1, then a
            // new start() makes it 2 before this runs; 2 != 1, so the new caller's delegate
            // survives.
            if (startCount == seenStartCount) serviceDelegate = null
        }
        super.onDestroy()
    }

    private fun didStart() {
        try {
            Log.d(TAG,"#startForeground")
            val channelId = getNotificationChannel()

            if (notificationId == -1) notificationId = generateUniqueInt()

            // Without a delegate the content intent is null and tapping the notification opens
            // nothing; each PendingIntent gets a fresh request code from generateUniqueInt.
            val pendingIntent = mutex.withLock { serviceDelegate }?.let { delegate ->
                PendingIntent.getActivity(
                    this@MediaProjectionService,
                    generateUniqueInt(),
                    delegate.showCallIntent(),
                    PendingIntent.FLAG_UPDATE_CURRENT or NotificationBroadcastReceiver.immutableFlag
                )
            }
            // The stop button targets this same service with ACTION_STOP, so pressing it comes
            // back through onStartCommand.
            val stopAction = PendingIntent.getService(
                this@MediaProjectionService,
                generateUniqueInt(),
                Intent(
                    this@MediaProjectionService,
                    MediaProjectionService::class.java
                ).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT or NotificationBroadcastReceiver.immutableFlag
            )

            val notification = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.push_icon)
                .setContentTitle(resources.getString(R.string.videocall_screen_sharing))
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(
                    0,
                    resources.getString(R.string.videocall_stop_screen_sharing),
                    stopAction
                ).build()

            // The delegate is told only after this call returns; an exception here or earlier is
            // logged, and the delegate's didStart is then not called.
            startForegroundCompat(
                notificationId,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
            )
            mutex.withLock { serviceDelegate }?.didStart()
        } catch (e: Throwable) {
            Log.e(getNameTag(this::class), e)
        }
    }

    private fun shouldStop() {
        mutex.withLock { serviceDelegate }?.shouldStop()
    }

    /**
     * Returns the id of a reusable channel and creates one if needed. Below Android O there are no
     * channels, so the empty id is returned; any failure is logged and also yields the empty id.
     */
    private fun getNotificationChannel(): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return ""

        return try {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // Takes the first channel whose id has the prefix; on Android R and later, channels
            // with a parent id are skipped.
            var channel = notificationManager.notificationChannels
                .find {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && it.parentChannelId != null)
                        false
                    else it.id.startsWith(NOTIFICATION_CHANNEL_PREFIX)
                }

            if (channel == null) {
                // New ids are the prefix plus Clock.utc(), so later calls find the channel by
                // prefix; it has high importance, but lights, vibration, badge and sound are all
                // turned off.
                channel = NotificationChannel(
                    NOTIFICATION_CHANNEL_PREFIX + Clock.utc(),
                    this.getString(R.string.notify_name_foreground_process),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description =
                        this@MediaProjectionService.getString(R.string.notify_description_foreground_process)
                    enableLights(false)
                    enableVibration(false)
                    setShowBadge(false)
                    setSound(
                        null, AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()
                    )
                }
                notificationManager.createNotificationChannel(channel)
            }
            return channel.id
        } catch (e: Throwable) {
            Log.e(TAG, "#initNotificationChannel ${e.message}")
            return ""
        }
    }
}
