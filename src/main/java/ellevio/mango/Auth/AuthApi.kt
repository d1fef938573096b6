/*
 * Runs the Mango authorization requests on an HTTP queue that is started as soon as the object is
 * built. Each public method turns its arguments into an endpoint and enqueues it. The queue's raw
 * responses pass through endpointResultBuilder, which checks the status and result code before
 * converting the JSON into the endpoint's response class. The converted value, or the failure,
 * then reaches internalListener, which dispatches by endpoint type to AuthStatefulListener. That
 * listener either hands each result straight to authListener or holds it until one is assigned.
 */
package ellevio.mango.Auth

import com.pelmebex.talker.App
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import ellevio.errors.ApiException
import ellevio.errors.AuthExceptionProvider
import ellevio.errors.NetworkException
import ellevio.errors.UnrecoverableException
import ellevio.errors.malformed
import ellevio.http.ApiEndpoint
import ellevio.http.HttpQueue
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.mango.MangoApiQueue
import ellevio.messenger.AuthStorage
import ellevio.messenger.Profile
import ellevio.serialization.jsonWithNulls
import ellevio.serialization.xson.SerializerImpl
import ellevio.singletons.Log
import kotlin.math.max

class AuthApi(private val profile: Profile) : MangoApiQueue(
        HttpQueueType.Name.MANGO_AUTH, AuthExceptionProvider, AuthStorage.emptyCredentials, App.instance,
        SerializerImpl(jsonWithNulls), true), MangoAuthorizer {

    init {
        start()
    }

    override var authListener: MangoAuthorizer.Listener?
        get() = statefulListener.listener
        set(value) {
            // Assigning a listener replays the held callbacks at once, in arrival order; assigning
            // null empties the buffer, because each replayed callback looks up the listener at run
            // time and is skipped when there is none.
            statefulListener.listener = value
            statefulListener.checkPendingActions()
        }

    override fun authVpbx(username: String, password: String) {
        val endpoint = MangoAuthorizerEndpoints.AuthVpbx.build(serializer,
                profile.deviceId, username, password, null, null)
        enqueueAction(endpoint)
    }

    override fun authVpbxCode1(user: String) {
        val endpoint = MangoAuthorizerEndpoints.AuthVpbxCode1(user)
        enqueueAction(endpoint)
    }

    override fun authVpbxCode2(user: String, code: String, appURI: String?) {
        val endpoint = MangoAuthorizerEndpoints.AuthVpbxCode2(profile.deviceId, user, code, appURI)
        enqueueAction(endpoint)
    }

    override fun cancelOperations() {
        // The predicate accepts every endpoint, so all auth actions are passed for removal.
        removeObsoleteActionsByEndpoint { _ -> true }
    }

    override fun onReset(abortRunning: Boolean, enqueuedActions: List<QueueEndpoint>, runningActions: List<QueueEndpoint>) {
        // Buffered callbacks are dropped so results from before the reset never reach a listener
        // set later; the queue then restarts by itself (autoStart).
        statefulListener.pendingActions.clear()
    }

    override fun getSipCredentials(authToken: String) {
        val endpoint = MangoAuthorizerEndpoints.GetSipCredentials(authToken)
        enqueueAction(endpoint)
    }

    override fun setVpbxCredentials(authToken: String, password: String) {
        val endpoint = MangoAuthorizerEndpoints.SetVpbxCredentials(authToken, password)
        enqueueAction(endpoint)
    }

    override fun <T> endpointResultBuilder(endpoint: ApiEndpoint, request: HttpRequest, response: HttpResponse, classOfT: Class<T>): T {
        val body = response.body ?: ""

        // Anything other than a JSON object, such as an array or a bare value, is rejected
        // together with the raw body.
        val jo = serializer.deserialize(body)
        if (jo !is JsonObject) {
            throw NetworkException.MalformedResponse("Ответ сервера не соответствует схеме JsonObject", body)
        }

        // A missing or non-integer "result" is read as 0, which the error check refuses.
        val resultCode = jo["result"]?.jsonPrimitive?.intOrNull ?: 0
        // Runs before conversion, so fromJsonTree only sees responses whose status and result code
        // have already been checked.
        errors.check(response.statusCode, body, resultCode, null)

        return serializer.fromJsonTree(jo, classOfT)
    }

    /**
     * Sits between the queue callbacks and authListener, holding results that arrive while no
     * listener is set.
     */
    private val statefulListener = AuthStatefulListener()

    override val internalListener: HttpQueue.Listener = object : HttpQueue.Listener {

        override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
            try {
                when (endpoint) {
                    is MangoAuthorizerEndpoints.AuthVpbxCode1 -> {
                        val obj = value as MangoAuthorizerEndpoints.Responses.Auth
                        // The server's delay is passed on as nextDelaySeconds; a response without
                        // "delay" gives onCodeSent(user, 180).
                        statefulListener.onCodeSent(endpoint.user, obj.delay ?: 180)
                    }
                    is MangoAuthorizerEndpoints.Refresh,
                    is MangoAuthorizerEndpoints.AuthVpbxCode2,
                    is MangoAuthorizerEndpoints.AuthVpbx -> {
                        val obj = value as MangoAuthorizerEndpoints.Responses.Auth
                        val authToken = obj.auth_token
                        // A null or empty token counts as a malformed response; malformed throws,
                        // so the catch below reports it as this endpoint's error.
                        if (authToken.isNullOrEmpty()) {
                            malformed(resp.body, "empty 'auth_token'")
                        }

                        // A missing refresh token is forwarded as an empty string instead of
                        // failing the request.
                        val refreshToken = obj.refresh_token ?: ""
                        statefulListener.onNewToken(endpoint, authToken, refreshToken)
                    }
                    is MangoAuthorizerEndpoints.GetSipCredentials -> {
                        val obj = value as MangoAuthorizerEndpoints.Responses.Sips
                        val sips = obj.data ?: malformed(resp.body, "no 'data'")
                        statefulListener.onSipList(endpoint.authToken, sips)
                    }
                    is MangoAuthorizerEndpoints.SetVpbxCredentials -> {
                        statefulListener.onCredentialsSet(endpoint.authToken)
                    }
                }
            } catch (e: Throwable) {
                Log.e(TAG, e.message)
                statefulListener.onError(endpoint, e)
            }
        }

        override fun onRequestFail(endpoint: QueueEndpoint, req: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean {
            when {
                endpoint is MangoAuthorizerEndpoints.AuthVpbxCode2 && error is ApiException.RequestLimit -> {
                    //При превышении лимита запросов кода подкручиваем
                    //задержку по ответу сервера (не меньше 5-сек)
                    val delay = max(error.delay, 5_000L)
                    enqueueForRetry(endpoint, delay)
                    return true
                }
                // Only unrecoverable errors reach the listener here; any other failure returns
                // false without a callback.
                error is UnrecoverableException -> {
                    statefulListener.onError(endpoint, error)
                }
            }
            return false
        }

        // No endpoint is ever held back.
        override fun onCanRunEndpoint(endpoint: QueueEndpoint) = true
    }

    companion object {
        const val APP_ID = "MT.Mobile"
    }
}
