/*
 * Tracks a comment's send status and maps an integer ordinal back to a state.
 */
package ellevio.api.tickets

import kotlinx.serialization.Serializable

@Serializable
enum class TicketDeliveryState {
    Sending,
    Sent,
    Failed;

    companion object {
        private val lookup = entries.toTypedArray()
        /**
         * An out-of-range ordinal, such as -1 or 3, gives Failed instead of throwing.
         */
        fun byOrdinal(value: Int): TicketDeliveryState = lookup.getOrNull(value) ?: Failed
    }
}
