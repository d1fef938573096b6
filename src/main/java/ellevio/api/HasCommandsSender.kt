/*
 * Callback that pushes each Boolean it receives into the held commands channel through
 * trySendValueOrError, with null as the second argument.
 */
package ellevio.api

import kotlinx.coroutines.channels.Channel

import ellevio.utils.trySendValueOrError

internal class HasCommandsSender(private val hasCommands: Channel<Boolean>) : (Boolean) -> Unit {

    override fun invoke(hasCommand: Boolean) {
        hasCommands.trySendValueOrError(hasCommand, null)
    }
}
