package ellevio.api

import kotlinx.serialization.Serializable

class Events {
    @Serializable class VideoSessionUpdated(val message: JsonMessage) {
        companion object {
            const val code = 610
        }
    }

    /**
     * Событие звонка в VKS.
     * @param type Тип события (см. константы в companion object).
     * @param ts Временная метка события.
     * @param accessKey Ключ доступа к сессии.
     * @param sessionId Идентификатор сессии.
     * @param from Отправитель события.
     * @param answer Данные ответа на звонок.
     * @param answeredBy Тот, кто ответил на звонок.
     */
    @Serializable class VksEvent(
        val type: Int,
        val ts: Long,
        val accessKey: String,
        val sessionId: String,
        val from: String? = null,
        val answer: Answer? = null,
        val answeredBy: String? = null
    ) {
        /**
         * Values for type. It is a plain Int, so decoding accepts any number, not only these
         * three.
         */
        companion object {
            const val Invite = 1401
            const val Missed = 1402
            const val Answered = 1403
        }
        /**
         * Read from the nested "answer" object. When that key is absent, answer keeps its null
         * default.
         */
        @Serializable class Answer(val code: Int, val type: String)
    }
}
