package ellevio.messenger

/**
 * Adds to ChatStorage an unread count that may exclude one chat, plus widget renaming.
 */
interface WebchatStorage : ChatStorage {
    fun getUnreadMyCount(excludeChatId: String?): Int
    fun updateWidgetName(widgetId: String, widgetName: String)
}
