/*
 * Sends telephony requests through an authenticated HTTP queue: ordering callbacks, building group
 * calls and conferences, and flip-transferring CTI sessions. Every public action goes through
 * runWithAuth, which queues an ApiKey fetch before the action whenever no credentials are stored.
 * A group call lives in groupCallWaitingList and is rebuilt step by step: it gets a conference id
 * from the CreateConference or ConvertToConference response and a call and session id when an
 * inbound SIP call connects. Once both ids are known, pending members are added. The queue
 * listener turns responses into notifier events, retries after key or token errors, and removes
 * tracked group calls whose creation failed.
 */
package ellevio.mango.Calls

import android.content.Context
import com.pelmebex.sip.ICall
import com.pelmebex.talker.R
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import ellevio.errors.MangoApiException
import ellevio.errors.NetworkException
import ellevio.errors.WebCallApiException
import ellevio.errors.WebCallExceptionProvider
import ellevio.errors.malformed
import ellevio.http.ApiEndpoint
import ellevio.http.HttpQueue
import ellevio.http.HttpQueueType
import ellevio.http.HttpRequest
import ellevio.http.HttpResponse
import ellevio.http.QueueEndpoint
import ellevio.http.UiWrapper
import ellevio.mango.Calls.MangoCalls.GroupCall
import ellevio.mango.Calls.MangoCallsEndpoints.AddConferenceMember
import ellevio.mango.Calls.MangoCallsEndpoints.ApiKey
import ellevio.mango.Calls.MangoCallsEndpoints.BaseCallEndpoint
import ellevio.mango.Calls.MangoCallsEndpoints.Callback
import ellevio.mango.Calls.MangoCallsEndpoints.ConvertToConference
import ellevio.mango.Calls.MangoCallsEndpoints.CreateConference
import ellevio.mango.Calls.MangoCallsEndpoints.FlipTransfer
import ellevio.mango.Calls.MangoCallsEndpoints.Responses
import ellevio.mango.MangoApiQueue
import ellevio.messenger.AuthStorage
import ellevio.messenger.Call
import ellevio.messenger.CallMessage
import ellevio.messenger.CallStates
import ellevio.mango.Calls.MangoCalls.Companion.normalizeMember
import ellevio.serialization.json
import ellevio.serialization.xson.SerializerImpl
import ellevio.singletons.Log
import ellevio.utils.getAsFormattedPhone
import ellevio.utils.getAsNormalizedPhone
import ellevio.utils.getUiHandler
import ellevio.utils.randomCleanUUID

