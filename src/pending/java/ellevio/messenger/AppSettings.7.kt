package ellevio.messenger

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so data saved without a field decodes with that field's default
 * instead of failing.
 */
@Serializable
class AppSettings(
    /** Настройки уведомлений. */
    val notifications: NotificationSettings = NotificationSettings(),
    /** Может показывать клавиатуру при загрузке чатов для быстрого набора сообщений. */
    var showKeyboardWhenOpenChat: Boolean = false,
    /** Показывать мои ID в настройках. */
    var showIds: Boolean = false,
    var showChatIds: Boolean = false,
    var showCallLinks: Boolean = false,
) {

    companion object {
        /**
         * One shared instance whose var fields can be changed, so changing them here changes them
         * for every caller using DEFAULT.
         */
        val DEFAULT = AppSettings()
    }

    /**
     * Every category uses NotifySettings() except pendingWebchats, which passes four false
     * arguments.
     */
    @Serializable
    class NotificationSettings(
        /** Входящий звонок. */
        val call: NotifySettings = NotifySettings(),
        val vksInvite: NotifySettings = NotifySettings(),
        /** Входящий контакт. */
        val contact: NotifySettings = NotifySettings(),
        /** Группа в ожидании/приёма. */
        val group: NotifySettings = NotifySettings(),
        /** Канал/Публичная группа в ожидании/приёма. */
        val channels: NotifySettings = NotifySettings(),
        /** Новое обращение по поддержке. */
        val pendingWebchats: NotifySettings = NotifySettings(false, false, false, false),
        val webchats: NotifySettings = NotifySettings(),
        /** Диалог в поддержке ожидает действий сотрудника */
        val supportTickets: NotifySettings = NotifySettings(),
        /** Служебное уведомление. */
        val system: NotifySettings = NotifySettings(),
        /** Напоминание об отключениях. */
        val reminder: NotifySettings = NotifySettings(),
        /** Полноэкранные уведомления. */
        var useFullscreenActivity: Boolean = true
    )

}
