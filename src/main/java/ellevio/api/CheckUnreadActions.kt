/*
 * Looks in the actions queue for any action matched by UnreadActionFilter and passes the Boolean
 * answer into the given channel.
 */
package ellevio.api

import kotlinx.coroutines.channels.Channel

internal suspend fun MessengerImpl.checkUnreadActions(hasActions: Channel<Boolean>) {
    actionsQueue.containsAction(
        UnreadActionFilter,
        HasActionsSender(hasActions)
    )
}
