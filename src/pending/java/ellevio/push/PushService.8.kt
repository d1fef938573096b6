package ellevio.push

import ellevio.api.JsonMessage

object PushService {
    /**
     * Property names are the serialized JSON keys, so renaming one changes the payload format.
     */
    @kotlinx.serialization.Serializable
    class MessageRemovedPush (
        val nick: String,
        val my: Boolean?,
        val badge: Int?,
        val badgeWebChat: Int?,
        val channelType: String?,
        val isLastMessage: Boolean?,
        val message: JsonMessage?
    ) {
        companion object {
            const val ACTION = "msg-rm"
        }
    }

    /**
     * Snake_case names such as context_id stay as written because they become the JSON keys.
     */
    @kotlinx.serialization.Serializable
    class MissedCallPush (
        val from: String,
        val context_id: String,
        val number: String,
        val start_time: Long?,
        val badge: Int?,
        val badgeWebChat: Int?
    ) {
        companion object {
            const val ACTION = "callmissed"
        }
    }

}
