/*
 * Holds serializable per-chat option flags. Each flag is a nullable Boolean that defaults to null,
 * so a flag missing from serialized data decodes as null rather than false.
 */
package ellevio.messenger

import kotlinx.serialization.Serializable

@Serializable
class ChatOptions(
    val disableAudioCall: Boolean? = null,
    val disableVideoCall: Boolean? = null,
    val disableInvite: Boolean? = null,
    val hideChatInfo: Boolean? = null,
    val hideStatus: Boolean? = null,
    val readonly: Boolean? = null,
    val showMembers: Boolean? = null,
    val canChangeAvatar: Boolean? = null,
    val canChangeTopic: Boolean? = null,
    val canInvite: Boolean? = null,
    val canWrite: Boolean? = null,
    val canBegin: Boolean? = null,
)
