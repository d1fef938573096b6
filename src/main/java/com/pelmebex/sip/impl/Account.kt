/*
 * Wraps a native SIP account handle and exposes it through IAccount by calling into MangoSIP.
 * Every native call borrows the pointer with ownRef and releases it with unownRef in a finally
 * block. When the pointer is 0, getters return fixed defaults and actions throw OperationError. A
 * handle is either passed in directly or created lazily from a Core using the current settings,
 * via ensureInstance. The event handler and outbound proxy resolver travel inside settings, so
 * they must be set before a handle is created.
 */
package com.pelmebex.sip.impl

import com.pelmebex.sip.IAccount
import com.pelmebex.sip.IAccountEventHandler
import com.pelmebex.sip.ICall
import com.pelmebex.sip.ICallEventHandler
import com.pelmebex.sip.OperationError
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import kotlin.concurrent.thread

internal class Account : Reference, IAccount {
    companion object {
        /**
         * Time limit, in milliseconds, that resolveProxyIP waits for its DNS lookup thread before
         * using the by-IP fallback.
         */
        private const val DNS_TIMEOUT = 2000L
        internal val TAG = this::class.nameTag
    }

    /**
     * The resolver is a function reference, so it runs only when the settings' consumer invokes
     * it, not when the account is constructed.
     */
    override val settings = IAccount.Settings(
        outboundProxyResolver = ::resolveProxyIP
    )

    /**
     * Only the Core constructor sets this. For an account built from a raw pointer it stays null,
     * so ensureNativeInterface throws whenever that reference is invalid.
     */
    private var sipCore: Core? = null

    constructor(ptr: Long) : super(ptr) {
        // Installs a non-null handler at once, and pushes it to native if the pointer is already
        // valid.
        setEventHandler(NoopEventHandler())
    }

    constructor(core: Core) : super(0) {
        this.sipCore = core
        setEventHandler(NoopEventHandler())
    }

