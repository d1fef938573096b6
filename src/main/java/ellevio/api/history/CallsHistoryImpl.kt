/*
 * Adapts calls-history requests to the CallsHistoryApi queue and returns parsed results to
 * listeners. requestBeforeId and requestBySid wrap their arguments and callback in an endpoint
 * action and enqueue it. abortRequest removes queued actions before they run. handleCalls takes a
 * CallsBefore response, builds the message list on a background thread, and reports success or
 * failure on the UI thread.
 */
package ellevio.api.history

import ellevio.http.QueueEndpoint
import ellevio.messenger.CallMessage
import ellevio.messenger.CallsHistoryFilter
import ellevio.messenger.Message
import ellevio.messenger.MsgKind
import ellevio.messenger.ServerCallsHistory
import ellevio.messenger.VideoSessionMessage
import ellevio.singletons.Log
import ellevio.utils.async
import ellevio.utils.uiThread

class CallsHistoryImpl(
        private val queue: CallsHistoryApi
) : ServerCallsHistory {

    override fun requestBeforeId(
            requestId: Int,
            beforeId: Long,
            limit: Int,
            filter: CallsHistoryFilter,
            callback: ServerCallsHistory.Listener
    ) {
        queue.enqueueAction(CallsHistoryApi.CallsBefore(requestId, callback, beforeId, limit, filter))
    }

    override fun requestBySid(
            sids: List<Long>,
            callback: (List<Long>, List<Message>?, Throwable?) -> Unit
    ) {
        queue.enqueueAction(CallsHistoryApi.CallsBySid(sids, callback))
    }

    override fun abortRequest(requestId: Int) {
        // Only queued CallsBefore actions with a matching requestId are removed; CallsBySid
        // actions cannot be aborted this way.
        queue.removeObsoleteActionsByEndpoint { endpoint: QueueEndpoint ->
            endpoint is CallsHistoryApi.CallsBefore && endpoint.requestId == requestId
        }
    }

    fun eraseAll() {
        queue.eraseAll()
    }

    fun handleCalls(action: CallsHistoryApi.CallsBefore, response: CallsHistoryApi.CallsBefore.CallsHistory?) {
        Log.d(TAG, "#processCalls #${action::class.java.simpleName}: items.count = ${response?.history?.size}")

        async {
            // Keeps only entries whose type ordinal maps to CALL or VIDEO_SESSION and drops all
            // other kinds; the casts expect toMessage to return the matching class. A null
            // response or null history gives an empty list.
            val calls: List<Message> = response?.let { r ->
                r.history?.mapNotNull { callMessage ->
                    when (MsgKind.byOrdinal(callMessage.type)) {
                        MsgKind.CALL -> callMessage.toMessage() as CallMessage
                        MsgKind.VIDEO_SESSION -> callMessage.toMessage() as VideoSessionMessage
                        else -> null
                    }
                }
            } ?: listOf()
            // Only partial == 1 marks the page incomplete, so a missing or zero flag counts as
            // complete.
            val isComplete: Boolean = response?.partial != 1

            uiThread {
                // A null response is the only failure case; an empty history still reports success
                // with an empty list.
                if (response == null) {
                    action.callback.fail(action.requestId)
                } else {
                    action.callback.success(action.requestId, calls, isComplete)
                }
            }
        }
    }

    companion object {

        private const val TAG = "CallsHistoryImpl"
    }
}
