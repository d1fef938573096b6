/*
 * Callback that pushes each Boolean it receives into the held channel through trySendValueOrError,
 * with null as the second argument.
 */
package ellevio.api

import kotlinx.coroutines.channels.Channel

import ellevio.utils.trySendValueOrError

internal class HasActionsSender(private val hasActions: Channel<Boolean>) : (Boolean) -> Unit {

    override fun invoke(hasAction: Boolean) {
        hasActions.trySendValueOrError(hasAction, null)
    }
}
