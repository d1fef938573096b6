package com.pelmebex.sip

/**
 * Interface for account event handler.
 * To be derived by application and handle account events.
 */
interface IAccountEventHandler {
    /**
     * Notify callback to notify registration status.
     *
     * @param sender Sender
     */
    fun onRegStateChanged(sender: Long)

    /**
     * Notification method that incoming call is received.
     *
     * @param sender Sender
     * @param callPtr Newly created Call object.
     */
    fun onIncomingCall(sender: Long, callPtr: Long)
    /**
     * Call back to notify that unregistration has failed.
     *
     * @param sender Sender
     * @param error error code
     * @param status status text
     */
    fun onUnregisterFailed(sender: Long, error: Int, status: String)

    /**
     * Call back to notify that unregistration is in error.
     *
     * @param sender Sender
     * @param error error code
     * @param status status text
     */
    fun onUnregisterError(sender: Long, error: Int, status: String)

    /**
     * Call back to notify that registration has failed.
     *
     * @param sender Sender
     * @param error error code
     * @param status status text
     */
    fun onRegisterFailed(sender: Long, error: Int, status: String)

    /**
     * Call back to notify that registration is in error.
     *
     * @param sender Sender
     * @param error error code
     * @param status status text
     */
    fun onRegisterError(sender: Long, error: Int, status: String)

    /**
     * Call back on SMS delivery status.
     *
     * Application receives an SMS delivery status after send SMS message.
     *
     * @param sender Sender
     * @param userData Data assigned by the APP.
     * @param to The destination.
     * @param code Status code.
     * @param status Status text.
     */
    fun onSMSDeliveryStatus(
        sender: Long, userData: Long, to: String, code: Int,
        status: String
    )

    /**
     * Call back on SMS message reception.
     *
     * Application is notified an SMS message arrived through this callback.
     *
     * @param sender Sender
     * @param from Sender address.
     * @param text Message that arrived.
     */
    fun onSMSReceived(sender: Long, from: String, text: String)

    /**
     * Called when call information is received.
     *
     * @param sender Sender
     * @param callInfoPtr Call information
     */
    fun onCallNotify(sender: Long, callInfoPtr: Long)

    /**
     * Call recording status
     *
     * @param sender Sender
     * @param callId String
     * @param statusCode int
     * @param errorCode int
     * @param errorDescription String
     */
    fun onCallRecordStatus(sender: Long, callId: String, statusCode: Int, errorCode: Int, errorDescription: String)

    /**
     * Event to inform whether a pending invite will take place,
     * so app can wait as it's new incoming call expected.
     *
     * @param sender Sender
     * @param contextId String
     * @param willInvite bool
     * @param endedReason String
     */
    fun onPendingInviteState(
        sender: Long, contextId: String, willInvite: Boolean,
        endedReason: String
    )
}
