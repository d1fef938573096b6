/*
 * Contract for finding an address book contact by phone number, clearing everything, and notifying
 * registered listeners of changed contact names.
 */
package ellevio.mango.AddressBook

interface AddressBookNumberResolver {

    /**
    Возвращает контакт по номеру телефона
     */
    fun getByNumber(number: String, callContextId: Long?): AB.Contact?
    fun eraseAll()

    interface Listener {
        // Map values may be null.
        fun onAddressBookContactNames(changed: Map<String, AB.Contact?>)
    }

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener): Unit

}
