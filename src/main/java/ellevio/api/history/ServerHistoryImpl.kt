/*
 * Turns history requests for chats and webchats into queued HistoryApi.MessageHistory actions and
 * registers the callback listener for each action in the inherited listener map. Responses come
 * back through handleMessages and handleOutOfHistoryMessages, which look the listener up by
 * action. handleNextAction takes the newest and oldest sid per chat and the item count of a
 * finished action. From these it queues a follow-up action carrying the remaining limit and the
 * same listener, so one logical request can span several HTTP calls. Queued actions can be dropped
 * by endpoint predicate or by requestId.
 */
package ellevio.api.history

import ellevio.api.Responses
import ellevio.http.HttpQueue
import ellevio.http.QueueEndpoint
import ellevio.messenger.HistoryStore
import ellevio.messenger.MsgKind
import ellevio.messenger.RemoteHistoryListener
import ellevio.messenger.ServerHistory
import ellevio.messenger.ServerHistoryDelegate
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace

class ServerHistoryImpl(
    delegate: ServerHistoryDelegate, private val queue: HttpQueue
) : HistoryOnRequest<RemoteHistoryListener>(delegate), ServerHistory {

    /**
     * Only CHAT and WEBCHAT differ here, by the webchat flag; any other store returns before a
     * listener is registered, so the caller is never notified.
     */
    override fun requestLatest(requestId: Int, store: HistoryStore, chat: String, limit: Int, callbackListener: RemoteHistoryListener) {
        val action = when (store) {
            HistoryStore.CHAT -> HistoryApi.MessageHistory.LatestMessages(
                requestId,
                chat,
                false,
                limit
            )
            HistoryStore.WEBCHAT -> HistoryApi.MessageHistory.LatestMessages(
                requestId, chat, true, limit
            )
            else -> return
        }
        addListener(action, callbackListener)
        queue.enqueueAction(action)
    }

    override fun requestBeforeId(
        requestId: Int,
        store: HistoryStore,
        chatId: String,
        beforeId: Long,
        limit: Int,
        callbackListener: RemoteHistoryListener
    ) {
        // A CALLS request is logged here and then returns at the CALLS branch below without
        // queuing anything.
        if (!(store != HistoryStore.CALLS && chatId != null)) {
            val message = "invalid param chatId = $chatId"
            Log.wtf("check", "$message\n${getCurrentStackTrace()}")
        }
        if (chatId == null) return
        val action = when (store) {
            HistoryStore.CHAT -> HistoryApi.MessageHistory.BeforeMessage(
                requestId,
                chatId,
                false,
                beforeId,
                limit
            )
            HistoryStore.WEBCHAT -> HistoryApi.MessageHistory.BeforeMessage(
                requestId,
                chatId,
                true,
                beforeId,
                limit
            )
            HistoryStore.CALLS -> return
        }
        addListener(action, callbackListener)
        queue.enqueueAction(action)
    }

    override fun requestOutOfHistory(
        requestId: Int,
        store: HistoryStore,
        filter: List<MsgKind>?,
        chatId: String,
        anchorId: Long,
        limitBefore: Int,
        limitAfter: Int,
        callbackListener: RemoteHistoryListener
    ) {
        // filter may be null and is forwarded unchanged; limitBefore and limitAfter size the
        // window on each side of anchorId.
        val action = when (store) {
            HistoryStore.CHAT -> HistoryApi.MessageHistory.OutOfHistoryMessages(requestId, filter, chatId, false, anchorId, limitBefore, limitAfter)
            HistoryStore.WEBCHAT -> HistoryApi.MessageHistory.OutOfHistoryMessages(requestId, filter, chatId, true, anchorId, limitBefore, limitAfter)
            else -> return
        }
        addListener(action, callbackListener)
        queue.enqueueAction(action)
    }


    /**
     * Only the CHAT store syncs, with a fixed page size of 50; results go to the inherited
     * historySyncListener instead of a caller's listener.
     */
    override fun requestChatHistory(store: HistoryStore, chatId: String, fromSid: Long, taskId: Int) {
        when (store) {
            HistoryStore.CHAT -> {
                val action =
                    HistoryApi.MessageHistory.ChatSync(taskId, chatId, fromSid, 50)
                addListener(action, historySyncListener)
                queue.enqueueAction(action)
            }
            else -> {}
        }
    }

    override fun requestWebchatHistory(chatId: String) {
        // The null anchor starts from the newest webchat history; later pages get an anchor from
        // handleNextAction.
        val action = HistoryApi.MessageHistory.WebChatBefore(chatId, null)
        addListener(action, historySyncListener)
        queue.enqueueAction(action)
    }

    /**
     * Only actions still waiting in the queue can be removed this way.
     */
    override fun abortRequest(filter: (QueueEndpoint) -> Boolean) {
        queue.removeObsoleteActionsByEndpoint(filter)
    }

    override fun abortRequest(requestId: Int) {
        // requestId is matched across message, calls and search history actions; every other
        // endpoint stays queued.
        queue.removeObsoleteActionsByEndpoint {
            when (it) {
                is HistoryApi.MessageHistory -> it.requestId == requestId
                is HistoryApi.CallsHistory -> it.requestId == requestId
                is HistoryApi.SearchHistory -> it.requestId == requestId
                else -> false
            }
        }
    }

    override fun handleNextAction(
        action: HistoryApi.MessageHistory,
        newestPerChat: Map<String, Long>,
        oldestPerChat: Map<String, Long>,
        itemsCount: Int
    ) {
        // Without a listener for the finished action, no follow-up is queued.
        val listener = getListener(action) ?: return

        when (action) {
            is HistoryApi.MessageHistory.ChatSync -> {
                // For example, with fromSid 100 and limit 50, a page of 20 items whose newest sid
                // is 130 queues FromMessage from 130 with limit 30.
                val newestSid = newestPerChat[action.chat!!] ?: 0L
                if (newestSid <= action.fromSid) {
                    val message = "Получены странные данные: prevSid = ${action.fromSid}, nextSid = $newestSid, хотя nextSid должен быть больше prevSid"
                    Log.wtf("assert", "$message\n${getCurrentStackTrace()}")
                    breakInDebug()
                }
                // The chain stops when the newest sid did not move forward or the limit is used
                // up.
                if (newestSid > action.fromSid && action.limit - itemsCount > 0) {
                    val nextAction =
                        HistoryApi.MessageHistory.FromMessage(
                            action.requestId,
                            action.chat,
                            action.isWebchat,
                            newestSid,
                            action.limit - itemsCount
                        )
                    addListener(nextAction, listener)
                    queue.enqueueAction(nextAction)
                }
            }

            is HistoryApi.MessageHistory.BeforeMessage -> {

            }

            is HistoryApi.MessageHistory.FromMessage -> {
                // FromMessage pages follow the same rule as ChatSync, so a sync keeps paging
                // forward until its original limit is spent.
                val newestSid = newestPerChat[action.chat!!] ?: 0L
                if (newestSid <= action.fromSid) {
                    val message = "Получены странные данные: prevSid = ${action.fromSid}, nextSid = $newestSid, хотя nextSid должен быть больше prevSid"
                    Log.wtf("assert", "$message\n${getCurrentStackTrace()}")
                    breakInDebug()
                }
                if (newestSid > action.fromSid && action.limit - itemsCount > 0) {
                    val nextAction =
                        HistoryApi.MessageHistory.FromMessage(
                            action.requestId,
                            action.chat,
                            action.isWebchat,
                            newestSid,
                            action.limit - itemsCount
                        )
                    addListener(nextAction, listener)
                    queue.enqueueAction(nextAction)
                }
            }

            is HistoryApi.MessageHistory.LatestMessages -> {
                // For example, a count of 50 with 30 items received asks for 20 more messages
                // older than the oldest sid.
                val maxLimitPerRequest = action.count - itemsCount
                if (maxLimitPerRequest <= 0) {
                    val message = "Получены странные данные: число сообщений которые нужно запросить = $maxLimitPerRequest"
                    Log.wtf("assert", "$message\n${getCurrentStackTrace()}")
                    breakInDebug()
                }
                // If the response held no sid for this chat, there is no anchor to page back from
                // and the request ends.
                val oldestSid = oldestPerChat[action.chat!!]
                if (maxLimitPerRequest > 0 && oldestSid != null) {
                    val nextAction =
                        HistoryApi.MessageHistory.BeforeMessage(
                            action.requestId,
                            action.chat!!,
                            action.isWebchat,
                            oldestSid,
                            maxLimitPerRequest
                        )
                    addListener(nextAction, listener)
                    queue.enqueueAction(nextAction)
                }
            }

            is HistoryApi.MessageHistory.WebChatBefore -> {
                // The smallest oldest sid across all chats in the response becomes the next
                // anchor, so paging backwards repeats until a response yields no sids.
                val oldestSid = oldestPerChat.values.minOrNull()
                if (oldestSid != null && action.chat != null) {
                    val nextAction =
                        HistoryApi.MessageHistory.WebChatBefore(action.chat, oldestSid)
                    addListener(nextAction, listener)
                    queue.enqueueAction(nextAction)
                }
            }

            else -> {
                // Any other action type is logged as an assertion and gets no follow-up.
                val message = "Undefined next action code for ${action::class.java.simpleName}"
                Log.wtf("assert", "$message\n${getCurrentStackTrace()}")
                breakInDebug()
            }

        }
    }

    fun handleMessages(action: HistoryApi.MessageHistory, response: Responses.History?) {
        if (response != null) {
            // Non-null responses go through the inherited processHistory.
            processHistory(action, response)
        } else {
            // A null response is reported as an update with no items, but only for a single named
            // chat; a null or "all" chat gets no notification.
            if (action.chat != null && action.chat != "all") {
                val listener = getListener(action) ?: return
                listener.notifyUpdate(if (action.isWebchat)
                    HistoryStore.WEBCHAT else
                    HistoryStore.CHAT, action.requestId, action.chat, null, null)
            }
        }
    }

    fun handleOutOfHistoryMessages(action: HistoryApi.MessageHistory.OutOfHistoryMessages, response: Responses.History?) {
        val listener = getListener(action) ?: return
        // Without a requestId the response is only logged and the listener is not told.
        if (action.requestId == null) {
            val message = "не указан requestId для ${action::class.java.simpleName}"
            Log.wtf("assert", "$message\n${getCurrentStackTrace()}")
            breakInDebug()
        }
        if (action.requestId != null) {
            if (action.chat == null) {
                val message = "не указан chat для ${action::class.java.simpleName}"
                Log.wtf("assert", "$message\n${getCurrentStackTrace()}")
                breakInDebug()
            }
            if (action.chat != null) {
                Log.d(TAG, "#handleOutOfHistoryMessages #${action::class.java.simpleName}: items.count = ${response?.history?.size}, isPartial = ${response?.isPartial}")

                val items = response?.history?.map { it.toMessage() }
                val store = if (action.isWebchat) HistoryStore.WEBCHAT else HistoryStore.CHAT
                // An update is sent when items came back or limitAfter is non-zero, even if items
                // is null; only an empty result with limitAfter 0 reports no more items before
                // anchorId.
                if (!items.isNullOrEmpty() || action.limitAfter != 0) {
                    listener.notifyUpdate(store, action.requestId, action.chat, items, null)
                } else
                    listener.notifyNoMoreItems(store, action.requestId, action.chat, action.anchorId)
            }
        }
    }

}
