/*
 * Runs the Mango auth calls (token refresh, device logoff, web ticket and token check) on an HTTP
 * queue of type MANGO_AUTH. Each public method wraps its arguments in an endpoint object and
 * enqueues it. The queue calls endpointResultBuilder to turn the body into that endpoint's
 * response class, failing first if the JSON or its result code is rejected. internalListener then
 * picks the branch by endpoint type and passes tokens, the ticket or the error to the endpoint's
 * callback. Refresh and CheckToken also open and close the active SentryAuthToken trace.
 */
package ellevio.mango.Auth

import com.pelmebex.talker.App
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import ellevio.api.myAccountAbonentId
import ellevio.api.myProductId
import ellevio.errors.AuthExceptionProvider
import ellevio.errors.MangoApiException
import ellevio.errors.NetworkException
import ellevio.errors.UnrecoverableException
import ellevio.errors.malformed
import ellevio.http.ApiEndpoint
import ellevio.http.HttpQueue
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.ProtectedHttpQueue
import ellevio.http.QueueEndpoint
import ellevio.mango.Auth.MangoAuthorizerEndpoints.Responses.Auth
import ellevio.mango.MangoApiQueue
import ellevio.messenger.AuthStorage
import ellevio.messenger.Profile
import ellevio.sentry.actions.SentryAuthToken
import ellevio.serialization.jsonWithNulls
import ellevio.serialization.xson.SerializerImpl
import ellevio.singletons.Log
import ellevio.utils.currentStackTrace
import ellevio.serverApi
import uy.kohesive.injekt.api.get
import uy.kohesive.injekt.injekt

