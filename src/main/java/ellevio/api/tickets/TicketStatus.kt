/*
 * Lists ticket statuses, each pairing an id string with a display title, and is serialized with
 * TicketStatusSerializer.
 */
package ellevio.api.tickets

import kotlinx.serialization.Serializable
import ellevio.serialization.EnumWithId
import ellevio.serialization.SerialFallbackValue
import ellevio.serialization.TicketStatusSerializer

/**
 * Placed on the type, so the serializer applies wherever TicketStatus is serialized, not only in
 * TicketShort.
 */
@Serializable(with = TicketStatusSerializer::class)
enum class TicketStatus(override val id: String, val title: String): EnumWithId {
    WaitingForResponse("3859c6e7-cbcb-486b-ba53-77808fe6e593", "Ожидает ответа"),
    Closed("3e7f420c-f46b-1410-fc9a-0050ba5d6c38", "Закрыта"),
    Research("5696054a-29c4-40b5-a24c-7d9a8e798350", "Исследование"),
    Cancelled("6e5f4218-f46b-1410-fe9a-0050ba5d6c38", "Отменена"),
    InProgress("7e9f1204-f46b-1410-fb9a-0050ba5d6c38", "В работе"),
    New("ae5f2f10-f46b-1410-fd9a-0050ba5d6c38", "Новая"),
    Solved("ae7f411e-f46b-1410-009b-0050ba5d6c38", "Решена"),
    Reopened("f063ebbe-fdc6-4982-8431-d8cfa52fedcf", "Переоткрыта"),
    /**
     * Marked as the fallback entry; TicketShort also defaults status to Unknown when the field is
     * absent.
     */
    @SerialFallbackValue
    Unknown("", "Прочее")
}
