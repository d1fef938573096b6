/*
 * On the UI handler, announces each outgoing message as added with source SEND in list order, then
 * reports the final one as the chat's last message.
 */
package ellevio.db

import ellevio.messenger.HistoryStorage
import ellevio.messenger.Message

internal class OutgoingMessagesNotification(private val messages: List<Message>,
                                            private val owner: HistoryStorageImpl,
                                            private val chatId: String
): () -> Unit {
    override fun invoke() {
        messages.forEach {
            owner.notifier.notifyHistoryMessageAdded(it, HistoryStorage.SourceType.SEND)
        }
        // last() throws on an empty list, so messages must hold at least one item.
        owner.notifier.notifyHistoryLastMessageChanged(chatId, messages.last())
    }
}
