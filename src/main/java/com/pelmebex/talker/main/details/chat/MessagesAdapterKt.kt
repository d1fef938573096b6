/*
 * Type checks that keep service rows out of selection and reading: chat events, removed messages
 * and decorators can't be selected, and chat events, date separators and unread delimiters aren't
 * readable.
 */
package com.pelmebex.talker.main.details.chat

import ellevio.messenger.ChatEventMessage
import ellevio.messenger.Message
import ellevio.messenger.RemovedMessage

internal fun Message.isSelectable(): Boolean {
    return this !is ChatEventMessage
            && this !is RemovedMessage
            && this !is DecoratorMessage
}

internal fun Message.isReadable(): Boolean {
    return this !is ChatEventMessage
            && this !is DateSeparatorMessage
            && this !is UnreadDelimiterMessage
}
