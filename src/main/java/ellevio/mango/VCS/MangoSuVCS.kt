/*
 * Declares the video-conference operations a client can request (create a conference link, invite
 * a participant, fetch native or web conference credentials, erase everything), the Listener that
 * receives their results or errors, and helpers that convert between conference ids and links
 * built on serverApi.MANGO_VCS_LINK_PREFIX.
 */
package ellevio.mango.VCS

import ellevio.serverApi
import ellevio.http.QueueEndpoint

interface MangoSuVCS {

    fun createConferenceLink(requestId: Int)
    fun inviteParticipant(inviteToConferenceId: String, inviteNumber: String)
    fun getConfCredentials(requestId: Int, participantUUID: String, name: String)
    fun getWebConfCredentials(requestId: Int, participantUUID: String, name: String)
    fun eraseAll()

    interface Listener {
        fun onConferenceLink(action: QueueEndpoint, internal_cid: String, url: String)
        fun onConfCredentials(
            action: QueueEndpoint,
            internal_cid: String, trueconfServer: String, login: String,
            pass: String, trueconfConference: String
        )

        fun onError(action: QueueEndpoint, error: Throwable)
    }

    companion object {
        /**
         * The prefix match ignores case, and the link must be strictly longer than the prefix, so
         * the bare prefix is rejected.
         */
        fun isValidVideoLink(url: String): Boolean {
            return url.startsWith(serverApi.MANGO_VCS_LINK_PREFIX, true)
                    && url.length > serverApi.MANGO_VCS_LINK_PREFIX.length
        }

        /**
         * Removes every occurrence of the prefix, ignoring case, and does not check that the link
         * is valid first.
         */
        fun getConferenceIdFromLink(url: String): String {
            return url.replace(serverApi.MANGO_VCS_LINK_PREFIX, "", true)
        }

        fun getLinkFromConferenceId(conferenceId: String): String {
            return serverApi.MANGO_VCS_LINK_PREFIX + conferenceId
        }
    }
}
