/*
 * Predicate that matches only queued ChatJoin actions whose link is exactly equal to the given
 * chat URL.
 */
package ellevio.api

import ellevio.http.QueueEndpoint

internal class ChatJoinMatcher(private val chatUrl: String) : (QueueEndpoint) -> Boolean {

    override fun invoke(action: QueueEndpoint) =
        action is ActionsApi.ChatJoin && action.link == chatUrl
}
