/*
 * Builds the request descriptions for the auth server at serverApi.MANGO_AUTH_BASE. Each nested
 * endpoint extends MangoEndpoint with a path, supplies its request parameters and names the
 * response class that the reply is decoded into. Password login, the two code-login steps,
 * credential setting and token refresh all decode into Responses.Auth. GetTicket decodes into
 * Responses.Ticket, and GetSipCredentials into Responses.Sips. Most endpoints send the token pair
 * or the auth token in their parameters. GetSipCredentials instead sends the token in a Cookie
 * header on a GET. APP_ID is shared as the "app" value.
 */
package ellevio.mango.Auth

import kotlinx.serialization.Serializable
import ellevio.http.ApiEndpoint.Parameters
import ellevio.http.ApiEndpointExtraHeaders
import ellevio.http.HttpRequestMethod
import ellevio.mango.MangoApiQueue.MangoEndpoint
import ellevio.serialization.xson.Serializer
import ellevio.serverApi

/**
 * Endpoints of the auth server used by AuthApi, AuthUpdaterApi and WebTicketsApi (the same paths
 * as in MangoAuthApi and MangoTokenApi).
 */
class MangoAuthorizerEndpoints
{

    // The constructor takes ready-made parameters, so the build function below is the place where
    // the login fields are put together. The listener is only stored here for the code that runs
    // the request.
    class AuthVpbx(
        override val parameters: Parameters?,
        val listener: MangoAuthorizeUpdater.Listener?,
    ) : MangoEndpoint("/auth/vpbx", serverApi.MANGO_AUTH_BASE) {
        companion object {
            /**
             * The flowTag is assigned through also after construction, so it ends up on the
             * endpoint as an inherited mutable property and not as a request parameter.
             */
            fun build(
                serializer: Serializer,
                deviceId: String,
                username: String,
                password: String,
                flowTag: String?,
                listener: MangoAuthorizeUpdater.Listener?,
            ): AuthVpbx {
                return AuthVpbx(
                    Parameters.build(
                        listOf(
                            "username" to username,
                            "password" to password,
                            "device_id" to deviceId,
                            "app" to APP_ID,
                            "checkParams" to serializer.deserialize("""{ "InsufficientFunds": 1 }"""),
                        )
                    ),
                    listener,
                ).also { it.flowTag = flowTag }
            }
        }

        override fun responseClass(): Class<Responses.Auth> = Responses.Auth::class.java
    }

    // This first code step sends only the user identifier.
    class AuthVpbxCode1(val user: String) : MangoEndpoint("/auth/code/vpbx/step1", serverApi.MANGO_AUTH_BASE) {
        override val parameters: Parameters? = Parameters.build(listOf("user" to user))

        override fun responseClass(): Class<Responses.Auth> = Responses.Auth::class.java
    }

    // Only user is kept as a property. The deviceId, code and appURI values exist only inside the
    // parameter list. The appURI may be null and is passed into the list as it is.
    class AuthVpbxCode2(
        deviceId: String,
        val user: String,
        code: String,
        appURI: String?,
    ) : MangoEndpoint("/auth/code/vpbx/step2", serverApi.MANGO_AUTH_BASE) {
        override val parameters: Parameters? = Parameters.build(
            listOf(
                "user" to user,
                "code" to code,
                "device_id" to deviceId,
                "app" to APP_ID,
                "app_uri" to appURI,
            )
        )

        override fun responseClass(): Class<Responses.Auth> = Responses.Auth::class.java
    }

    class Refresh(
        val authToken: String,
        val refreshToken: String,
    ) : MangoEndpoint("/refresh", serverApi.MANGO_AUTH_BASE) {
        /**
         * Both tokens go in the request parameters, unlike GetSipCredentials, which moves the
         * token to a header.
         */
        override val parameters: Parameters? = Parameters.build(
            listOf(
                "auth_token" to authToken,
                "refresh_token" to refreshToken,
            )
        )

        override fun responseClass(): Class<Responses.Auth> = Responses.Auth::class.java
    }

    /** GET without parameters: the token goes in the Cookie header */
    class GetSipCredentials(val authToken: String) :
        MangoEndpoint("/credentials/sip", serverApi.MANGO_AUTH_BASE, method = HttpRequestMethod.GET),
        ApiEndpointExtraHeaders {
        /**
         * No parameters are sent, so the auth token reaches the server only through getHeaders.
         */
        override val parameters: Parameters? = null

        override fun responseClass(): Class<Responses.Sips> = Responses.Sips::class.java

        /**
         * This writes into the caller's header map and replaces any Cookie entry already there.
         * For example, an authToken of "abc" gives Cookie: auth_token=abc.
         */
        override fun getHeaders(headers: MutableMap<String, String>) {
            headers["Cookie"] = "auth_token=$authToken"
        }
    }

    class SetVpbxCredentials(
        val authToken: String,
        password: String,
    ) : MangoEndpoint("/credentials/user", serverApi.MANGO_AUTH_BASE) {
        override val parameters: Parameters? = Parameters.build(
            listOf(
                "auth_token" to authToken,
                "password" to password,
            )
        )

        override fun responseClass(): Class<Responses.Auth> = Responses.Auth::class.java
    }

    class GetTicket(
        authToken: String,
        refreshToken: String,
    ) : MangoEndpoint("/auth/ticket/step1", serverApi.MANGO_AUTH_BASE) {
        override val parameters: Parameters? = Parameters.build(
            listOf(
                "auth_token" to authToken,
                "refresh_token" to refreshToken,
            )
        )

        override fun responseClass(): Class<Responses.Ticket> = Responses.Ticket::class.java
    }

    // Every field except result defaults to null, so a reply that lacks tokens, a product id or a
    // delay still builds an object.
    class Responses {
        @Serializable
        class Auth(
            val result: Int?,
            val auth_token: String? = null,
            val refresh_token: String? = null,
            val product_id: String? = null,
            val delay: Int? = null
        )

        @Serializable
        class Sips(
            val result: Int?,
            val data: Array<String>? = null
        )

        @Serializable
        class Ticket(
            val result: Int?,
            val ticket: String? = null
        )
    }


    companion object {
        /**
         * This value is sent as "app" by AuthVpbx.build and AuthVpbxCode2.
         */
        const val APP_ID = "MT.Mobile"
    }
}
