/*
 * Looks in the commands queue for a WebChatTakeover command and passes the Boolean answer into the
 * given channel.
 */
package ellevio.api

import kotlinx.coroutines.channels.Channel

internal suspend fun MessengerImpl.checkUnreadCommands(hasCommands: Channel<Boolean>) {
    commandsQueue.containsAction(
        WebChatTakeoverFilter,
        HasCommandsSender(hasCommands)
    )
}