class CallsApi(
    private val context: Context,
    private val authStorage: AuthStorage
) : MangoApiQueue(
    HttpQueueType.Name.MANGO_CALLBACK,
    WebCallExceptionProvider,
    authStorage.callsApiCredentials,
    context,
    SerializerImpl(json),
    true,
), MangoCalls {

    /**
     * Passes callback, conference, flip and error events on to the listeners registered through
     * addListener.
     */
    private val notifier = MangoCallbackNotifier()
    /**
     * Group calls still being set up or extended; entries are replaced by rebuilt GroupCall copies
     * as ids arrive. In members, false means no AddConferenceMember has been queued for that
     * number yet, and true means one has.
     */
    private val groupCallWaitingList = mutableListOf<GroupCall>()
    /**
     * Maps a CTI session id to its remote call id; filled only by handleCtiEvent and needed before
     * any flip transfer.
     */
    private val ctiSessionToRemoteCall = mutableMapOf<String, Long>()

    override fun onReset(
        abortRunning: Boolean,
        enqueuedActions: List<QueueEndpoint>,
        runningActions: List<QueueEndpoint>
    ) {
        // Clearing is posted rather than done at once, so it runs later on the UI handler; the
        // abort flag and action lists are not used.
        getUiHandler().post {
            groupCallWaitingList.clear()
            ctiSessionToRemoteCall.clear()
        }
    }

    override fun addListener(listener: MangoCalls.Listener) = notifier.addListener(listener)

    override fun removeListener(listener: MangoCalls.Listener) = notifier.removeListener(listener)

    /**
     * Empties the whole queue, including non-call actions, but reports the error only for call
     * endpoints; other actions are dropped without notice.
     */
    private fun handleFatalAuthError(error: Throwable) {
        val actions = enqueuedActions.toList()
        enqueuedActions.clear()
        actions
            .filter { it is BaseCallEndpoint }
            .forEach {
                notifier.onError(it, error)
            }
    }

    private fun runWithAuth(action: BaseCallEndpoint) {
        // ApiKey must not be routed here; require throws IllegalArgumentException for it.
        require(action !is ApiKey)
        val isCredentialsReady = credentialsProvider.hasCredentials()
        if (!isCredentialsReady) {
            // Queues the key fetch before the action, with arguments that differ from the plain
            // enqueueAction call used for the action.
            val ak = ApiKey(credentialsProvider)
            enqueueAction(ak, false, true, 0)
        }
        enqueueAction(action)
    }

    override fun callback(from: String, to: String): String {
        val fixedFrom = from.getAsNormalizedPhone()
        // A bare SIP address (contains '@' but no ':') gets a "sip:" prefix, so "101@pbx" becomes
        // "sip:101@pbx"; anything else, including "sip:101@pbx", goes through
        // getAsNormalizedPhone.
        val fixedTo = to.takeIf { it.contains('@') && !it.contains(':') }?.let { "sip:$it" }
            ?: to.getAsNormalizedPhone()
        // The returned id is the one later passed back via notifier.onCallback when the request
        // succeeds.
        val cmdId = randomCleanUUID()
        val action = Callback(credentialsProvider, cmdId, fixedFrom, fixedTo)
        runWithAuth(action)
        return cmdId
    }

    override fun makeGroupCall(ownerNumber: String, numbers: List<String>): GroupCall {
        // Keys are normalized numbers, so duplicates collapse into one entry, all starting as not
        // yet added; e.g. ["A","B","A"] with owner "B" leaves {A=false}.
        val members = numbers
            .associate { it.normalizeMember() to false }
            .toMutableMap()
        val normalizedOwnerNumber = ownerNumber.normalizeMember()
        // The owner is excluded because the conference is created for the owner's number itself.
        members.remove(normalizedOwnerNumber)
        // All ids except the command id are still unknown; handleConferenceId and handleActiveCall
        // fill them in later.
        val call = GroupCall(
            commandId = randomCleanUUID(),
            conferenceId = null,
            callId = null,
            sessionId = null,
            members = members,
        )
        groupCallWaitingList += call

        val action = CreateConference(credentialsProvider, call.commandId, normalizedOwnerNumber)
        runWithAuth(action)
        return call
    }

    /**
     * Queues the member addition directly, without touching the tracked group calls.
     */
    override fun addCallMember(sessionId: String, conferenceId: Long, number: String) {
        val normalizedNumber = number.normalizeMember()
        val action = AddConferenceMember(
            credentialsProvider,
            randomCleanUUID(),
            sessionId,
            conferenceId,
            normalizedNumber,
        )
        runWithAuth(action)
    }

    override fun addCallMember(
        callId: String,
        xcommCallId: String,
        sessionId: String,
        number: String
    ): GroupCall? {
        // A tracked call with the same call id but another session is treated as inconsistent, and
        // nothing is queued.
        val conflict = groupCallWaitingList.firstOrNull { it.callId == callId && it.sessionId != sessionId }
        if (conflict != null) {
            Log.e(TAG, "обнаружен конфликт данных, добавление участников в этот звонок невозможно")
            return null
        }

        val currentGroupCall = groupCallWaitingList.firstOrNull { it.callId == callId && it.sessionId == sessionId }
        val normalizedNumber = number.normalizeMember()

        // With a conference id and session already known, the member is marked as requested and
        // the addition is queued at once.
        if (currentGroupCall?.conferenceId != null && currentGroupCall.sessionId != null) {
            currentGroupCall.members[normalizedNumber] = true
            val action = AddConferenceMember(
                credentialsProvider,
                randomCleanUUID(),
                currentGroupCall.sessionId,
                currentGroupCall.conferenceId,
                normalizedNumber,
            )
            runWithAuth(action)
            notifier.onConferenceUpdated(currentGroupCall)
            return currentGroupCall
        } else if (currentGroupCall != null) {
            currentGroupCall.members[normalizedNumber] = false
            notifier.onConferenceUpdated(currentGroupCall)
            return currentGroupCall
        } else {
            // An untracked call is converted into a conference; a non-numeric xcommCallId is
            // passed on as null.
            val call = GroupCall(
                commandId = randomCleanUUID(),
                conferenceId = null,
                callId = callId,
                sessionId = sessionId,
                members = mutableMapOf(normalizedNumber to false),
            )
            groupCallWaitingList += call

            val action = ConvertToConference(
                credentialsProvider,
                call.commandId,
                callId,
                sessionId,
                xcommCallId.toLongOrNull(),
            )
            runWithAuth(action)
            return call
        }
    }

    override fun transferFlip(sessionId: String, to: String): String {
        // Without a remote call id from a CTI event, nothing is queued and an empty string is
        // returned instead of a command id.
        val callId = ctiSessionToRemoteCall[sessionId] ?: run {
            Log.d(TAG, "#transferFlip $sessionId")
            return ""
        }
        val fixedTo = to.takeIf { it.contains('@') && !it.contains(':') }?.let { "sip:$it" }
            ?: to.getAsNormalizedPhone()
        val cmdId = randomCleanUUID()
        val action = FlipTransfer(
            credentialsProvider,
            callId,
            cmdId,
            sessionId,
            fixedTo,
        )
        runWithAuth(action)
        return cmdId
    }

    /**
     * Reports false when no CTI mapping exists; otherwise reports true only if no FlipTransfer for
     * this session is present in the queue, and delivers that answer on the UI handler.
     */
    override fun isReadyForFlip(sessionId: String, callback: (Boolean) -> Unit) {
        if (!ctiSessionToRemoteCall.containsKey(sessionId)) {
            callback(false)
            return
        }
        containsAction(
            { it is FlipTransfer && it.session_id == sessionId },
            {
                getUiHandler().post {
                    callback(!it)
                }
            }
        )
    }

    override fun handleCtiEvent(call: CallMessage) {
        val localCallSessionId = call.data.sessionId
        val localRemoteCallId = call.data.remoteCallId
        if (localCallSessionId != null && localRemoteCallId != null) {
            // A later event for the same session overwrites the earlier remote call id.
            ctiSessionToRemoteCall[localCallSessionId] = localRemoteCallId
        } else {
            Log.d(TAG, "#handleCtiEvent localCtiCallInfo is not found")
        }
    }

    override fun handleActiveCall(call: Call) {
        // Only inbound calls that carry both switch context and switch call id can complete a
        // group call.
        if (call.switchCallContext.isNullOrEmpty() || call.switchCallId.isNullOrEmpty() || call.direction != ICall.Direction.INBOUND) {
            return
        }
        if (call.isEnded()) {
            // An unanswered ended call also drops the oldest entry still waiting for SIP ids, as
            // no connected call will claim it.
            if (!call.isAnswered) {
                val index = groupCallWaitingList.indexOfFirst { it.isWaitingForSip() }
                if (index >= 0) {
                    groupCallWaitingList.removeAt(index)
                }
            }
            removeGroupCall(null, call.callId)
        } else if (call.status.state == CallStates.CONNECTED) {
            // The oldest waiting entry is paired with this connected call by list order, not by
            // any shared id.
            val index = groupCallWaitingList.indexOfFirst { it.isWaitingForSip() }
            if (index < 0) return

            val groupCallWithoutCallId = groupCallWaitingList[index]
            val call = GroupCall(
                commandId = groupCallWithoutCallId.commandId,
                conferenceId = groupCallWithoutCallId.conferenceId,
                callId = call.callId,
                sessionId = call.sessionId,
                members = groupCallWithoutCallId.members,
            )
            // The entry is replaced at the same index, so its position and members map are kept.
            groupCallWaitingList[index] = call
            notifier.onConferenceUpdated(call)
            // Members are sent only once the conference id is also known; addMembers returns early
            // otherwise.
            addMembers(call)
        }

    }

    /**
     * Removes at most one entry per non-null key, so passing both keys can remove two different
     * entries.
     */
    private fun removeGroupCall(commandId: String?, callId: String?) {
        if (commandId != null) {
            val index = groupCallWaitingList.indexOfFirst { it.commandId == commandId }
            if (index > -1) {
                groupCallWaitingList.removeAt(index)
            }
        }
        if (callId != null) {
            val index = groupCallWaitingList.indexOfFirst { it.callId == callId }
            if (index > -1) {
                groupCallWaitingList.removeAt(index)
            }
        }
    }

    /**
     * Returns null, and notifies nobody, when no tracked call has this command id.
     */
    private fun handleConferenceId(commandId: String?, conferenceId: Long): GroupCall? {
        val index = groupCallWaitingList.indexOfFirst { it.commandId == commandId }
        if (index < 0) return null

        val groupCallWithoutConferenceId = groupCallWaitingList[index]
        val call = GroupCall(
            commandId = groupCallWithoutConferenceId.commandId,
            conferenceId = conferenceId,
            callId = groupCallWithoutConferenceId.callId,
            sessionId = groupCallWithoutConferenceId.sessionId,
            members = groupCallWithoutConferenceId.members,
        )
        groupCallWaitingList[index] = call
        notifier.onConferenceUpdated(call)
        addMembers(call)
        return call
    }

    private fun addMembers(groupCall: GroupCall) {
        val sessionId = groupCall.sessionId
        val conferenceId = groupCall.conferenceId
        // Both ids are required by AddConferenceMember, so nothing is sent until both exist.
        if (sessionId == null || conferenceId == null) return

        for (e in groupCall.members) {
            if (!e.value) {
                val action = AddConferenceMember(
                    credentialsProvider,
                    randomCleanUUID(),
                    sessionId,
                    conferenceId,
                    e.key,
                )
                runWithAuth(action)
            }
            // After the loop every member is true, so a repeated call sends no duplicate
            // additions.
            if (e.value != true) {
                e.setValue(true)
            }
        }
    }

    override val internalListener: UiWrapper<HttpQueue.Listener> = UiWrapper(TAG,
        object : HttpQueue.Listener {

            // Failed casts or validation errors in any branch are caught below and reported
            // through notifier.onError.
            override fun onRequestSuccess(endpoint: QueueEndpoint, resp: HttpResponse, value: Any?) {
                try {
                    when (endpoint) {
                        is Callback -> {
                            value as Responses.Callback
                            showToast(context, context.getString(R.string.callback_order_toast,
                                endpoint.to.getAsFormattedPhone()
                            ))
                            notifier.onCallback(endpoint, value.cmd_id.orEmpty())
                        }
                        is ConvertToConference, is CreateConference -> {
                            value as Responses.Conference
                            // The command id comes from whichever of the two endpoint types this
                            // is, falling back to "".
                            val commandId = (endpoint as? ConvertToConference)?.cmd_id
                                ?: (endpoint as? CreateConference)?.cmd_id.orEmpty()
                            val conferenceId = value.conf_id
                            if (conferenceId == null || conferenceId < 1) {
                                // The tracked call is dropped before malformed is called, because
                                // the smart cast of conferenceId to Long in the next line compiles
                                // only if malformed never returns; the error then reaches the
                                // catch block.
                                removeGroupCall(commandId = commandId, null)
                                malformed(resp.body, "invalid 'conf_id'")
                            }
                            handleConferenceId(commandId, conferenceId)
                        }
                        is AddConferenceMember -> {
                            value as Responses.Conference
                            val conferenceId = value.conf_id
                            if (conferenceId == null || conferenceId < 1) {
                                malformed(resp.body, "invalid 'conf_id'")
                            }
                            // The response is matched to a tracked call by conference id; without
                            // a match no notification is sent.
                            val currentGroupCall = groupCallWaitingList.firstOrNull { it.conferenceId == conferenceId } ?: return
                            val number = endpoint.number
                            notifier.onConferenceMemberAdded(currentGroupCall, number)
                        }
                        is FlipTransfer -> {
                            notifier.onFlipSuccess(endpoint.to)
                        }
                        is ApiKey -> {
                            value as Responses.ApiKey
                            // A response without a key throws here and is reported via onError; a
                            // present key is stored for later requests.
                            if (value.api_key == null) {
                                throw NetworkException.MalformedResponse(
                                    "Ответ сервера не соответствует схеме ${Responses.ApiKey::class.java.simpleName}",
                                    resp.body
                                )
                            }
                            authStorage.updateCallsApiKey(value.api_key)
                        }
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, e)
                    notifier.onError(endpoint, e)
                }

            }

            // Returns true on every path.
            override fun onRequestFail(
                endpoint: QueueEndpoint,
                request: HttpRequest,
                resp: HttpResponse?,
                error: Throwable
            ): Boolean {
                Log.e(TAG, "#onFail: ${endpoint.javaClass.simpleName}, ${endpoint.errorCount}, ${error.message}", error)
                // While the endpoint's errorCount is below 3, a rejected key is handled here
                // instead of being reported straight away.
                if (endpoint.errorCount < 3 && error is WebCallApiException.InvalidApiKey) {
                    when (endpoint) {
                        is ApiKey -> {
                            // The key request itself failed, so no queued call can authenticate
                            // and the whole queue is dropped.
                            handleFatalAuthError(error)
                        }
                        is FlipTransfer, is CreateConference, is ConvertToConference, is AddConferenceMember, is Callback -> {
                            // the stored key was rejected: reset it and retry with a fresh one
                            authStorage.updateCallsApiKey("")
                            // After the key is cleared, runWithAuth queues a fresh ApiKey fetch
                            // ahead of the retry when hasCredentials now reports false.
                            endpoint as BaseCallEndpoint
                            runWithAuth(endpoint)
                        }
                        else -> {
                            notifier.onError(endpoint, error)
                        }
                    }
                    return true
                }
                // An expired token gets one retry path while errorCount is below 2, after the
                // token that was sent is invalidated.
                if (endpoint.errorCount < 2 && error is MangoApiException.TokenExpired) {
                    Log.w(TAG, "mangoAuthToken expired")
                    try {
                        val headerName = "X-AUTH-TOKEN"
                        // The token actually sent with the failed request is read back from its
                        // headers; a missing header becomes "".
                        val header = resp?.requestHeaders
                            ?.get(headerName)
                            ?: ""
                        authStorage.invalidateMangoToken(endpoint.urlPath.orEmpty(), header, error)
                    } catch (e: Throwable) {
                        // If invalidation itself fails, no retry is attempted and all queued call
                        // actions are reported with that error.
                        handleFatalAuthError(e)
                        return true
                    }
                    when (endpoint) {
                        is ApiKey -> handleFatalAuthError(error)
                        else -> runWithAuth(endpoint as BaseCallEndpoint)
                    }
                    return true
                }
                // Past the retry limits, Callback API errors show a toast and failed conference
                // setups are removed from tracking before the error is reported.
                if (error is MangoApiException && endpoint is Callback) {
                    showToast(context, error.apiCode)
                }
                if (endpoint is CreateConference) {
                    removeGroupCall(commandId = endpoint.cmd_id, null)
                }
                if (endpoint is ConvertToConference) {
                    // ConvertToConference entries may also be found by call id, so both keys are
                    // passed.
                    removeGroupCall(commandId = endpoint.cmd_id, callId = endpoint.callId)
                }
                notifier.onError(endpoint, error)
                return true
            }

            override fun onCanRunEndpoint(endpoint: QueueEndpoint): Boolean {
                return true
            }

        }
    )

    override fun <T> endpointResultBuilder(endpoint: ApiEndpoint, request: HttpRequest, response: HttpResponse, classOfT: Class<T>): T {
        val rawJson = response.body ?: ""
        // The body must parse to a JSON object; an empty or non-object body throws
        // MalformedResponse.
        val element = serializer.deserialize(rawJson) as? JsonObject ?: throw NetworkException.MalformedResponse(
            "Ответ сервера не соответствует схеме ${JsonObject::class.java.simpleName}",
            rawJson
        )
        // A missing or non-integer result counts as 0.
        val result = element["result"]?.jsonPrimitive?.intOrNull ?: 0
        // info is null for JSON null, the raw text for a primitive, and the serialized JSON
        // otherwise; e.g. {"result":1000,"info":"ok"} gives result 1000 and info "ok".
        val info = element["info"]?.let { if (it is JsonNull) null else if (it is JsonPrimitive) it.content else it.toString() }
        // The status and API result are checked before decoding, so an error response never
        // reaches fromJsonTree.
        errors.check(response.statusCode, rawJson, result, info)
        return serializer.fromJsonTree(element, classOfT)
    }

}
