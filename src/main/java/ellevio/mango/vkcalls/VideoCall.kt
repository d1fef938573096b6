/*
 * Describes one video conference as seen by the app: the SDK Conversation, a participants
 * controller, the join parameters and UI, plus media, recording, moderation and screen-sharing
 * controls. Two callback interfaces work at different levels: EventHandler receives SDK-level
 * values such as ConversationParticipant lists and a ConversationEndReason, while StateListener
 * receives app-level ParticipantState values and a Throwable. Delegate supplies the API object, an
 * end-of-call callback and invite-time lookups keyed by access key and participant.
 */
package ellevio.mango.vkcalls

import android.content.Context
import android.content.Intent

import ru.ok.android.externcalls.sdk.Conversation
import ru.ok.android.externcalls.sdk.ConversationParticipant
import ru.ok.android.externcalls.sdk.events.end.ConversationEndReason
import ru.ok.android.externcalls.sdk.id.ParticipantId

import ellevio.errors.AppException
import ellevio.utils.TransitiveBoolean

interface VideoCall {
    val conversation: Conversation
    val participants: ParticipantsController
    val parameters: JoinParameters

    interface StateListener {
        fun onAllParticipantsChanged()

        fun onMyParticipantChanged()

        /**
         * Both sides are nullable, so a change can be reported with no previous state or no new
         * state.
         */
        fun onParticipantChanged(old: ParticipantState?, new: ParticipantState?)

        fun onInvite(participant: ParticipantState, invitedTime: Long)

        fun onInviteTimeout(participant: ParticipantState)

        fun onCallConnected()

        fun onCallDisconnected()

        /**
         * throwable is nullable, so an end can be reported without an error.
         */
        fun onCallEnded(throwable: Throwable?)

        fun onRemoveAllParticipants()

        /**
         * by is nullable, so a recording change can be reported without a known account.
         */
        fun onRecordStateChange(
            prevState: TransitiveBoolean,
            state: TransitiveBoolean,
            by: VksAccount?,
        )
    }

    interface Delegate {
        val suvksApi: SuvksApi

        fun onCallEnded(call: VideoCall)

        fun getInviteTime(accessKey: String, id: ParticipantId): Long?
    }

    /**
     * A fun interface, so a Kotlin lambda can be passed as the logger; e is null when there is no
     * exception to log.
     */
    fun interface LogInterceptor {
        fun log(tag: String, msg: String, e: Throwable?)
    }

    interface EventHandler {
        fun onConnected()

        fun onDisconnected()

        fun onMyParticipantChanged()

        fun onParticipantsChanged(changedList: List<ConversationParticipant>)

        /**
         * Each invited account maps to a Long; the map has one entry per account.
         */
        fun onInvite(invitedVksAccounts: Map<VksAccount, Long>)

        fun onInviteTimeout(vksAccounts: Set<VksAccount>)

        fun onCallEnd(reason: ConversationEndReason)

        fun onMyCameraChanged()

        fun onParticipantsRemoved(removed: List<ConversationParticipant>)

        fun onRecordStateChange(
            prevState: TransitiveBoolean,
            state: TransitiveBoolean,
            by: VksAccount?,
        )
    }

    val ui: VideoCallUI
    val isEnded: Boolean
    val eventHandler: EventHandler
    val logInterceptor: LogInterceptor

    fun start()

    @Throws(AppException.IllegalArgument::class)
    suspend fun toggleRecord(on: Boolean)
    suspend fun getRecordLinks(recordId: String): RecordLink
    fun kick(id: ParticipantId)
    fun mute(id: ParticipantId)
    /**
     * Unlike Delegate.getInviteTime, takes no access key; null means no time is known.
     */
    fun getInviteTime(id: ParticipantId): Long?
    fun hangup(reason: String)
    val duration: Long?

    var isCameraOn: Boolean

    var isMicOn: Boolean

    var isFrontCamera: Boolean

    var isSpeakerOn: Boolean

    var isHandUp: Boolean

    val myParticipantId: ParticipantId

    val myRole: ParticipantRole

    var startTimestamp: Long?

    val isRecordingBy: VksAccount?

    val isRecordingSince: Long

    val isScreenSharing: Boolean

    fun applyNoiseSuppression()

    val isRecording: TransitiveBoolean

    /**
     * Takes the Intent granted for media projection along with a Context.
     */
    fun startScreenSharing(context: Context, mediaProjectionData: Intent)
    fun stopScreenSharing()
}
