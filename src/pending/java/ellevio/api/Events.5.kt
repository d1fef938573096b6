package ellevio.api

import kotlinx.serialization.Serializable

class Events {
    @Serializable
    class ChatOffline (
        val account: String,
        val from: String,
    ) {
        /**
         * Companion constants stay out of the serialized fields.
         */
        companion object {
            const val code: Int = 204
        }
    }

    /**
     * Mute and options default to null, so either may be absent when decoding.
     */
    @Serializable
    class ChatMute (
        val account: String,
        val mute: Boolean? = null,
        val muteOptions: JsonChatMuteOptions? = null
    ) {
        companion object {
            const val code: Int = 209
        }
    }
}
