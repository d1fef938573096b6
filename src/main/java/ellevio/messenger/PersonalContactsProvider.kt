package ellevio.messenger

/**
 * Общий список личных контактов и контактов телефонной книги для экрана контактов.
 */
interface PersonalContactsProvider {
    interface Listener {
        fun onPersonalContactsChanged()
    }

    val contacts: List<PersonalContactViewModel>
    val complete: Boolean
    val hasAnything: Boolean

    fun retrieveContacts()
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
}
