package ellevio.messenger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cti is a nested object, not inner, so its event classes are built and decoded without any
 * CallMessage instance.
 */
class CallMessage : Message() {

object Cti {
    /**
     * Событие уничтожения звонка (вызова).
     *
     * @property sessionId идентификатор сессии
     * @property destroyReason причина разрыва звонка
     */
    @Serializable
    class EventCallDestroy(
        override val seq: Int,
        override val tm: Long,
        @SerialName("session_id")
        override val sessionId: String,
        @SerialName("destroy_reason")
        val destroyReason: DestroyReason
    ) : EventData()

    /**
     * Событие конференции.
     *
     * @property sessionId идентификатор сессии
     * @property audioConferenceId ID конференции
     */
    @Serializable
    class EventConference(
        override val seq: Int,
        override val tm: Long,
        @SerialName("session_id")
        override val sessionId: String,
        @SerialName("conf_id")
        val audioConferenceId: String
    ) : EventData()

    /**
     * Событие участника конференции
     *
     * @property sessionId идентификатор сессии
     * @property eventCallId CallID вызова
     * @property member данные о локальной стороне вызова, если есть
     */
    @Serializable
    class EventConferenceMember(
        override val seq: Int,
        override val tm: Long,
        @SerialName("session_id")
        override val sessionId: String,
        @SerialName("call_id")
        val eventCallId: Long,
        @SerialName("local_party")
        val member: LocalMember? = null
    ) : EventData()

}
}
