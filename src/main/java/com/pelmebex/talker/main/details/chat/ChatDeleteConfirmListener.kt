/*
 * A single-method callback invoked once deleting a chat is confirmed, receiving the chat's
 * account.
 */
package com.pelmebex.talker.main.details.chat

fun interface ChatDeleteConfirmListener {
    fun onChatDeleteConfirmed(account: String)
}
