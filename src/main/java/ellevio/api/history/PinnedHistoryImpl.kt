/*
 * Fetches a chat's pinned messages page by page through the HTTP queue. requestSinceId registers
 * the caller's listener under the queued PinnedMessages action, and handlePinned later takes the
 * response for that action and finds the listener again through that action. Each page that moves
 * past the previous sid is reported and starts a follow-up request from the highest sid seen.
 * Paging stops with a no-more-items notice once a page is empty or does not move forward.
 */
package ellevio.api.history

import ellevio.api.Responses
import ellevio.http.HttpQueue
import ellevio.messenger.HistoryStore
import ellevio.messenger.PinnedHistory
import ellevio.messenger.RemoteHistoryListener
import ellevio.messenger.ServerHistoryDelegate
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace

class PinnedHistoryImpl(
    delegate: ServerHistoryDelegate,
    private val queue: HttpQueue
) : HistoryOnRequest<RemoteHistoryListener>(delegate), PinnedHistory {

    private val store: HistoryStore = HistoryStore.CHAT

    override fun requestSinceId(chatId: String, sinceId: Long, callbackListener: RemoteHistoryListener) {
        val action = HistoryApi.MessageHistory.PinnedMessages(chatId, sinceId)
        addListener(action, callbackListener)
        queue.enqueueAction(action)
    }

    fun handlePinned(action: HistoryApi.MessageHistory.PinnedMessages, response: Responses.History?) {
        // A response whose action has no registered listener is dropped silently, and then no
        // further pages are requested.
        val listener = getListener(action) ?: return
        if (response == null) {
            listener.notifyUpdate(store, action.requestId, action.chat, null, null)
            return
        }
        val isPartial = response.isPartial
        Log.d(TAG, "#handleMessages #${action::class.java.simpleName}: items.count = ${response.history?.size}, isPartial = $isPartial")

        val items = response.history?.map { it.toMessage() } ?: emptyList()
        // Messages without a sid count as 0; for example, with fromSid 100 and page sids 101, 105
        // and null, nextSid is 105.
        val nextSid = items.maxOfOrNull {
            it.sid ?: 0L
        } ?: 0L

        if (items.isNotEmpty()) {
            if (nextSid <= action.fromSid) {
                val message = "Получены странные данные: prevSid = ${action.fromSid}, nextSid = $nextSid, хотя nextSid должен быть больше prevSid"
                Log.wtf("assert", "$message\n${getCurrentStackTrace()}")
                breakInDebug()
            }
        }

        // The next request reuses the same listener, so one caller receives every page until the
        // chain ends here.
        if (items.isNotEmpty() && nextSid > action.fromSid) {
            listener.notifyUpdate(store, action.requestId, action.chatId, items, null)
            val nextAction = HistoryApi.MessageHistory.PinnedMessages(action.chatId, nextSid)
            addListener(nextAction, listener)
            queue.enqueueAction(nextAction)
        } else {
            listener.notifyNoMoreItems(store, action.requestId, action.chatId, action.fromSid)
        }
    }

    /**
     * Pinned paging continues inside handlePinned, so a call here is only logged as an assertion.
     */
    override fun handleNextAction(action: HistoryApi.MessageHistory, newestPerChat: Map<String, Long>, oldestPerChat: Map<String, Long>, itemsCount: Int) {
        val message = "Undefined next action code for ${action::class.java.simpleName}"
        Log.wtf("assert", "$message\n${getCurrentStackTrace()}")
        breakInDebug()
    }
}
