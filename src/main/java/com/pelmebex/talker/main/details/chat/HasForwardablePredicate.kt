/*
 * Accepts a message only when it has a sid, the chat is not a webchat, and it is not a poll.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.Message
import ellevio.messenger.PollMessage

internal class HasForwardablePredicate(private val isWebchat: Boolean) :
    (Message) -> Boolean {
    override fun invoke(it: Message): Boolean =
        it.sid != null && !isWebchat && it !is PollMessage
}
