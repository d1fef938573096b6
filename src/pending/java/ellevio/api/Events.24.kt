package ellevio.api

import kotlinx.serialization.Serializable

object Events {

    /** Event sent when a webchat user's status changes. */
    @Serializable
    class WebchatUserStatusChanged(
            val ts: Long,
            val account: String,
            val status: JsonStatus,
    ) {
        /**
         * Kept in the companion, so it is not serialized with instances.
         */
        companion object {
            const val code = 801
        }
    }

}
