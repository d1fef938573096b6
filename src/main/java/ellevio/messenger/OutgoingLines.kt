package ellevio.messenger

import kotlinx.serialization.Serializable

/**
 * Исходящие линии пользователя: номер, название, комментарий и регион каждой.
 */
@Serializable
class OutgoingLines(val items: List<OutgoingLine>) {

    @Serializable
    class OutgoingLine(val number: String, val name: String, val comment: String?, val region: String)

    fun find(number: String?): OutgoingLine? = items.firstOrNull { it.number == number }
}
