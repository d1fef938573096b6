package ellevio.messenger

import ellevio.api.DetachedApi
import ellevio.mango.AddressBook.AB

interface ServerMiscInfo {
    /**
     * callContextId may be null; results arrive as contact lists grouped under String keys.
     */
    fun getContactsByNumber(callContextId: Id?, numbers: List<String>, callback: ((DetachedApi.ContactsGetByPhone, Map<String, List<AB.Contact>>)->Unit))
    /**
     * The callback gets the company registered for the phone; an empty info when there is none.
     */
    fun fetchCompanyByPhone(phone: String, callback: (CompanyInfo) -> Unit)
}
