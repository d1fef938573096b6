/*
 * Runs the session's HTTP queue: it sends start-session, execute, offline-events, video-session,
 * settings and long-poll requests, and hands each decoded response to the matching EventListener
 * handler. Failures go through onRequestFail and then handleActionErrorAndRetry. Each failure is
 * dropped, reported to the listener, logged as an assertion or enqueued again with a delay. The
 * `state` setter recomputes `stateIsOnline`, and that setter writes the value through to
 * StatusStorage. A failed poll moves POLLING to RESUME, can mark the user offline, and is replaced
 * by a `nowait` poll unless the session is STOPPED.
 */
package ellevio.api

import android.content.Context
import android.os.Build

import com.pelmebex.talker.CallService

import java.util.Date

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

import ellevio.settings
import ellevio.config.BuildType
import ellevio.errors.ApiException
import ellevio.errors.NetworkException
import ellevio.errors.EllevioApiException
import ellevio.errors.UnrecoverableException
import ellevio.errors.checkTokenExpired
import ellevio.http.ApiEndpoint
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.ProtectedHttpQueue
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.messenger.AuthStorage
import ellevio.messenger.ConnectivityMonitor
import ellevio.messenger.Status
import ellevio.messenger.StatusStorage
import ellevio.messenger.StatusType
import ellevio.sentry.actions.SentryStartSession
import ellevio.serialization.xson.Serializer
import ellevio.singletons.Log
import ellevio.singletons.PermissionUtils
import ellevio.utils.breakInDebug
import ellevio.utils.currentStackTrace
import ellevio.utils.startProfiler
import ellevio.utils.stopProfiler
import ellevio.utils.uiHandler
import ellevio.api.Responses.Execute as ExecuteResponse
import ellevio.api.Responses.GetChatVideoSessions as GetChatVideoSessionsResponse
import ellevio.api.Responses.LoadSettings as LoadSettingsResponse
import ellevio.api.Responses.OfflineEvents as OfflineEventsResponse
import ellevio.api.Responses.PollEvents as PollEventsResponse
import ellevio.api.Responses.StartSession as StartSessionResponse

