/*
 * Runs a THREADS HTTP queue that starts on its own with the stored credentials and fetches chat
 * threads. getThread enqueues a GetThread whose callback first saves the chat to ChatStorage and
 * the members' vcards to VcardStorage, then hands the result on to the caller. The listener routes
 * each request's success or failure back to the callback carried by that endpoint.
 */
package ellevio.mango.Threads

import android.content.Context
import ellevio.api.JsonChat
import ellevio.api.EllevioApiHttpQueue
import ellevio.errors.ChatApiExceptionProvider
import ellevio.errors.checkTokenExpired
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.messenger.AuthStorage
import ellevio.messenger.ChatStorage
import ellevio.messenger.RosterStorage
import ellevio.messenger.VcardStorage
import ellevio.singletons.Log

class ThreadsApi(
    context: Context,
    private val authStorage: AuthStorage,
    private val chatStorage: ChatStorage,
    private val vcards : VcardStorage,
    private val rosterStorage : RosterStorage
) : EllevioApiHttpQueue(
    context,
    HttpQueueType.Name.THREADS,
    autoStart = true,
    authStorage.ellevioCredentials,
    errors = ChatApiExceptionProvider
), Threads {
    override val internalListener: UiWrapper<EllevioApiHttpQueue.Listener> = UiWrapper(TAG,
    object : EllevioApiHttpQueue.Listener {
        override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
            if (endpoint is Endpoints.GetThread) {
                // A value that isn't a JsonChat fails the cast and reaches the callback as an
                // error. An exception thrown by the callback is only logged: the queue would
                // report it as a failure, so the callback would run a second time.
                val chat = runCatching {
                    value as JsonChat
                }.getOrElse {
                    endpoint.callback.invoke(null, it)
                    return
                }
                runCatching { endpoint.callback.invoke(chat, null) }.onFailure { Log.e(TAG, it) }
                return
            }
        }
        override fun onRequestFail(
            endpoint: QueueEndpoint,
            request: HttpRequest,
            resp: HttpResponse?,
            error: Throwable
        ): Boolean {
            // A null from checkTokenExpired ends the method here with true and no callback.
            // Otherwise its result is the error passed to the callback, and false is returned.
            val ex = this@ThreadsApi.checkTokenExpired(authStorage, endpoint, resp, error) ?: return true
            // Only GetThread gets a callback, so failures of other endpoint types are not
            // forwarded.
            when (endpoint) {
                is Endpoints.GetThread -> endpoint.callback.invoke(null, ex)
            }
            return false
        }
        override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
            // This listener holds no endpoint back from running.
            return true
        }

        // Session expiry is ignored here, while a non-authorized reply deauthorizes authStorage.
        override fun onSessionExpired() {}
        override fun onNonAuthorized() {
            authStorage.deauthorize(false)
        }
    })

    override fun getThread(
        chatId: String,
        callback: Endpoints.GetThreadCallback
    ) {
        enqueueAction(
            Endpoints.GetThread(chatId) { chat, error ->
                if (chat != null) {
                    // This runs only when a chat arrived, and every storage write happens before
                    // the caller's callback.
                    chatStorage.addOrSet(chat.toChat(), null)
                    // Members without a vcard, or a null member list, are skipped.
                    chat.members?.forEach { it ->
                        if (it.vcard != null) {
                            // This is true when the roster has no entry for the account, and it is
                            // passed on to toVcard.
                            val notInRoster = rosterStorage.get(it.account) == null
                            vcards.update(
                                it.account,
                                it.vcard!!.toVcard(it.account, notInRoster)
                            )
                        }
                    }
                }
                // The caller's callback runs on success and on failure alike, with whichever of
                // chat or error is set.
                callback.invoke(chat, error)
            }
        )
    }
}
