package com.pelmebex.talker.settings.details.editors

import android.content.Context
import ellevio.classes.Ringtones
import ellevio.messenger.MutableAppSettings
import ellevio.notifications.NotificationType
import ellevio.notifications.NotificationGroup
import ellevio.notifications.group

/**
 * Maps a notification type to its editable settings entry. Types without a mapping yield null.
 */
fun NotificationType.toMutableNotificationSettings(
    notifications: MutableAppSettings.NotificationSettings
): MutableAppSettings.NotifySettings? {
    return when (this) {
        NotificationType.N01_INCOMING_CALL -> notifications.call
        NotificationType.N015_INVITE_VKS -> notifications.vksInvite
        NotificationType.N014_REMINDER -> notifications.reminder
        NotificationType.N06_PRIVATE -> notifications.contact
        NotificationType.N07_GROUP -> notifications.group
        NotificationType.N08_CHANNEL -> notifications.channels
        NotificationType.N09_WEBCHAT -> notifications.pendingWebchats
        NotificationType.N10_MY_WEBCHAT -> notifications.webchats
        NotificationType.N16_BPM_TICKET_UPDATE -> notifications.supportTickets
        NotificationType.N11_SYSTEM -> notifications.system
        else -> null
    }
}


fun NotificationType.formatNotificationTone(
    context: Context,
    notifications: MutableAppSettings.NotificationSettings
): String {
    // A type with no settings entry gets an empty tone label rather than a formatted one.
    val settings = toMutableNotificationSettings(notifications) ?: return ""
    // The last argument is true only for types in the CALLS group.
    return Ringtones.formatNotificationTone(
        context,
        settings,
        settings.enabled,
        group() == NotificationGroup.CALLS
    )
}