class SessionApi(
    private val eventListener: EventListener,
    context: Context,
    private val authStorage: AuthStorage,
    private val connectivity: ConnectivityMonitor,
    private val statusStorage: StatusStorage
) :
    EllevioApiHttpQueue(context, HttpQueueType.Name.SESSION, false, authStorage.ellevioCredentials) {

    /**
     * Sets the new value and recomputes `stateIsOnline` before calling onStateChange, so a
     * listener reading `state` or `stateIsOnline` sees the values after the change.
     */
    var state: State = State.STOPPED
        set(value) {
            val prevState = field
            field = value

            Log.i(TAG, "#session#stateChange $prevState -> $value")

            // Online requires both a live connection and POLLING or RESUME. For example, SYNCING
            // with a network gives false, and so does RESUME without a connection.
            stateIsOnline = value in arrayOf(State.POLLING, State.RESUME) && connectivity.isConnected()
            eventListener.onStateChange(prevState, value)
        }

    /**
     * Every assignment is passed to statusStorage.setOnline, even when the value is unchanged; the
     * private setter keeps all writes inside this class.
     */
    var stateIsOnline = false
        private set(value) {
            field = value
            statusStorage.setOnline(value)
        }

    override val internalListener = UiWrapper(TAG,
        object : Listener {
            override fun onNonAuthorized() =
                eventListener.onNonAuthorized()

            override fun onSessionExpired() =
                eventListener.onSessionExpired()

            override fun onCanRunEndpoint(endpoint: QueueEndpoint) =
                eventListener.onCanRunEndpoint(endpoint)

            // Dispatches on the endpoint's class. StartSession, LoadSettings and PollEvents need a
            // typed response: a value of any other type throws MalformedResponse carrying the raw
            // body. Execute, OfflineEvents and GetChatVideoSessions forward the untyped value, and
            // any other endpoint's success is ignored.
            override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
                if (endpoint is StartSession) {
                    Log.p(TAG, "#login: $value")
                    startProfiler("StartSession.onSuccess")
                    eventListener.handleStartSessionResponse(
                        value as? StartSessionResponse ?: throw NetworkException.MalformedResponse(
                            "Ответ сервера не соответствует схеме " +
                                StartSessionResponse::class.java.simpleName,
                            resp.body
                        )
                    )
                    stopProfiler("StartSession.onSuccess")
                } else if (endpoint is Execute) {
                    Log.p(TAG, "#execute: $value")
                    eventListener.handleExecuteResponse(value)
                } else if (endpoint is OfflineEvents) {
                    Log.p(TAG, "#offlineEvents: $value")
                    eventListener.handleOfflineEventsResponse(value)
                } else if (endpoint is GetChatVideoSessions) {
                    Log.p(TAG, "#GetChatVideoSessions: $value")
                    eventListener.handleChatVideoSessionsResponse(value)
                } else if (endpoint is LoadSettings) {
                    Log.p(TAG, "#loadSettings: $value")
                    (value as? LoadSettingsResponse
                        ?: throw NetworkException.MalformedResponse(
                            "Ответ сервера не соответствует схеме " +
                                LoadSettingsResponse::class.java.simpleName,
                            resp.body
                        )).appSettings?.let {
                        settings.appSettings = it
                        CallService.applySipCodecs()
                    }
                } else if (endpoint is PollEvents) {
                    Log.d(TAG, "#poll: $value")
                    eventListener.handlePollEventsResponse(
                        value as? PollEventsResponse ?: throw NetworkException.MalformedResponse(
                            "Ответ сервера не соответствует схеме " +
                                PollEventsResponse::class.java.simpleName,
                            resp.body
                        )
                    )
                }
            }

            // Every path returns true. The checks run in order: not-found video sessions, then
            // cancellations, then token expiry, then poll bookkeeping, then the retry decision.
            override fun onRequestFail(endpoint: QueueEndpoint, request: HttpRequest, resp: HttpResponse?, error: Throwable): Boolean {
                Log.e(TAG, "#${endpoint.javaClass.name} #error: $error, ${error.javaClass.name}")

                // For the video-session request, a not-found error counts as an empty answer: the
                // handler gets null and the request is not retried.
                if (endpoint is GetChatVideoSessions)
                    when (error) {
                        is NetworkException.NotFound,
                        is EllevioApiException.NotFound -> {
                            eventListener.handleChatVideoSessionsResponse(null)
                            return true
                        }
                        else -> Unit
                    }
                // A cancelled StartSession, Execute, GetChatVideoSessions or OfflineEvents request
                // is dropped silently. A cancelled PollEvents or LoadSettings request falls
                // through to the checks below.
                if (error is NetworkException.Cancelled && (endpoint is StartSession || endpoint is Execute || endpoint is GetChatVideoSessions || endpoint is OfflineEvents)) {
                    return true
                }

                // checkTokenExpired yields the error to retry with; a null result stops handling
                // here with true, so nothing is re-enqueued from this method.
                val retryError = checkTokenExpired(this@SessionApi, authStorage, endpoint, resp, error) ?: return true

                // The RESUME assignment goes through the state setter, which already recomputes
                // stateIsOnline from the connection. The check below can then force it to false.
                if (endpoint is PollEvents) {
                    if (state == State.POLLING) {
                        state = State.RESUME
                    }
                    // при повторных ошибках опроса или без сети переходим в оффлайн
                    if (((endpoint.errorCount > 1 || endpoint.nowait) && stateIsOnline) || !connectivity.isConnected()) {
                        stateIsOnline = false
                        Log.d(TAG, "#poll #error - online state changed")
                        eventListener.notifyUserStatusChange()
                    }
                }
                // In STOPPED nothing is retried. A failed waiting poll is replaced by a new
                // PollEvents with the same lastSid and nowait set, while a failed nowait poll or
                // any other endpoint is retried as the same object.
                if (state != State.STOPPED)
                    handleActionErrorAndRetry(
                        retryError, (endpoint as? PollEvents)?.let {
                            if (!it.nowait) {
                                PollEvents(it.lastSid, true)
                            } else {
                                null
                            }
                        } ?: endpoint
                    )
                return true
            }
        })

    /**
     * Outside the SESSION queue this only logs an assertion and then carries on with the same
     * handling.
     */
    override fun handleActionErrorAndRetry(error: Throwable, failedAction: QueueEndpoint) {
        if(type.name != HttpQueueType.Name.SESSION){
            Log.wtf("assert", "Это действие разрешено только для type == SESSION, т.к. оно приводит к потере запросов\n$currentStackTrace")
            breakInDebug()
        }
        // Errors of these four start-up requests are attached to the active SentryStartSession, if
        // one exists.
        if (failedAction is StartSession || failedAction is Execute || failedAction is GetChatVideoSessions || failedAction is OfflineEvents) {
            SentryStartSession.active()?.error(error)
        }
        when (error) {
            is EllevioApiException.BadUsernameOrPassword -> {
                // The listener callback is posted through uiHandler, so it runs after this method
                // has returned, not inside it.
                uiHandler.post {
                    (internalListener.listener as Listener).onNonAuthorized()
                }
            }
            is EllevioApiException.SessionExpired -> {
                uiHandler.post {
                    (internalListener.listener as Listener).onSessionExpired()
                }
            }
            is EllevioApiException.ChatNotFound,
            is EllevioApiException.NotFound -> {
                Log.wtf("assert", "NOT_FOUND_ERROR\n$currentStackTrace")
                breakInDebug()
            }
            is EllevioApiException.ForbiddenAction,
            is EllevioApiException.ActionNotAllowed -> {
                Log.wtf("assert", "ACTION_NOT_ALLOWED\n$currentStackTrace")
                breakInDebug()
            }
            is ApiException.MissingRequiredParam -> {
                Log.wtf("assert", "INVALID_PARAM_DATA\n$currentStackTrace")
                breakInDebug()
            }
            is ApiException.ParamValidationError -> {
                Log.wtf("assert", "VALIDATION_ERROR\n$currentStackTrace")
                breakInDebug()
            }
            is ApiException.UnknownFatalServerError -> {
                Log.wtf("assert", "UNKNOWN_ERROR\n$currentStackTrace")
                breakInDebug()
            }
            is NetworkException.MalformedResponse -> {
                Log.wtf("assert", "MALFORMED_RESPONSE\n$currentStackTrace")
                breakInDebug()
            }
            is SerializationException -> {
                Log.wtf("assert", "SERIALIZATION_ERROR\n$currentStackTrace")
                breakInDebug()
            }
            is UnrecoverableException -> {
                return
            }
            else -> if (failedAction != null) {
                // Example delays: a timeout retries at once (0 ms), rate-limit errors use the
                // delay carried by the error, and any other error uses delayForRetry with the
                // action's errorCount.
                val retryDelayMs: Long = when (error) {
                    is NetworkException.Timeout -> 0
                    is NetworkException.TooManyRequests -> error.delay
                    is ApiException.RequestLimit -> error.delay
                    else -> delayForRetry(failedAction.errorCount)
                }
                enqueueForRetry(failedAction, retryDelayMs, true)
            }
        }
    }

    /**
     * Does nothing on reset: neither the enqueued nor the running actions are inspected here.
     */
    override fun onReset(abortRunning: Boolean, enqueuedActions: List<QueueEndpoint>, runningActions: List<QueueEndpoint>) {
    }

    /**
     * Builds the /startSession parameters. The status type value and a text that is never null (a
     * null text becomes "") are always sent. previousStatus and dndTillTime are filled only for
     * OCCUPIED: for any other status both are null, and dndTillTime is the due date in epoch
     * milliseconds.
     */
    class StartSession(
        status: Status, previousStatus: Status?,
        due: Date?, model: String
    ) : SessionAction("/startSession") {

        override val parameters = ApiEndpoint.Parameters.build(
            listOf(
                "status" to status.type.value.toString(),
                "textStatus" to status.text.orEmpty(),
                "model" to model,
                "os" to "android ${Build.VERSION.RELEASE}",
                "ui" to PermissionUtils.device.vendorUI,
                "previousStatus" to
                    // предыдущий статус передаётся только при переходе в DND
                    if (status.type == StatusType.OCCUPIED && previousStatus != null) {
                        previousStatus.type.value.toString()
                    } else {
                        null
                    },
                "dndTillTime" to if (status.type == StatusType.OCCUPIED && due != null) {
                    due.time
                } else {
                    null
                }
            )
        )

        override fun responseClass() = StartSessionResponse::class.java

        /**
         * Leaves the enqueue decision to queue.onFilterEndpoint for this action.
         */
        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>) =
            queue.onFilterEndpoint(this)
    }

    /**
     * Asks /offlineEvents for the events after the session identified by the given sid.
     */
    class OfflineEvents(lastSessionSid: String) : SessionAction("/offlineEvents") {
        override val parameters = ApiEndpoint.Parameters.build(
            listOf("sid" to lastSessionSid)
        )

        override fun responseClass() = OfflineEventsResponse::class.java

        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>) =
            queue.onFilterEndpoint(this)
    }

    /**
     * Sends no parameters and keeps the base class's onFilter, unlike the other session actions
     * here.
     */
    class LoadSettings : SessionAction("/settings/get") {
        override val parameters = null
        override fun responseClass() = LoadSettingsResponse::class.java
    }

    /**
     * Takes ready-built parameters; build assembles them from a list of data kinds.
     */
    class Execute(override val parameters: ApiEndpoint.Parameters?) : SessionAction("/execute") {
        /**
         * Each constant's `value` equals its SerialName, so the string sent by build matches the
         * serialized form.
         */
        @Serializable
        enum class Data(val value: String) {
            @SerialName("roster")
            ROSTER("roster"),
            @SerialName("devices")
            DEVICES("devices"),
            @SerialName("vcards")
            VCARDS("vcards"),
            @SerialName("personal")
            PERSONAL("personal"),
            @SerialName("chats")
            CHATS("chats"),
            @SerialName("confrooms")
            ROOMS("confrooms"),
            @SerialName("webchats")
            WEBCHATS("webchats"),
            @SerialName("onlineAnonyms")
            STATUSES_ANONYM("onlineAnonyms")
        }

        override fun responseClass() = ExecuteResponse::class.java

        companion object {
            /**
             * Example: [ROSTER, CHATS] is encoded to the JSON array ["roster","chats"] under
             * get-data, together with withAvatars 1 and from_ts 0.
             */
            fun build(serializer: Serializer, dataTypes: List<Data>): Execute = Execute(
                ApiEndpoint.Parameters.build(
                    listOf(
                        "get-data" to serializer.xson.encodeToJsonElement(
                            ListSerializer(String.serializer()),
                            dataTypes.map(Data::value)
                        ),
                        "withAvatars" to 1,
                        "from_ts" to 0L
                    )
                )
            )
        }
    }

    class GetChatVideoSessions : SessionAction("/chat/getVks") {
        override val parameters:Nothing? = null
        override fun responseClass() = GetChatVideoSessionsResponse::class.java

        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>) =
            queue.onFilterEndpoint(this)
    }

    /**
     * A null lastSid is sent as "0". The nowait flag adds "nowait": 1 to the parameters, and
     * without it that key is left out.
     */
    class PollEvents(val lastSid: String?, val nowait: Boolean = false) : SessionAction("/pollEvents") {
        override val parameters = ApiEndpoint.Parameters.build(
            if (nowait) {
                listOf("lastSid" to (lastSid ?: "0"), "nowait" to 1)
            } else {
                listOf("lastSid" to (lastSid ?: "0"))
            }
        )

        override fun responseClass() = PollEventsResponse::class.java

        /**
         * Gives this long poll a 35000 ms request timeout.
         */
        override fun timeoutMs() = 35000

        /**
         * Allows only one poll in the queue. If a poll is already enqueued or running, an error is
         * thrown and caught locally only to log it with a stack trace. The enqueued polls are then
         * removed, while running ones are left as they are, and the new poll is accepted by
         * returning true.
         */
        override fun onFilter(queue: ProtectedHttpQueue, enqueuedActions: List<QueueEndpoint>, runningActions: Map<HttpRequest, QueueEndpoint>): Boolean {
            val filter = { action: QueueEndpoint ->
                action is PollEvents
            }

            try {
                if (enqueuedActions.any(filter)) {
                    throw UnknownError("PollEvents flow error")
                }
                if (runningActions.any { filter(it.value) }) {
                    throw UnknownError("PollEvents flow error")
                }
            } catch (e: Throwable) {
                Log.e("PollEvents", "#flow ${e.message}", e)
                // действие будет добавлено, удалим все существующие
                queue.removeEnqueuedAction(true, filter)
                // The error is rethrown only when the build's debug-exception flag is on;
                // otherwise the new poll is still accepted.
                if (BuildType.devFeatures.logs.throwDebugExceptions) {
                    throw e
                }
            }

            return true
        }
    }

    /**
     * Sealed, so the session actions are limited to those declared alongside it. canSave is final
     * false, so no session action can turn saving back on.
     */
    sealed class SessionAction(
        urlPath: String
    ) : PostJsonAction(
        urlPath
    ) {
        final override val canSave = false
    }

    /**
     * Of these states, only POLLING and RESUME count toward stateIsOnline.
     */
    enum class State {
        STARTING,
        SYNCING,
        POLLING,
        RESUME,
        STOPPED
    }


    /**
     * Receives session results and state changes. The typed handlers get already-validated
     * responses, while the Any? handlers receive the raw decoded value, or null for a
     * video-session not-found.
     */
    interface EventListener : SessionListener {
        fun onStateChange(oldState: State, newState: State)
        fun handleStartSessionResponse(response: StartSessionResponse)
        fun handleExecuteResponse(value: Any?)
        fun handleChatVideoSessionsResponse(value: Any?)
        @Throws(NetworkException.MalformedResponse::class)
        fun handleOfflineEventsResponse(value: Any?)
        fun handlePollEventsResponse(response: PollEventsResponse)
        fun notifyUserStatusChange()
    }
}
