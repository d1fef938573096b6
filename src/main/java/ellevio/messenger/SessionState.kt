package ellevio.messenger

interface SessionState {
    var missedCallsCountAtSessionStart: Int

    /**
     * These sids are strings ("" when unset), unlike the Long sync-from sids below.
     */
    var offlineEventsSid: String
    var pollingResumeSid: String
    var syncHistoryFromSid: Long
    var syncCallsHistoryFromSid: Long
    var syncWebchatHistoryFromSid: Long

    var initHistory: Boolean
    var initCallsHistory: Boolean
    var initWebchatHistory: Boolean
    var initVcards: Boolean
    var initChatFolders: Boolean

    var isFirstRunAfterUpdate: Boolean
}
