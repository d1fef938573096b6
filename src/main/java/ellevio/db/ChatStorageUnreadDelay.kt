package ellevio.db

import ellevio.utils.uiHandler

internal class ChatStorageUnreadDelay(private val historyEvent: Boolean, private val storage: ChatStorageImpl, private val chatId: String): (ChatStorageImpl)->Unit {
  override fun invoke(chatStorage: ChatStorageImpl) {
    // Only history events schedule a notification, and only when a pending unread task for this
    // chat was removed.
    if (historyEvent && storage.updateUnreadTask.removeTask(chatId)) uiHandler.postDelayed(storage.notifyUnreadTask, storage.UNREAD_DELAY)
  }
}
