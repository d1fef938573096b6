package ellevio.api

import kotlinx.serialization.Serializable

// Web chat event types; each carries its numeric event code and its serializable fields.
class Events {
    @Serializable
    class WebChatRemoved(
        val account: String,
        val reason: Int
    ) {
        /**
         * Codes live in companions, so they are never serialized with the fields.
         */
        companion object {
            const val code = 803
        }
    }

    @Serializable
    class WebChatsRemovedAll {
        companion object {
            const val code = 809
        }
    }

    /**
     * expireAt defaults to null, so a payload without it still decodes.
     */
    @Serializable
    class WebChatMute(
        val account: String,
        val mute: Boolean,
        val expireAt: Long? = null
    ) {
        companion object {
            const val code = 813
        }
    }

    /**
     * Both fields are optional, so an empty object decodes with both null.
     */
    @Serializable
    class WebChatWidgetNameChanged(
        val widgetId: String? = null,
        val widgetName: String? = null
    ) {
        companion object {
            const val code = 811
        }
    }
}
