/*
 * Serializable ticket author, identified only by a nullable member id.
 */
package ellevio.api.tickets

import kotlinx.serialization.Serializable

@Serializable
data class TicketAuthor(
    val memberId: Long?,
)
