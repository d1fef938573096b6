package ellevio.api

import kotlinx.serialization.Serializable

class Events {
    @Serializable
    class MessageEndTyping(
        val account: String,
        val from: String,
    ) {
        companion object {
            const val code = 408
        }
    }

    /**
     * fromDeviceId defaults to null, so decoding accepts read events that omit it.
     */
    @Serializable
    class MessageRead(
        val account: String,
        val from: String,
        val till: Long,
        val fromDeviceId: String? = null
    ) {
        companion object {
            const val code = 406
        }
    }

    @Serializable
    class MessageRemoved(
        val account: String,
        val deleted: Array<RemovedMessage>,
    ) {
        /**
         * A payload without localId decodes with null; sid is always required.
         */
        @Serializable
        class RemovedMessage(
            val sid: String,
            val localId: String? = null
        )

        companion object {
            const val code = 403
        }
    }
}
