/*
 * Common interface for call-list entries; fromMessage wraps a CallMessage or VideoSessionMessage
 * in CallItemImpl.
 */
package ellevio.messenger

import ellevio.db2.calls.CallItemImpl
import ellevio.db2.calls.CallMessageEntity

interface CallItem {
    val message: Message
    val filterKey: String

    fun isValidCall(forType: CallListType): Boolean
    fun toEntity(): CallMessageEntity

    // Функция позволяет ввести гарантии на отсутствие повреждённых данных
    fun validatePayload()

    fun hideMissedNotificationIfAnswered()

    companion object {
        // Any other message type, or null, gives null; the typed overloads below always return an
        // item.
        fun fromMessage(m: Message?): CallItem? {
            return when (m) {
                is CallMessage -> CallItemImpl(m)
                is VideoSessionMessage -> CallItemImpl(m)
                else -> null
            }
        }

        fun fromMessage(m: CallMessage): CallItem = CallItemImpl(m)
        fun fromMessage(m: VideoSessionMessage): CallItem = CallItemImpl(m)
    }
}
