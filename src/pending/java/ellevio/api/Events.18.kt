package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.api.tickets.Ticket

class Events {
    @Serializable
    class SupportTicketAdded(
        val ticket: Ticket
    ) {
        companion object {
            /**
             * const makes the code a compile-time constant, usable in when branches and
             * annotations.
             */
            const val code = 1300
        }
    }

    @Serializable
    class SupportTicketUpdated(
        val ticket: Ticket,
    ) {
        companion object {
            const val code = 1301
        }
    }

    /**
     * The nullable fields default to null, so payloads without them still decode, while ts and
     * from stay required.
     */
    @Serializable
    class StatusChanged(
        val ts: Long,
        val from: String,
        val fromDeviceId: String? = null,
        val status: JsonStatus? = null,
        val device: JsonUserDevice? = null,
    ) {
        companion object {
            const val code = 101
        }
    }

}
