/*
 * Models one ticket comment for serialization; its author and attachments may be null.
 */
package ellevio.api.tickets

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class TicketComment(
    val commentId: String,
    val createdDate: Long,
    val createdBy: TicketAuthor?,
    val message: String,
    val attachments: List<TicketAttachment>?,
    @Transient val deliveryState: TicketDeliveryState = TicketDeliveryState.Sent,
)
