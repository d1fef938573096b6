/*
 * Runs the guest-side video-conference HTTP calls. The two public methods wrap their arguments in
 * queue actions and hand them to enqueueAction. The shared listener then receives each action's
 * decoded response or failure, checks it and calls the action's completion. ConnectConference
 * turns its response into JoinParameters plus a guest JWT and token. GetConferenceMembers sends
 * that JWT as a bearer header and turns the returned items into an id-to-name map.
 */
package ellevio.mango.vkcalls

import android.content.Context
import com.pelmebex.talker.App
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.encodeToJsonElement
import ellevio.getConfig
import ellevio.api.EllevioApiHttpQueue
import ellevio.errors.NetworkException
import ellevio.errors.VideoCallsApiException
import ellevio.http.ApiCredentialsProvider
import ellevio.http.ApiEndpoint
import ellevio.http.ApiEndpointExtraHeaders
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.messenger.VideoSessionMessage
import ellevio.serialization.getSerializer
import ellevio.singletons.Log
import ellevio.utils.getCurrentStackTrace
import ellevio.utils.isInternetAvailable

/**
 * Гостевой [SuvksHttpApi].
 */
internal class SuvksGuestHttpApi(
    context: Context,
    credentialsProvider: ApiCredentialsProvider
): SuvksHttpApi(
    context,
    credentialsProvider
) {

    /**
     * Dispatches on the concrete action type. On success, an endpoint that is neither action gets
     * no completion. On failure, it makes the listener return false. The session-expiry and
     * non-authorized hooks do nothing, and every endpoint is allowed to run.
     */
    override val internalListener: UiWrapper<EllevioApiHttpQueue.Listener> = UiWrapper(TAG, object : EllevioApiHttpQueue.Listener {

        override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
            // A foreign endpoint is only logged with the current stack trace; execution continues
            // into the when below.
            if (endpoint !is BaseVksAction) {
                Log.wtf("check", getCurrentStackTrace())
            }

            when (endpoint) {

                is ConnectConference -> {
                    // value is the object decoded as responseClass. If it has any other type,
                    // MalformedResponse is thrown carrying the raw response body.
                    val body = value as? ConnectConference.Response ?: throw NetworkException.MalformedResponse(
                        "Ответ сервера не соответствует схеме ${ConnectConference.Response::class.java.simpleName}",
                        resp.body
                    )

                    // Pairs the access key from the request with the session id returned by the
                    // server.
                    val callId = VksCallId(
                        accessKey = endpoint.accessKey,
                        sessionId = body.sessionId,
                    )

                    val vkJoinLink = body.vkJoinLink ?: throw NetworkException.MalformedResponse(
                        "Ответ сервера не соответствует схеме ${ConnectConference.Response::class.java.simpleName}",
                        resp.body
                    )

                    // participantId wins over guestId. For example, participantId null and guestId
                    // "g1" gives myId "g1". If both are null, the response is rejected.
                    val participantId = body.participantId ?: body.guestId ?: throw NetworkException.MalformedResponse(
                        "Ответ сервера не соответствует схеме ${ConnectConference.Response::class.java.simpleName}",
                        resp.body
                    )

                    // A single timestamp is taken once and passed to every record's parse call.
                    val time = System.currentTimeMillis()

                    // The options mark the user as a guest with microphone and camera off and an
                    // empty name, even though a name was sent in the request.
                    val joinParameters = JoinParameters(
                        vkJoinLink = vkJoinLink,
                        chatId = when {

                            // The chat id is set only when the server returned a chatAccount and
                            // the useVksChats server toggle is on. Otherwise it stays null even if
                            // an account was returned.
                            body.chatAccount != null && getConfig().serverToggles.useVksChats -> {
                                body.chatAccount
                            }

                            else -> {
                                null
                            }

                        },
                        myId = participantId,
                        callId = callId,
                        options = JoinParameters.Options(
                            isGuest = true,
                            accessKey = endpoint.accessKey,
                            sessionIdToJoin = callId.sessionId,
                            myName = "",
                            micOn = false,
                            cameraOn = false,
                            frontCamera = false
                        ),
                        initialState = JoinParameters.InitialState(
                            records = body.records?.map { it.parse(time) },
                        ),
                    )

                    // On success the error argument is always null, and the JWT and token are
                    // passed through as received.
                    endpoint.completion(
                        joinParameters,
                        body.guestJwt,
                        body.vkToken,
                        null
                    )
                }

                is GetConferenceMembers -> {
                    // Checked as Array<*> because the declared response class is Array<Item>.
                    val body = value as? Array<*> ?: throw NetworkException.MalformedResponse(
                        "Ответ сервера не соответствует схеме ${Array<Any>::class.java.simpleName}",
                        resp.body
                    )

                    endpoint.completion(
                        body.mapNotNull {
                            // Entries that are not Item are skipped rather than failing the whole
                            // response.
                            val item = (it as? GetConferenceMembers.Item) ?: return@mapNotNull null

                            // Items missing an id or a name are dropped. For duplicate ids, toMap
                            // keeps the last one: [(a,Ann),(b,null),(a,Al)] becomes {a=Al}.
                            if (item.id != null && item.name != null) {
                                item.id to item.name
                            } else {
                                null
                            }
                        }.toMap(),
                        null
                    )
                }

            }

        }

        // with(endpoint) makes this the failed endpoint, so the when below matches on it directly.
        override fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest, resp: HttpResponse?, throwable: Throwable): Boolean = with(endpoint) {

            if (this !is BaseVksAction) {
                Log.wtf("check", getCurrentStackTrace())
            }

            // A report of no internet while the device does have connectivity is rewritten as
            // VpnRequired. Any other throwable is passed on unchanged.
            val error: Throwable = if (throwable is NetworkException.InternetUnavailable && isInternetAvailable(App.instance)) {
                VideoCallsApiException.VpnRequired()
            } else {
                throwable
            }

            when (this) {

                is ConnectConference -> {
                    // Returning true tells the queue that the failure was handled by delivering it
                    // to the completion.
                    completion.invoke(null, null, null, error)
                    return true
                }

                is GetConferenceMembers -> {
                    // Failure delivers an empty map rather than null alongside the error.
                    completion.invoke(emptyMap(), error)
                    return true
                }

            }

            // Any other endpoint type reports the failure as not handled.
            return false
        }

        override fun onSessionExpired() {

        }

        // No gating: every queued endpoint may run immediately.
        override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
            return true
        }

        override fun onNonAuthorized() {

        }

    })

    /**
     * Returns whatever enqueueAction returns; the result arrives later through completion via the
     * listener.
     */
    fun connectConference(
        accessKey: String,
        sessionIdToJoin: String?,
        name: String,
        completion: (params: JoinParameters?, guestJwt: String?, vkToken: String?, error: Throwable?) -> Unit
    ) = enqueueAction(
        ConnectConference(
            accessKey = accessKey,
            sessionIdToJoin = sessionIdToJoin,
            name = name,
            completion = completion
        )
    )

    /**
     * guestJwt is the value returned by connectConference and is sent as a bearer header. ids is
     * sent as a JSON element.
     */
    fun getConferenceMembers(
        callId: VksCallId,
        guestJwt: String,
        ids: Set<String>,
        completion: (idToName: Map<String, String>?, error: Throwable?) -> Unit
    ) {
        return enqueueAction(
            GetConferenceMembers(
                callId = callId,
                guestJwt = guestJwt,
                ids = ids,
                completion = completion
            )
        )
    }

    /**
     * Extends BaseVksAction directly, so it adds no Authorization header, unlike
     * GetConferenceMembers.
     */
    internal class ConnectConference(
        val accessKey: String,
        sessionIdToJoin: String?,
        name: String,
        val completion: (params: JoinParameters?, guestJwt: String?, vkToken: String?, error: Throwable?) -> Unit
    ) : BaseVksAction(
        urlPath = "/vks/v1/conference/guest/connect",
    ) {

        /**
         * guestJwt and vkToken are non-nullable, so decoding presumably depends on their presence.
         * Every other field may be null and is checked by the listener.
         */
        @Serializable
        class Response(
            val sessionId: String?,
            val vkJoinLink: String?,
            val chatAccount: String?,

            val guestJwt: String,
            val vkToken: String,

            val guestId: String?,
            val participantId: String?,

            val records: List<VideoSessionMessage.PayloadData.Record>?
        )

        /**
         * sessionIdToJoin may be null and is passed to Parameters.build as given.
         */
        override val parameters: ApiEndpoint.Parameters? = ApiEndpoint.Parameters.build(
            listOf(
                "accessKey" to accessKey,
                "sessionId" to sessionIdToJoin,
                "name" to name
            )
        )

        override fun responseClass() = Response::class.java

    }

    internal class GetConferenceMembers(
        callId: VksCallId,
        guestJwt: String,
        ids: Set<String>,
        val completion: (idToName: Map<String, String>?, error: Throwable?) -> Unit
    ) : GuestAwareVksAction(
        urlPath = "/vks/v1/conference/members/guest/get",
        guestJwt = guestJwt
    ) {

        @Serializable
        class Item(
            val id: String?,
            val name: String?
        )

        /**
         * Uses the access key and session id from the VksCallId built at connect time.
         */
        override val parameters: ApiEndpoint.Parameters? = ApiEndpoint.Parameters.build(
            listOf(
                "accessKey" to callId.accessKey,
                "sessionId" to callId.sessionId,
                "ids" to getSerializer().encodeToJsonElement(ids),
            )
        )

        /**
         * The listener casts the decoded value to Array<*> and reads Item entries from it.
         */
        override fun responseClass() = Array<Item>::class.java

    }

    /**
     * Base for actions that authenticate with the guest JWT through an extra request header.
     */
    internal abstract class GuestAwareVksAction(
        private val guestJwt: String,
        urlPath: String
    ) : BaseVksAction(
        urlPath = urlPath
    ), ApiEndpointExtraHeaders {

        /**
         * Writes into the map supplied by the caller and overwrites any existing Authorization
         * entry.
         */
        override fun getHeaders(headers: MutableMap<String, String>) {
            headers["Authorization"] = "Bearer $guestJwt"
        }

    }


}
