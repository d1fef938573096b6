package ellevio.notifications

import androidx.annotation.StringRes
import com.pelmebex.talker.R

/**
 * Kinds of notifications, one notification channel each. The name is the prefix of the channel id,
 * [nameResId] the channel's (and its settings page's) title.
 */
enum class NotificationType(@StringRes val nameResId: Int, @StringRes val descriptionResId: Int? = null) {
    N01_INCOMING_CALL(R.string.notify_name_incoming_call),
    N015_INVITE_VKS(R.string.notify_name_invite_vks),
    N02_CALL_DND(R.string.notify_name_call_dnd),
    N03_MISSED_CALL(R.string.notify_name_missed_call),
    N04_ACTIVE_CALL(R.string.notify_name_active_call),
    N05_SIP_CONNECTING(R.string.notify_name_sip_connecting),
    N06_PRIVATE(R.string.notify_name_private),
    N07_GROUP(R.string.notify_name_group),
    N08_CHANNEL(R.string.notify_name_channel),
    N09_WEBCHAT(R.string.notify_name_webchat),
    N10_MY_WEBCHAT(R.string.notify_name_my_webchat),
    N16_BPM_TICKET_UPDATE(R.string.notify_name_bpm_ticket_update),
    N11_SYSTEM(R.string.notify_name_system),
    N12_SUMMARY(R.string.notify_name_summary),
    N13_KEEPALIVE(R.string.notify_name_keepalive),
    N014_REMINDER(R.string.notify_name_reminder);

    companion object {
        /** The type whose name is [value] (a channel id prefix), or null. */
        fun fromString(value: String): NotificationType? = entries.firstOrNull { it.name == value }

        /** The type whose title is [nameResId], or null. */
        fun fromName(@StringRes nameResId: Int): NotificationType? = entries.firstOrNull { it.nameResId == nameResId }
    }
}
