package ellevio.notifications

/**
 * Глобальный экземпляр центра уведомлений
 */
@Volatile
lateinit var notificationCenter: NotificationCenterImpl

/** The getter under its JVM name, as some callers write it. */
@JvmName("notificationCenterValue")
fun getNotificationCenter(): NotificationCenterImpl = notificationCenter
