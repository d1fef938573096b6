/*
 * Declares device storage of personal contacts: reads delivered through a callback or returned
 * directly, whole-list replacement, single-contact upsert and removal, erasing, and listeners for
 * change notices.
 */
package ellevio.messenger

/**
 * Личные (общие) контакты пользователя, хранимые на устройстве.
 */
interface PersonalContactsStorage {
    interface Listener {
        fun onPersonalContactsChanged()
    }

    /**
     * getContacts hands the list to completion, while getContactsSync returns it to the caller
     * directly.
     */
    fun getContacts(completion: (List<PersonalContact>) -> Unit)
    fun getContactsSync(): List<PersonalContact>
    fun getContact(account: String, completion: (PersonalContact?) -> Unit)
    fun set(contacts: List<PersonalContact>)
    fun insertOrUpdate(oldId: String?, contact: PersonalContact)
    fun remove(id: String)
    fun eraseAll()

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
}
