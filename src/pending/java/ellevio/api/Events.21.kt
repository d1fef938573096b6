package ellevio.api

import kotlinx.serialization.Serializable
import ellevio.serialization.ServerJsonDraftSerializer

/**
 * Events has no state of its own; it only groups the event payload classes and their codes.
 */
class Events {
    /**
     * Событие - запись видеоконференции
     */
    @Serializable
    class VksRecordEvent(
        val type: Int,
        val sessionId: String,
        val recordId: String
    ) {
        /**
         * type holds one of these values, which form the contiguous range 1701 to 1707; any other
         * number matches none of them.
         */
        companion object {
            /**
             * Начало записи
             */
            const val Start = 1701

            /**
             * Конец записи
             */
            const val Stop = 1702

            /**
             * Идет обработка записи
             */
            const val Processing = 1703

            /**
             * Ссылка на запись готова
             */
            const val LinkReady = 1704

            /**
             * Ссылка на запись удалена по истечению срока хранения
             */
            const val LinkExpired = 1705

            /**
             * Запись удалена по истечению срока хранения
             */
            const val Expired = 1706

            /**
             * Ошибка записи
             */
            const val Failed = 1707
        }
    }

    /**
     * Веб-чат добавлен
     * @property chat JsonChat    Чат добавлен
     * @property my Boolean?      Чат является Моим чатом
     */
    @Serializable
    class WebChatAdded(
        val chat: JsonChat,
        val my: Boolean? = null
    ) {
        /**
         * Event code 802. The my field defaults to null, so a message without it still decodes.
         */
        companion object {
            /**
             * Код создания (добавления) нового чата
             */
            const val code = 802
        }
    }

    /**
     * Обновление черновика веб-чата
     * @property account String    Идентификатор чата
     */
    @Serializable
    class WebChatDraftUpdated(
        val account: String,
        @Serializable(with = ServerJsonDraftSerializer::class)
        val draft: JsonDraft? = null
    ) {
        /**
         * Event code 814. The draft field defaults to null, so a message without it still decodes;
         * when present, it is read with ServerJsonDraftSerializer instead of the default
         * serializer.
         */
        companion object {
            /**
             * Код обновления черновика веб-чата
             */
            const val code = 814
        }
    }

    /**
     * Сигнал о готовности истории веб-чатов для считывания
     * @property account   String: Идентификатор чата
     */
    @Serializable
    class WebChatHistoryReady(
        val account: String
    ) {
        companion object {
            /**
             * Код готовности истории чата
             */
            const val code = 812
        }
    }


}
