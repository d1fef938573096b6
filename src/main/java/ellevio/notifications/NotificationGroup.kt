package ellevio.notifications

import com.pelmebex.talker.R

/**
 * Группы каналов (как условные папки в настройках) для UI системы уведомлений.
 */
enum class NotificationGroup(
    val id: String,
    val nameResId: Int,
) {

    /** Фоновые/служебные уведомления о соединении */
    CONNECTION(
        id = "10_connection_notifications_group",
        nameResId = R.string.notify_group_connection,
    ),

    /** Вызовы */
    CALLS(
        id = "20_call_notifications_group",
        nameResId = R.string.notify_group_calls,
    ),

    /** Диалоги, каналы, веб-чаты, сводки */
    CHATS(
        id = "30_msg_notifications_group",
        nameResId = R.string.notify_group_chats,
    ),
}
