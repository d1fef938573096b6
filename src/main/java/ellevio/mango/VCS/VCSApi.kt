/*
 * VCSApi turns each MangoSuVCS call into a VCSEndpoints request and queues it through runWithAuth.
 * Each response body is checked and parsed in endpointResultBuilder into the typed response class.
 * The UiWrapper-wrapped internalListener then passes credential and link results, or errors, to
 * the injected eventListener. A token-expired failure invalidates the stored Mango token and
 * re-queues the same endpoint, until that endpoint's errorCount reaches 2.
 */
package ellevio.mango.VCS

import android.content.Context
import android.net.Uri

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

import ellevio.errors.MangoApiException
import ellevio.errors.NetworkException
import ellevio.errors.VCSExceptionProvider
import ellevio.errors.malformed
import ellevio.http.ApiEndpoint
import ellevio.http.HttpQueue
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.mango.MangoApiQueue
import ellevio.messenger.AuthStorage
import ellevio.serialization.json
import ellevio.serialization.xson.SerializerImpl

class VCSApi(
    context: Context,
    private val authStorage: AuthStorage,
    private val eventListener: MangoSuVCS.Listener
) : MangoApiQueue(
    type = HttpQueueType.Name.MANGO_SUVCS,
    errors = VCSExceptionProvider,
    credentialsProvider = authStorage.trueconfWebApiCredentials,
    context = context,
    serializer = SerializerImpl(json),
    autoStart = true
), MangoSuVCS {

    /**
     * Receives every queue outcome for this API and forwards it to eventListener; any endpoint can
     * run at any time.
     */
    override val internalListener = UiWrapper(TAG, object : HttpQueue.Listener {
        override fun onRequestSuccess(
            endpoint: QueueEndpoint,
            resp: HttpResponse,
            typedResponse: Any?
        ) {
            try {
                // Other successful endpoints, such as InviteParticipant, cause no listener
                // callback.
                when {
                    endpoint is VCSEndpoints.GetWebConfCredentials || endpoint is VCSEndpoints.GetConfCredentials -> {
                        val obj = typedResponse as VCSEndpoints.Responses.GetConfCredentials
                        val server = obj.external_ip ?: obj.host
                        val login = obj.user
                        val pass = obj.sign
                        val trueconfServer = "$server:${obj.port}"
                        val trueconfConference = obj.real_cid

                        eventListener.onConfCredentials(
                            endpoint, obj.internal_cid,
                            trueconfServer, login, pass, trueconfConference
                        )
                    }
                    endpoint is VCSEndpoints.CreateConferenceLink -> {
                        val obj = typedResponse as VCSEndpoints.Responses.CreateConferenceLink
                        // Missing or empty fields go through malformed before the listener is
                        // called, and any exception thrown in this try block is sent to onError.
                        if (obj.internal_cid.isNullOrEmpty()) malformed(resp.body, "invalid 'internal_cid'")
                        if (obj.url.isNullOrEmpty()) malformed(resp.body, "invalid 'url'")

                        eventListener.onConferenceLink(endpoint, obj.internal_cid, obj.url)
                    }
                }
            } catch (e: Throwable) {
                eventListener.onError(endpoint, e)
            }
        }

        override fun onRequestFail(
            endpoint: QueueEndpoint,
            req: HttpRequest,
            resp: HttpResponse?,
            error: Throwable
        ): Boolean {

            // Endpoints with errorCount 0 or 1 get one more attempt with a fresh token; all other
            // failures go straight to the listener.
            if (endpoint.errorCount < 2 && error is MangoApiException.TokenExpired) {
                // The cast holds because every endpoint queued by this class is built as a
                // BaseSuVCSEndpoint.
                runWithAuth(endpoint as VCSEndpoints.BaseSuVCSEndpoint, error)
            } else {
                eventListener.onError(endpoint, error)
            }
            return true
        }

        override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean = true
    })

    /**
     * Without an error, the action is queued as is. With an error, the token is invalidated first,
     * and if that throws, the action is reported and not queued.
     */
    private fun runWithAuth(action: VCSEndpoints.BaseSuVCSEndpoint, error: Throwable? = null) {
        if (error != null) {
            try {
                authStorage.invalidateMangoToken(action.urlPath, "", error)
            } catch (e: Throwable) {
                eventListener.onError(action, e)
                return
            }
        }

        enqueueAction(action)
    }

    override fun createConferenceLink(requestId: Int) = runWithAuth(
        VCSEndpoints.CreateConferenceLink(
            requestId,
            credentialsProvider
        )
    )

    override fun inviteParticipant(inviteToConferenceId: String, inviteNumber: String) = runWithAuth(
        VCSEndpoints.InviteParticipant(
            credentialsProvider,
            inviteToConferenceId,
            inviteNumber
        )
    )

    override fun getConfCredentials(requestId: Int, participantUUID: String, name: String) =
        runWithAuth(
            VCSEndpoints.GetConfCredentials(
                requestId,
                credentialsProvider,
                participantUUID,
                Uri.encode(name)
            )
        )

    /**
     * Unlike the other calls, the web variant is built without credentialsProvider.
     */
    override fun getWebConfCredentials(requestId: Int, participantUUID: String, name: String) =
        runWithAuth(
            VCSEndpoints.GetWebConfCredentials(
                requestId,
                participantUUID,
                Uri.encode(name),
            )
        )

    @Suppress("UNCHECKED_CAST")
    override fun <T> endpointResultBuilder(
        endpoint: ApiEndpoint,
        request: HttpRequest,
        response: HttpResponse,
        classOfT: Class<T>
    ): T {
        // A null body is treated as an empty string and still goes through deserialization.
        val respBody = response.body ?: ""
        val respJsonEl = serializer.deserialize(respBody)

        // Any top-level JSON value other than an object is rejected as a malformed response.
        if (respJsonEl !is JsonObject) {
            throw NetworkException.MalformedResponse(
                "Ответ сервера не соответствует схеме ${JsonObject::class.java.simpleName}",
                respBody
            )
        }

        val jsonEl = respJsonEl as JsonObject
        // A missing or non-integer "result" becomes 0. A JSON null "msg" becomes null, a primitive
        // gives its raw content, and any other value gives its JSON text.
        val resultCode = jsonEl["result"]?.jsonPrimitive?.intOrNull ?: 0
        val resultMsg = jsonEl["msg"]?.let { el ->
            if (el is JsonNull) null else if (el is JsonPrimitive) el.content else el.toString()
        }

        // Status, body, result code and message are passed to errors.check before anything is
        // mapped to classOfT.
        errors.check(response.statusCode, respBody, resultCode, resultMsg)

        return serializer.fromJsonTree(jsonEl, classOfT)
    }
}
