package ellevio.messenger

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON missing any key still deserializes.
 */
@Serializable
class ChatOptions(
    val disableAudioCall: Boolean? = null,
    val disableVideoCall: Boolean? = null,
    val hideChatInfo: Boolean? = null,
    val hideStatus: Boolean? = null,
    val readonly: Boolean? = null,
)