    @Synchronized
    override fun delete() {
        // The handler is cleared on the native side, and the borrowed pointer released, before
        // super.delete tears down the reference.
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                //remove any refs
                MangoSIP.IAccount_SetEventHandler(ptr, null)
            } finally {
                unownRef(ptr)
            }
        }
        super.delete()
    }

    @Throws(OperationError::class)
    private fun ensureNativeInterface() {
        // An already attached reference returns early, so repeated calls do not create a second
        // native account.
        if (isRefValid) return

        val core = sipCore ?: throw OperationError("Can't create account - core unavailable!")
        // The native account is built from the settings as they are now, including eventHandler
        // and outboundProxyResolver.
        val accountPtr = core.createAccount(settings)
        if (accountPtr == 0L) throw OperationError(200018)
        attach(accountPtr)
    }

    /**
     * Every Throwable is logged and swallowed, so callers see no failure. They find out only
     * because later calls still get a 0 pointer.
     */
    override fun ensureInstance() = try {
        ensureNativeInterface()
    } catch (e: Throwable) {
        Log.e(this::class.nameTag, e.message, e)
    }

    /**
     * Every callback is empty. It keeps a handler installed in settings and on the native side
     * until a real one is set.
     */
    private inner class NoopEventHandler : IAccountEventHandler {
        override fun onRegStateChanged(sender: Long) {

        }

        override fun onCallNotify(sender: Long, callInfoPtr: Long) {

        }

        override fun onIncomingCall(sender: Long, callPtr: Long) {

        }

        override fun onRegisterFailed(sender: Long, error: Int, status: String) {

        }

        override fun onRegisterError(sender: Long, error: Int, status: String) {

        }

        override fun onUnregisterFailed(sender: Long, error: Int, status: String) {

        }

        override fun onUnregisterError(sender: Long, error: Int, status: String) {

        }

        override fun onSMSReceived(sender: Long, from: String, text: String) {

        }

        override fun onSMSDeliveryStatus(
            sender: Long,
            userData: Long,
            to: String,
            code: Int,
            status: String
        ) {

        }

        override fun onCallRecordStatus(
            sender: Long,
            callId: String,
            statusCode: Int,
            errorCode: Int,
            errorDescription: String
        ) {

        }

        override fun onPendingInviteState(
            sender: Long,
            contextId: String,
            willInvite: Boolean,
            endedReason: String
        ) {

        }
    }

    override fun setEventHandler(handler: IAccountEventHandler?) {
        // The handler is stored in settings first, so an account created later by
        // ensureNativeInterface picks it up even when no handle exists yet.
        settings.eventHandler = handler

        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                //propagate new handler here..
                MangoSIP.IAccount_SetEventHandler(ptr, settings.eventHandler)
            } finally {
                unownRef(ptr)
            }
        }
    }

    override fun getState(): IAccount.State =
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                // The native value is used as an ordinal into IAccount.State. Any out-of-range
                // value, for example -1, makes getOrNull return null, which maps to UNREGISTERED.
                IAccount.State.values().getOrNull(
                    MangoSIP.IAccount_GetState(ptr)
                ) ?: IAccount.State.UNREGISTERED
            } finally {
                unownRef(ptr)
            }
        } ?: IAccount.State.UNREGISTERED

    override fun getStatusCode(): Int =
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                MangoSIP.IAccount_GetStatusCode(ptr)
            } finally {
                unownRef(ptr)
            }
        } ?: 0

    override fun getStatusText(): String =
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                MangoSIP.IAccount_GetStatusText(ptr)
            } finally {
                unownRef(ptr)
            }
        } ?: "Unregistered"

    override fun getExpiration() =
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                MangoSIP.IAccount_GetExpiration(ptr)
            } finally {
                unownRef(ptr)
            }
        } ?: 0

    override fun getAOR(number: String): String {
        //we have a valid aor?
        var addr = number.trim { it <= ' ' }.lowercase(Locale.getDefault())

        val validRx = "sip:(.*)@(.*)".toRegex()
        if (validRx.matches(addr)) return addr
        if (addr.startsWith("skype:")) {
            // replace rewrites every occurrence of "skype:", not only the leading one.
            val skypeId = addr.replace("skype:", "sip:")
            return "$skypeId@skype"
        }

        val aorDelim = addr.indexOf('@')
        if (aorDelim < 0) {
            // The domain is preferred, and the registrar is used when the domain is null or empty.
            // If both are empty, no host part is added.
            var domain = settings.domain
            if (domain.isNullOrEmpty()) domain = settings.registrar
            if (!domain.isNullOrEmpty())
                addr = "$addr@$domain"
        }

        if (!addr.startsWith("sip:"))
            return "sip:$addr"

        return addr
    }

    @Throws(OperationError::class)
    override fun modify() {
        // Pushes the current settings to the native account. A nonzero native result becomes an
        // OperationError carrying that code, and a missing handle throws a fixed code. Unlike
        // checkPendingInvite, this method does not call ensureInstance, so a handle must already
        // exist.
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                val resultCode = MangoSIP.IAccount_Modify(ptr, settings)
                if (resultCode != 0) throw OperationError(resultCode)
            } finally {
                unownRef(ptr)
            }
        } ?: throw OperationError(200008)
    }

    @Throws(OperationError::class)
    override fun register() {
        // The request is only started here. Later outcomes arrive through the event handler
        // callbacks such as onRegStateChanged and onRegisterFailed.
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                val resultCode = MangoSIP.IAccount_Register(ptr)
                if (resultCode != 0) throw OperationError(resultCode)
            } finally {
                unownRef(ptr)
            }
        } ?: throw OperationError(200008)
    }

    @Throws(OperationError::class)
    override fun unRegister() {
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                val resultCode = MangoSIP.IAccount_UnRegister(ptr)
                if (resultCode != 0) throw OperationError(resultCode)
            } finally {
                unownRef(ptr)
            }
        } ?: throw OperationError(200008)
    }

    @Throws(OperationError::class)
    override fun handleNetworkChange() {
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                val resultCode = MangoSIP.IAccount_HandleNetworkChange(ptr)
                if (resultCode != 0) throw OperationError(resultCode)
            } finally {
                unownRef(ptr)
            }
        } ?: throw OperationError(200008)
    }

    override fun checkPendingInvite(contextId: String, callId: String?) {
        // This is the only method here that creates the native handle on demand. If creation
        // fails, the error is logged and the check is skipped silently.
        ensureInstance()

        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                MangoSIP.IAccount_CheckPendingInvite(ptr, contextId, callId)
            } finally {
                unownRef(ptr)
            }
        }
    }

    @Throws(OperationError::class)
    override fun makeCall(
        handler: ICallEventHandler,
        number: String,
        video: Boolean
    ): ICall =
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                // The number goes through getAOR first. A 0 result means no call was created and
                // is turned into an OperationError.
                val callPtr = MangoSIP.IAccount_MakeCall(
                    ptr,
                    handler,
                    getAOR(number),
                    video
                )
                if (callPtr == 0L)
                    throw OperationError(200002)
                // The new Call is built while the account pointer is still borrowed, and it is
                // given this account.
                Call(callPtr, this)
            } finally {
                unownRef(ptr)
            }
        } ?: throw OperationError(200008)

    @Throws(OperationError::class)
    override fun makeConferenceCall(
        handler: ICallEventHandler?,
        number: String,
        participantUUID: String?,
        internalConferenceID: String?
    ): ICall =
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                // Same flow as makeCall, except the handler may be null and the two conference
                // identifiers are passed through as given.
                val callPtr = MangoSIP.IAccount_MakeConferenceCall(
                    ptr,
                    handler,
                    getAOR(number),
                    participantUUID,
                    internalConferenceID
                )
                if (callPtr == 0L)
                    throw OperationError(200002)
                Call(callPtr, this)
            } finally {
                unownRef(ptr)
            }
        } ?: throw OperationError(200008)

    @Throws(OperationError::class)
    override fun sendSMS(number: String, text: String, userData: Long) {
        ownRef().takeIf { it != 0L }?.let { ptr ->
            try {
                // The recipient is normalized with getAOR. userData is handed to the native send
                // unchanged.
                val resultCode = MangoSIP.IAccount_SendSMS(ptr, getAOR(number), text, userData)
                if (resultCode != 0) throw OperationError(resultCode)
            } finally {
                unownRef(ptr)
            }
        } ?: throw OperationError(200008)
    }

    internal fun resolveProxyIP(): String? {
        val parts = settings.outboundProxyByName?.split(":")
        if (parts.isNullOrEmpty()) {
            val fallback = settings.outboundProxyByIP
            Log.e(TAG, "#resolve none specified, fallback to $fallback")
            return fallback
        }

        val url = parts[0]
        val port = parts.getOrNull(1) ?: "5060"
        var output: String? = null

        // The lookup runs on its own thread, bounded by join(DNS_TIMEOUT). If it takes longer than
        // 2000 ms, output is still null when read below, and any later result is ignored.
        thread {
            suppressExceptions(Unit) {
                val inet = InetAddress.getAllByName(url)
                val hosts = inet.map { it?.hostAddress.toString() }

                // Only the first IPv4 address is used. A result with only IPv6 addresses leaves
                // output unset.
                val ipv4Address = inet.firstOrNull { it is Inet4Address }
                if (ipv4Address == null) {
                    Log.d(TAG, "#resolve got \u2013 $url > $hosts")
                    return@suppressExceptions
                }

                // Throwing here leaves output unset, so the by-IP fallback is returned.
                val ip = ipv4Address.hostAddress ?: throw UnknownHostException("null!")

                output = "$ip:$port"
                Log.d(TAG, "#resolve got $ip of $hosts")
            }
        }.join(DNS_TIMEOUT)

        val resolved = output
        // outboundProxyByIP may itself be null, in which case the method returns null.
        val result = resolved ?: settings.outboundProxyByIP
        Log.d(TAG, "#resolve complete, $resolved, $result")

        return result
    }
}
