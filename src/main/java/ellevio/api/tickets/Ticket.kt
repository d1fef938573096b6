package ellevio.api.tickets

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ellevio.serialization.TicketCategorySerializer
import ellevio.serialization.TicketStatusSerializer

/**
 * Модель обращения.
 */
@Serializable
public data class Ticket(
    /**
     * Идентификатор обращения.
     */
    val ticketId: String,
    /**
     * Время создания.
     */
    val createdDate: Long,
    /**
     * Время закрытия.
     */
    val closeDate: Long,
    /**
     * Тип обращения (тип заявки).
     */
    @SerialName("categoryId")
    @Serializable(TicketCategorySerializer::class)
    val category: TicketCategory = TicketCategory.Unknown,
    /**
     * Название услуги.
     */
    val serviceName: String,
    /**
     * Владелец услуги.
     */
    val serviceOwner: String,
    /**
     * Тема обращения.
     */
    val subject: String,
    /**
     * Текст обращения.
     */
    val message: String,
    /**
     * Источник обращения.
     */
    val source: String,
    /**
     * Учётная запись пользователя.
     */
    val account: String,
    /**
     * Состояние обращения.
     */
    @Serializable(TicketStatusSerializer::class)
    val status: TicketStatus = TicketStatus.Unknown,
    /**
     * Признак просмотра заявки.
     */
    val viewed: Boolean,
    /**
     * Номер обращения.
     */
    val number: String,
    /**
     * Уровень удовлетворенности.
     */
    val satisfactionLevel: Int,
    /**
     * Комментарий клиента к оценке.
     */
    val satisfactionLevelComment: String,
    /**
     * Идентификатор абонента.
     */
    val abonentId: String?,

    val attachments: List<TicketAttachment>?,
    val comments: List<TicketComment>?,
)
