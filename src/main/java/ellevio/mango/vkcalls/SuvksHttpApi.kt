/*
 * Base HTTP queue for the video-call server. It is set up with the VKS queue type, automatic
 * start, the supplied credentials provider and video-call error mapping. Subclasses describe
 * requests by extending BaseVksAction, which holds the shared request defaults.
 */
package ellevio.mango.vkcalls

import android.content.Context

import ellevio.api.Responses
import ellevio.api.EllevioApiHttpQueue
import ellevio.errors.VideoCallsExceptionProvider
import ellevio.http.ApiCredentialsProvider
import ellevio.http.ApiEndpoint
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequestMethod
import ellevio.http.QueueEndpoint
import ellevio.serverApi

abstract class SuvksHttpApi(
    context: Context,
    credentialsProvider: ApiCredentialsProvider
) : EllevioApiHttpQueue(
    context = context,
    type = HttpQueueType.Name.VKS,
    autoStart = true,
    credentialsProvider = credentialsProvider,
    errors = VideoCallsExceptionProvider
) {
    /**
     * Defaults to POST against the VKS base URL with no attachment, and flowTag is a var that may
     * be reassigned after construction.
     */
    abstract class BaseVksAction(
        override val urlPath: String,
        override var flowTag: String? = null,
        override val method: HttpRequestMethod = HttpRequestMethod.POST,
        override val baseUrl: String = serverApi.VK_SUVKS_BASE,
        override val attachment: ApiEndpoint.Attachment? = null,
    ) : QueueEndpoint() {
        /**
         * Requests are never saved, expect an empty response, and time out after 60000 ms, which
         * is 60 seconds.
         */
        override val canSave: Boolean = false
        override fun responseClass(): Class<*> = Responses.Empty::class.java
        override fun timeoutMs(): Int = 60000
    }
}
