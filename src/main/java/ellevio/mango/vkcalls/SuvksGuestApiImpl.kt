/*
 * Guest implementation of the call API. It joins a conference through a guest HTTP client built
 * with empty credentials, keeps the guest JWT from that join, and uses it for later member
 * lookups. The callback-based join is turned into a suspend call through a one-slot channel. Only
 * a successful connectConference stores the token that getConferenceMembers and
 * checkAndRecoverState depend on, and eraseAll clears it again.
 */
package ellevio.mango.vkcalls

import android.content.Context

import com.pelmebex.talker.R

import kotlinx.coroutines.channels.Channel

import ellevio.errors.AppException
import ellevio.errors.NetworkException
import ellevio.mango.Threads.Threads
import ellevio.messenger.AuthStorage
import ellevio.utils.getNameTag

internal class SuvksGuestApiImpl(
    private val context: Context,
    private val vkSdkWrapper: VkSdkWrapper,
    private val threads: Threads,
) : SuvksApi {
    companion object {
        private val TAG = this::class.getNameTag()
    }

    private val api = SuvksGuestHttpApi(context, AuthStorage.emptyCredentials)
    private var guestJwt: String? = null

    override suspend fun connectConference(options: JoinParameters.Options): JoinParameters {
        require(options.isGuest) { "isGuest check failed" }
        require(!options.myName.isNullOrEmpty()) { "name check failed" }
        // Capacity 1 lets the callback's trySend succeed even before receive is waiting, and each
        // failure path closes the channel with its error instead.
        val channel = Channel<Pair<JoinParameters, String>>(1)
        api.connectConference(
            options.accessKey,
            options.sessionIdToJoin,
            options.myName
        ) { joinParameters, guestJwt, username, e ->
            if (!options.isGuest) {
                channel.close(AppException.IllegalArgument("unguest while connecting"))
            } else if (e != null) {
                channel.close(e)
            } else if (joinParameters != null && guestJwt != null && username != null) {
                // Stored only when the response has all three values.
                this.guestJwt = guestJwt
                // The returned parameters carry the caller's options in place of those from the
                // response.
                channel.trySend(joinParameters.copy(options = options) to username)
            } else {
                val msg = context.resources.getString(R.string.error_connection_failed)
                val detail = "invalid response: $joinParameters,$guestJwt,$username"
                channel.close(NetworkException.MalformedResponse(msg, detail))
            }
        }
        // Suspends until the callback sends a value or closes the channel, and a closed channel
        // makes receive throw the close cause.
        val (joinParameters, username) = channel.receive()
        // The SDK token is updated with the server's username and my id before the join parameters
        // are returned.
        vkSdkWrapper.updateToken(username, joinParameters.myId)
        return joinParameters
    }

    override fun getConferenceMembers(
        callId: VksCallId,
        ids: Set<String>,
        completion: (Map<String, String>?, Throwable?) -> Unit
    ) {
        // Without a stored guest token this returns without calling completion.
        val jwt = guestJwt ?: return
        api.getConferenceMembers(callId, jwt, ids, completion)
    }

    override suspend fun toggleRecording(callId: VksCallId, on: Boolean) {
    }

    override suspend fun getRecordLinks(recordId: String): RecordLink {
        // Always reports failure, with this class's name tag as the exception message.
        return RecordLink.Failed(UnsupportedOperationException(this::class.getNameTag()))
    }

    override suspend fun checkAndRecoverState(myId: String): Boolean {
        // Ignores myId and returns true only when an earlier join stored a non-empty guest token.
        return !guestJwt.isNullOrEmpty()
    }

    /**
     * Clears the token and the HTTP client's stored state, so checkAndRecoverState returns false
     * afterwards.
     */
    fun eraseAll() {
        guestJwt = null
        api.eraseAll()
    }
}
