/*
 * Defines the HTTP queue endpoints that fetch one chat thread, either with the queue's usual
 * credentials or with a guest token sent as a bearer header. Every endpoint here shares a base
 * that posts to the API base URL with a one-minute timeout and canSave set to false. Both fetch
 * endpoints send the chat id as chatAccount, parse a JsonChat, and give the queue a predicate
 * matching requests for the same thread. Results reach a GetThreadCallback that takes either a
 * chat or an error.
 */
package ellevio.mango.Threads

import ellevio.api.JsonChat
import ellevio.api.Responses
import ellevio.http.ApiEndpoint
import ellevio.http.ApiEndpointExtraHeaders
import ellevio.http.HttpRequest
import ellevio.http.HttpRequestMethod
import ellevio.http.ProtectedHttpQueue
import ellevio.http.QueueEndpoint
import ellevio.serverApi

class Endpoints {
    sealed class BaseThreadsEndpoint(
        override val urlPath: String,
        override var flowTag: String? = null,
        override val method: HttpRequestMethod = HttpRequestMethod.POST,
        override val baseUrl: String = serverApi.URI_API_BASE,
        override val attachment: ApiEndpoint.Attachment? = null
    ) : QueueEndpoint() {
        /**
         * The timeout is in milliseconds, so 60000 is one minute.
         */
        override fun timeoutMs() = 60000
        override val canSave: Boolean = false
        override fun responseClass(): Class<out Any> {
            // This default reply type is overridden by both fetch endpoints, which expect a
            // JsonChat.
            return Responses.Empty::class.java
        }
    }

    class GetThread(
        val chatId: String,
        val callback: GetThreadCallback
    ) : BaseThreadsEndpoint("/chat/get") {
        override val parameters = ApiEndpoint.Parameters.build(
            listOf("chatAccount" to chatId)
        )

        override fun responseClass() = JsonChat::class.java

        override fun onFilter(
            queue: ProtectedHttpQueue,
            enqueuedActions: List<QueueEndpoint>,
            runningActions: Map<HttpRequest, QueueEndpoint>
        ): Boolean {
            // The predicate matches only GetThread endpoints with the same chatId. A
            // GetThreadForGuest never matches, because as? yields null for it and null never
            // equals a String.
            return queue.onFilterEndpoint { endpoint ->
                (endpoint as? GetThread)?.chatId == this.chatId
            }
        }
    }

    sealed class GuestAwareVksAction(
        val guestJwt: String,
        urlPath: String
    ) : BaseThreadsEndpoint(urlPath), ApiEndpointExtraHeaders {
        override fun getHeaders(headers: MutableMap<String, String>) {
            // Sends the guest token as the bearer credential for every request of these
            // subclasses.
            headers["Authorization"] = "Bearer $guestJwt"
        }
    }

    class GetThreadForGuest(
        guestJwt: String,
        val chatId: String,
        val callback: GetThreadCallback
    ) : GuestAwareVksAction(guestJwt, "/chat/get") {
        override val parameters = ApiEndpoint.Parameters.build(
            listOf("chatAccount" to chatId)
        )

        override fun responseClass() = JsonChat::class.java

        override fun onFilter(
            queue: ProtectedHttpQueue,
            enqueuedActions: List<QueueEndpoint>,
            runningActions: Map<HttpRequest, QueueEndpoint>
        ): Boolean {
            return queue.onFilterEndpoint { endpoint ->
                when {
                    endpoint !is GetThreadForGuest -> false
                    // Both chatId and guestJwt must match, so fetches of one chat under different
                    // guest tokens are kept apart.
                    endpoint.chatId == this.chatId && endpoint.guestJwt == this.guestJwt -> true
                    else -> false
                }
            }
        }
    }

    fun interface GetThreadCallback {
        fun invoke(chat: JsonChat?, error: Throwable?)
    }
}
