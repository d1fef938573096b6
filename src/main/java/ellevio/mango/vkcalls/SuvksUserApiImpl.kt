/*
 * Turns the callback-based SuvksUserHttpApi into suspend calls for a user who is not a guest. Most
 * methods pass a callback that either sends one value into a Channel or closes it with an error,
 * then suspend on receive, so an error given to close is thrown to the caller. Token state lives
 * in VkSdkWrapper: checkAndRecoverState goes through ensureToken, which asks the server only when
 * the cached token is missing or belongs to another id, and stores the result with updateToken.
 */
package ellevio.mango.vkcalls

import android.content.Context

import com.pelmebex.talker.R

import kotlinx.coroutines.channels.Channel

import ellevio.errors.AppException
import ellevio.errors.NetworkException
import ellevio.errors.VideoCallsApiException
import ellevio.mango.Threads.Threads
import ellevio.messenger.AuthStorage
import ellevio.singletons.Log
import ellevio.utils.trySendValueOrError

class SuvksUserApiImpl(
    private val context: Context,
    private val vkSdkWrapper: VkSdkWrapper,
    private val threads: Threads,
    authStorage: AuthStorage
) : SuvksApi {

    /**
     * A getter, so each read returns the wrapper's current state and sees a token set by
     * updateToken right away.
     */
    private val state: VkSdkWrapper.State get() = vkSdkWrapper.state

    private val api = SuvksUserHttpApi(context, authStorage)

    override suspend fun checkAndRecoverState(myId: String): Boolean {
        ensureToken(myId)
        return !state.myToken.isNullOrEmpty()
    }

    override suspend fun connectConference(options: JoinParameters.Options): JoinParameters {
        require(!options.isGuest) { "isUser check failed" }
        // Capacity 1 buffers the single result, so trySend inside the callback succeeds even if
        // receive has not started yet.
        val channel = Channel<JoinParameters>(1)
        api.connectConference(options.accessKey, options.sessionIdToJoin) { result, error ->
            when {
                options.isGuest -> channel.close(AppException.IllegalArgument("guest while connecting"))
                error != null -> channel.close(error)
                // A reply with neither a result nor an error becomes MalformedResponse, whose
                // first argument is the localized connection-failed text.
                result == null -> channel.close(
                    NetworkException.MalformedResponse(
                        context.resources.getString(R.string.error_connection_failed),
                        "failed to obtain join hash"
                    )
                )
                else -> channel.trySend(result.copy(options = options))
            }
        }

        // If the callback closed the channel with a cause, receive throws that cause here.
        val result = channel.receive()

        // initialize associated thread
        if (!result.chatId.isNullOrEmpty()) {
            // The completion is ignored; the call is made only to initialize the thread, and a
            // null or empty chatId skips it.
            threads.getThread(result.chatId) { _, _ -> }
        }

        return result
    }

    override fun getConferenceMembers(
        callId: VksCallId,
        ids: Set<String>,
        completion: (Map<String, String>?, Throwable?) -> Unit
    ) {
        api.getConferenceMembers(callId, ids, completion)
    }

    override suspend fun toggleRecording(callId: VksCallId, on: Boolean) {
        // A call id without a sessionId fails before any request is sent.
        val sessionId = callId.sessionId ?: throw AppException.IllegalArgument("missing sessionId to record")
        Log.d(TAG, "toggleRecording($callId, $on)")
        val channel = Channel<Unit>()
        api.recordInConference(sessionId, on) {
            Log.d(TAG, "toggleRecording($callId, $on) -> $it")
            channel.trySendValueOrError(Unit, it)
        }
        channel.receive()
    }

    override suspend fun getRecordLinks(recordId: String): RecordLink {
        Log.d(TAG, "getRecord($recordId)")
        val channel = Channel<RecordLink>()
        api.getRecord(recordId) { processing, url, video, audio, error ->
            Log.d(TAG, "getRecord($recordId) -> $processing, $url, $video, $audio, $error")
            // Branch order sets priority: an error wins over processing, and processing wins over
            // video. For example, processing=true with video present yields Processing, and a
            // reply with url but no video and no error yields Failed(RecordFailed).
            when {
                error != null -> channel.trySend(RecordLink.Failed(error))
                processing == true -> channel.trySend(RecordLink.Processing)
                video != null -> channel.trySend(RecordLink.Ready(url, video, audio))
                else -> channel.trySend(RecordLink.Failed(VideoCallsApiException.RecordFailed()))
            }
        }
        return channel.receive()
    }

    private suspend fun ensureToken(myId: String) {
        // The cached token is reused only if it is non-empty and was stored for this same myId; a
        // call for a different id always fetches a new token.
        if (!state.myToken.isNullOrEmpty() && state.myId != null && state.myId == myId) {
            Log.p(TAG, "using vks token = ${state.myId} / ${state.myToken}")
        } else {
            val channel = Channel<String>()
            api.getMyToken { token, error ->
                if (error != null) channel.close(error)
                else if (token == null) {
                    channel.close(
                        NetworkException.MalformedResponse(
                            context.resources.getString(R.string.error_connection_failed),
                            "invalid response: $token"
                        )
                    )
                } else channel.trySend(token)
            }
            val token = channel.receive()
            Log.p(TAG, "got vks token = $token")
            // Stores the token together with myId, so the next call with the same id takes the
            // cached branch.
            vkSdkWrapper.updateToken(token, myId)
        }
    }

    suspend fun createJoinUrl(): String {
        try {
            Log.d(TAG, "createLink")
            val channel = Channel<String?>()
            api.createConference { token, error ->
                channel.trySendValueOrError(token, error)
            }
            val joinUrl = channel.receive()

            // A null value that came without an error is turned into MalformedResponse, so callers
            // never get a null link.
            if (joinUrl == null)
                throw NetworkException.MalformedResponse(
                    context.resources.getString(R.string.error_connection_failed),
                    "failed to obtain vks link"
                )
            else Log.p(TAG, "got join link = $joinUrl")

            return joinUrl
        } catch (t: Throwable) {
            Log.e(TAG, "exception: ${t.message}")
            throw t
        }
    }

    suspend fun invite(
        accessKey: String,
        sessionId: String?,
        abonentIds: List<Long>
    ): Map<Long, String> {
        try {
            Log.d(TAG, "invite, $abonentIds to $accessKey")
            val channel = Channel<Map<Long, String>>()
            api.inviteToConference(accessKey, sessionId, abonentIds) { response, error ->
                when {
                    error != null -> channel.close(error)
                    response == null -> channel.close(
                        NetworkException.MalformedResponse(
                            context.resources.getString(R.string.error_connection_failed),
                            "failed to invite"
                        )
                    )

                    else -> channel.trySend(response)
                }
            }
            // The returned map is keyed by the Long abonent ids; a null response without an error
            // throws MalformedResponse instead.
            return channel.receive()
        } catch (t: Throwable) {
            Log.e(TAG, "exception: ${t.message}")
            throw t
        }
    }

    /**
     * Not suspend and waits for no reply, so the catch only sees exceptions thrown while
     * declineInvite itself runs.
     */
    fun decline(accessKey: String, sessionId: String?) {
        try {
            api.declineInvite(accessKey, sessionId)
        } catch (t: Throwable) {
            Log.e(TAG, "exception: ${t.message}")
            throw t
        }
    }

    fun eraseAll() {
        // Only the HTTP api's eraseAll is called; VkSdkWrapper token state is not reset here.
        api.eraseAll()
    }

    companion object {
        private const val TAG = "SuvksUserApiImpl"
    }
}
