package ellevio.mango.vkcalls

import android.content.Context

import com.pelmebex.talker.App

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.encodeToJsonElement

import ellevio.config
import ellevio.api.Responses
import ellevio.api.EllevioApiHttpQueue
import ellevio.api.myAccountAbonentId
import ellevio.errors.NetworkException
import ellevio.errors.VideoCallsApiException
import ellevio.errors.checkTokenExpired
import ellevio.http.ApiEndpoint
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.messenger.AuthStorage
import ellevio.messenger.VideoSessionMessage
import ellevio.serialization.serializer
import ellevio.singletons.Log
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.isInternetAvailable

/**
 * User-side video conference API. Each public method enqueues one action, and its result reaches
 * the completion through internalListener, either as parsed data on success or via the action's
 * onError.
 */
class SuvksUserHttpApi(context: Context, private val authStorage: AuthStorage) :
    SuvksHttpApi(context, authStorage.vkVideoCredentials) {

    override val internalListener: UiWrapper<EllevioApiHttpQueue.Listener> = UiWrapper(TAG, object : EllevioApiHttpQueue.Listener {
        override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
            // No endpoint is ever held back by this listener.
            return true
        }

        override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
            // Endpoints that are not BaseVksAction are only logged and are still dispatched by the
            // when below.
            if (endpoint !is BaseVksAction) Log.wtf("check", currentStackTrace)
            when (endpoint) {
                is GetMyToken -> {
                    value as? GetMyToken.Response ?: throw NetworkException.MalformedResponse(
                        "Ответ сервера не соответствует схеме ${GetMyToken.Response::class.java.simpleName}",
                        resp.body
                    )
                    endpoint.completion(value.vkToken, null)
                }

                is CreateConference -> {
                    value as? CreateConference.Response ?: throw NetworkException.MalformedResponse(
                        "Ответ сервера не соответствует схеме ${CreateConference.Response::class.java.simpleName}",
                        resp.body
                    )
                    endpoint.completion(value.joinUrl, null)
                }

                is ConnectConference -> {
                    value as? ConnectConference.Response ?: throw NetworkException.MalformedResponse(
                        "Ответ сервера не соответствует схеме ${ConnectConference.Response::class.java.simpleName}",
                        resp.body
                    )
                    // vkJoinLink is nullable in the schema, but a connect response without it is
                    // rejected as malformed, the same as a wrong response type.
                    val joinUrl = value.vkJoinLink
                        ?: throw NetworkException.MalformedResponse(
                            "Ответ сервера не соответствует схеме ${ConnectConference.Response::class.java.simpleName}",
                            resp.body
                        )
                    val startedAt = value.startedAt
                    // A missing startedAt falls back to 0, so records are still parsed. They then
                    // carry times relative to 0 rather than the session start.
                    val records = value.records?.map { record ->
                        record.parse(startedAt ?: 0L)
                    }
                    // Records are expected to come together with the start time
                    if (!(records == null || startedAt != null)) {
                        Log.wtf("assert", "" + "\n" + currentStackTrace)
                        breakInDebug()
                    }
                    val joinParameters = JoinParameters(
                        vkJoinLink = joinUrl,
                        chatId = value.chatAccount?.takeIf { config.serverToggles.useVksChats },
                        myId = value.participantId ?: myAccountAbonentId.toString(),
                        callId = VksCallId(endpoint.accessKey, value.sessionId),
                        options = JoinParameters.Options(
                            isGuest = false,
                            accessKey = endpoint.accessKey,
                            value.sessionId,
                            null,
                            false,
                            false,
                            false
                        ),
                        initialState = JoinParameters.InitialState(
                            records = records
                        )
                    )
                    endpoint.completion(joinParameters, null)
                }

                is GetConferenceMembers -> {
                    // The response class is Array<Item>, so only the array type is checked here.
                    // Each element is cast separately below.
                    value as? Array<*> ?: throw NetworkException.MalformedResponse(
                        "Ответ сервера не соответствует схеме ${Array<Any>::class.java.simpleName}",
                        resp.body
                    )
                    // Items with a null id or name are dropped. For duplicate ids, toMap keeps the
                    // last name seen.
                    val members: Map<String, String> = value.mapNotNull {
                        val item = it as? GetConferenceMembers.Item
                        val id = item?.id
                        val name = item?.name
                        if (id == null || name == null) return@mapNotNull null
                        id to name
                    }.toMap()
                    endpoint.completion(members, null)
                }

                is InviteToConference -> {
                    value as? InviteToConference.Response
                        ?: throw NetworkException.MalformedResponse(
                            "Ответ сервера не соответствует схеме ${InviteToConference.Response::class.java.simpleName}",
                            resp.body
                        )
                    endpoint.completion(value.participants, null)
                }

                is RecordInConference -> {
                    // The response body is not inspected. Reaching success alone means the record
                    // request succeeded.
                    endpoint.completion(null)
                }

                is GetRecord -> {
                    value as? GetRecord.Response
                        ?: throw NetworkException.MalformedResponse(
                            "Ответ сервера не соответствует схеме ${GetRecord.Response::class.java.simpleName}",
                            resp.body
                        )
                    // Argument order maps link to downloadLink and linkHls to processingLink.
                    endpoint.completion(value.processing, value.previewLink, value.link, value.linkHls, null)
                }

                is DeclineInvite -> {}
                else -> throw NotImplementedError()
            }
        }

        override fun onRequestFail(
            endpoint: QueueEndpoint,
            request: HttpRequest,
            resp: HttpResponse?,
            error: Throwable
        ): Boolean {
            // Every action this class enqueues is a UserVksAction. A failure for any other
            // endpoint throws IllegalArgumentException here instead of being reported.
            require(endpoint is UserVksAction)
            // When checkTokenExpired yields null, the failure is treated as handled and onError is
            // not called, so the action's completion gets nothing from this path.
            val err = checkTokenExpired(this@SuvksUserHttpApi, authStorage, endpoint, resp, error)
                ?: return true
            // The queue reported no internet while the device check says it is reachable, so the
            // failure is reported as VpnRequired rather than a plain network error.
            val errorToReport = if (
                err is NetworkException.InternetUnavailable
                && isInternetAvailable(App.instance)
            ) VideoCallsApiException.VpnRequired()
            else err
            endpoint.onError(errorToReport)
            // Always true, including when onError was skipped because checkTokenExpired returned
            // null.
            return true
        }

        override fun onNonAuthorized() {}

        override fun onSessionExpired() {}

    })


    fun getMyToken(completion: (String?, Throwable?) -> Unit) {
        enqueueAction(GetMyToken(completion))
    }

    fun createConference(completion: (String?, Throwable?) -> Unit) {
        enqueueAction(CreateConference(completion))
    }

    fun connectConference(accessKey: String, sessionIdToJoin: String?, completion: (JoinParameters?, Throwable?) -> Unit) {
        enqueueAction(ConnectConference(accessKey, sessionIdToJoin, completion))
    }

    fun getConferenceMembers(
        callId: VksCallId,
        ids: Set<String>,
        completion: (Map<String, String>?, Throwable?) -> Unit
    ) {
        enqueueAction(GetConferenceMembers(callId, ids, completion))
    }

    fun inviteToConference(
        accessKey: String,
        sessionId: String?,
        abonentIds: List<Long>,
        completion: (Map<Long, String>?, Throwable?) -> Unit
    ) {
        enqueueAction(InviteToConference(accessKey, sessionId, abonentIds, completion))
    }

    fun declineInvite(accessKey: String, sessionId: String?) {
        enqueueAction(DeclineInvite(accessKey, sessionId))
    }

    fun recordInConference(sessionId: String, on: Boolean, completion: (Throwable?) -> Unit) {
        enqueueAction(RecordInConference(sessionId, on, completion))
    }

    fun getRecord(recordId: String, completion: (processing: Boolean?, previewLink: String?, downloadLink: String?, processingLink: String?, error: Throwable?) -> Unit) {
        enqueueAction(GetRecord(recordId, completion))
    }

    /**
     * Sealed so that onRequestFail can rely on every failed endpoint having onError. Each subclass
     * maps onError onto its own completion shape.
     */
    private sealed class UserVksAction(urlPath: String) : BaseVksAction(urlPath) {

        abstract fun onError(error: Throwable)
    }

    private class GetMyToken(val completion: (String?, Throwable?) -> Unit) :
        UserVksAction(urlPath = "/vks/v1/token/get") {
        override val parameters = null
        override fun responseClass() = Response::class.java

        override fun onError(error: Throwable) {
            completion(null, error)
        }

        @Serializable
        class Response(
            val vkToken: String
        )
    }

    private class CreateConference(val completion: (String?, Throwable?) -> Unit) :
        UserVksAction(urlPath = "/vks/v1/conference/create") {
        override val parameters = null
        override fun responseClass() = Response::class.java

        override fun onError(error: Throwable) {
            completion(null, error)
        }

        @Serializable
        class Response(val joinUrl: String?)
    }

    private class ConnectConference(val accessKey: String,
                                    sessionIdToJoin: String?,
                                    val completion: (JoinParameters?, Throwable?) -> Unit)
        : UserVksAction(urlPath = "/vks/v1/conference/connect") {
        override val parameters =
            ApiEndpoint.Parameters.build(listOf("accessKey" to accessKey, "sessionId" to sessionIdToJoin))

        override fun responseClass() = Response::class.java

        override fun onError(error: Throwable) {
            completion(null, error)
        }

        @Serializable
        class Response(
            val sessionId: String?,
            val vkJoinLink: String?,
            val chatAccount: String?,
            val participantId: String?,
            val startedAt: Long?,
            val records: List<VideoSessionMessage.PayloadData.Record>?
        )
    }

    private class GetConferenceMembers(
        callId: VksCallId,
        ids: Set<String>,
        val completion: (Map<String, String>?, Throwable?) -> Unit
    ) :
        UserVksAction(urlPath = "/vks/v1/conference/members/get") {
        override val parameters = ApiEndpoint.Parameters.build(
            listOf(
                "accessKey" to callId.accessKey,
                "sessionId" to callId.sessionId,
                "ids" to serializer.encodeToJsonElement(ids),
            )
        )

        override fun responseClass() = Array<Item>::class.java

        override fun onError(error: Throwable) {
            // On error the map is empty rather than null, so callers must check the Throwable to
            // tell a failure from an empty result.
            completion(mapOf(), error)
        }

        @Serializable
        class Item(
            val id: String?,
            val name: String?,
        )
    }

    private class InviteToConference(accessKey: String,
                                     sessionId: String?,
                                     ids: List<Long>,
                                     val completion: (Map<Long, String>?, Throwable?) -> Unit)
        : UserVksAction(urlPath = "/vks/v1/conference/invite") {
        /**
         * Abonent ids are sent as a JSON array of strings, while the response keys participants by
         * Long.
         */
        override val parameters = ApiEndpoint.Parameters.build(listOf("accessKey" to accessKey, "sessionId" to sessionId, "ids" to serializer.encodeToJsonElement(ids.map { it.toString() })))
        override fun responseClass() = Response::class.java
        /**
         * As with members, failures deliver an empty map, not null.
         */
        override fun onError(error: Throwable) { completion(mapOf(), error) }
        @Serializable
        class Response(val participants: Map<Long, String>)
    }

    private class DeclineInvite(accessKey: String, sessionId: String?) :
        UserVksAction("/vks/v1/conference/decline") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("accessKey" to accessKey, "sessionId" to sessionId))

        override fun responseClass() = Responses.Empty::class.java

        override fun onError(error: Throwable) { }
    }

    private class RecordInConference(
        sessionId: String,
        on: Boolean,
        val completion: (Throwable?) -> Unit
    ) : UserVksAction(if (on) "/vks/v1/record/start" else "/vks/v1/record/stop") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("sessionId" to sessionId))
        override fun responseClass() = Responses.Empty::class.java

        override fun onError(error: Throwable) {
            completion(error)
        }
    }

    private class GetRecord(
        recordId: String,
        val completion: (processing: Boolean?, previewLink: String?, downloadLink: String?, processingLink: String?, error: Throwable?) -> Unit
    ) : UserVksAction("/vks/v1/record/get") {
        override val parameters = ApiEndpoint.Parameters.build(listOf("id" to recordId))
        override fun responseClass() = Response::class.java

        override fun onError(error: Throwable) {
            completion(null, null, null, null, error)
        }

        @Serializable
        class Response(
            val processing: Boolean?,
            val previewLink: String?,
            val link: String?,
            val linkHls: String?
        )
    }
}
