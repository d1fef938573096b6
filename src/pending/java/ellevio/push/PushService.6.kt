package ellevio.push

import kotlinx.serialization.Serializable

// Push payload types: BasePush, ChatPush and DndTimeoutPush, each with its serialized fields.
object PushService {


    /**
     * pushEventId must still appear in the JSON, even when null.
     */
    @Serializable
    class BasePush(val action: String, val to: String, val pushEventId: String?)

    /**
     * No field has a default, so decoding requires every key; nullable ones may only carry null.
     */
    @Serializable
    class ChatPush(
        val account: String,
        val topic: String,
        val avatarId: String?,
        val nick: String,
        val from: String,
        val channelType: String?,
        val sid: Long,
        val stime: Long?,
        val badge: Int?,
        val badgeWebChat: Int?
    ) {
        companion object {
            const val ACTION_INVITE = "chatinvite"
            const val ACTION_KICK = "chatkick"
        }
    }

    @Serializable
    class DndTimeoutPush(val badge: Int) {
        companion object {
            const val ACTION = "dndtimeout"
        }
    }

}
