package ellevio.db

internal class ChatStorageSyncDone(private val storage: ChatStorageImpl): (ChatStorageImpl)->Unit {
  override fun invoke(chatStorage: ChatStorageImpl) {
    // initSync is cleared before listeners are told, so they already see the sync as finished.
    storage.initSync = null
    storage.notifier.notifyChatsChanged()
  }
}
