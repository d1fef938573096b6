package ellevio.api

import kotlinx.serialization.Serializable

/**
 * Each event pairs a serializable payload with a fixed companion code; keep codes distinct so one
 * code names one class.
 */
class Events {
    @Serializable
    class WebChatListChanged() {
        companion object {
            const val code = 810
        }
    }

    @Serializable
    class WebChatMessageAdded(val message: JsonMessage) {
        companion object {
            const val code = 808
        }
    }

    /**
     * Same fields as WebChatMessageRead, so only the code tells them apart.
     */
    @Serializable
    class WebChatMessageDelivered(val account: String, val till: Long) {
        companion object {
            const val code = 807
        }
    }

    @Serializable
    class WebChatMessageEndTyping() {
        companion object {
            const val code = 805
        }
    }

    @Serializable
    class WebChatMessageRead(val account: String, val till: Long) {
        companion object {
            const val code = 806
        }
    }

    @Serializable
    class WebChatMessageTyping() {
        companion object {
            const val code = 804
        }
    }

}
