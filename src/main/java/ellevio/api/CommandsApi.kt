/*
 * Sends account commands (device removal, web chat takeover, push token registration, call record
 * links, call start and answer notices, missed-count reset) through a commands HTTP queue opened
 * with the stored credentials. Each request is a PostJsonAction subclass that carries its form
 * parameters, its canSave flag and, often, an onFilter rule checked against the actions already
 * queued or running. Every result comes back through one internal listener, wrapped in UiWrapper,
 * which branches on the endpoint's type. It either forwards the outcome to the EventListener or
 * calls the endpoint's own callback. Failures pass through checkTokenExpired before any
 * per-endpoint handling.
 */
package ellevio.api

import android.content.Context

import com.pelmebex.talker.R

import kotlinx.serialization.Serializable

import ellevio.config.BuildType
import ellevio.errors.checkTokenExpired
import ellevio.http.ApiEndpoint
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.ProtectedHttpQueue
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.messenger.AuthStorage
import ellevio.singletons.Log

/**
 * The credentials are read from authStorage once, when the queue is built; authStorage is also
 * kept so that failed requests can be checked for token expiry.
 */
class CommandsApi(
        private val eventListener: EventListener,
        context: Context,
        private val authStorage: AuthStorage)
    : EllevioApiHttpQueue(context, HttpQueueType.Name.COMMANDS, false, authStorage.ellevioCredentials) {

    /**
     * Adds two callbacks for outcomes that only this queue produces to the session callbacks from
     * SessionListener.
     */
    interface EventListener : SessionListener {
        fun onWebchatTakeoverFailed(chatId: String, error: Throwable)
        fun handleDeviceRemoved(deviceId: String)
    }

    override val internalListener = UiWrapper(TAG, object : Listener {
        override fun onNonAuthorized() {
            eventListener.onNonAuthorized()
        }

        override fun onSessionExpired() {
            eventListener.onSessionExpired()
        }

        // Whether an endpoint may run is decided by the owner through eventListener, not by this
        // queue.
        override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
            return eventListener.onCanRunEndpoint(endpoint)
        }

        // Only RemoveDevice, SetPushToken and GetCallRecordLink do anything on success; other
        // endpoints, such as WebChatTakeover or the call notices, finish silently.
        override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
            if (endpoint is RemoveDevice) {
                eventListener.handleDeviceRemoved(endpoint.deviceId)
            } else if (endpoint is SetPushToken) {
                Log.d(TAG, "${endpoint.service} push token has been sent to app-server")
            } else if (endpoint is GetCallRecordLink) {
                try {
                    // The safe cast turns a missing or wrongly typed value into null, so the else
                    // branch is taken; for example, a null value gives callback(msgSid, null,
                    // defaultErrorText(context, "get link error")).
                    val result = value as? Responses.GetRecordLink
                    Log.iP(TAG, "#getCallRecordLink url: ${result?.url}, info: ${result?.info}")

                    if (result?.url != null) {
                        endpoint.callback(endpoint.msgSid, result.url, null)
                    } else {
                        endpoint.callback(endpoint.msgSid, null, (result?.info ?: GetCallRecordLink.defaultErrorText(context, "get link error")))
                    }
                } catch (e: Throwable) {
                    // An exception thrown here, including one from the callback, is only logged
                    // and not passed on to the queue.
                    Log.e(TAG, "#getCallRecordLink failed for ${endpoint.msgSid}", e)
                }
            }
        }

        override fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean {
            // When checkTokenExpired returns null, the failure is reported as handled at once and
            // none of the endpoint branches below run.
            val checkedError = checkTokenExpired(this@CommandsApi, authStorage, endpoint, resp, error) ?: return true

            if (endpoint is RemoveDevice){
                var response: EllevioApiResult? = null
                try {
                    // A missing response or body becomes an empty string; a parse failure is
                    // caught and logged, and response then stays null.
                    response = serializer.deserialize(resp?.body ?: "", EllevioApiResult::class.java)
                } catch (e: Exception) {
                    Log.w(EllevioApiResult::class.java.name, e)
                    if (BuildType.devFeatures.logs.showValidationExceptions) {
                    }
                }

                // Only a body whose statusCode is 1006 leads to the same handleDeviceRemoved call
                // as a success; any other failure falls through to return false.
                if (response != null && response.statusCode == 1006) {
                    eventListener.handleDeviceRemoved(endpoint.deviceId)
                }
            } else if (endpoint is WebChatTakeover){
                eventListener.onWebchatTakeoverFailed(endpoint.chatId, checkedError)
                return true
            } else if (endpoint is SetPushToken) {
                Log.e(TAG, "${endpoint.service} push token has NOT been sent to app-server")
                Log.wP(TAG, request.toString())
                Log.wP(TAG, resp.toString())
            } else if (endpoint is GetCallRecordLink) {
                // A 404 always shows call_record_unavailable; any other status uses
                // defaultErrorText with the checked error's message.
                val errorText = if (resp?.statusCode == 404) {
                    context.getString(R.string.call_record_unavailable)
                } else {
                    GetCallRecordLink.defaultErrorText(context, checkedError.message)
                }
                Log.e(TAG, "#getCallRecordLink failed for ${endpoint.msgSid} with message $errorText")
                Log.wP(TAG, request.toString())
                Log.wP(TAG, resp.toString())

                // send error message to callback
                endpoint.callback(endpoint.msgSid, null, errorText)
                return true
            }
            // Reached for RemoveDevice, SetPushToken and every endpoint not matched above.
            return false
        }
    })

    @Serializable
    class RemoveDevice(val deviceId: String,
                       override val parameters: ApiEndpoint.Parameters? = ApiEndpoint.Parameters.build(listOf("deviceId" to deviceId)),
                       override val canSave: Boolean = true)
        : PostJsonAction("/removeDevice") {

        // Returning false for a second RemoveDevice with the same deviceId stops it from running;
        // requests for different devices are not compared.
        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            // skip if the same action is already queued or running
            val isDuplicate = { action: QueueEndpoint -> action is RemoveDevice && action.deviceId == deviceId }
            return enqueuedActions.none(isDuplicate) && runningActions.values.none(isDuplicate)
        }
    }

    /**
     * The chatId is sent under the "account" key, and no onFilter override is given, so the base
     * filtering applies.
     */
    @Serializable
    class WebChatTakeover(val chatId: String,
                          override val parameters: ApiEndpoint.Parameters? = ApiEndpoint.Parameters.build(listOf("account" to chatId)),
                          override val canSave: Boolean = true)
        : PostJsonAction("/webchat/takeover")

    /**
     * The token is passed only into parameters and is not kept as a property; canSave is false, so
     * it is never saved.
     */
    class SetPushToken(val service: String,
                       val appId: String,
                       token: String)
        : PostJsonAction("/setToken") {

        override val parameters = ApiEndpoint.Parameters.build(listOf("platform" to "6", "service" to service,
                "appId" to appId, "token" to token))
        override val canSave = false

        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            // The newest request wins: any queued SetPushToken for the same service and appId is
            // removed, and this one is always allowed.
            queue.removeEnqueuedAction(true) { action ->
                action is SetPushToken && action.service == service && action.appId == appId
            }
            return true
        }
    }

    /**
     * The callback receives (msgSid, url, errorText); on every path in this file exactly one of
     * url and errorText is non-null.
     */
    class GetCallRecordLink(val msgSid: Long,
                            val callback: (Long, String?, String?) -> Unit)
        : PostJsonAction("/calls/getRecordLink") {

        override val parameters = ApiEndpoint.Parameters.build(listOf("sid" to msgSid.toString()))
        override val canSave = false

        /**
         * Matches the type that onRequestSuccess casts its value to.
         */
        override fun responseClass() = Responses.GetRecordLink::class.java

        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            // skip if the same action is already queued or running
            val isDuplicate = { action: QueueEndpoint -> action is GetCallRecordLink && action.msgSid == msgSid }
            return enqueuedActions.none(isDuplicate) && runningActions.values.none(isDuplicate)
        }

        companion object {
            /**
             * With showRealErrorText on, the error text is contextError, or
             * call_record_unavailable when that is null; with it off, the generic
             * connection-failed string is used and contextError is ignored.
             */
            fun defaultErrorText(context: Context, contextError: String?): String {
                return if (BuildType.devFeatures.logs.showRealErrorText)
                    contextError ?: context.getString(R.string.call_record_unavailable)
                else
                    context.getString(R.string.error_connection_failed)
            }
        }
    }
    @Serializable
    class CallStarted(val contextId: String, val commId: String,
                      override val parameters: ApiEndpoint.Parameters? = ApiEndpoint.Parameters.build(listOf("contextId" to contextId, "callId" to commId)),
                      override val canSave: Boolean = true)
        : PostJsonAction("/calls/notifyStarted") {

        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            // skip if the same action is already queued or running
            val isDuplicate = { action: QueueEndpoint -> action is CallStarted && action.contextId == contextId && action.commId == commId }
            return enqueuedActions.none(isDuplicate) && runningActions.values.none(isDuplicate)
        }
    }
    @Serializable
    class CallAnswered(val contextId: String, val commId: String,
                       override val parameters: ApiEndpoint.Parameters? = ApiEndpoint.Parameters.build(listOf("contextId" to contextId, "callId" to commId)),
                       override val canSave: Boolean = true)
        : PostJsonAction("/calls/notifyAnswered") {

        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            // skip if the same action is already queued or running
            val isDuplicate = { action: QueueEndpoint -> action is CallAnswered && action.contextId == contextId && action.commId == commId }
            return enqueuedActions.none(isDuplicate) && runningActions.values.none(isDuplicate)
        }
    }
    @Serializable
    class CallsResetMissedCount(val upTo: Long,
                                override val parameters: ApiEndpoint.Parameters? = ApiEndpoint.Parameters.build(listOf("sid" to upTo.toString())),
                                override val canSave: Boolean = true) : PostJsonAction("/calls/resetMissedCount") {

        /**
         * Unlike the other endpoints, this one hands its filtering to the queue's own
         * onFilterEndpoint.
         */
        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>)
            = queue.onFilterEndpoint(this)
    }
}
