package ellevio.messenger

import ellevio.api.DetachedApi
import ellevio.mango.AddressBook.AB

interface ServerMiscInfo {
    /**
     * callContextId may be null; results arrive as contact lists grouped under String keys.
     */
    fun getContactsByNumber(callContextId: Id?, numbers: List<String>, callback: ((DetachedApi.ContactsGetByPhone, Map<String, List<AB.Contact>>)->Unit))
}
