/*
 * Declares what a host of a message menu must supply: the current chat and fragment, a flag for
 * pinning messages, actions on one message, and switches into edit or reply mode.
 */
package com.pelmebex.talker.main.details.chat.messages

import com.pelmebex.talker.main.details.chat.MessagesFragment
import ellevio.messenger.Chat
import ellevio.messenger.Message
import ellevio.messenger.MsgKind

interface MessageMenuDelegate {
    val canPinMessages: Boolean
    fun reportIssue(message: Message)
    fun retryMessageSend(message: Message)
    fun supportsMsgKind(kind: MsgKind): Boolean
    val chat: Chat
    val messagesFragment: MessagesFragment
    fun switchToEditMode(message: Message)
    fun switchToReplyMode(message: Message)
    fun cancelSearchInChat()
    fun clearSelection()
}
