/*
 * Wraps a NotificationCompat.Builder for one NotificationType and turns that type's settings into
 * sound, vibration, lights and an Android notification channel, then posts the notification or
 * starts a foreground service with it. The expected order is withSettings first, then asyncNotify
 * or asyncStartForeground. withSettings fills the lights, sound, vibrate and insistent fields and
 * calls initNotificationChannel, which picks or creates the channel and sets its id on the
 * builder. The posting methods build the notification and, if posting throws, retry once after the
 * optional exception handler has changed the builder. On Android O and later, insistent
 * notifications use a silent channel, and the companion plays a looping vibration and a
 * RingtonePlayer sound itself. The companion keeps process-wide records of which NotificationType
 * owns the current ringtone and vibration, so stop calls from another type leave them running.
 */
package ellevio.notifications

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ellevio.classes.ForegroundService
import ellevio.classes.RingtonePlayer
import ellevio.messenger.AppSettings
import ellevio.singletons.Clock
import ellevio.singletons.Log
import ellevio.utils.nameTag
import ellevio.utils.uiHandler

class NotificationBuilder(
    val builder: NotificationCompat.Builder,
    private val channelType: NotificationType) {

    /**
     * Set only by withSettings, and only when the type is enabled and has at least one of lights,
     * vibration or sound; it selects a silent channel and the manual ringing path.
     */
    private var insistent: Boolean = false
    /**
     * Called with the builder after the first post fails, before the single retry; when null there
     * is no retry.
     */
    private var applyOnException: ((NotificationCompat.Builder) -> Unit)? = null
    var lights: Boolean = false
        private set
    var sound: String? = null
        private set
    var vibrate: Boolean = false
        private set
    /**
     * Stays empty until withSettings runs, and is empty below Android O or when channel setup
     * throws.
     */
    var channelId: String = ""
        private set

    companion object {
        private const val TAG = "NotificationBuilder"
        /**
         * Waveform timings in milliseconds that alternate off and on, starting with a 700 ms
         * delay; the same array serves channels, the pre-O builder and the manual vibration loop.
         */
        private val vibrationPattern = longArrayOf(700, 300, 200, 500)
        /**
         * Channel ids are the type name followed by this infix; both the channel lookup and the
         * deletion of stale channels match on it, so channels created with a different infix are
         * neither reused nor removed.
         */
        const val VERSION_17 = ".v4."

        /**
         * Volatile so that a write made on one thread is seen by reads on other threads.
         */
        @Volatile
        private var activeRingtoneSource: NotificationType? = null

        @Volatile
        private var activeVibrationSource: NotificationType? = null

        /**
         * Android 12 (S) and later obtain the default vibrator through VibratorManager; older
         * releases use the deprecated VIBRATOR_SERVICE.
         */
        private fun vibrator(context: Context): Vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vibratorManager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }

        /**
         * Skipped under system do-not-disturb, when the device has no vibrator, or when the ringer
         * is silent; vibrate ringer mode still vibrates.
         */
        fun startVibrate(notificationSource: NotificationType) {
            if (notificationCenter.isSystemDndMode) {
                Log.d(TAG, "#vibro ignored, system dnd - $notificationSource")
                return
            }
            try {
                val vibro = vibrator(notificationCenter.appContext)
                if (vibro.hasVibrator()) {
                    val audio = notificationCenter.appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    if (audio.ringerMode != AudioManager.RINGER_MODE_SILENT) {
                        Log.d(TAG, "#vibro start - $notificationSource")
                        // Recorded before starting because startVibrateWhenForeground stops at
                        // once unless this source is the active one.
                        activeVibrationSource = notificationSource
                        startVibrateWhenForeground(vibro, notificationSource)
                    }
                }
            } catch (e: Throwable) {
                Log.e(TAG, e)
            }
        }

        /**
         * Starts vibrating once the app is in the foreground, checking again every 100 ms
         * while this source is still the active one.
         */
        private fun startVibrateWhenForeground(vibro: Vibrator, notificationSource: NotificationType) {
            // Ends the polling loop once stopVibrate has cleared the owner or another source has
            // taken over.
            if (activeVibrationSource != notificationSource) {
                Log.d(TAG, "#vibro !start: ${activeVibrationSource.toString()} != $notificationSource")
                return
            }
            // getMyMemoryState fills this object with the importance of the current process.
            val importance = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(importance)
            if (importance.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Log.d(TAG, "#vibro start - $notificationSource @ ${importance.importance}")
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Repeat index 0 loops the whole pattern until cancel is called from
                        // stopVibrate or the failure path below.
                        vibro.vibrate(
                            VibrationEffect.createWaveform(vibrationPattern, 0),
                            AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build()
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        vibro.vibrate(vibrationPattern, 0)
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, e)
                    // Clears the owner so that a later stopVibrate call from any source goes
                    // through.
                    activeVibrationSource = null
                    try {
                        vibro.cancel()
                    } catch (e1: Throwable) {
                        Log.e(this::class.nameTag, e1)
                    }
                }
            } else {
                Log.d(TAG, "#vibro !start: $notificationSource @ ${importance.importance}")
                // Retries every 100 ms for as long as the app is not in the foreground; the loop
                // ends only when it reaches the foreground or when the active source changes.
                uiHandler.postDelayed({
                    startVibrateWhenForeground(vibro, notificationSource)
                }, 100)
            }
        }

        /**
         * A null sound is passed as an empty string. When the resolved path is null or empty
         * nothing plays and the active ringtone source is left unchanged.
         */
        fun startRingtone(context: Context, sound: String?, notificationSource: NotificationType) {
            if (notificationCenter.isSystemDndMode) {
                Log.d(TAG, "#ringing ignored, system dnd - $notificationSource")
                return
            }
            val path = AppSettings.NotifySettings.uriForSound(context, sound ?: "", true)
            if (!path.isNullOrEmpty()) {
                Log.d(TAG, "#ringing start - $notificationSource")
                RingtonePlayer.start(context.applicationContext, path)
                activeRingtoneSource = notificationSource
            }
        }

        /**
         * Stops only when no owner is recorded or the caller owns the ringtone, so a stop from a
         * different type is ignored.
         */
        fun stopRingtone(notificationSource: NotificationType) {
            if (activeRingtoneSource == null || activeRingtoneSource == notificationSource) {
                activeRingtoneSource = null
                Log.d(TAG, "#ringing stop - $notificationSource")
                RingtonePlayer.stop()
            }
        }

        /**
         * True only while RingtonePlayer reports playing and the ringtone belongs to this source
         * or has no recorded owner.
         */
        fun hasRingtone(notificationSource: NotificationType) =
            (activeRingtoneSource == null || activeRingtoneSource == notificationSource) &&
                    RingtonePlayer.isPlaying

        fun stopVibrate(notificationSource: NotificationType) {
            if (activeVibrationSource == null || activeVibrationSource == notificationSource) {
                activeVibrationSource = null
                try {
                    val vibro = vibrator(notificationCenter.appContext)
                    if (vibro.hasVibrator()) {
                        Log.d(TAG, "#vibro stop - $notificationSource")
                        vibro.cancel()
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, e)
                }
            }
        }

        /**
         * Returns the first channel whose id starts with the type prefix. On Android R and later,
         * when chatId is given, the channel's conversationId must also equal "chat_" plus the
         * chatId, so chatId "42" must match "chat_42". Returns null below Android O.
         */
        @Suppress("unused")
        fun channelForType(channelType: NotificationType, chatId: String?): NotificationChannel? {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return null
            else {
                val prefixV17 = "$channelType$VERSION_17"
                val conversationId = chatId?.let { cid -> "chat_$cid" }
                val manager = notificationCenter.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.notificationChannels.forEach { channel ->
                    if (channel.id.startsWith(prefixV17)) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || conversationId == null || channel.conversationId == conversationId)
                            return channel
                    }
                }
                return null
            }
        }
    }

    /**
     * Returns this so the call can be chained before withSettings and the posting methods.
     */
    @Suppress("unused")
    fun withExceptionHandler(onError: ((NotificationCompat.Builder) -> Unit)?): NotificationBuilder {
        this.applyOnException = onError
        return this
    }

    /**
     * Yields an empty string for a null type; initNotificationChannel treats an empty name as a
     * reason not to rename a channel.
     */
    private fun channelName(type: NotificationType?): String =
        type?.let { notificationCenter.appContext.getString(it.nameResId) } ?: ""

    private fun channelDescription(type: NotificationType?): String? =
        type?.descriptionResId?.let { descriptionResId ->
            notificationCenter.appContext.getString(descriptionResId)
        }

    /**
     * Returns the id of the channel to use, reusing a matching one or creating a new one, and
     * deletes every other top-level channel of this type. Relies on the sound, vibrate and
     * insistent fields already being set by withSettings.
     */
    @Suppress("DEPRECATION")
    private fun initNotificationChannel(): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return ""
        Log.d(TAG, "#initNotificationChannel $channelType")

        val channelPrefix = "$channelType$VERSION_17"
        val isCall = channelType.group() == NotificationGroup.CALLS
        // Insistent channels carry no sound because the companion plays the ringtone itself;
        // otherwise a null result from uriForSound also means a silent channel.
        val path: Uri? =
            if (!insistent)
                AppSettings.NotifySettings.uriForSound(notificationCenter.appContext, sound ?: "", isCall)
                    ?.let { Uri.parse(it) } //null - no sound
            else
                null
        // Calls use the ringtone usage; other types use USAGE_NOTIFICATION on Android R and later
        // and the instant-communication usage below it. The usage is part of the match, so
        // switching between the two creates a new channel.
        val audioUsage = if (isCall)
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            AudioAttributes.USAGE_NOTIFICATION
        else
            AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT

        try {
            //create channel groups and refresh names of existing channels
            val manager = notificationCenter.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannelGroup(
                NotificationChannelGroup(
                    NotificationGroup.CONNECTION.id,
                    notificationCenter.appContext.getString(NotificationGroup.CONNECTION.nameResId)
                )
            )
            manager.createNotificationChannelGroup(
                NotificationChannelGroup(
                    NotificationGroup.CALLS.id,
                    notificationCenter.appContext.getString(NotificationGroup.CALLS.nameResId)
                )
            )
            manager.createNotificationChannelGroup(
                NotificationChannelGroup(
                    NotificationGroup.CHATS.id,
                    notificationCenter.appContext.getString(NotificationGroup.CHATS.nameResId)
                )
            )
            // The part of an id before the infix is mapped back to a type; when a channel's stored
            // name differs from the current string for that type, its name, description and group
            // are rewritten.
            manager.notificationChannels
                .forEach { channel ->
                    val type = NotificationType.fromString(channel.id.substringBefore(VERSION_17))
                    val channelName = channelName(type)
                    if (type != null && channelName.isNotEmpty() && channel.name != channelName) {
                        channel.name = channelName
                        channel.description = channelDescription(type)
                        channel.group = channelGroup(type)?.id
                        manager.createNotificationChannel(channel)
                    }
                }
            // The rebuild flag is consumed here, so only this call skips reuse and later calls may
            // reuse the channel it creates.
            val rebuildChannel = notificationCenter.getRebuildChannel(channelType)
            if (rebuildChannel) {
                notificationCenter.setRebuildChannel(channelType, false)
            }
            val availableChannels = manager.notificationChannels
            // Conversation child channels (those with a parentChannelId on Android R and later)
            // are left out, so they are neither reused nor deleted.
            var channel = availableChannels
                .filter { channel ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && channel.parentChannelId != null)
                        false
                    else
                        channel.id.startsWith(channelPrefix)
                }.let { channels ->
                    if (rebuildChannel)
                        null
                    else
                        channels.firstOrNull { ch ->
                            if (insistent)
                                ch.sound == null && !ch.shouldVibrate()
                            else
                                ch.sound == path && ch.shouldVibrate() == vibrate &&
                                        ch.audioAttributes?.usage == audioUsage
                        }
                }
            // remove all other channels of this type
            availableChannels
                .filter { ch ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ch.parentChannelId != null)
                        false
                    else
                        ch.id.startsWith(channelPrefix)
                }.filter { ch -> ch != channel }
                .forEach { ch ->
                    try {
                        // Keeps at most one channel per type. When nothing matched, every existing
                        // channel of the type is deleted here, including ones with user changes; a
                        // failed delete is logged and skipped.
                        manager.deleteNotificationChannel(ch.id)
                        Log.d(TAG, "#initNotificationChannel channel deleted : ${ch.id}")
                    } catch (e: Throwable) {
                        Log.e(TAG, "deleteNotificationChannel ${ch.id} : ${e.message }")
                    }
                }
            if (channel != null) {
                Log.d(TAG, "#initNotificationChannel channel found : ${channel.id}")
            } else {
                // create if not found
                val channelId = "$channelPrefix${Clock.local() / 1000}"
                // The id gets a suffix of Clock.local() divided by 1000 so it differs from deleted
                // ids, because Android restores a deleted channel's settings when a channel with
                // the same id is created again. The keepalive type gets low importance, insistent
                // types high, all others default.
                channel = NotificationChannel(
                    channelId,
                    channelName(channelType),
                    if (channelType == NotificationType.N13_KEEPALIVE)
                        NotificationManager.IMPORTANCE_LOW
                    else
                        if (insistent)
                            NotificationManager.IMPORTANCE_HIGH
                        else
                            NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.description = channelDescription(channelType)
                channel.setShowBadge(getShowBadge(channelType))
                channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                channel.enableLights(lights)
                channel.lightColor = Color.GREEN
                // Insistent channels never vibrate on their own because the companion drives the
                // vibration loop.
                if (vibrate && !insistent) {
                    channel.vibrationPattern = vibrationPattern
                    channel.enableVibration(true)
                } else {
                    // A single zero entry is used together with disabling vibration.
                    channel.vibrationPattern = longArrayOf(0)
                    channel.enableVibration(false)
                }
                channel.setSound(
                    path,
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(audioUsage)
                        .build()
                )
                channel.group = channelGroup(channelType)?.id
                manager.createNotificationChannel(channel)
                Log.d(TAG, "#initNotificationChannel new channel : ${channel.id}")
            }
            // Reads the channel back from the manager and returns its id; the log shows the stored
            // sound, vibration and lights.
            val actualChannel = manager.getNotificationChannel(channel.id)
            Log.d(
                TAG, "#initNotificationChannel actualChannel: ${actualChannel.id} : " +
                        "sound=${actualChannel.sound}, vibrate=${actualChannel.shouldVibrate()}, " +
                        "lights=${actualChannel.shouldShowLights()}"
            )
            return actualChannel.id
        } catch (ex: Throwable) {
            Log.e(TAG, ex)
        }
        // Reached only after an exception, leaving the builder with an empty channel id.
        return ""
    }

    /**
     * Returns this unchanged when the type is disabled, so no channel id is set in that case.
     * Below Android O the settings go straight onto the builder; on O and later the channel
     * carries them.
     */
    fun withSettings(isInsistent: Boolean): NotificationBuilder {
        val ts = notificationCenter.settingForNotificationType(channelType)
        if (!ts.enabled) {
            Log.w(TAG, "settings.enabled must be true")
            return this
        }
        var defaults = 0

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (ts.lights) defaults = defaults or Notification.DEFAULT_LIGHTS
            if (ts.vibrate) builder.setVibrate(vibrationPattern)
            // An empty sound string means no sound for this type.
            if (ts.sound != "") {
                val isCall = channelType.group() == NotificationGroup.CALLS
                val path = AppSettings.NotifySettings.uriForSound(notificationCenter.appContext, ts.sound, isCall)
                builder.setSound(
                    path?.let { Uri.parse(it) },
                    if (isCall) AudioManager.STREAM_RING else AudioManager.STREAM_NOTIFICATION
                )
            }
        }
        builder.setDefaults(defaults)

        // Only computed on Android O and later: true in silent or vibrate ringer mode, and false
        // if the audio service lookup throws.
        val silentOrVibrate =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    val sound = notificationCenter.appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    sound.ringerMode != AudioManager.RINGER_MODE_NORMAL
                } catch (e: Throwable) { false }
            } else
                false
        lights = ts.lights
        when {
            ts.sound == "" -> {
                //no sound for this notification
                sound = null
                vibrate = ts.vibrate
            }
            // Silent or vibrate ringer mode drops the sound and forces vibration on even when the
            // setting is off. For example, with sound set and vibrate false in vibrate mode, sound
            // becomes null and vibrate becomes true.
            silentOrVibrate -> {
                sound = null //no sound when silent mode
                vibrate = ts.vibrate || silentOrVibrate
            }
            else -> {
                //apply sound and vibrate
                vibrate = ts.vibrate
                sound = ts.sound
            }
        }

        // Set after sound and vibrate and before initNotificationChannel, which reads all three;
        // ts.enabled is always true at this point because of the early return above.
        insistent = isInsistent &&
                ts.enabled &&
                (ts.lights || ts.vibrate || ts.sound != "")
        //initNotificationChannel always called
        val channelId = initNotificationChannel()
        this.builder.setChannelId(channelId)
        this.channelId = channelId
        return this
    }

    /**
     * Below Android O the insistent flag makes the system repeat the sound; on O and later
     * ringIfInsistent and asyncStartForeground do that work.
     */
    private fun build(): Notification {
        val n = builder.build()
        if (insistent && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            n.flags = n.flags or Notification.FLAG_INSISTENT
        return n
    }

    /**
     * Used only for logging; below Android O there is no channel id.
     */
    private fun channelId(notification: Notification): String =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            ""
        else
            notification.channelId

    /**
     * Starts the foreground service with one retry after the exception handler runs. On Android O
     * and later, insistent notifications then start vibration (when enabled) and the ringtone even
     * if both start attempts failed.
     */
    fun asyncStartForeground(
        service: ForegroundService,
        id: Int,
        notificationSource: NotificationType,
        foregroundServiceType: Int
    ) {
        val notification = build()
        Log.d(TAG, "#asyncStartForeground $id, ${notification.defaults}, ${channelId(notification)}")
        if (!safeStartForeground(service, id, notification, foregroundServiceType)) {
            applyOnException?.let{ apply ->
                apply(builder)
                safeStartForeground(service, id, build(), foregroundServiceType)
            }
        }
        if (insistent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "turning on NotificationNoise $id, ${channelId(notification)}")
            if (vibrate)
                NotificationBuilder.startVibrate(notificationSource)
            NotificationBuilder.startRingtone(service, sound, notificationSource)
        }
    }

    /**
     * Posts under the numeric id, retrying once through the exception handler.
     */
    fun asyncNotify(context: Context, id: Int) {
        val notification = build()
        Log.d(TAG, "#asyncNotify $id, ${notification.defaults}, ${channelId(notification)}")
        val nm = NotificationCenterImpl.notificationManager(context)
        if (!safeNotify(nm, id, notification)) {
            applyOnException?.let{ apply ->
                apply(builder)
                safeNotify(nm, id, build())
            }
        }
    }

    /**
     * Posts under the tag with id 0, so each tag holds only one notification at a time.
     */
    fun asyncNotify(context: Context, tag: String) {
        val notification = build()
        Log.d(TAG, "#asyncNotify $tag, ${notification.defaults}, ${channelId(notification)}")
        val nm = NotificationCenterImpl.notificationManager(context)
        if (!safeNotify(nm, tag, 0, notification)) {
            applyOnException?.let{ apply ->
                apply(builder)
                safeNotify(nm, tag, 0, build())
            }
        }
    }

    /**
     * Starts the same manual vibration and ringtone as asyncStartForeground, for callers that post
     * through asyncNotify.
     */
    fun ringIfInsistent(context: Context, notificationSource: NotificationType) {
        if (insistent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "turning on NotificationNoise $channelId")
            if (vibrate)
                startVibrate(notificationSource)
            startRingtone(context, sound, notificationSource)
        }
    }

    /**
     * Catches every Throwable and logs only its message; false tells the caller to try the
     * exception handler and retry.
     */
    private fun safeNotify(nm: NotificationManagerCompat, id: Int, notification: Notification): Boolean {
        try {
            nm.notify(id, notification)
            return true
        } catch (e: Throwable) {
            Log.e(TAG, e.message)
            return false
        }
    }

    private fun safeNotify(
        nm: NotificationManagerCompat,
        tag: String,
        id: Int,
        notification: Notification,
    ): Boolean {
        try {
            nm.notify(tag, id, notification)
            return true
        } catch (e: Throwable) {
            Log.e(TAG, e.message)
            return false
        }
    }

    /**
     * Like safeNotify, it reports a failure through its return value instead of throwing, so the
     * caller can retry once.
     */
    private fun safeStartForeground(
        service: ForegroundService,
        id: Int,
        notification: Notification,
        foregroundServiceType: Int
    ): Boolean {
        try {
            service.startForegroundCompat(id, notification, foregroundServiceType)
            return true
        } catch (e: Throwable) {
            Log.e(TAG, e.message)
            return false
        }
    }
}