class MangoTokenApi
    : MangoApiQueue(
    HttpQueueType.Name.MANGO_AUTH,
    AuthExceptionProvider,
    AuthStorage.emptyCredentials,
    App.instance,
    SerializerImpl(jsonWithNulls),
    true
) {

    // Every outcome is routed by the concrete endpoint type, so a new endpoint class needs its own
    // branches in both onRequestSuccess and onRequestFail.
    override val internalListener = object : HttpQueue.Listener {

        // The cast throws if arg is not an Auth, and a null or empty token throws TokenExpired
        // (code 1103). The caller catches both cases, so the callback gets tokens only when both
        // are present.
        private fun handleAuthResponse(arg: Any?, callback: AuthCallback) {
            val auth = arg as MangoAuthorizerEndpoints.Responses.Auth
            val authToken = auth.auth_token
            val refreshToken = auth.refresh_token
            if (authToken.isNullOrEmpty()) throw tokenExpired("empty 'authToken'")
            if (refreshToken.isNullOrEmpty()) throw tokenExpired("empty 'refreshToken'")
            Log.d(TAG, "#got new auth_token")
            callback.invoke(authToken, refreshToken, null)
        }

        override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, arg: Any?) {
            if (endpoint is Refresh) {
                try {
                    handleAuthResponse(arg, endpoint.callback)
                    // The trace is closed without error only after the callback has run for a
                    // complete token pair. Any Throwable from the cast or the checks goes to the
                    // catch, which reports it to Sentry and to the callback.
                    SentryAuthToken.active()?.endRefresh(null)
                } catch (t: Throwable) {
                    SentryAuthToken.active()?.endRefresh(t)
                    endpoint.callback.invoke(null, null, t)
                }
            } else if (endpoint is RemoveDevice) {
                // Logoff success ignores the decoded body and reports a null error.
                SentryAuthToken.active()?.endRefresh(null)
                endpoint.callback.invoke(null)
            } else if (endpoint is CheckToken) {
                val response = arg as CheckToken.Response
                val profile: Profile = injekt.get()
                val deviceId = profile.deviceId
                // d is true only when product, abonent and device ids all match the local values.
                // A null abonent_id always fails, even when the local id would compare equal.
                val d = response.product_id == myProductId
                        && response.abonent_id != null
                        && response.abonent_id == myAccountAbonentId
                        && response.device_id == deviceId
                val data = when {
                    d -> "last auth_token : ok"
                    else -> "last auth_token : data; productId=${response.product_id}, abonent_id=${response.abonent_id}," +
                            " device_id=${response.device_id}"
                }
                Log.w(TAG, data)
                SentryAuthToken.active()?.onCheckData(d, data)
                SentryAuthToken.active()?.endCheck(null)
                // Per-field failure logs with a stack trace are written only when a local abonent
                // id is set (non-zero). Each mismatched field is logged on its own.
                if (myAccountAbonentId != 0L) {
                    if (response.product_id != myProductId)
                        Log.wtf("check", "product_id failed" + "\n" + currentStackTrace)
                    if (response.abonent_id == null || response.abonent_id != myAccountAbonentId)
                        Log.wtf("check", "abonent_id failed" + "\n" + currentStackTrace)
                    if (response.device_id != deviceId)
                        Log.wtf("check", "device_id failed" + "\n" + currentStackTrace)
                }
            } else if (endpoint is GetTicket) {
                try {
                    val ticket = arg as GetTicket.Ticket
                    val ticketValue = ticket.ticket
                    // A null or empty ticket is passed to malformed together with the raw body.
                    if (ticketValue.isNullOrEmpty()) malformed(resp.body, "empty 'ticket'")
                    Log.d(TAG, "#got new ticket")
                    endpoint.callback.invoke(ticket.ticket, null)
                } catch (t: Throwable) {
                    val message = t.message
                    Log.e(TAG, "#on error $endpoint, $t ($message)")
                    endpoint.callback.invoke(null, t)
                    t is NetworkException.MalformedResponse
                }
            }
        }

        // Returns true only from the Refresh branches that report the error to the callback. Every
        // other path returns false.
        override fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean {
            val message = error.message
            Log.e(TAG, "#on error $endpoint, $error ($message)")
            if (endpoint is Refresh) {
                if (error is NetworkException && error !is UnrecoverableException) {
                    // A recoverable network error is reported only once errorCount is above 2. For
                    // example, errorCount 3 reports, while errorCount 2 falls through without
                    // calling the callback.
                    if (endpoint.errorCount > 2) {
                        SentryAuthToken.active()?.endRefresh(error)
                        endpoint.callback.invoke(null, null, error)
                        return true
                    }
                } else if (error is MangoApiException.NotPermitted || error is MangoApiException.BadUsernameOrPassword
                    || error is MangoApiException.TokenExpired
                ) {
                    SentryAuthToken.active()?.endRefresh(error)
                    endpoint.callback.invoke(null, null, error)
                    return true
                }
            }
            // A Refresh reaches here only when its unrecoverable error is not one of the three
            // Mango errors handled above.
            if (error is UnrecoverableException) {
                if (endpoint is Refresh) {
                    SentryAuthToken.active()?.endRefresh(error)
                    endpoint.callback.invoke(null, null, error)

                } else if (endpoint is RemoveDevice) {
                    endpoint.callback(error)

                } else if (endpoint is CheckToken) {
                    // CheckToken has no callback, so a failure only logs and closes the Sentry
                    // check.
                    val data = "last auth_token check : done"
                    Log.w(TAG, data)
                    SentryAuthToken.active()?.endCheck(error)

                } else if (endpoint is GetTicket) {
                    endpoint.callback(null, error)
                }
            }
            return false
        }

        // This listener never holds back any endpoint.
        override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean = true
    }


    // Posts both tokens to /refresh on the auth base and decodes the reply as Auth, which
    // handleAuthResponse reads.
    class Refresh(
        val authToken: String,
        val refreshToken: String,
        val callback: AuthCallback
    ) : MangoEndpoint("/refresh", serverApi.MANGO_AUTH_BASE) {

        override val parameters: Parameters? = Parameters.build(
            listOf(
                "auth_token" to authToken,
                "refresh_token" to refreshToken
            )
        )

        override fun responseClass(): Class<Auth> = Auth::class.java
    }


    // Posts the auth token with subject 1 to /logoff. The reply is decoded as Auth, but the
    // success path ignores it.
    class RemoveDevice(
        authToken: String,
        val callback: (Throwable?) -> Unit
    ) : MangoEndpoint("/logoff", serverApi.MANGO_AUTH_BASE) {

        override val parameters: Parameters? = Parameters.build(
            listOf(
                "auth_token" to authToken,
                "subject" to 1
            )
        )

        override fun responseClass(): Class<Auth> = Auth::class.java
    }


    // Builds a BadUsernameOrPassword error. onRequestFail also treats this type as final for
    // Refresh.
    private fun fatalTokenError(message: String) = run {
        MangoApiException.BadUsernameOrPassword(5000, 1102, message)
    }


    private fun tokenExpired(message: String) = MangoApiException.TokenExpired(1103, message)


    // An empty refresh token fails at once, with no request and no Sentry trace. An empty
    // authToken is not checked here.
    fun refresh(authToken: String, refreshToken: String, callback: AuthCallback) {
        if (refreshToken.isEmpty()) {
            callback.invoke(null, null, fatalTokenError("empty 'refreshToken'"))
            return
        }
        SentryAuthToken.active()?.startRefresh(authToken, refreshToken)
        enqueueAction(Refresh(authToken, refreshToken, callback))
    }


    fun removeDevice(authToken: String, callback: (Throwable?) -> Unit) {
        enqueueAction(RemoveDevice(authToken, callback))
    }


    // The shown code calls this with two tokens and a null error on success, or two nulls and the
    // error on failure.
    fun interface AuthCallback {
        fun invoke(authToken: String?, refreshToken: String?, error: Throwable?)
    }


    // Sends both tokens to /auth/ticket/step1. The reply's ticket string goes to callback, or null
    // with the error.
    class GetTicket(
        authToken: String,
        refreshToken: String,
        val callback: (String?, Throwable?) -> Unit
    ) : MangoApiQueue.MangoEndpoint(
        "/auth/ticket/step1", serverApi.MANGO_AUTH_BASE
    ) {

        @Serializable
        class Ticket(
            val result: Int?,
            val ticket: String?
        )

        override val parameters: Parameters? = Parameters.build(
            listOf(
                "auth_token" to authToken,
                "refresh_token" to refreshToken
            )
        )

        override fun responseClass(): Class<Ticket> = Ticket::class.java
    }


    fun getWebTicket(authToken: String, refreshToken: String, callback: (String?, Throwable?) -> Unit) {
        enqueueAction(GetTicket(authToken, refreshToken, callback))
    }


    // Sends only the auth token to /check. The reply's ids are compared with local profile values
    // in onRequestSuccess.
    class CheckToken(
        val authToken: String
    ) : MangoApiQueue.MangoEndpoint(
        "/check", serverApi.MANGO_AUTH_BASE
    ) {

        @Serializable
        class Response(
            val result: Int?,
            val account_id: Long? = null,
            val product_id: String? = null,
            val abonent_id: Long? = null,
            val device_id: String? = null,
            val expiration: Long? = null,
            val delay: Int? = null
        )

        override val parameters: Parameters? = Parameters.build(
            listOf(
                "auth_token" to authToken
            )
        )

        override fun responseClass(): Class<Response> = Response::class.java

        /**
         * The enqueued and running collections are ignored, and the queue's own endpoint filter
         * decides.
         */
        override fun onFilter(
            queue: ProtectedHttpQueue,
            enqueuedActions: List<QueueEndpoint>,
            runningActions: Map<HttpRequest, QueueEndpoint>
        ): Boolean {
            return queue.onFilterEndpoint(this)
        }
    }


    // No callback is taken, so the outcome shows only in logs and the Sentry check.
    fun checkToken(authToken: String) {
        enqueueAction(CheckToken(authToken))
    }


    // Shared decoder for every endpoint in this queue: JSON object check, then error check, then
    // typed decoding.
    override fun <T> endpointResultBuilder(
        endpoint: ApiEndpoint,
        request: HttpRequest,
        response: HttpResponse,
        classOfT: Class<T>
    ): T {
        // A null body becomes an empty string, so the deserializer always gets text.
        val body = response.body ?: ""
        val element = serializer.deserialize(body)
        // Arrays, primitives or null fail here with MalformedResponse carrying the raw body.
        if (element !is JsonObject) throw NetworkException.MalformedResponse(
            "Ответ сервера не соответствует схеме ${JsonObject::class.java.simpleName}", body
        )
        // A missing or non-integer result field gives null, which errors.check receives together
        // with the status code and body.
        val result = element["result"]?.jsonPrimitive?.intOrNull
        errors.check(response.statusCode, body, result, null)
        // Typed decoding happens only after errors.check has returned without throwing.
        return serializer.fromJsonTree(element, classOfT)
    }

}
