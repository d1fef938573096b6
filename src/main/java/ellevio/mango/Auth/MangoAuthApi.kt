/*
 * Sends the sign-in and account requests of one queue to the auth server and hands each parsed
 * result to callbacks held by the request object. The calls cover password login, login by an
 * SMS-style code, two-factor codes, setting a password, user and SIP lookups, SSO/SAML sessions,
 * and OIDC discovery and code exchange. Each nested endpoint class builds its parameters and names
 * its response class. endpointResultBuilder parses the body, checks the status and 'result', and
 * converts the JSON tree to that class. internalListener then picks the endpoint's callback by its
 * type, or calls its onError, retrying once after a first IOException.
 */
package ellevio.mango.Auth

import com.pelmebex.talker.App
import com.pelmebex.talker.login.LoginAuthorizer.ErrorCallback
import com.pelmebex.talker.login.LoginAuthorizer.LoginDoneCallback
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import ellevio.errors.AuthExceptionProvider
import ellevio.errors.NetworkException
import ellevio.errors.malformed
import ellevio.http.ApiEndpoint
import ellevio.http.ApiEndpoint.Parameters
import ellevio.http.ApiEndpointExtraHeaders
import ellevio.http.HttpQueue
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpRequestMethod
import ellevio.http.HttpResponse
import ellevio.http.ProtectedHttpQueue
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.mango.MangoApiQueue
import ellevio.messenger.AuthStorage
import ellevio.serialization.jsonWithNulls
import ellevio.serialization.xson.Serializer
import ellevio.serialization.xson.SerializerImpl
import ellevio.serverApi
import ellevio.singletons.Log

/**
 * A request queue built with AuthStorage.emptyCredentials and a serializer over jsonWithNulls; its
 * nested AuthEndpoint subclasses are the requests it runs, and internalListener is where their
 * results are turned into callback calls.
 */
