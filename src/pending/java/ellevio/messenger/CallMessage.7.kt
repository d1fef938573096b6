package ellevio.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ellevio.utils.takeIfNotEmpty

/**
 * The private constructor means CallMessage is never instantiated here; it only groups the nested
 * Cti event types.
 */
class CallMessage private constructor() : Message() {

    companion object

    /**
     * События с сигналингом
     */
    object Cti {

        /**
         * Событие видеоконференции
         */
        @Serializable
        class EventVideoConference(
            override val seq: Int,
            override val tm: Long,
            @SerialName("session_id") override val sessionId: String,
            @SerialName("internal_cid") val videoInternalCid: String
        ) : EventData()

        /**
         * Добавление нового участника конференции
         */
        @Serializable
        class EventVideoConferenceMember(
            override val seq: Int,
            override val tm: Long,
            @SerialName("session_id") override val sessionId: String,
            @SerialName("call_id") val eventCallId: Long,

            @SerialName("local_party") val member: LocalMember?
        ) : EventData()

        /**
         * Данные нового участника
         */
        @Serializable
        class LocalMember(
            // номер участника, строка
            val number: String? = null,
            // внутренний номер, строка
            @SerialName("internal_number") val internalNumber: String? = null,

            // имя участника, строка
            @SerialName("display_name") val displayName: String? = null,

            // ИД абонента, целое число
            @SerialName("abonent_id") val abonentId: Long? = null
        ) {
            /**
             * Never null: uses number unless takeIfNotEmpty drops it, then internalNumber, and an
             * empty string when both are absent. internalNumber is passed through unchecked, so it
             * may still be empty.
             */
            val numberValue: String
                get() = number?.takeIfNotEmpty() ?: internalNumber ?: ""
        }
    }
}
