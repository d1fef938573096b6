/*
 * Contract for the video-call server: joining a conference, fetching member data for a set of ids,
 * toggling recording and fetching recording links.
 */
package ellevio.mango.vkcalls

import ellevio.errors.AppException

interface SuvksApi {

    suspend fun checkAndRecoverState(myId: String): Boolean

    suspend fun connectConference(options: JoinParameters.Options): JoinParameters

    /**
     * Reports its result through the completion callback instead of suspending.
     */
    fun getConferenceMembers(
        callId: VksCallId,
        ids: Set<String>,
        completion: (Map<String, String>?, Throwable?) -> Unit
    )

    @Throws(AppException.IllegalArgument::class)
    suspend fun toggleRecording(callId: VksCallId, on: Boolean)

    suspend fun getRecordLinks(recordId: String): RecordLink
}
