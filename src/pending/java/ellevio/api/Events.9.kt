package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.mango.vkcalls.ChatVideoSession

class Events {
    @Serializable
    class ChatVksEvent(
        val type: Int,
        val ts: Long,
        val data: ChatVideoSession
    ) {
        /**
         * type is a plain Int, so codes other than these still decode.
         */
        companion object {
            const val Ended = 1405
            const val Started = 1404
        }
    }

    /**
     * A missing fromDeviceId decodes as null, but a missing from makes decoding fail.
     */
    @Serializable
    class ChatsRemovedAll(
        val fromDeviceId: String? = null,
        val from: String
    ) {
        companion object {
            const val code = 208
        }
    }

    @Serializable
    class ConferenceRoomAdded(
        val room: JsonConferenceRoom
    ) {
        companion object {
            const val code = 702
        }
    }
}
