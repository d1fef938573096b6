/*
 * Callback for how a delete-messages confirmation ends, confirmed with a deleteForAll choice or
 * cancelled.
 */
package com.pelmebex.talker.main.details.chat

interface MessageDeleteConfirmListener {
    fun onMessagesDeleteConfirmed(deleteForAll: Boolean)
    fun onMessagesDeleteCancelled()
}
