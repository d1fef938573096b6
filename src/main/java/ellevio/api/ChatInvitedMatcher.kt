/*
 * Predicate that ties queued actions to a ChatInvited event: only a ChatCreate action whose
 * parameters carry the event's localId matches, and every other action type is rejected at once.
 */
package ellevio.api

import ellevio.http.QueueEndpoint

internal class ChatInvitedMatcher(private val event: Events.ChatInvited) : (QueueEndpoint) -> Boolean {

    override fun invoke(action: QueueEndpoint): Boolean {
        if (action !is ActionsApi.ChatCreate) {
            return false
        }
        return action.parameters?.localId == event.localId
    }
}
