package com.pelmebex.sip

/**
 * SIP account.
 *
 * An account wraps SIP account information and provides account's operations,
 * such as account registration and call creation.
 */
interface IAccount : IReference {

    /**
     * Every field except outboundProxyResolver has a default, so Settings(outboundProxyResolver =
     * { host }) is the shortest construction. It gives regTimeout 300, regDelayBeforeRefresh 5,
     * regRetry 15 and unregTimeout 5. outboundProxyResolved invokes the resolver on every read and
     * caches nothing, so two reads can differ if the lambda's result changes.
     */
    class Settings(
        /**
         * Account event handler - callback to get account-specific notifications.
         */
        var eventHandler: IAccountEventHandler? = null,
        /**
         * "is it default account or not".
         */
        var isDefault: Boolean = false,
        /**
         * "is subscriber or not".
         */
        var isSubscriber: Boolean = false,
        /**
         * user name.
         */
        var userName: String? = null,
        /**
         * password for authorization.
         */
        var password: String? = null,
        /**
         * display name.
         */
        var displayName: String? = null,
        /**
         * registrar to register on.
         */
        var registrar: String? = null,
        /**
         * domain of the account.
         */
        var domain: String? = null,
        /**
         * authentication realm.
         */
        var realm: String? = null,
        /**
         * outbound proxy host name.
         */
        var outboundProxyByName: String? = null,
        /**
         * outbound proxy IP address.
         */
        var outboundProxyByIP: String? = null,
        /**
         * whether SRTP is used.
         */
        var isUseSRTP: Boolean = false,
        /**
         * TCP is not used by default.
         */
        var isUseTCP: Boolean = false,
        /**
         * registration timeout, 300 by default.
         */
        var regTimeout: Int = 300,
        /**
         * delay before the registration is refreshed.
         */
        var regDelayBeforeRefresh: Int = 5,
        /**
         * how often to retry registration after a failure.
         */
        var regRetry: Int = 15,
        /**
         * unregistration timeout.
         */
        var unregTimeout: Int = 5,

        var contactParamDevice: String? = null,

        private val outboundProxyResolver: () -> String?
    ) {
        /**
         * Outbound proxy returned by the outbound proxy resolver.
         */
        val outboundProxyResolved: String?
            get() = outboundProxyResolver.invoke()
    }

    /**
     * Various account states
     */
    enum class State {
        /**
         * Account is not registered with SIP Node/service provider.
         */
        UNREGISTERED,
        /**
         * Account is registered with SIP Node/service provider.
         */
        REGISTERED,
        /**
         * Account registration is in progress.
         */
        REGISTERING,
        /**
         * Account unregistration is in progress.
         */
        UNREGISTERING,
    }

    fun ensureInstance()

    /**
     * Get Account state
     */
    fun getState(): State

    /**
     * Get the SIP registration expiration interval.
     */
    fun getExpiration(): Int

    /**
     * Registers local account.
     */
    @Throws(OperationError::class)
    fun register()

    /**
     * Unregisters local account.
     */
    @Throws(OperationError::class)
    fun unRegister()

    /**
     *  Updates account settings.
     */
    @Throws(OperationError::class)
    fun modify()

    /**
     * Must be called whenever the network is changed.
     */
    @Throws(OperationError::class)
    fun handleNetworkChange()

    /**
     * Make a call
     *
     * @param handler Call event handler
     * @param number Number to call
     * @param video Whether to make a video call
     *
     * @return Instance of created call
     */
    @Throws(OperationError::class)
    fun makeCall(handler: ICallEventHandler, number: String, video: Boolean): ICall

    /**
     * Creates a call object for a conference call.
     *
     * @param handler A call event handler.
     * @param number Number to call.
     * @param participantUUID UUID of the conference participant.
     * @param internalConferenceID Internal ID of the conference.
     * @return A new outbound call object.
     */
    @Throws(OperationError::class)
    fun makeConferenceCall(
        handler: ICallEventHandler?, number: String, participantUUID: String?, internalConferenceID: String?
    ): ICall

    /**
     * Sends Short Message Service (SMS).
     *
     * Short message communication. Application can send
     * SMS messages to other peer using this method.
     *
     * @param number Destination number.
     * @param text Content.
     * @param userData Application specific data associated with this request, which
     *                 will be returned in callback.
     */
    @Throws(OperationError::class)
    fun sendSMS(number: String, text: String, userData: Long)

    /**
     * Sets the account event handler
     */
    fun setEventHandler(handler: IAccountEventHandler?)

    /**
     * Account settings
     */
    val settings: Settings

    /**
     * Current SIP status code
     */
    fun getStatusCode(): Int

    /**
     * Current SIP StatusText
     */
    fun getStatusText(): String

    /**
     * Checks for a pending invite for the given context and call
     */
    fun checkPendingInvite(contextId: String, callId: String?)

    /**
     * Get Account's AOR
     */
    fun getAOR(number: String): String
}
