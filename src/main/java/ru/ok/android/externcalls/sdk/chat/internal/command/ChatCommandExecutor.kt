/*
 * Sends an outbound chat message, reporting the outcome through one of two callbacks.
 */
package ru.ok.android.externcalls.sdk.chat.internal.command

import ru.ok.android.externcalls.sdk.chat.message.OutboundMessage

internal interface ChatCommandExecutor {
    fun sendMessage(message: OutboundMessage, onSuccess: () -> Unit, onError: (Throwable) -> Unit)
}
