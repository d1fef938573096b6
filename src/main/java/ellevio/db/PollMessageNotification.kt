/*
 * Turns the result of storing a polled message into listener callbacks on the UI handler, choosing
 * added, updated or removed from what the SQL operation reported. Whatever the outcome, it then
 * reports the chat's last message as chosen by PollMessageRunnable.
 */
package ellevio.db

import ellevio.messenger.HistoryStorage
import ellevio.messenger.Message
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace

internal class PollMessageNotification(private val result: SqlOpResult,
                                       private val owner: HistoryStorageImpl,
                                       private val message: Message,
                                       private val lastMessage: Message?
): () -> Unit {
    override fun invoke() {
        when (result) {
            SqlOpResult.INSERTED ->
                owner.notifier.notifyHistoryMessageAdded(message, HistoryStorage.SourceType.POLL)
            SqlOpResult.UPDATED ->
                owner.notifier.notifyHistoryMessageUpdated(message)
            // A uniqueness clash is reported as removal of this message by its local id and
            // outgoing flag.
            SqlOpResult.UNIQUE_FAILED ->
                owner.notifier.notifyHistoryMessageRemoved(
                    message.chatId, null, message.localId, message.flags.outgoing)
            // Errors send no per-message event, but the last-message callback below still fires.
            SqlOpResult.ERROR ->
                Unit
            // This path does not expect NOT_FOUND, so it logs the result with a stack trace and
            // calls breakInDebug.
            SqlOpResult.NOT_FOUND -> {
                val err = "Непредвиденный ответ выполнения операции: $result"
                Log.wtf("assert", "$err\n${getCurrentStackTrace()}")
                breakInDebug()
            }
        }

        owner.notifier.notifyHistoryLastMessageChanged(message.chatId, lastMessage)
    }
}
