/*
 * Declares listener registration for endpoint failures and events; every Listener method has an
 * empty default body, so implementers override only what they need.
 */
package ellevio.messenger

interface EndpointCallbacks {

    interface Listener {

        fun onChatLinkFailed(localId: String, error: Throwable) {}
        fun onSaveOutgoingLineFailed(requestId: Int, account: String, error: String) {}
        fun onChatsHistoryRemoved(success: Boolean) {}
        fun onWebchatTakeoverFailed(chatId: String, error: Throwable) {}

        // Videocall recording event
        fun onVideocallRecordEvent(type: Int, sessionId: String, recordId: String) {}
    }

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
}
