package ellevio.messenger

interface VcardStorage {
    // Заливка массивом
    fun addAll(add: Map<String, Vcard>, completion: (() -> Unit)? = null)

    // Обновление одной записи
    fun update(account: String, name: FullName? = null, avatarUri: String? = null)

    // Добавление/обновление вкарды в хранилище.
    fun update(account: String, vcard: Vcard)

    // Удаление записи
    fun remove(account: String)

    // Сброс
    fun resetAndClear()

    // Получить имя или заглушку родную.
    fun vcard(account: String): Vcard

    // То же, но без заглушки.
    fun vcardOrNull(account: String): Vcard?

    // Нет ли контактов
    fun isEmpty(): Boolean

    // Listener
    interface Listener {
        /**
         * Gets both the old and the new card, so a listener can test what changed, for example
         * with Vcard.isChanged.
         */
        fun onVcardChanged(account: String, oldVcard: Vcard, newVcard: Vcard)
    }
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
}
