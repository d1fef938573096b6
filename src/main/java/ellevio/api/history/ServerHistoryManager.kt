/*
 * Routes the results of every history HTTP request to the component that asked for it. Three
 * queues are built here (session, calls and out-of-session), and their listener callbacks land in
 * HistoryQueueListener. The listener picks a handler by the concrete endpoint type: session sync,
 * search, server history, pinned messages or calls. Handlers reach the outside world only through
 * internalDelegate, which forwards to the optional public delegate. eraseAll resets the queues and
 * the handlers together.
 */
package ellevio.api.history

import android.content.Context
import ellevio.api.Responses
import ellevio.errors.NetworkException
import ellevio.errors.UnrecoverableException
import ellevio.http.HttpQueue
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.messenger.AuthStorage
import ellevio.messenger.DeletedMessage
import ellevio.messenger.HistoryStore
import ellevio.messenger.ServerHistoryDelegate
import ellevio.messenger.SessionState
import ellevio.messenger.Statistics
import ellevio.messenger.TransientMetric
import ellevio.sentry.actions.SentryStartSession
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.getNameTag
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

class ServerHistoryManager(
    context: Context,
    authStorage: AuthStorage,
    sessionState: SessionState
) {
    /**
     * Optional external receiver; while it is null, forwarded callbacks are dropped and
     * onCanRunEndpoint answers false.
     */
    var delegate: ServerHistoryDelegate? = null

    /**
     * Resolved from Injekt once, when the manager is constructed; used only to record network
     * delay for searches and older calls.
     */
    private val stats: Statistics = Injekt.get()

    /**
     * Listens to both HistoryApi and CallsHistoryApi queues. The out-of-session queue also ends up
     * here, through outOfSessionQueueListener.
     */
    private inner class HistoryQueueListener : HistoryApi.EventListener, CallsHistoryApi.EventListener {
        // Auth and session callbacks reach the outer delegate unchanged, through internalDelegate.
        override fun onNonAuthorized() = internalDelegate.onNonAuthorized()

        override fun onSessionExpired() = internalDelegate.onSessionExpired()

        override fun onCanRunEndpoint(endpoint: QueueEndpoint) = internalDelegate.onCanRunEndpoint(endpoint)

        override fun onSuccess(action: QueueEndpoint, resp: HttpResponse, value: Any?) {
            Log.d(TAG, "#history onSuccess #${action::class.java.simpleName}")
            // A safe cast, so a body of any other type yields null instead of throwing; most
            // branches below depend on this being non-null.
            val history = value as? Responses.History
            when (action) {
                // sessionHistory
                is HistoryApi.MessageHistory.Sync,
                is HistoryApi.MessageHistory.AllUnread,
                is HistoryApi.MessageHistory.UnreadPerChat -> {
                    // A schema mismatch is logged and breaks in debug; the action is then neither
                    // handled nor removed from its handler.
                    if (history == null) {
                        Log.wtf("assert", "Ответ сервера не соответствует схеме Responses.History\n${getCurrentStackTrace()}")
                        breakInDebug()
                    }
                    if (history != null) {
                        sessionHistory.handleMessages(action as HistoryApi.MessageHistory, history)
                        sessionHistory.removeAction(action)
                    }
                }
                is HistoryApi.CallsHistory.FirstSync,
                is HistoryApi.CallsHistory.Sync -> {
                    if (history == null) {
                        Log.wtf("assert", "Ответ сервера не соответствует схеме Responses.History\n${getCurrentStackTrace()}")
                        breakInDebug()
                    }
                    if (history != null) {
                        sessionHistory.handleCalls(action as HistoryApi.CallsHistory, history)
                        sessionHistory.removeAction(action)
                    }
                }
                // searchHistory
                is HistoryApi.SearchHistory.MessageSearch -> {
                    // Delay is recorded before the result is handled, so it is stored even if
                    // handling throws.
                    stats.putTransientMetric(TransientMetric.MESSAGES_NETWORK_DELAY, resp.networkDelay)
                    // The raw value is passed, not the History cast, because search results use
                    // their own response shape.
                    searchHistory.handleMessageSearch(action, value)
                    searchHistory.removeAction(action)
                }
                // serverHistory
                is HistoryApi.MessageHistory.OutOfHistoryMessages -> {
                    if (history == null) {
                        Log.wtf("assert", "Ответ сервера не соответствует схеме Responses.History\n${getCurrentStackTrace()}")
                        breakInDebug()
                    }
                    if (history != null) {
                        serverHistory.handleOutOfHistoryMessages(action, history)
                        serverHistory.removeAction(action)
                    }
                }
                is HistoryApi.MessageHistory.LatestMessages,
                is HistoryApi.MessageHistory.ChatSync,
                is HistoryApi.MessageHistory.BeforeMessage,
                is HistoryApi.MessageHistory.WebChatBefore,
                is HistoryApi.MessageHistory.FromMessage -> {
                    if (history == null) {
                        Log.wtf("assert", "Ответ сервера не соответствует схеме Responses.History\n${getCurrentStackTrace()}")
                        breakInDebug()
                    }
                    if (history != null) {
                        serverHistory.handleMessages(action as HistoryApi.MessageHistory, history)
                        serverHistory.removeAction(action)
                    }
                }

                is CallsHistoryApi.CallsBefore -> {
                    stats.putTransientMetric(TransientMetric.CALLS_NETWORK_DELAY, resp.networkDelay)
                    // Only the type check sits inside the try; the handler call below still runs
                    // if the check or its logging throws.
                    try {
                        if (value !is CallsHistoryApi.CallsBefore.CallsHistory) {
                            Log.wtf(
                                "check",
                                "Ответ сервера не соответствует схеме CallsHistoryApi.CallsBefore.CallsHistory\n${getCurrentStackTrace()}"
                            )
                        }
                    } catch (e: Throwable) {
                        Log.e(getNameTag(this::class), e)
                    }
                    // On a mismatched body the handler gets null, the same argument the failure
                    // path passes.
                    serverCallsHistory.handleCalls(action, value as? CallsHistoryApi.CallsBefore.CallsHistory)
                }

                is HistoryApi.MessageHistory.PinnedMessages -> {
                    if (history == null) {
                        Log.wtf("assert", "Ответ сервера не соответствует схеме Responses.History\n${getCurrentStackTrace()}")
                        breakInDebug()
                    }
                    if (history != null) {
                        // The finally block removes the action from pinnedHistory even when
                        // handlePinned throws.
                        try {
                            pinnedHistory.handlePinned(action, history)
                        } finally {
                            pinnedHistory.removeAction(action)
                        }
                    }
                }
                else -> {
                    Log.wtf(
                        "assert",
                        "${action::class.java.simpleName} handler is not implemented\n${getCurrentStackTrace()}"
                    )
                    breakInDebug()
                }
            }
        }

        // Returns true only on the paths that take the action off its handler's list; every other
        // path returns false.
        override fun onFail(
            action: QueueEndpoint,
            resp: HttpResponse?,
            error: Throwable
        ): Boolean {
            Log.d(TAG, "#history ${action::class.java.simpleName} failed")
            // A cancelled session sync (messages or calls) is removed quietly, with no Sentry
            // report and no fail handler.
            if (error is NetworkException.Cancelled &&
                (action is HistoryApi.MessageHistory.Sync
                        || action is HistoryApi.MessageHistory.AllUnread
                        || action is HistoryApi.MessageHistory.UnreadPerChat
                        || action is HistoryApi.CallsHistory.FirstSync
                        || action is HistoryApi.CallsHistory.Sync)
            ) {
                sessionHistory.removeAction(action)
                return true
            }
            when {
                // The handlers below run only for CallsBefore, for MessageSearch, or when the
                // error is an UnrecoverableException. For example, a LatestMessages failure with
                // any other error skips them all and returns false.
                action is CallsHistoryApi.CallsBefore ||
                        action is HistoryApi.SearchHistory.MessageSearch ||
                        error is UnrecoverableException -> {
                    when (action) {
                        is HistoryApi.MessageHistory.AllUnread,
                        is HistoryApi.MessageHistory.UnreadPerChat,
                        is HistoryApi.MessageHistory.Sync -> {
                            // Session sync failures are also reported to the active Sentry start
                            // session, if there is one.
                            SentryStartSession.active()?.let {
                                it.error(error)
                            }
                            // The action is removed and true returned only when handleMessagesFail
                            // says so; otherwise the branch falls through to return false.
                            if (sessionHistory.handleMessagesFail(action as HistoryApi.MessageHistory)) {
                                sessionHistory.removeAction(action)
                                return true
                            }
                        }
                        is HistoryApi.CallsHistory.FirstSync,
                        is HistoryApi.CallsHistory.Sync -> {
                            SentryStartSession.active()?.let {
                                it.error(error)
                            }
                            // Calls sync failures are not removed here, so this path ends at
                            // return false.
                            sessionHistory.handleCallsFail(action as HistoryApi.CallsHistory)
                        }
                        is HistoryApi.SearchHistory.MessageSearch -> {
                            // A failed search is delivered as a null result, so whatever is
                            // waiting on it still gets an answer.
                            searchHistory.handleMessageSearch(action, null)
                            searchHistory.removeAction(action)
                            return true
                        }
                        is HistoryApi.MessageHistory.LatestMessages,
                        is HistoryApi.MessageHistory.BeforeMessage,
                        is HistoryApi.MessageHistory.ChatSync,
                        is HistoryApi.MessageHistory.WebChatBefore,
                        is HistoryApi.MessageHistory.FromMessage ->
                            serverHistory.handleMessages(action as HistoryApi.MessageHistory, null)
                        is HistoryApi.MessageHistory.OutOfHistoryMessages ->
                            serverHistory.handleOutOfHistoryMessages(action, null)

                        is CallsHistoryApi.CallsBefore -> serverCallsHistory.handleCalls(action, null)

                        is HistoryApi.MessageHistory.PinnedMessages -> {
                            // The pinned branch mirrors the success path: the finally removal
                            // makes true a safe return even if handlePinned throws.
                            try {
                                pinnedHistory.handlePinned(action, null)
                            } finally {
                                pinnedHistory.removeAction(action)
                            }
                            return true
                        }
                        else -> {
                            Log.wtf(
                                "assert",
                                "${action::class.java.simpleName} handler is not implemented\n${getCurrentStackTrace()}"
                            )
                            breakInDebug()
                        }
                    }
                }
            }
            return false
        }
    }

    /**
     * Properties are initialised in declaration order, so this must come before the queues that
     * take it as their listener.
     */
    private val historyQueueListener = HistoryQueueListener()

    /**
     * Out-of-session requests have no auth or session-expiry handling; those events are only
     * logged. Results and run checks are delegated to the shared listener.
     */
    private val outOfSessionQueueListener = object : HistoryApi.EventListener {
        override fun onNonAuthorized() = Log.wtf(TAG, "#outOfSessionQueueListener has no onNonAuthorized")
        override fun onSessionExpired() = Log.wtf(TAG, "#outOfSessionQueueListener has no onSessionExpired")
        override fun onCanRunEndpoint(endpoint: QueueEndpoint) =
            historyQueueListener.onCanRunEndpoint(endpoint)

        override fun onSuccess(action: QueueEndpoint, resp: HttpResponse, value: Any?) =
            historyQueueListener.onSuccess(action, resp, value)

        override fun onFail(action: QueueEndpoint, resp: HttpResponse?, error: Throwable) =
            historyQueueListener.onFail(action, resp, error)
    }

    /**
     * The session and out-of-session queues differ only in the boolean flag and the listener they
     * receive. The calls queue takes the same listener as the session queue.
     */
    val sessionQueue: HttpQueue = HistoryApi(historyQueueListener, false, context, authStorage)
    val callsQueue = CallsHistoryApi(historyQueueListener, context, authStorage)
    val outOfSessionQueue: HttpQueue = HistoryApi(outOfSessionQueueListener, true, context, authStorage)

    /**
     * Indirection that lets the handlers be built once while the public delegate is replaced or
     * cleared later; each call reads delegate at that moment.
     */
    private val internalDelegate = object : ServerHistoryDelegate {
        override fun onNonAuthorized() {
            delegate?.onNonAuthorized()
        }

        override fun onSessionExpired() {
            delegate?.onSessionExpired()
        }

        // With no delegate attached, endpoints are reported as not runnable.
        override fun onCanRunEndpoint(endpoint: QueueEndpoint) =
            delegate?.onCanRunEndpoint(endpoint) ?: false

        override fun markDelivered(sids: Map<String, Long>, store: HistoryStore) {
            delegate?.markDelivered(sids, store)
        }

        override fun onCheckSyncAllDone() {
            delegate?.onCheckSyncAllDone()
        }

        override fun onEnsureChatExists(chatId: String) {
            delegate?.onEnsureChatExists(chatId)
        }

        override fun processDeletion(deletion: DeletedMessage, store: HistoryStore) {
            delegate?.processDeletion(deletion, store)
        }
    }

    /**
     * Session sync and search share sessionQueue; server and pinned history share
     * outOfSessionQueue; calls history owns callsQueue and is the only handler without the
     * delegate.
     */
    val sessionHistory = SessionHistoryImpl(internalDelegate, sessionState, sessionQueue)
    val searchHistory = MessageSearchImpl(internalDelegate, sessionQueue)
    val serverHistory = ServerHistoryImpl(internalDelegate, outOfSessionQueue)
    val pinnedHistory = PinnedHistoryImpl(internalDelegate, outOfSessionQueue)
    val serverCallsHistory = CallsHistoryImpl(callsQueue)

    /**
     * Clears all three queues and then all five handlers, so no queued request or cached handler
     * state outlives the reset.
     */
    fun eraseAll() {
        sessionQueue.eraseAll()
        callsQueue.eraseAll()
        outOfSessionQueue.eraseAll()
        sessionHistory.eraseAll()
        searchHistory.eraseAll()
        serverHistory.eraseAll()
        pinnedHistory.eraseAll()
        serverCallsHistory.eraseAll()
    }

    companion object {
        private const val TAG = "ServerHistoryManager"
    }
}
