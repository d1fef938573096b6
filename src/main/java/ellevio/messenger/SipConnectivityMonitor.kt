package ellevio.messenger

interface SipConnectivityMonitor {
    enum class OnlineStatus {
        OFFLINE, ONLINE, REGISTERING
    }

    /**
     * Listener for SIP connectivity events
     *
     */
    interface Listener {
        /**
         * Notify listener of Sip connectivity status
         * @param status OnlineStatus
         */
        fun onSipConnectivityStatus(status: OnlineStatus)
    }

    /**
     * Settable from outside; add and remove accept null listeners, so callers need not check
     * first.
     */
    var status: OnlineStatus

    /**
     * Add listener for events
     * @param listener Listener
     */
    fun addListener(listener: Listener?)

    /**
     * Remove listener for events
     * @param listener Listener
     */
    fun removeListener(listener: Listener?)
}
