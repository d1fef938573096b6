/*
 * Decoded chat mute settings; muted may be null, while mentions and replies default to false.
 */
package ellevio.api

import kotlinx.serialization.Serializable

@Serializable
class JsonChatMuteOptions(val muted: Boolean? = null, val mentions: Boolean = false, val replies: Boolean = false)
