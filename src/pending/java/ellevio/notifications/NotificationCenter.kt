package ellevio.notifications

/**
 * Глобальный экземпляр центра уведомлений
 */
@Volatile
lateinit var NotificationCenter: NotificationCenterImpl
