/*
 * Holds the serializable settings for joining a call (link, ids, media options and optional
 * initial records) and derives a participant id from myId.
 */
package ellevio.mango.vkcalls

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import ru.ok.android.externcalls.sdk.id.ParticipantId
import ellevio.messenger.VideoSessionMessage

@Serializable
data class JoinParameters(
    val vkJoinLink: String,
    val chatId: String?,
    val myId: String,
    val callId: VksCallId,
    val options: Options,
    val initialState: InitialState
) {
    /**
     * This is not serialized; its initializer rebuilds it from myId whenever an instance is
     * constructed or decoded.
     */
    @Transient
    val myParticipantId = ParticipantId(myId, false, 0)

    @Serializable
    data class Options(
        val isGuest: Boolean,
        val accessKey: String,
        val sessionIdToJoin: String?,
        val myName: String?,
        val micOn: Boolean,
        val cameraOn: Boolean,
        val frontCamera: Boolean,
    )

    /**
     * The records list is nullable, so it can be absent as well as empty.
     */
    @Serializable
    data class InitialState(
        val records: List<VideoSessionMessage.CalculatedInfo.Record>?
    )
}
