package ellevio.api.tickets

import kotlin.math.max
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ellevio.serialization.TicketCategorySerializer
import ellevio.serialization.TicketStatusSerializer

/**
 * JSON key updatedDate fills updatedDateOrZero; the updatedDate getter returns the latest of the
 * three times, e.g. updated 0, created 100, closed 250 gives 250.
 */
@Serializable
data class TicketShort(
    // id заявки
    val ticketId: String,

    val createdDate: Long,

    @SerialName("updatedDate")
    val updatedDateOrZero: Long,

    val closeDate: Long,

    // id категории
    @SerialName("categoryId")
    @Serializable(with = TicketCategorySerializer::class)
    val category: TicketCategory = TicketCategory.Unknown,

    // тема заявки
    val subject: String,

    // статус заявки: новая, в работе, решена и т.д.
    @Serializable(with = TicketStatusSerializer::class)
    val status: TicketStatus = TicketStatus.Unknown,

    val viewed: Boolean = false,

    // номер заявки
    val number: String,

    ) {
    // самая поздняя из дат создания, обновления и закрытия
    val updatedDate: Long
        get() = max(max(updatedDateOrZero, createdDate), closeDate)
}
