/*
 * Predicate that is true only for queued CommandsApi.WebChatTakeover commands.
 */
package ellevio.api

import ellevio.http.QueueEndpoint

internal object WebChatTakeoverFilter : (QueueEndpoint) -> Boolean {

    override fun invoke(action: QueueEndpoint) =
        action is CommandsApi.WebChatTakeover
}
