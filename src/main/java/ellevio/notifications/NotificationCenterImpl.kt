/*
 * Acts as the hub for the app's Android notifications. It holds the chat, call, video-conference
 * (Vks) and reminder notification lists, and maps each NotificationType to its sound and light
 * settings. It recreates the Android O+ notification channels from those settings, builds
 * system-settings intents and the PendingIntents that notification taps launch, and updates the
 * launcher badge. applySettings deletes every existing channel and then registers the channels
 * again through NotificationBuilder.withSettings; a channel that fails to delete is recorded as a
 * per-type rebuild flag in shared preferences. Event notifications are built on the chat list's
 * queue, and badge updates run on a dedicated HandlerThread.
 */
package ellevio.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.pelmebex.talker.R
import com.pelmebex.talker.main.BubbleChatActivity
import com.pelmebex.talker.main.MainActivity
import com.pelmebex.talker.main.NavigationItem
import com.pelmebex.talker.main.details.call.RemindMeNotifications
import com.pelmebex.talker.main.details.videocalls.IncomingVideoCallActivity
import com.pelmebex.talker.settings.SettingsActivity
import com.pelmebex.talker.settings.SettingsPageName
import com.pelmebex.talker.sip.CallServiceNotifications
import com.pelmebex.talker.sip.KeepAliveService

import ellevio.settings
import ellevio.classes.Foreground
import ellevio.config.SharedPreferenceNames
import ellevio.mango.vkcalls.VksCallId
import ellevio.messenger.AggregatedBook
import ellevio.messenger.AppSettings
import ellevio.messenger.Avatars
import ellevio.messenger.ChatType
import ellevio.messenger.ConferenceRoomStorage
import ellevio.messenger.Profile
import ellevio.messenger.UserPermissions
import ellevio.messenger.VcardStorage
import ellevio.notifications.NotificationType.*
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.generateUniqueInt
import ellevio.utils.getNameTag

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

import me.leolin.shortcutbadger.ShortcutBadger

/**
 * avatarStorage, aggregatedBook and conferenceRoomStorage are not kept as fields; they are only
 * handed to the notification lists created below.
 */
