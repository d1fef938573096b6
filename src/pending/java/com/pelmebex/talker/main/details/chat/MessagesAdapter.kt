package com.pelmebex.talker.main.details.chat

import ellevio.messenger.ChatEventMessage
import ellevio.messenger.Message
import ellevio.messenger.RemovedMessage

/**
 * Event, removed and decorator messages can't be selected. Events and separators are never
 * readable.
 */
private val Message.isSelectable: Boolean get() =
    this !is ChatEventMessage && this !is RemovedMessage && this !is DecoratorMessage
private val Message.isReadable: Boolean get() =
    this !is ChatEventMessage && this !is DateSeparatorMessage && this !is UnreadDelimiterMessage