class MangoAuthApi :
    MangoApiQueue(
        HttpQueueType.Name.MANGO_AUTH,
        AuthExceptionProvider,
        AuthStorage.emptyCredentials,
        App.instance,
        SerializerImpl(jsonWithNulls),
        true,
    ) {

    /**
     * Gets the pair of tokens from a successful login-type request plus the optional product id;
     * handleNewToken calls it only after both tokens have been checked to be non-empty.
     */
    fun interface TokenCallback {
        operator fun invoke(
            authToken: String,
            refreshToken: String,
            productId: String?,
        )
    }

    /**
     * Base of every request in this queue: the path is joined to serverApi.MANGO_AUTH_BASE and the
     * method defaults to POST. onError is the single failure sink that handleError calls, whether
     * the request failed or its success handling threw. Because the class is sealed, a new
     * subclass also needs its own branch in onRequestSuccess, or its success callback is never
     * called.
     */
    sealed class AuthEndpoint(
        urlPath: String,
        val onError: ErrorCallback,
        method: HttpRequestMethod = HttpRequestMethod.POST,
    ) :
        MangoApiQueue.MangoEndpoint(urlPath, serverApi.MANGO_AUTH_BASE, method = method)

    /**
     * Username and password login; unlike the other endpoints its parameters are passed in, so it
     * is normally created through build.
     */
    class AuthVpbx(
        onError: ErrorCallback,
        val onNewToken: TokenCallback,
        override val parameters: Parameters?,
    ) :
        AuthEndpoint("/auth/vpbx", onError) {
        companion object {
            /**
             * Sends the username, password, device id and the fixed app name "MT.Mobile".
             * checkParams is parsed from a JSON literal, so it goes out as a nested object with
             * InsufficientFunds set to 1 rather than as a quoted string.
             */
            fun build(
                serializer: Serializer,
                deviceId: String,
                username: String,
                password: String,
                onError: ErrorCallback,
                onDone: TokenCallback,
            ): AuthVpbx {
                return AuthVpbx(
                    onError,
                    onDone,
                    Parameters.build(
                        listOf(
                            "username" to username,
                            "password" to password,
                            "device_id" to deviceId,
                            "app" to "MT.Mobile",
                            "checkParams" to
                                serializer.deserialize("""{ "InsufficientFunds": 1 }"""),
                        )
                    )
                )
            }
        }

        /**
         * The shared Auth response class; handleNewToken casts the parsed value back to it, so the
         * two must match.
         */
        override fun responseClass(): Class<MangoAuthorizerEndpoints.Responses.Auth> {
            return MangoAuthorizerEndpoints.Responses.Auth::class.java
        }

        /**
         * Whether this request may run is left to the queue's onFilterEndpoint; the enqueued and
         * running lists are not looked at here.
         */
        override fun onFilter(
            queue: ProtectedHttpQueue,
            enqueuedActions: List<QueueEndpoint>,
            runningActions: Map<HttpRequest, QueueEndpoint>
        ): Boolean {
            return queue.onFilterEndpoint(this)
        }

    }

    /**
     * Second-factor step: sends the token from an earlier response together with the user's code,
     * and a success is handled as a fresh pair of tokens.
     */
    class Auth2FACode(
        deviceId: String,
        token: String,
        code: String,
        onError: ErrorCallback,
        val onNewToken: TokenCallback
    ) : AuthEndpoint("/auth/vpbx-two-factor-code", onError) {
        override val parameters: Parameters? = Parameters.build(
            listOf(
                "token" to token,
                "code" to code,
                "device_id" to deviceId,
                "app" to "MT.Mobile",
            )
        )

        override fun responseClass(): Class<MangoAuthorizerEndpoints.Responses.Auth> {
            return MangoAuthorizerEndpoints.Responses.Auth::class.java
        }

        override fun onFilter(
            queue: ProtectedHttpQueue,
            enqueuedActions: List<QueueEndpoint>,
            runningActions: Map<HttpRequest, QueueEndpoint>
        ): Boolean {
            return queue.onFilterEndpoint(this)
        }

    }

    /**
     * First step of code login: asks the server to send a code to user; a success reports only the
     * wait before another code can be asked for.
     */
    class AuthVpbxCode1(
        val user: String,
        onError: ErrorCallback,
        val onCodeSent: (delaySec: Int) -> Unit,
    ) : AuthEndpoint("/auth/code/vpbx/step1", onError) {
        companion object {
            /**
             * Used by onRequestSuccess when the response carries no delay, so onCodeSent then gets
             * 60.
             */
            const val DEFAULT_COOLDOWN = 60
        }


        override val parameters: Parameters? = Parameters.build(
            listOf(
                "user" to user,
            )
        )

        override fun responseClass(): Class<MangoAuthorizerEndpoints.Responses.Auth> {
            return MangoAuthorizerEndpoints.Responses.Auth::class.java
        }

        override fun onFilter(
            queue: ProtectedHttpQueue,
            enqueuedActions: List<QueueEndpoint>,
            runningActions: Map<HttpRequest, QueueEndpoint>
        ): Boolean {
            return queue.onFilterEndpoint(this)
        }

    }

    /**
     * Second step of code login: the user and the received code are exchanged for tokens, like
     * AuthVpbx.
     */
    class AuthVpbxCode2(
        deviceId: String,
        user: String,
        code: String,
        onError: ErrorCallback,
        val onNewToken: TokenCallback,
    ) : AuthEndpoint("/auth/code/vpbx/step2", onError) {
        override val parameters: Parameters? = Parameters.build(
            listOf(
                "user" to user,
                "code" to code,
                "device_id" to deviceId,
                "app" to "MT.Mobile",
            )
        )

        override fun responseClass(): Class<MangoAuthorizerEndpoints.Responses.Auth> {
            return MangoAuthorizerEndpoints.Responses.Auth::class.java
        }

        override fun onFilter(
            queue: ProtectedHttpQueue,
            enqueuedActions: List<QueueEndpoint>,
            runningActions: Map<HttpRequest, QueueEndpoint>
        ): Boolean {
            return queue.onFilterEndpoint(this)
        }

    }

    /**
     * Sets a password for the account that authToken belongs to; on success only onDone is called
     * and no response field is read.
     */
    class SetVpbxCredentials(
        val authToken: String,
        val password: String,
        onError: ErrorCallback,
        val onDone: () -> Unit,
    ) : AuthEndpoint("/credentials/user", onError) {
        override val parameters: Parameters? =
            Parameters.build(
                listOf(
                    "auth_token" to authToken,
                    "password" to password,
                )
            )

        override fun responseClass(): Class<MangoAuthorizerEndpoints.Responses.Auth> {
            return MangoAuthorizerEndpoints.Responses.Auth::class.java
        }

        override fun onFilter(
            queue: ProtectedHttpQueue,
            enqueuedActions: List<QueueEndpoint>,
            runningActions: Map<HttpRequest, QueueEndpoint>
        ): Boolean {
            return queue.onFilterEndpoint(this)
        }

    }

    /**
     * Checks an auth token at /check; a success must carry a non-empty product_id, which is passed
     * to onUserInfo.done.
     */
    class GetUserInfo(
        onError: ErrorCallback,
        val onUserInfo: LoginDoneCallback,
        val authToken: String
    ) :
        AuthEndpoint("/check", onError) {
        override val parameters: Parameters? =
            Parameters.build(listOf("auth_token" to authToken))

        /**
         * Only product_id is read by the listener; result is looked at only by
         * endpointResultBuilder, and delay is not read at all.
         */
        @Serializable
        class Response(
            val result: Int?,
            val product_id: String? = null,
            val delay: Int? = null,
        )

        override fun responseClass(): Class<Response> {
            return Response::class.java
        }

        override fun onFilter(
            queue: ProtectedHttpQueue,
            enqueuedActions: List<QueueEndpoint>,
            runningActions: Map<HttpRequest, QueueEndpoint>
        ): Boolean {
            return queue.onFilterEndpoint(this)
        }

    }

    /**
     * A GET with no parameters: the token goes out in a Cookie header instead, through
     * ApiEndpointExtraHeaders.
     */
    class GetSipCredentials(
        val authToken: String,
        onError: ErrorCallback,
        val onSipList: (List<String>) -> Unit,
    ) :
        AuthEndpoint("/credentials/sip", onError, HttpRequestMethod.GET),
        ApiEndpointExtraHeaders {
        @Serializable
        class Sips(
            val result: Int?,
            val data: Array<String>?
        )

        override val parameters: Nothing? = null

        override fun responseClass(): Class<Sips> {
            return Sips::class.java
        }

        /**
         * Writes the Cookie entry as one auth_token pair, replacing any Cookie value already in
         * the map.
         */
        override fun getHeaders(headers: MutableMap<String, String>) {
            headers["Cookie"] = "auth_token=$authToken"
        }

        override fun onFilter(
            queue: ProtectedHttpQueue,
            enqueuedActions: List<QueueEndpoint>,
            runningActions: Map<HttpRequest, QueueEndpoint>
        ): Boolean {
            return queue.onFilterEndpoint(this)
        }

    }

    /**
     * Lists the SSO providers for a product and device; it has no onFilter override, and its
     * callback gets the providers array as parsed, which can be null.
     */
    class SsoProviders(
        deviceId: String,
        productUUID: String,
        onError: ErrorCallback,
        val onDone: (Array<Response.SsoProvider>?) -> Unit
    ) : AuthEndpoint("/sso/get-providers", onError) {
        override val parameters: Parameters? = Parameters.build(
            listOf(
                "app" to "MT.Mobile",
                "device_id" to deviceId,
                "product_uuid" to productUUID,
            )
        )

        @Serializable
        class Response(
            val result: Int?,
            val providers: Array<SsoProvider>?,
        ) {
            @Serializable
            class SsoProvider(
                val provider_id: String,
                val provider_name: String,
                val active: Boolean,
                val protocol: String,
            )
        }

        override fun responseClass(): Class<Response> {
            return Response::class.java
        }

    }

    /**
     * Starts a SAML login with the chosen provider; a success must carry both a non-empty url and
     * a non-empty session uid, which reach the callback together.
     */
    class SsoSession(
        deviceId: String,
        productUUID: String,
        providerId: String,
        onError: ErrorCallback,
        val callback: (url: String, sessionId: String) -> Unit,
    ) : AuthEndpoint("/sso/saml/get-auth-request", onError) {
        override val parameters: Parameters? = Parameters.build(
            listOf(
                "app" to "MT.Mobile",
                "device_id" to deviceId,
                "product_uuid" to productUUID,
                "provider_id" to providerId,
            )
        )

        @Serializable
        class Response(
            val result: Int?,
            val url: String?,
            val sso_session_uid: String?,
        )

        override fun responseClass(): Class<Response> {
            return Response::class.java
        }

    }

    /**
     * Exchanges a finished SAML session uid for tokens; note that onNewToken comes before onError
     * in this constructor, unlike the other endpoints.
     */
    class SsoTokens(
        deviceId: String,
        ssoSessionUid: String,
        val onNewToken: TokenCallback,
        onError: ErrorCallback,
    ) : AuthEndpoint("/sso/saml/get-tokens", onError) {
        override val parameters: Parameters? = Parameters.build(
            listOf(
                "app" to "MT.Mobile",
                "device_id" to deviceId,
                "sso_session_uid" to ssoSessionUid,
            )
        )

        override fun responseClass(): Class<MangoAuthorizerEndpoints.Responses.Auth> {
            return MangoAuthorizerEndpoints.Responses.Auth::class.java
        }

    }

    /**
     * Fetches the OIDC configuration by GET. endpointResultBuilder skips errors.check for this
     * endpoint when the status is 200, as the document has no 'result' field.
     */
    class DiscoverOidc(
        onError: ErrorCallback,
        val onDone: (OidcConfiguration) -> Unit,
    ) : AuthEndpoint(
        "/sso/oidc/.well-known/openid-configuration",
        onError,
        HttpRequestMethod.GET
    ) {
        @Serializable
        class OidcConfiguration(
            @SerialName("authorization_endpoint") val authorizationEndpoint: String,
            @SerialName("token_endpoint") val tokenEndpoint: String,
            @SerialName("code_challenge_methods_supported") val challengeMethods: Array<String>,
            @SerialName("response_types_supported") val responseTypes: Array<String>,
            @SerialName("scopes_supported") val scopes: Array<String>,
        )

        override val parameters: Nothing? = null

        override fun responseClass(): Class<OidcConfiguration> {
            return OidcConfiguration::class.java
        }

    }

    /**
     * OIDC authorization-code grant with a code_verifier; the path is supplied by the caller
     * instead of being fixed here, and a success is handled as new tokens.
     */
    class TokenByOidcCode(
        clientId: String,
        deviceId: String,
        redirectUri: String,
        code: String,
        verifier: String,
        urlPath: String,
        onError: ErrorCallback,
        val onNewToken: TokenCallback
    ) : AuthEndpoint(urlPath, onError) {
        override val parameters: Parameters? = Parameters.build(
            listOf(
                "grant_type" to "authorization_code",
                "client_id" to clientId,
                "device_id" to deviceId,
                "code" to code,
                "redirect_uri" to redirectUri,
                "code_verifier" to verifier,
            )
        )

        override fun responseClass(): Class<MangoAuthorizerEndpoints.Responses.Auth> {
            return MangoAuthorizerEndpoints.Responses.Auth::class.java
        }

    }

    /**
     * Parses the body once into a JSON tree, reads 'result' from it, runs errors.check with the
     * HTTP status, and then converts that same tree to classOfT. A null body is parsed as an empty
     * string. Example: status 200 with {"result":1000,"auth_token":"a","refresh_token":"r"} passes
     * 200 and 1000 to errors.check before the Auth object is built.
     */
    override fun <T> endpointResultBuilder(
        endpoint: ApiEndpoint,
        request: HttpRequest,
        response: HttpResponse,
        classOfT: Class<T>,
    ): T {
        val json = response.body ?: ""
        val root = serializer.deserialize(json)
        // Every response class here is read from an object, so any other top-level JSON value,
        // such as an array, ends as MalformedResponse carrying the raw body.
        if (root !is JsonObject) {
            throw NetworkException.MalformedResponse(
                "Ответ сервера не соответствует схеме ${JsonObject::class.java.simpleName}",
                json
            )
        }

        // A missing 'result', or one that is not an integer such as "ok" or 1.5, counts as 0; a
        // 'result' that is an object or array makes jsonPrimitive throw.
        val apiResult = root["result"]?.jsonPrimitive?.intOrNull ?: 0
        if (!(endpoint is DiscoverOidc && response.statusCode == 200)) {
            errors.check(response.statusCode, json, apiResult, null)
        }

        return serializer.fromJsonTree(root, classOfT)
    }

    /**
     * Receives the queue's outcomes through a UiWrapper tagged with TAG and turns them into calls
     * on the endpoint's own callbacks.
     */
    override val internalListener: UiWrapper<HttpQueue.Listener> =
        UiWrapper(
            TAG,
            object : HttpQueue.Listener {
                // Every endpoint is allowed to run; this listener never holds one back.
                override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
                    return true
                }

                // Casts the parsed value to the Auth response and rejects an empty auth or refresh
                // token before calling back. It is only called inside onRequestSuccess's try, so a
                // failed cast or a malformed error goes to onError.
                private fun handleNewToken(
                    resp: HttpResponse,
                    value: Any?,
                    onNewToken: TokenCallback,
                ) {
                    val tokens = value as MangoAuthorizerEndpoints.Responses.Auth
                    if (tokens.auth_token.isNullOrEmpty())
                        malformed(resp.body, "empty 'auth_token'")
                    if (tokens.refresh_token.isNullOrEmpty())
                        malformed(resp.body, "empty 'refresh_token'")
                    onNewToken.invoke(
                        tokens.auth_token,
                        tokens.refresh_token,
                        tokens.product_id,
                    )
                }

                // Success handling for every endpoint type. It sits in one try, so a wrong cast, a
                // malformed check, or an exception thrown by the caller's callback itself is
                // logged and passed to that endpoint's onError. A callback that throws can
                // therefore end with both its success code and onError having run.
                override fun onRequestSuccess(
                    endpoint: QueueEndpoint,
                    resp: HttpResponse,
                    value: Any?
                ) {
                    try {
                        // Also smart-casts endpoint, so the when below can match the AuthEndpoint
                        // subclasses.
                        require(endpoint is AuthEndpoint)
                        when (endpoint) {
                            is AuthVpbx -> handleNewToken(resp, value, endpoint.onNewToken)
                            is AuthVpbxCode1 -> {
                                val response = value as MangoAuthorizerEndpoints.Responses.Auth
                                // Example: a response without delay calls onCodeSent(60); one with
                                // "delay": 30 calls onCodeSent(30).
                                endpoint.onCodeSent.invoke(
                                    response.delay ?: AuthVpbxCode1.DEFAULT_COOLDOWN
                                )
                            }

                            is AuthVpbxCode2 -> handleNewToken(resp, value, endpoint.onNewToken)
                            is Auth2FACode -> handleNewToken(resp, value, endpoint.onNewToken)

                            is GetUserInfo -> {
                                val response = value as GetUserInfo.Response
                                if (response.product_id.isNullOrEmpty())
                                    malformed(resp.body, "empty 'product_id'")
                                endpoint.onUserInfo.done(response.product_id)
                            }

                            is GetSipCredentials -> {
                                val list = value as GetSipCredentials.Sips
                                // A missing data array is reported as malformed; an empty array
                                // still succeeds, with an empty list.
                                if (list.data == null) malformed(resp.body, "no 'data'")
                                endpoint.onSipList.invoke(list.data.toList())
                            }

                            is SsoProviders -> {
                                val response = value as SsoProviders.Response
                                // No field is checked here, so a null providers array reaches
                                // onDone as null.
                                endpoint.onDone(response.providers)
                            }

                            is SsoSession -> {
                                val response = value as SsoSession.Response
                                if (response.url.isNullOrEmpty()) malformed(resp.body, "invalid 'url'")
                                if (response.sso_session_uid.isNullOrEmpty()) malformed(resp.body, "invalid 'sso_session_uid'")
                                endpoint.callback.invoke(response.url, response.sso_session_uid)
                            }

                            is SetVpbxCredentials -> {
                                endpoint.onDone.invoke()
                            }

                            is DiscoverOidc -> {
                                endpoint.onDone.invoke(
                                    value as DiscoverOidc.OidcConfiguration,
                                )
                            }

                            is TokenByOidcCode -> {
                                handleNewToken(resp, value, endpoint.onNewToken)
                            }

                            is SsoTokens -> {
                                handleNewToken(resp, value, endpoint.onNewToken)
                            }
                        }
                    } catch (e: Throwable) {
                        Log.e(TAG, e.message)
                        handleError(endpoint, e)
                    }
                }

                // Sends any error to the endpoint's own onError callback.
                private fun handleError(endpoint: QueueEndpoint, error: Throwable) {
                    require(endpoint is AuthEndpoint)
                    endpoint.onError.error(error)
                }


                // Retries only when this is the first failure of the request and the cause is an
                // IOException. A server-side error, a MalformedResponse, or a failure at any other
                // count goes straight to onError. Both branches return true.
                override fun onRequestFail(
                    endpoint: QueueEndpoint,
                    request: HttpRequest,
                    resp: HttpResponse?,
                    error: Throwable
                ): Boolean {
                    // A first network failure is retried once before reporting the error
                    if (endpoint.errorCount == 1 && error is IOException) {
                        // Puts the same endpoint back in the queue with no delay.
                        enqueueForRetry(endpoint, 0L)
                        return true
                    }
                    handleError(endpoint, error)
                    return true
                }

            }
        )

}