class NotificationCenterImpl(
    val appContext: Context,
    private val profile: Profile,
    private val foreground: Foreground,
    avatarStorage: Avatars,
    aggregatedBook: AggregatedBook,
    conferenceRoomStorage: ConferenceRoomStorage
) {
    companion object {
        private val TAG = NotificationCenterImpl::class.java.simpleName

        /**
         * Channel id given to every NotificationCompat.Builder created in this class before the
         * builder is wrapped in a NotificationBuilder together with a NotificationType.
         */
        const val NOTIFICATION_LATE_INIT_CHANNEL = "undefined"

        private val PREFERENCES_NAME = SharedPreferenceNames.NotificationChannels.value
        /**
         * Rebuild flag keys are this prefix plus the enum name, for example "rebuild_N06_PRIVATE".
         */
        private const val PREFERENCES_CHANNEL_REBUILD = "rebuild_"

        fun notificationManager(context: Context) = NotificationManagerCompat.from(context)
    }

    /**
     * Any filter other than ALL or UNKNOWN counts as Do Not Disturb, so the priority-only,
     * alarms-only and none filters all give true.
     */
    val isSystemDndMode: Boolean
        get() {
            val notificationManager = notificationManager(appContext)
            return when (notificationManager.currentInterruptionFilter) {
                NotificationManager.INTERRUPTION_FILTER_ALL,
                NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> false
                else -> true
            }
        }

    /**
     * Declared before vksNotificationsList because property initializers run in declaration order,
     * and the list needs vcards at construction.
     */
    private val vcards = Injekt.get<VcardStorage>()

    init {
        // Only a change in chatAccess or vksChatAccess triggers a channel rebuild, because
        // applySettings registers or drops the chat channels and the chat group based on
        // chatAccess.
        profile.addListener(object : Profile.Listener {
            override fun onUserPermissionsChanged(previousPermissions: UserPermissions) {
                if (previousPermissions.chatAccess != profile.permissions.chatAccess ||
                    previousPermissions.vksChatAccess != profile.permissions.vksChatAccess
                )
                    notificationCenter.applySettings()
            }
        })
    }

    /**
     * The thread is started once and never quit, so every badge update is serialized on its
     * looper.
     */
    private val badgeHandler = HandlerThread("$TAG.BadgeThread").apply {
        start()
    }.run {
        Handler(this.looper)
    }

    /**
     * These lists receive this while the object is still being constructed; appIcon is assigned
     * only after them, because init blocks run in declaration order.
     */
    val chatNotificationsList = ChatNotifications(this, avatarStorage)

    val callNotificationsList =
        CallNotifications(this, avatarStorage, aggregatedBook, conferenceRoomStorage)

    val vksNotificationsList = VksNotifications(this, avatarStorage, vcards)

    val remindMeNotifications = RemindMeNotifications(appContext)

    private val appIcon: Bitmap

    init {
        // Decoded once and reused as the large icon of every event notification.
        appIcon = BitmapFactory.decodeResource(appContext.resources, R.drawable.notification_logo)
    }

    /**
     * Only N01_INCOMING_CALL uses the call settings unchanged. The other call-related types copy
     * them with the sound emptied, and N04_ACTIVE_CALL also turns the lights off.
     */
    fun settingForNotificationType(type: NotificationType): AppSettings.NotifySettings {
        // Call settings are read again on each call and depend on foreground, so every call type
        // reflects the current state.
        val callNotifications = settings.callNotifications(foreground)
        return when (type) {
            NotificationType.N01_INCOMING_CALL -> callNotifications
            NotificationType.N02_CALL_DND -> callNotifications.copy(
                sound = ""
            )
            NotificationType.N03_MISSED_CALL -> callNotifications.copy(
                sound = ""
            )
            NotificationType.N04_ACTIVE_CALL -> callNotifications.copy(
                lights = false,
                sound = ""
            )
            NotificationType.N05_SIP_CONNECTING -> callNotifications.copy(
                sound = ""
            )
            // Chat, webchat, ticket, Vks invite and reminder types return the stored user
            // preferences unchanged.
            NotificationType.N06_PRIVATE -> settings.appSettings.notifications.contact
            NotificationType.N07_GROUP -> settings.appSettings.notifications.group
            NotificationType.N08_CHANNEL -> settings.appSettings.notifications.channels
            NotificationType.N09_WEBCHAT -> settings.appSettings.notifications.pendingWebchats
            NotificationType.N10_MY_WEBCHAT -> settings.appSettings.notifications.webchats
            NotificationType.N16_BPM_TICKET_UPDATE -> settings.appSettings.notifications.supportTickets
            // System notifications keep the user's system settings but always with lights off.
            NotificationType.N11_SYSTEM -> settings.systemNotifications.copy(lights = false)
            // Summary and keep-alive ignore the user's preferences and get the same fixed settings
            // with an empty sound.
            NotificationType.N12_SUMMARY -> AppSettings.NotifySettings(true, true, false, false, "")
            NotificationType.N13_KEEPALIVE -> AppSettings.NotifySettings(true, true, false, false, "")
            NotificationType.N015_INVITE_VKS -> settings.appSettings.notifications.vksInvite
            NotificationType.N014_REMINDER -> settings.appSettings.notifications.reminder
        }
    }

    /**
     * Passing false removes the key rather than storing false, so getRebuildChannel falls back to
     * its default; apply() writes asynchronously.
     */
    fun setRebuildChannel(channelType: NotificationType, value: Boolean) {
        with(appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()) {
            if (value)
                putBoolean(PREFERENCES_CHANNEL_REBUILD + channelType.name, true)
            else
                remove(PREFERENCES_CHANNEL_REBUILD + channelType.name)
            apply()
        }
    }

    fun getRebuildChannel(channelType: NotificationType): Boolean {
        val prefs = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // Returns false for a type that was never flagged.
        return prefs.getBoolean(PREFERENCES_CHANNEL_REBUILD + channelType.name, false)
    }

    fun applySettings() {
        // Channels exist only from Android O, so older versions have nothing to rebuild.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        // A single builder is shared by every NotificationBuilder call below.
        val context = NotificationCompat.Builder(appContext, NOTIFICATION_LATE_INIT_CHANNEL)
        val nm = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Deletes every channel the app owns, so channels for types that are not registered again
        // below are gone after this call.
        nm.notificationChannels.forEach {
            try {
                nm.deleteNotificationChannel(it.id)
            } catch (e: Throwable) {
                Log.w(TAG, "notification channel '${it.id}' delete delayed")
                // Channel ids take the form "<type>.v4.<suffix>", so an id such as
                // "N06_PRIVATE.v4.x" yields "N06_PRIVATE" for fromString; when fromString returns
                // null, no flag is set.
                NotificationType.fromString(it.id.substringBefore(".v4."))?.run {
                    setRebuildChannel(this, true)
                }
            }
        }

        val chatAccess = profile.permissions.chatAccess
        // Only the incoming-call and Vks invite channels get true; systemSettingsIntent makes the
        // same choice for these two types.
        NotificationBuilder(context, N01_INCOMING_CALL).withSettings(true)
        NotificationBuilder(context, N015_INVITE_VKS).withSettings(true)
        NotificationBuilder(context, N02_CALL_DND).withSettings(false)
        NotificationBuilder(context, N03_MISSED_CALL).withSettings(false)
        NotificationBuilder(context, N04_ACTIVE_CALL).withSettings(false)
        NotificationBuilder(context, N05_SIP_CONNECTING).withSettings(false)
        // Private, group and channel chats are registered only with chat access, while webchat and
        // ticket channels are always registered.
        if (chatAccess) {
            NotificationBuilder(context, N06_PRIVATE).withSettings(false)
            NotificationBuilder(context, N07_GROUP).withSettings(false)
            NotificationBuilder(context, N08_CHANNEL).withSettings(false)
        }
        NotificationBuilder(context, N09_WEBCHAT).withSettings(false)
        NotificationBuilder(context, N10_MY_WEBCHAT).withSettings(false)
        NotificationBuilder(context, N16_BPM_TICKET_UPDATE).withSettings(false)
        if (chatAccess) {
            NotificationBuilder(context, N11_SYSTEM).withSettings(false)
            NotificationBuilder(context, N12_SUMMARY).withSettings(false)
        }
        // Without chat access the CHATS group is removed as well; a failure is logged and the
        // rebuild continues.
        if (!chatAccess) {
            runCatching {
                nm.deleteNotificationChannelGroup(NotificationGroup.CHATS.id)
            }.onFailure {
                Log.e(getNameTag(this::class), it)
            }
        }
        // The keep-alive channel is registered here only when KeepAliveService.restart returns
        // false.
        if (!KeepAliveService.restart(appContext)) {
            NotificationBuilder(context, N13_KEEPALIVE).withSettings(false)
        }
        NotificationBuilder(context, N014_REMINDER).withSettings(false)
    }

    /**
     * Открыть системные настройки нотификации
     */
    fun openSystemSettings(type: NotificationType?) {
        // Any failure, such as no activity able to handle the intent, is logged and swallowed.
        try {
            appContext.startActivity(systemSettingsIntent(type))
        } catch (e: Throwable) {
            Log.e(TAG, "#openSystemSettings ${e.message}")
        }
    }

    /**
     * Получить intent системных настроек нотификации
     */
    fun systemSettingsIntent(type: NotificationType?): Intent {
        // The intent is always returned, even when an exception stops it partway, so callers may
        // receive one without an action.
        val intent = Intent()
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Log.i(TAG, "#openSystemSettings ACTION_APPLICATION_DETAILS_SETTINGS")
                // Before Android O there are no per-channel pages, so the app details screen opens
                // instead.
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                intent.data = Uri.parse("package:" + appContext.packageName)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val context = NotificationCompat.Builder(appContext, NOTIFICATION_LATE_INIT_CHANNEL)
                var channel: NotificationChannel? = null
                if (type != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    when (type) {
                        N01_INCOMING_CALL ->
                            true
                        N015_INVITE_VKS ->
                            true
                        else ->
                            false
                    }.run {
                        // Registers the type's channel first, because applySettings may have
                        // deleted it, so the prefix lookup below can find it.
                        NotificationBuilder(context, type).withSettings(this)
                    }
                    // For N07_GROUP the prefix is "N07_GROUP.v4."; the first channel whose id
                    // starts with it is chosen.
                    val prefix = "$type.v4."
                    val nm =
                        appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    channel = nm.notificationChannels.find { it.id.startsWith(prefix) }
                }
                // A null type, or no matching channel, falls back to the app-wide notification
                // settings page.
                if (channel == null) {
                    Log.i(TAG, "#openSystemSettings ACTION_APP_NOTIFICATION_SETTINGS")
                    intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, appContext.packageName)
                } else {
                    Log.i(TAG, "#openSystemSettings ${channel.id}")
                    intent.action = Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, appContext.packageName)
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.id)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "#openSystemSettings ${e.message}")
        }
        return intent
    }

    private fun showNotification(
        channelType: NotificationType,
        title: String,
        message: CharSequence,
        eventSid: Long,
        pendingIntent: PendingIntent
    ) {
        // Runs on the chat notifications queue, so event notifications are serialized with the
        // chat list's own work.
        async(this, chatNotificationsList.queue) {
            val builder = NotificationCompat.Builder(appContext, NOTIFICATION_LATE_INIT_CHANNEL)
                .setLargeIcon(appIcon)
                .setSmallIcon(R.drawable.push_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
            if (ChatNotifications.supportsNotificationCategories) {
                builder.setCategory("event")
            }
            // The event type's channel and settings are applied to the builder through
            // NotificationBuilder, which is then notified with eventSid as a string.
            val notificationBuilder = NotificationBuilder(builder, channelType).
                withSettings(false)
            Log.p(TAG, "#notice #center <$eventSid> `$title` - `$message`")
            notificationBuilder.asyncNotify(appContext, eventSid.toString())
        }
    }

    fun showEventNotification(
        channelType: NotificationType,
        title: String,
        message: String,
        eventSid: Long,
        pendingIntent: PendingIntent
    ) {
        // Accepts only a String, although showNotification takes any CharSequence.
        showNotification(channelType, title, message, eventSid, pendingIntent)
    }

    fun eraseAll(context: Context) {
        // The badge reset is only posted to the badge thread, so it can complete after the
        // cancellations below.
        updateShortcutBadge(0)
        notificationManager(context).cancelAll()
        // After the system notifications are cancelled, the in-memory chat, call and Vks lists are
        // cleared too.
        chatNotificationsList.eraseAll()
        callNotificationsList.eraseAll()
        vksNotificationsList.eraseAll()
    }

    /** Update the application icon badge */
    fun updateShortcutBadge(count: Int) {
        badgeHandler.post {
            try {
                // Throws on launchers without badge support; that case is logged as a warning and
                // otherwise ignored.
                ShortcutBadger.applyCountOrThrow(appContext, count)
            } catch (e: Throwable) {
                Log.w(TAG, "#updateShortcutBadger ${e.message}")
            }
        }
    }

    fun buildOpenDeviceListIntent(): PendingIntent {
        val intent = SettingsActivity.intent(appContext, SettingsPageName.DEVICES)
        // A fresh request code from generateUniqueInt keeps each PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT cannot overwrite the extras of another notification's intent.
        return PendingIntent.getActivity(
            appContext, generateUniqueInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or NotificationBroadcastReceiver.immutableFlag
        )
    }

    fun buildOpenChatListIntent(): PendingIntent {
        val intent = MainActivity.intent(appContext, NavigationItem.NAVIGATION_CHATS)
        return PendingIntent.getActivity(
            appContext, generateUniqueInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or NotificationBroadcastReceiver.immutableFlag
        )
    }

    fun buildOpenChatIntent(chatId: String): PendingIntent {
        val intent = MainActivity.openChatIntent(appContext, chatId)
        // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent before creating the new
        // one.
        return PendingIntent.getActivity(
            appContext, generateUniqueInt(), intent,
            PendingIntent.FLAG_CANCEL_CURRENT or NotificationBroadcastReceiver.immutableFlag
        )
    }

    fun buildOpenChatBubbleIntent(chatId: String, chatType: ChatType): PendingIntent {
        val intent = BubbleChatActivity.openChatIntent(appContext, chatId, chatType)
        // Marked mutable instead of immutable because Android 12 and later require a mutable
        // PendingIntent for bubble content.
        return PendingIntent.getActivity(
            appContext, generateUniqueInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    fun buildShowRecentCallsIntent(context: Context): PendingIntent {
        // Uses the caller's context instead of appContext for both the intent and the
        // PendingIntent.
        val intent = MainActivity.intent(context, NavigationItem.NAVIGATION_RECENT_CALLS)
        return PendingIntent.getActivity(
            context, generateUniqueInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or NotificationBroadcastReceiver.immutableFlag
        )
    }

    fun buildOpenWebchatIntent(chatId: String): PendingIntent {
        val intent = MainActivity.openWebchatIntent(appContext, chatId)
        return PendingIntent.getActivity(
            appContext, generateUniqueInt(), intent,
            PendingIntent.FLAG_CANCEL_CURRENT or NotificationBroadcastReceiver.immutableFlag
        )
    }

    fun buildOpenAppIntent(): PendingIntent {
        // Prefers the package's launcher intent, with a reset-if-needed task; when there is none,
        // it falls back to the default MainActivity intent.
        val intent = (appContext.packageManager
            .getLaunchIntentForPackage(appContext.packageName)
            ?.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            ))
            ?: MainActivity.intent(appContext)
        // The request code comes from CallServiceNotifications.nextRequestId instead of
        // generateUniqueInt.
        return PendingIntent.getActivity(
            appContext, CallServiceNotifications.nextRequestId(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or NotificationBroadcastReceiver.immutableFlag
        )
    }

    fun buildShowVksInviteIntent(
        inviteTime: Long,
        from: String,
        callId: VksCallId,
        autoJoin: Boolean
    ): PendingIntent {
        // Carries the sender, call id, auto-join flag and invite time to the incoming video call
        // screen.
        val intent = IncomingVideoCallActivity.intent(
            appContext,
            IncomingVideoCallActivity.Params(from, callId, autoJoin, inviteTime)
        )
        return PendingIntent.getActivity(
            appContext, generateUniqueInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or NotificationBroadcastReceiver.immutableFlag
        )
    }
}
