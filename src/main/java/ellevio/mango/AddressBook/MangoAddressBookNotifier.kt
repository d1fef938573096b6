/*
 * Passes each address-book event to every registered listener in turn, so MangoAddressBookImpl can
 * hold one object and call it like a single listener.
 */
package ellevio.mango.AddressBook

import ellevio.classes.Listeners
import ellevio.http.QueueEndpoint

internal class MangoAddressBookNotifier : Listeners<MangoAddressBook.Listener>(), MangoAddressBook.Listener {
    /**
     * Each method only iterates __listeners, so an exception from one listener stops delivery to
     * the listeners after it.
     */
    override fun onError(action: QueueEndpoint, error: Throwable) = __listeners.forEach { it.onError(action, error) }
    override fun onGotSources(sources: List<AB.Source>) = __listeners.forEach { it.onGotSources(sources) }
    override fun onGotContact(contact: AB.Contact) = __listeners.forEach { it.onGotContact(contact) }
    override fun onContactAdded(contact: AB.Contact) = __listeners.forEach { it.onContactAdded(contact) }
    override fun onContactUpdated(contact: AB.Contact) = __listeners.forEach { it.onContactUpdated(contact) }
    override fun onContactRemoved(sourceId: AB.SourceId, contactId: String) = __listeners.forEach { it.onContactRemoved(sourceId, contactId) }
}
