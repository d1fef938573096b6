/*
 * Maps each NotificationType to the settings of its notification channel: whether it uses a custom
 * ringer, whether the channel shows a badge, and which NotificationGroup holds it. It also finds
 * an already created system channel by ID prefix. Each extension has a plain top-level twin under
 * a separate JVM name that only delegates to it. channelGroup() matches group() except for
 * N014_REMINDER, which group() leaves null and channelGroup() puts in CALLS.
 */
package ellevio.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

/** Whether the type uses a custom ringer. */
val NotificationType.customRinger: Boolean
    get() = when (this) {
        // These are the only two types that report true; every other type falls to else.
        NotificationType.N01_INCOMING_CALL,
        NotificationType.N015_INVITE_VKS -> true
        else -> false
    }

@JvmName("customRingerOf")
fun getCustomRinger(type: NotificationType): Boolean = type.customRinger

/** Whether the notification channel of this type shows a badge. */
val NotificationType.showBadge: Boolean
    get() = when (this) {
        // No else branch, so adding a constant to NotificationType stops this from compiling until
        // the constant is listed here.
        NotificationType.N05_SIP_CONNECTING,
        NotificationType.N12_SUMMARY,
        NotificationType.N13_KEEPALIVE -> false

        NotificationType.N01_INCOMING_CALL,
        NotificationType.N015_INVITE_VKS,
        NotificationType.N02_CALL_DND,
        NotificationType.N03_MISSED_CALL,
        NotificationType.N04_ACTIVE_CALL,
        NotificationType.N06_PRIVATE,
        NotificationType.N07_GROUP,
        NotificationType.N08_CHANNEL,
        NotificationType.N09_WEBCHAT,
        NotificationType.N10_MY_WEBCHAT,
        NotificationType.N16_BPM_TICKET_UPDATE,
        NotificationType.N11_SYSTEM,
        NotificationType.N014_REMINDER -> true
    }

@JvmName("showBadgeOf")
fun getShowBadge(type: NotificationType): Boolean = type.showBadge

/** Channel group by notification type; null for types without a group. */
fun NotificationType?.group(): NotificationGroup? = when (this) {
    // A null receiver, and any type not listed, such as N014_REMINDER, falls to else and gets
    // null.
    NotificationType.N01_INCOMING_CALL,
    NotificationType.N015_INVITE_VKS,
    NotificationType.N02_CALL_DND,
    NotificationType.N03_MISSED_CALL,
    NotificationType.N04_ACTIVE_CALL,
    NotificationType.N05_SIP_CONNECTING ->
        NotificationGroup.CALLS
    NotificationType.N06_PRIVATE,
    NotificationType.N07_GROUP,
    NotificationType.N08_CHANNEL,
    NotificationType.N09_WEBCHAT,
    NotificationType.N10_MY_WEBCHAT,
    NotificationType.N16_BPM_TICKET_UPDATE,
    NotificationType.N11_SYSTEM,
    NotificationType.N12_SUMMARY ->
        NotificationGroup.CHATS
    NotificationType.N13_KEEPALIVE ->
        NotificationGroup.CONNECTION
    else -> null
}

/** Group for the notification channel; reminders go to the calls group. */
fun NotificationType?.channelGroup(): NotificationGroup? =
    if (this == NotificationType.N014_REMINDER) NotificationGroup.CALLS else group()

/** Existing channel with the given ID prefix. */
fun NotificationManager.existingChannel(prefix: String): NotificationChannel? {
    // Notification channels exist only from API 26, so older devices always get null.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
    // find returns the first channel in the manager's list order whose ID starts with the prefix.
    return notificationChannels.find { channel ->
        val matchesParent = Build.VERSION.SDK_INT < Build.VERSION_CODES.R || channel.parentChannelId == null
        // From API 30, channels with a parentChannelId are skipped, so only top-level channels
        // match. Below API 30 that field cannot be read, and every channel is a candidate.
        matchesParent && channel.id.startsWith(prefix)
    }
}

@JvmName("channelGroupOf")
fun channelGroup(type: NotificationType?): NotificationGroup? = type.channelGroup()
