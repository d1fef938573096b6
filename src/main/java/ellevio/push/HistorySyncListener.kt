/*
 * Ties one chat's history sync to a WorkManager result, completing the completer with success when
 * a sync load for the chat arrives or cancelling it if none arrives within 15 seconds. The timeout
 * is posted on uiHandler at construction. A matching load removes the timeout and schedules
 * success 1 s later. Either outcome calls release first, which removes the timeout, unregisters
 * from LocalHistoryStorage and aborts this task's pending ChatSync request.
 */
package ellevio.push

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker

import ellevio.api.history.HistoryApi
import ellevio.messenger.DeletedMessage
import ellevio.messenger.HistoryStorage
import ellevio.messenger.LocalHistoryStorage
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.ServerHistory
import ellevio.singletons.Log
import ellevio.utils.postDebounced
import ellevio.utils.uiHandler

import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class HistorySyncListener(
    private val taskId: Int,
    private val completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>,
    val chatId: String)
    : HistoryStorage.Listener {

    companion object {
        /**
         * Delay between a matching sync load and reporting success, passed to postDebounced.
         */
        private const val CALC_UNREAD_TIMEOUT = 1000L
        private const val TTL_TIMEOUT = 15_000L
    }

    private val timeoutTask = Runnable {
        Log.w("HistorySyncWorker", "#$taskId #setCancelled timeout $chatId")
        release()
        completer.setCancelled()
    }

    private val successTask = Runnable {
        Log.w("HistorySyncWorker", "#$taskId #successTask $chatId")
        release()
        completer.set(ListenableWorker.Result.success())
    }

    init {
        uiHandler.postDelayed(timeoutTask, TTL_TIMEOUT)
    }

    /**
     * Only ChatSync requests matching both this taskId and chatId are aborted; any other request
     * kind returns false and is left running.
     */
    fun release() {
        uiHandler.removeCallbacks(timeoutTask)

        val storage: LocalHistoryStorage = Injekt.get()
        storage.removeListener(this)
        val server: ServerHistory = Injekt.get()
        server.abortRequest {
            (it as? HistoryApi.MessageHistory.ChatSync)?.let { sync ->
                return@abortRequest sync.taskId == taskId && sync.chat == chatId
            }
            return@abortRequest false
        }
    }

    override fun onHistoryMessagesLoaded(
        chatId: String,
        added: List<Message>?,
        removed: List<DeletedMessage>?,
        sourceType: HistoryStorage.SourceType,
        forListenerId: Int?)
    {
        // Only SYNC loads for this chat that were not aimed at a particular listener count. The
        // message count is used only for the log, so an empty result still leads to success.
        if (chatId == this.chatId
            && forListenerId == null
            && sourceType == HistoryStorage.SourceType.SYNC)
        {
            val num = (added?.size ?: 0) + (removed?.size ?: 0)
            if (num == 0) {
                Log.i("HistorySyncWorker", "#$taskId #setSuccess $chatId has no more messages")
            } else {
                Log.i("HistorySyncWorker", "#$taskId #setSuccess $chatId got $num messages")
            }

            uiHandler.removeCallbacks(timeoutTask)
            uiHandler.postDebounced(successTask, CALC_UNREAD_TIMEOUT)
        }
    }

    /**
     * The remaining callbacks are ignored; only a sync batch load decides the outcome.
     */
    override fun onHistoryLastMessageChanged(chatId: String, lastMessage: Message?) = Unit

    override fun onHistoryMessageAdded(message: Message, sourceType: HistoryStorage.SourceType) = Unit

    override fun onHistoryMessageRemoved(chatId: String, sid: Long?, localId: String?, outgoing: Boolean?) = Unit

    override fun onHistoryMessageUpdated(message: Message) = Unit

    override fun onHistoryMessagesRemoved(chatId: String?, kindFilter: MsgKind?, fromSid: Long, toSid: Long) = Unit

    override fun onHistoryUnreadChanged(chatId: String, info: HistoryStorage.UnreadInfo) = Unit
}
