package ellevio.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class Events {

    /**
     * The chat id is read from the JSON key "account"; updated has no default, so decoding fails
     * without it.
     */
    @Serializable
    class ChatUpdated(
        @SerialName("account") val chatId: String,
        val updated: Updated
    ) {
        /**
         * Compile-time constant, read as ChatUpdated.code without an instance.
         */
        companion object { const val code = 206 }

        /* Fields of the chat that changed; absent ones stay null. */
        @Serializable
        class Updated(
            val avatarId: String? = null,
            val topic: String? = null,
            val description: String? = null,
            val pinned: Boolean? = null,
            val channelType: String? = null,
            val isPublic: Boolean? = null,
            val showPreviousHistory: Boolean? = null,
            val vksLink: String? = null
        )
    }
}
